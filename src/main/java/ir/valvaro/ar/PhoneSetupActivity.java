/*
 * Builds in code a scrolling page where the user picks this phone's role. The page has a title, an
 * explanation, two full-width buttons and offline connection instructions. The display button
 * opens PhoneHostActivity and the gun button opens PhoneGunActivity. This activity does not finish
 * itself, so going back returns to the role choice. The page holds no state of its own: every view
 * comes from the Ui helpers, and each button only launches its activity.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Role selector: this phone becomes either the game display or the gun. */
public final class PhoneSetupActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.window(this);
        ScrollView root = new ScrollView(this);
        // Lets the column stretch to at least the viewport height even when its text is shorter
        // than the screen.
        root.setFillViewport(true);
        root.setBackground(Ui.gradient(this, 0xfff0e9ff, 0xffe4f5ee, 0));
        LinearLayout page = Ui.column(this);
        // The same 24 dp value, converted to pixels, pads all four sides of the column.
        int pad = Ui.dp(this, 24); page.setPadding(pad, pad, pad, pad);
        root.addView(page); setContentView(root);

        page.addView(Ui.text(this, "دو گوشی، یک بازی", 30, 0xff285b4a, true));
        Ui.gap(page, 12);
        page.addView(Ui.text(this,
                "یکی نمایشگر بازی است و دیگری تفنگ تو. هر دو گوشی باید همین نسخهٔ برنامه را داشته باشند.",
                17, Ui.INK, false));
        Ui.gap(page, 25);
        page.addView(Ui.text(this, "نقش این گوشی را انتخاب کن", 20, Ui.INK, true));
        Ui.gap(page, 12);

        Button display = Ui.button(this, "این گوشی نمایشگر بازی است", true);
        // Width -1 is MATCH_PARENT, so the button spans the padded column at a fixed 66 dp height.
        page.addView(display, new LinearLayout.LayoutParams(-1, Ui.dp(this, 66)));
        display.setOnClickListener(view -> startActivity(new Intent(this, PhoneHostActivity.class)));

        Ui.gap(page, 14);
        Button gun = Ui.button(this, "این گوشی تفنگ است", true);
        // Replaces the background that Ui.button set, giving the gun button its own rounded fill
        // with radius 18.
        gun.setBackground(Ui.round(0xff347d68, 18, this));
        page.addView(gun, new LinearLayout.LayoutParams(-1, Ui.dp(this, 66)));
        // Each tap starts a new activity on top of this one.
        gun.setOnClickListener(view -> startActivity(new Intent(this, PhoneGunActivity.class)));

        Ui.gap(page, 26);
        page.addView(Ui.text(this, "اتصال بدون اینترنت", 20, Ui.INK, true));
        Ui.gap(page, 8);
        page.addView(Ui.text(this,
                "هر دو گوشی را به یک وای‌فای وصل کن؛ یا هات‌اسپات یکی را روشن کن و گوشی دیگر را به آن وصل کن. سپس آدرس و کدِ گوشی بازی را در گوشی تفنگ وارد کن.\n\n"
                        + "در گوشی بازی حالت با عینک یا بدون عینک را انتخاب و مبل را تنظیم کن. در گوشی تفنگ، جهت را با «تنظیم مرکز» تنظیم کن و شروع بازی را بزن.\n\n"
                        + "گوشی تفنگ را مثل کنترل تلویزیون بگیر: صفحه رو به بالا و لبهٔ بالایی به سمت هدف. با چرخاندن گوشی نشانه حرکت می‌کند.",
                15, Ui.MUTED, false));
    }
}
