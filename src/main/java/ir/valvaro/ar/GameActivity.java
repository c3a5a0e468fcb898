/*
 * Runs the cake-defense game screen in one of three modes chosen by intent extras: live ARCore, a
 * cameraless preview, or a mode where a second phone is the shooter. onCreate builds the whole
 * view tree and gives a GameRenderer to a GLSurfaceView. User actions reach the renderer either as
 * direct field writes or as tasks queued onto the GL thread. The renderer reports back through
 * update, effect and failure, each of which reposts to the UI thread to refresh the HUD, the
 * result panel and the event label. The lifecycle methods start and stop the ARCore Session, the
 * GL surface and the phone link together, and ensureSession works through camera permission,
 * availability and install before it creates the session.
 */
package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class GameActivity extends Activity implements GameRenderer.Listener {
    private GLSurfaceView surface;
    private GameRenderer renderer;
    private GameOverlay overlay;
    private Session session;
    /**
     * resumed mirrors the onResume/onPause window and gates every session start.
     * pendingAvailability blocks a second availability check while one is in flight.
     * surfaceRunning records whether surface.onResume has been called without a matching onPause.
     * phone is never true together with preview.
     */
    private boolean resumed, installRequested, pendingAvailability, surfaceRunning, permissionAsked, preview,
            phone;
    private TextView stats, status, eventLabel, cakeLabel;
    private ProgressBar health;
    private Button action, spray, swat;
    private LinearLayout panel, errorBox;
    private TextView panelTitle, panelBody;
    private Button panelAction;
    /**
     * Latest snapshot posted by the renderer. It stays null until the first update arrives, and
     * act ignores clicks until then.
     */
    private GameRenderer.Hud hud;
    /**
     * Starts at -1, which no state value equals, so the first update always runs the panel branch.
     * After that, the result panel is rebuilt and the best score saved only when the state
     * actually changes.
     */
    private int lastPhase = -1;
    /**
     * Wall-clock time in milliseconds after which update hides the event label. The label is
     * therefore hidden only when an update arrives after this time, not by its own timer.
     */
    private long eventUntil;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preview = getIntent().getBooleanExtra("preview", false);
        // Phone mode is forced off in preview, so the two layouts and input paths never mix.
        phone = !preview && getIntent().getBooleanExtra("phone", false);
        Ui.window(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only phone mode gives the renderer a GameInput. The other modes pass null and aim
        // through aimX/aimY or taps.
        renderer = new GameRenderer(preview, this, phone ? new GameInput(this, true) : null);
        // These defaults must match the ones read in settings(). Otherwise the sliders would open
        // at a different value than the game is using before the first save.
        renderer.game.penalty = getPreferences(MODE_PRIVATE).getInt("penalty", 25);
        renderer.game.biteInterval = getPreferences(MODE_PRIVATE).getFloat("bite", 2.4f);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xfff8f3e8);
        setContentView(root);
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
        // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT, throughout this
        // method.
        root.addView(top, new LinearLayout.LayoutParams(-1, Ui.dp(this, 51)));
        Button back = Ui.button(this, "بازگشت", false);
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 76), -1));
        back.setOnClickListener(v -> finish());
        TextView title = Ui.text(this,
                preview ? "دفاع از کیک · تمرین" : "دفاع از کیک · AR",
                17, 0xff315649, true);
        title.setPadding(Ui.dp(this, 10), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        Button info = Ui.button(this, "⚙", false);
        top.addView(info, new LinearLayout.LayoutParams(Ui.dp(this, 42), -1));
        info.setContentDescription("تنظیمات و راهنمای بازی");
        info.setOnClickListener(v -> settings());

        LinearLayout hudPanel = Ui.column(this);
        hudPanel.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 7));
        root.addView(hudPanel);
        stats = Ui.text(this, "مرحلهٔ ۱  •  شکار ۰ / ۲۰  •  امتیاز ۰", 14, Ui.INK, true);
        hudPanel.addView(stats);
        cakeLabel = Ui.text(this, "کیک سالم ۱۰۰٪  |  با رسیدن به ۵۰٪ می‌بازی", 11, Ui.MUTED, false);
        hudPanel.addView(cakeLabel);
        health = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar spans only the 50 damage points the player can lose. update sets progress to 50
        // minus damage, so damage 20 shows 30 of 50 while the label reads 80%.
        health.setMax(50);
        health.setProgress(50);
        health.setProgressTintList(ColorStateList.valueOf(0xff5fa885));
        health.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe7dcd3));
        hudPanel.addView(health, new LinearLayout.LayoutParams(-1, Ui.dp(this, 8)));

        FrameLayout center = new FrameLayout(this);
        // Zero height with weight 1 lets the game area take all the vertical space left between
        // the HUD and the bottom controls.
        root.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
        // OpenGL ES 2 surface that keeps its context while paused.
        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        surface.setEGLConfigChooser(new AntiAliasConfig());
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(renderer);
        center.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        overlay = new GameOverlay(this);
        overlay.remote = phone;
        // Child order sets the z-order: surface, overlay, status, event label, result panel, then
        // the error box on top of everything.
        center.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        status = Ui.text(this, "در حال آماده‌سازی…", 12, 0xff315649, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        status.setBackground(Ui.round(0xedfffcf4, 14, this));
        FrameLayout.LayoutParams statusParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        statusParams.setMargins(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        center.addView(status, statusParams);
        eventLabel = Ui.text(this, "", 14, 0xff315649, true);
        eventLabel.setGravity(Gravity.CENTER);
        eventLabel.setBackground(Ui.round(0xeffffaf2, 12, this));
        eventLabel.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        eventLabel.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams eventParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        eventParams.bottomMargin = Ui.dp(this, 12);
        center.addView(eventLabel, eventParams);

        panel = Ui.column(this);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(Ui.dp(this, 23), Ui.dp(this, 22), Ui.dp(this, 23), Ui.dp(this, 20));
        panel.setBackground(Ui.round(0xf7fffbf0, 24, this));
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        panelParams.setMargins(Ui.dp(this, 22), Ui.dp(this, 42), Ui.dp(this, 22), Ui.dp(this, 14));
        center.addView(panel, panelParams);
        panelTitle = Ui.text(this, "", 25, 0xff315649, true);
        panelTitle.setGravity(Gravity.CENTER);
        panel.addView(panelTitle);
        Ui.gap(panel, 12);
        panelBody = Ui.text(this, "", 14, Ui.INK, false);
        panelBody.setGravity(Gravity.CENTER);
        panelBody.setLineSpacing(Ui.dp(this, 4), 1f);
        panel.addView(panelBody);
        Ui.gap(panel, 18);
        panelAction = Ui.button(this, "شروع", true);
        panel.addView(panelAction, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        panelAction.setOnClickListener(v -> act());

        errorBox = Ui.column(this);
        errorBox.setPadding(
                Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24));
        errorBox.setBackground(Ui.round(0xfffff7ed, 22, this));
        errorBox.setVisibility(View.GONE);
        FrameLayout.LayoutParams errorParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        errorParams.setMargins(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        center.addView(errorBox, errorParams);

        LinearLayout bottom = Ui.column(this);
        bottom.setPadding(
                Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 10));
        root.addView(bottom);
        TextView hint = Ui.text(this,
                phone ? "شلیک از گوشی دوم؛ نشان صفحه‌اش را در تصویر دوربین نگه دار."
                        : preview ? "روی تصویر بکش تا نشانه جابه‌جا شود؛ سپس ابزار را بزن."
                        : "با حرکت گوشی نشانه بگیر؛ برای اسپری دکمه را نگه دار.",
                11, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint);
        Ui.gap(bottom, 7);
        LinearLayout tools = Ui.row(this);
        bottom.addView(tools);
        if (phone) {
            // In remote mode the shooter is the other phone.
            tools.setVisibility(View.GONE);
        }
        spray = Ui.button(this, "اسپری\nحشرهٔ پرنده", true);
        spray.setBackground(Ui.round(0xff387d69, 17, this));
        swat = Ui.button(this, "پشه‌کش\nحشرهٔ روی کیک", false);
        swat.setBackground(Ui.round(0xfff5d2d9, 17, this));
        swat.setTextColor(0xff934f63);
        LinearLayout.LayoutParams sprayParams =
                new LinearLayout.LayoutParams(0, Ui.dp(this, 66), 1);
        sprayParams.setMarginEnd(Ui.dp(this, 9));
        tools.addView(spray, sprayParams);
        tools.addView(swat, new LinearLayout.LayoutParams(0, Ui.dp(this, 66), 1));
        // Both tools stay disabled until update reports an active round.
        spray.setEnabled(false);
        swat.setEnabled(false);
        // Consumes every event so spraying lasts exactly as long as the finger is down. DOWN sets
        // the hold flags, and both UP and CANCEL clear them, so a gesture stolen by the parent
        // cannot leave the spray stuck on. performClick is called only on a real UP.
        spray.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                renderer.sprayHeld = true;
                overlay.spraying = true;
                overlay.invalidate();
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                renderer.sprayHeld = false;
                overlay.spraying = false;
                overlay.invalidate();
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
            return true;
        });
        // swat runs on the GL thread through queueEvent, not on the UI thread, so it never touches
        // game state while a frame is being drawn.
        swat.setOnClickListener(v -> surface.queueEvent(() -> renderer.swat()));
        Ui.gap(bottom, 7);
        action = Ui.button(this, "پس از پیدا شدن زمین، کیک را قرار بده", false);
        bottom.addView(action, new LinearLayout.LayoutParams(-1, Ui.dp(this, 39)));
        action.setEnabled(false);
        action.setOnClickListener(v -> act());
        // In preview, a drag moves the aim point, normalized to the view and clamped to
        // 0.02..0.98. For example, x = 540 on a 1080-pixel-wide surface gives aimX 0.5. In the AR
        // modes, only the finger lift counts, and its pixel position is passed to renderer.tap on
        // the GL thread.
        surface.setOnTouchListener((v, event) -> {
            if (preview) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    renderer.aimX = Math.max(0.02f,
                            Math.min(0.98f, event.getX() / surface.getWidth()));
                    renderer.aimY = Math.max(0.02f,
                            Math.min(0.98f, event.getY() / surface.getHeight()));
                    overlay.aimX = renderer.aimX;
                    overlay.aimY = renderer.aimY;
                    overlay.invalidate();
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float x = event.getX();
                float y = event.getY();
                // x and y are copied into effectively final locals because the MotionEvent may be
                // recycled before the queued task runs.
                surface.queueEvent(() -> renderer.tap(x, y));
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        // GLSurfaceView starts rendering once its renderer is set. Pausing it here keeps it
        // matched with surfaceRunning = false, so only resumeSurface ever starts it.
        surface.onPause();
    }

    /**
     * Maps each ASCII digit onto the Extended Arabic-Indic digit at the same offset from '۰' and
     * leaves every other character alone. For example, 120 becomes "۱۲۰", and the minus sign of a
     * negative number is kept.
     */
    private static String toPersianDigits(long value) {
        String in = Long.toString(value);
        StringBuilder out = new StringBuilder();
        for (char c : in.toCharArray()) {
            out.append(c >= '0' && c <= '9' ? (char) ('۰' + (c - '0')) : c);
        }
        return out.toString();
    }

    /**
     * Shared by the bottom action button and the result panel button. Nothing happens unless the
     * cake is placed, tracking is live and the phone link is ready, which are the same conditions
     * update uses to enable both buttons.
     */
    private void act() {
        if (hud == null || !hud.placed || !hud.tracking || !hud.phoneReady) return;
        // State 1 is a running round, so the button toggles the user pause. It also drops any held
        // spray so the round does not resume mid-spray.
        if (hud.state == GameEngine.PLAYING) {
            renderer.userPaused = !renderer.userPaused;
            renderer.sprayHeld = false;
            overlay.spraying = false;
        } else {
            // Any other state starts a round. next is true only after a win (state 2), which
            // advances the level; states 0 and 3 replay. Both buttons are disabled until the
            // following update re-enables them, which blocks double starts.
            boolean next = hud.state == GameEngine.WON;
            panel.setVisibility(View.GONE);
            action.setEnabled(false);
            panelAction.setEnabled(false);
            surface.queueEvent(() -> renderer.start(next));
        }
    }

    @Override
    public void update(GameRenderer.Hud value) {
        // The listener may be called from the renderer's thread, so every view change is posted to
        // the UI thread. Calls that land after finish() are dropped.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            hud = value;
            stats.setText("مرحلهٔ " + toPersianDigits(value.level)
                    + "  •  شکار " + toPersianDigits(value.kills)
                    + " / " + toPersianDigits(value.target)
                    + "  •  امتیاز " + toPersianDigits(value.score));
            cakeLabel.setText("کیک سالم " + toPersianDigits(100 - value.damage)
                    + "٪  |  با رسیدن به ۵۰٪ می‌بازی");
            // Clamped at zero so damage above 50 cannot push the bar negative. The tint switches
            // color from damage 35, when 15 points remain before the loss line.
            health.setProgress(Math.max(0, 50 - value.damage));
            health.setProgressTintList(ColorStateList.valueOf(
                    value.damage >= 35 ? 0xffd26972 : 0xff5fa885));
            status.setText(value.message);
            // The tools are usable only in a running, tracked, unpaused round with the phone link
            // ready. Whenever that stops holding, the spray flags are cleared, so a button
            // disabled under the finger cannot keep spraying.
            boolean active = value.state == GameEngine.PLAYING && value.tracking
                    && value.phoneReady && !value.paused;
            spray.setEnabled(active);
            swat.setEnabled(active);
            spray.setAlpha(active ? 1f : 0.45f);
            swat.setAlpha(active ? 1f : 0.45f);
            overlay.enabled = active;
            if (!active) {
                renderer.sprayHeld = false;
                overlay.spraying = false;
            }
            overlay.invalidate();
            action.setEnabled(value.placed && value.tracking && value.phoneReady);
            panelAction.setEnabled(value.placed && value.tracking && value.phoneReady);
            // The label is chosen in priority order: an unplaced cake first, then ready, won
            // (showing the next level's target from GameEngine.targetForLevel), lost, and finally
            // pause or resume during play.
            action.setText(!value.placed ? "محل کیک را روی زمین لمس کن"
                    : value.state == GameEngine.READY ? "شروع دفاع از کیک"
                    : value.state == GameEngine.WON
                            ? "مرحلهٔ بعد · " + toPersianDigits(
                                    GameEngine.targetForLevel(value.level + 1)) + " حشره"
                            : value.state == GameEngine.LOST ? "تلاش دوباره"
                            : value.paused ? "ادامهٔ بازی" : "مکث بازی");

            if (lastPhase != value.state) {
                lastPhase = value.state;
                // The best score is read, maxed with this round's score and written back once per
                // win or loss, because this block runs only on a state change. For example, with a
                // stored best of 300 and a score of 250, 300 is kept.
                if (value.state == GameEngine.WON || value.state == GameEngine.LOST) {
                    boolean won = value.state == GameEngine.WON;
                    panelTitle.setText(won ? "کیک را نجات دادی!" : "حشره‌ها برنده شدند!");
                    long best = Math.max(
                            getPreferences(MODE_PRIVATE).getLong("best", 0), value.score);
                    getPreferences(MODE_PRIVATE).edit().putLong("best", best).apply();
                    panelBody.setText("شکار " + toPersianDigits(value.kills)
                            + " از " + toPersianDigits(value.target)
                            + " حشره\nکیک باقی‌مانده " + toPersianDigits(100 - value.damage)
                            + "٪\nامتیاز " + toPersianDigits(value.score)
                            + "  •  رکورد " + toPersianDigits(best) + (won
                            ? "\nمرحلهٔ بعد: " + toPersianDigits(GameEngine.targetForLevel(value.level + 1))
                                    + " حشره و یک کیک تازه"
                            : "\nاین بار مراقب گازهای حشره‌ها و ضربه به کیک باش."));
                    panelAction.setText(won ? "مرحلهٔ بعد" : "شروع دوبارهٔ همین مرحله");
                    panel.setVisibility(View.VISIBLE);
                } else {
                    panel.setVisibility(View.GONE);
                }
            }
            // Hides the event label once its 900 ms window has passed. This check is the only
            // place the label is hidden.
            if (System.currentTimeMillis() > eventUntil) eventLabel.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void effect(int kind, boolean fromSwat) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // The overlay receives every effect, including kinds that have no text. Only kinds 1
            // to 4 change the label.
            overlay.effect(kind, fromSwat);
            String text = kind == GameEngine.KILL
                    ? "+۱۰  شکار موفق" : kind == GameEngine.PENALTY
                    ? "اسپری روی کیک!  −" + toPersianDigits(hud == null ? 25 : hud.penalty)
                    : kind == GameEngine.SCARE ? "بلند شد! حالا در هوا اسپری بزن"
                    : kind == GameEngine.CHIP ? "ضربه به کیک!  ۱٪ آسیب" : "";
            if (!text.isEmpty()) {
                eventLabel.setText(text);
                eventLabel.setTextColor(kind == GameEngine.PENALTY
                        || kind == GameEngine.CHIP ? 0xffaf435b : 0xff315649);
                eventLabel.setVisibility(View.VISIBLE);
                // Each new effect restarts the 900 ms window, so fast effects replace one another
                // instead of queuing.
                eventUntil = System.currentTimeMillis() + 900;
            }
        });
    }

    /**
     * Opens the help and tuning dialog. While the dialog is open the renderer is marked modal and
     * user-paused. The previous pause state is remembered so that closing the dialog restores it.
     */
    private void settings() {
        renderer.modal = true;
        boolean oldPause = renderer.userPaused;
        renderer.userPaused = true;
        renderer.sprayHeld = false;
        overlay.spraying = false;
        LinearLayout box = Ui.column(this);
        box.setPadding(
                Ui.dp(this, 24), Ui.dp(this, 12), Ui.dp(this, 24), Ui.dp(this, 8));
        box.addView(Ui.text(this,
                "پشه، مگس، زنبور و سوسک به کیک حمله می‌کنند.\n"
                        + "• اسپری: حشرهٔ پرنده را می‌کشد؛ روی کیک جریمه دارد.\n"
                        + "• پشه‌کش: حشره را بلند می‌کند؛ تماس با کیک ۱٪ از آن کم می‌کند. فراری دادن امتیاز شکار ندارد.\n"
                        + "• هر گاز ۱٪؛ با از دست رفتن ۵۰٪ کیک می‌بازی.\n"
                        + "• هدف مرحله‌ها: ۲۰، ۴۰، ۸۰ و…؛ هر شکار ۱۰ امتیاز.",
                13, Ui.INK, false));
        if (phone) {
            box.addView(Ui.text(this,
                    "کیک به زمین یا میز وصل است. نشانِ گوشی تفنگ باید کامل در دوربین دیده شود. "
                            + "صفحهٔ گوشی تفنگ رو به دوربین و لبهٔ بالایی آن به سمت هدف باشد. "
                            + "برای تشخیص اولیه، گوشی تفنگ را ثابت نگه دار و دوربین را کمی جابه‌جا کن. "
                            + "پس از قطع ردیابی، ادامهٔ بازی را بزن.",
                    13, Ui.INK, false));
        }
        Ui.gap(box, 12);
        TextView penaltyLabel = Ui.text(this, "", 13, Ui.INK, true);
        box.addView(penaltyLabel);
        SeekBar penalty = new SeekBar(this);
        // The penalty slider has 20 steps, progress 0..19, mapped to (p + 1) * 5 = 5..100. The
        // stored default 25 gives 25 / 5 - 1 = 4.
        penalty.setMax(19);
        penalty.setProgress(getPreferences(MODE_PRIVATE).getInt("penalty", 25) / 5 - 1);
        box.addView(penalty);
        TextView biteLabel = Ui.text(this, "", 13, Ui.INK, true);
        box.addView(biteLabel);
        SeekBar bite = new SeekBar(this);
        // The bite slider has 21 steps, progress 0..20, mapped to 1 + p / 5 = 1.0..5.0 seconds.
        // The default 2.4 rounds back to (2.4 - 1) * 5 = 7, and 1 + 7 / 5 = 2.4. The rounding
        // absorbs float error in the stored value.
        bite.setMax(20);
        bite.setProgress(Math.round((getPreferences(MODE_PRIVATE).getFloat("bite", 2.4f) - 1f) * 5f));
        box.addView(bite);
        Runnable refresh = () -> {
            penaltyLabel.setText("جریمهٔ هر پاف روی کیک: " + toPersianDigits((penalty.getProgress() + 1) * 5));
            biteLabel.setText("فاصلهٔ گازها: "
                    + String.format(Locale.forLanguageTag("fa"),
                    "%.1f", 1f + bite.getProgress() / 5f) + " ثانیه");
        };
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                refresh.run();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        penalty.setOnSeekBarChangeListener(listener);
        bite.setOnSeekBarChangeListener(listener);
        // Fills both labels once, because setProgress above ran before the listener was attached.
        refresh.run();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("راهنما و تنظیم بازی")
                .setView(scroll)
                .setPositiveButton("ذخیره", (d, w) -> {
                    // Saved values go to preferences for future sessions. They are also written
                    // into the live game on the GL thread, so the current round picks them up
                    // without a race against the renderer.
                    int points = (penalty.getProgress() + 1) * 5;
                    float gap = 1f + bite.getProgress() / 5f;
                    getPreferences(MODE_PRIVATE).edit()
                            .putInt("penalty", points).putFloat("bite", gap).apply();
                    surface.queueEvent(() -> {
                        renderer.game.penalty = points;
                        renderer.game.biteInterval = gap;
                    });
                })
                .setNegativeButton("بستن", null)
                .create();
        // Runs for Save, Close and back alike. The old pause state is restored only while the
        // activity is resumed, because onPause forces a pause that must not be undone by a dialog
        // dismissed in the background.
        dialog.setOnDismissListener(d -> {
            renderer.modal = false;
            if (resumed) renderer.userPaused = oldPause;
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // If the second-phone link cannot resume, the method shows an error and returns before the
        // surface or session is started, so the game never runs without its shooter.
        if (phone) {
            try {
                PhoneSession.resume();
            } catch (Exception e) {
                failure("اتصال گوشی دوم برقرار نشد؛ به صفحهٔ اتصال برگرد.");
                return;
            }
        }
        // The renderer needs the current display rotation on every resume because the orientation
        // may have changed while paused.
        renderer.displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (preview) {
            resumeSurface();
        } else {
            ensureSession();
        }
    }

    private void resumeSurface() {
        if (!surfaceRunning) {
            surface.onResume();
            surfaceRunning = true;
        }
    }

    /**
     * Idempotent entry point, safe to call again from onResume, the permission result and error
     * retries. Each guard returns early, and every path ends with a running session, a pending
     * request or a visible error.
     */
    private void ensureSession() {
        if (!resumed || preview || pendingAvailability) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The first denial triggers one system request with code 4. After that the error box
            // is shown instead, so the activity never re-prompts in a loop from onResume.
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            } else {
                permissionError();
            }
            return;
        }
        if (session != null) {
            resumeSession();
            return;
        }
        // The availability check is asynchronous. The flag stops overlapping checks, and it is
        // cleared first in the callback so an early return there does not leave it set.
        pendingAvailability = true;
        ArCoreApk.getInstance().checkAvailabilityAsync(this, result -> {
            pendingAvailability = false;
            // If the activity paused while the check ran, nothing is built here. The next onResume
            // calls ensureSession again.
            if (!resumed || isFinishing() || isDestroyed()) return;
            if (!result.isSupported()) {
                showError(result.isTransient()
                                ? "بررسی پشتیبانی کامل نشد. اینترنت را بررسی کن و دوباره تلاش کن."
                                : "سرویس واقعیت افزوده برای این گوشی در دسترس نیست. "
                                        + "می‌توانی مدل‌ها را در تمرین بدون دوربین ببینی.",
                        "تلاش دوباره", this::ensureSession);
                return;
            }
            try {
                ArCoreApk.InstallStatus status = ArCoreApk.getInstance()
                        .requestInstall(this, !installRequested);
                if (status == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    return;
                }
                session = new Session(this);
                Config config = new Config(session);
                config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                config.setFocusMode(Config.FocusMode.AUTO);
                config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
                // LATEST_CAMERA_IMAGE lets session updates return the newest frame without
                // blocking rendering on the camera.
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                // Phone mode also tracks the marker image shown on the second phone. The bitmap is
                // recycled in finally once addImage has used it, whether or not that call
                // succeeds.
                if (phone) {
                    AugmentedImageDatabase images = new AugmentedImageDatabase(session);
                    try (InputStream marker = getAssets().open("ar-gun-marker.png")) {
                        Bitmap bitmap = BitmapFactory.decodeStream(marker);
                        if (bitmap == null) throw new IOException("Marker bitmap");
                        try {
                            images.addImage("aisa-phone", bitmap);
                        } finally {
                            bitmap.recycle();
                        }
                    }
                    config.setAugmentedImageDatabase(images);
                }
                session.configure(config);
                // The renderer gets the session only after configure succeeds, so it never reads
                // from a half-configured session.
                renderer.session = session;
                resumeSession();
            } catch (UnavailableUserDeclinedInstallationException e) {
                // Clearing the flag means the retry button prompts for installation again instead
                // of skipping the prompt.
                installRequested = false;
                showError("برای اجرای بازی در محیط، Google Play Services for "
                                + "AR باید نصب شود.",
                        "نصب سرویس AR", this::ensureSession);
            } catch (Exception e) {
                // Any partly built session is closed and detached from the renderer, so a retry
                // starts from scratch rather than resuming a broken session.
                if (session != null) {
                    session.close();
                    session = null;
                    renderer.session = null;
                }
                showError("راه‌اندازی واقعیت افزوده انجام نشد. "
                                + "Google Play Services for AR و برنامهٔ Google Play "
                                + "را به‌روز کن.\n" + e.getClass().getSimpleName(),
                        "باز کردن سرویس AR", () -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + "com.google.ar.core")));
                    } catch (Exception ignored) {
                    }
                });
            }
        });
    }

    /**
     * session.resume can throw when the camera is held elsewhere. The retry button calls this same
     * method, and the error box hides only after a successful resume.
     */
    private void resumeSession() {
        if (!resumed) return;
        try {
            session.resume();
            errorBox.setVisibility(View.GONE);
            resumeSurface();
        } catch (Exception e) {
            showError("دوربین در دسترس نیست. برنامه‌های دیگرِ دوربین را ببند و دوباره تلاش کن.",
                    "تلاش دوباره", this::resumeSession);
        }
    }

    private void permissionError() {
        showError("برای اجرای بازی روی زمین، اجازهٔ دوربین لازم است. "
                        + "تمرین بدون دوربین بدون این اجازه کار می‌کند.",
                "اجازهٔ دوربین", () -> {
            // When the system still allows a rationale, the permission is requested again.
            // Otherwise further requests would be denied silently, so the app's system settings
            // page is opened instead.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            } else {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Code 4 is the only request code this activity uses for the camera permission.
        if (code != 4) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            ensureSession();
        } else {
            permissionError();
        }
    }

    /**
     * Rebuilds the error box each time, so only the latest message and action are shown. The
     * practice button relaunches this activity in preview mode and finishes the current one.
     */
    private void showError(String body, String button, Runnable action) {
        errorBox.removeAllViews();
        TextView text = Ui.text(this, body, 15, Ui.INK, false);
        text.setGravity(Gravity.CENTER);
        errorBox.addView(text);
        Ui.gap(errorBox, 15);
        Button retry = Ui.button(this, button, true);
        errorBox.addView(retry, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        retry.setOnClickListener(v -> action.run());
        Ui.gap(errorBox, 8);
        Button demo = Ui.button(this, "تمرین بدون دوربین", false);
        errorBox.addView(demo, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        demo.setOnClickListener(v -> {
            startActivity(new Intent(this, GameActivity.class)
                    .putExtra("model", 0)
                    .putExtra("preview", true));
            finish();
        });
        errorBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void failure(String message) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                // Renderer failures offer only a way back, because the retry logic lives in the
                // session and permission paths.
                showError(message, "بازگشت", this::finish);
            }
        });
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The forced pause is what the settings dialog's dismiss handler refuses to undo while the
        // activity is not resumed.
        renderer.userPaused = true;
        renderer.sprayHeld = false;
        overlay.spraying = false;
        if (phone) {
            PhoneLink.Host host = PhoneSession.host();
            if (host != null) {
                // Publishes a final snapshot of game progress to the link host, if any, before the
                // link itself is paused.
                host.state = new PhoneLink.State(3, 0, false,
                        renderer.game.damage, renderer.game.level, renderer.game.kills,
                        renderer.game.target, renderer.game.score, true);
            }
            PhoneSession.pause();
        }
        // The suspend task is queued before the surface is paused so the renderer is asked to
        // suspend on its own thread. The ARCore session is paused last, after rendering has
        // stopped using it.
        surface.queueEvent(renderer::suspend);
        if (surfaceRunning) {
            surface.onPause();
            surfaceRunning = false;
        }
        if (session != null) session.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The renderer is detached before close so no later frame can reach a closed session.
        if (session != null) {
            renderer.session = null;
            session.close();
            session = null;
        }
        super.onDestroy();
    }
}
