/*
 * Shows a screen on this phone that a second phone connects to. It lists the session's network
 * addresses and connection code, with buttons to start play, set up the lens, renew the code or
 * end the link. While the activity is resumed, a repeating task polls `PhoneSession` and the
 * link's host to update the status text. It enables the two play buttons only once the other
 * phone's data is fresh and valid. `onResume` resumes the session and resets it to setup;
 * `onPause` stops polling and pauses the session.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class PhoneHostActivity extends Activity {
    /**
     * Created during construction on the main thread, so posted ticks run there and may touch
     * views.
     */
    private final Handler handler = new Handler();
    private TextView addresses, code, state;
    private Button cowboy, cowboyVr;
    /**
     * Set in `onResume` and cleared in `onPause`, so a tick that is already queued stops
     * rescheduling itself after a pause.
     */
    private boolean active;

    /**
     * Reposts itself every 250 ms only while active, giving a steady poll of the link state.
     */
    private final Runnable tick = new Runnable() {
        public void run() { if (active) { refresh(); handler.postDelayed(this, 250); } }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.window(this);
        // Keeps the display awake so this screen stays open while the other phone connects.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xfff5edda);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 22);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.text(this, "نمایشگر کابوی‌ها · ۰.۴.۰", 27, 0xff354b3b, true));
        root.addView(Ui.text(this, "نسخه\u0654 ۰.۴.۰ را روی هر دو گوشی نصب کن. آدرس و کد زیر را در گوشی تفنگ وارد کن و این صفحه را باز نگه دار. هر دو به یک وای‌فای یا هات‌اسپات وصل باشند.", 15, Ui.INK, false));
        Ui.gap(root, 20);
        addresses = Ui.text(this, "", 25, Ui.INK, true); addresses.setTextDirection(View.TEXT_DIRECTION_LTR);
        addresses.setGravity(Gravity.CENTER); addresses.setTextIsSelectable(true);
        root.addView(addresses); Ui.gap(root, 12);
        root.addView(Ui.text(this, "کد اتصال هشت‌رقمی", 14, Ui.MUTED, true));
        code = Ui.text(this, "", 35, 0xff926334, true); code.setTextDirection(View.TEXT_DIRECTION_LTR);
        code.setGravity(Gravity.CENTER); root.addView(code); Ui.gap(root, 15);
        state = Ui.text(this, "", 15, Ui.INK, true); root.addView(state);
        cowboy = button(root, "کابوی‌های پشت مبل · بدون عینک", () -> play(false));
        cowboyVr = button(root, "کابوی‌ها در خانه · با عینک VR", () -> play(true));
        button(root, "تنظیم عدسی عینک", () ->
            startActivity(new Intent(this, VrSetupActivity.class).putExtra("lens", true)));
        button(root, "کد تازه و اتصال دوباره", () -> {
            // `newRoom` can throw when networking is unavailable; the error becomes a dialog
            // instead of a crash.
            try { PhoneSession.newRoom(); refresh(); }
            catch (Exception error) { failure(error); }
        });
        Ui.gap(root, 15);
        root.addView(Ui.text(this, "در هر دو حالت خانه از دوربین دیده می‌شود. ابتدا کف جلوی مبل را لمس کن، ابعاد مبل را تنظیم و تأیید کن. بعد گوشی تفنگ را به جهت نگاه بگیر و «تنظیم مرکز» را بزن.\n\nبرای عینک، دوربین عقب باید باز باشد. تعیین مبل را پیش از گذاشتن گوشی داخل عینک انجام بده.", 14, Ui.MUTED, false));
        button(root, "پایان اتصال و برگشت", () -> { PhoneSession.end(); finish(); });
    }

    private Button button(LinearLayout root, String label, Runnable action) {
        Ui.gap(root, 8);
        Button button = Ui.button(this, label, true);
        root.addView(button, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void refresh() {
        PhoneLink.Host host = PhoneSession.host();
        String links = PhoneSession.addresses();
        addresses.setText(links.isEmpty() ? "وای‌فای یا هات‌اسپات را روشن کن" : links);
        code.setText(PhoneSession.code());
        // Ready requires a non-null host, a fresh sample and a valid packet; fresh alone means
        // connected but still waiting.
        boolean fresh = host != null && host.sample.fresh();
        boolean ready = fresh && host.sample.packet.valid;
        // Precedence: a non-empty host error, then ready, then fresh, then a diagnostic less than
        // 3000 after `diagnosticAt` (e.g. 1000 after shows it, 4000 after falls back to the
        // waiting message).
        state.setText(host != null && !host.error.isEmpty() ? host.error
            : ready ? "✓ گوشی تفنگ آماده است"
            : fresh ? "متصل است؛ منتظر ژیروسکوپ گوشی تفنگ"
            : host != null && PhoneLink.now() - host.diagnosticAt < 3000 ? host.diagnostic
            : "منتظر اتصال گوشی تفنگ…");
        // Both play buttons follow the same readiness check, so neither can start before valid
        // data arrives.
        cowboy.setEnabled(ready); cowboyVr.setEnabled(ready);
    }

    private void play(boolean vr) { PlaySetup.open(this, false, vr); }

    private void failure(Exception error) {
        // The message adds only the exception's simple class name, not its detail text.
        new AlertDialog.Builder(this).setTitle("شبکه آماده نیست")
            .setMessage("وای‌فای یا هات‌اسپات را بررسی کن.\n" + error.getClass().getSimpleName())
            .setPositiveButton("باشه", null).show();
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        // The state resets to setup on every resume; if this throws, a dialog appears but polling
        // still starts.
        try { PhoneSession.resume().state = PhoneLink.State.setup(); } catch (Exception e) { failure(e); }
        handler.post(tick);
    }
    /**
     * Callbacks are removed before the session pauses, so no refresh reads a paused session.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(tick); PhoneSession.pause(); super.onPause(); }
    /**
     * Back ends the session, just like the end button, rather than only pausing it.
     */
    @Override public void onBackPressed() { PhoneSession.end(); super.onBackPressed(); }
}
