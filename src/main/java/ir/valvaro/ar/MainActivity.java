/*
 * Builds the start screen entirely in code: a scrolling column with an icon, a title, an
 * introduction, three full-width buttons and help text. The first button calls PlaySetup.open, and
 * the other two start PhoneHostActivity or PhoneGunActivity. Nothing is kept between clicks, and
 * each button only runs the action it was given.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Entry menu: single-phone play, this phone as the game display, or this phone
 * as the gun.
 */
public final class MainActivity extends Activity {
    /** Builds a vertically scrollable menu. */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);

        ScrollView scroller = new ScrollView(this);
        // Fill-viewport mode stretches the column to at least the screen height when the content
        // is shorter, so the whole screen shows the gradient set on the scroller.
        scroller.setFillViewport(true);
        scroller.setBackground(Ui.gradient(this, 0xFFF6E8CB, 0xFFE0ECDA, 0f));

        // A ScrollView accepts only one direct child, so every widget below goes into this column
        // rather than into the scroller.
        LinearLayout root = Ui.column(this);
        int padding = Ui.dp(this, 24f);
        root.setPadding(padding, padding, padding, padding);
        scroller.addView(root);
        // The column is attached before it is filled; views added to it later still appear because
        // they join the same tree.
        setContentView(scroller);

        TextView icon = Ui.text(this, "🤠", 64, 0xFF88532F, true);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);
        TextView title = Ui.text(this, "کابوی‌های پشت مبل", 29, 0xFF354B3B, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        Ui.gap(root, 12);
        root.addView(Ui.text(this, "یک کمین کوچک، در خانهٔ خودت", 19, 0xFF956238, true));
        Ui.gap(root, 10);
        root.addView(Ui.text(this,
            "اشیای اتاق را مشخص کن و با همین گوشی یا گوشی تفنگ بازی کن. کابوی‌ها پشت مبل، میز، بشکه و درخت پناه می‌گیرند!", 16, Ui.INK, false));
        Ui.gap(root, 24);

        // Each button gets its own Runnable, so the shared helper needs no knowledge of where it
        // leads.
        button(root, "بازی تک‌گوشی · لمس برای شلیک", () -> PlaySetup.open(this, true, false));
        button(root, "این گوشی نمایشگر بازی است", () -> startActivity(new Intent(this, PhoneHostActivity.class)));
        button(root, "این گوشی تفنگ است", () -> startActivity(new Intent(this, PhoneGunActivity.class)));

        Ui.gap(root, 20);
        root.addView(Ui.text(this, "شروع سریع", 19, 0xFF354B3B, true));
        root.addView(Ui.text(this,
            "برای تک‌گوشی، دکمهٔ بالا را بزن؛ وای‌فای و گوشی دوم لازم نیست.\n\n"
                + "برای دو گوشی:\n"
                + "۱. این برنامه را روی هر دو گوشی نصب کن.\n"
                + "۲. به یک وای‌فای یا هات‌اسپات وصل شو.\n"
                + "۳. آدرس و کد نمایشگر را در گوشی تفنگ وارد کن.\n"
                + "۴. حالت نمایش و تعداد اشیای اتاق را انتخاب کن؛ جای هر شیء و باکس آن را جدا تنظیم کن.",
            15, Ui.INK, false));
        Ui.gap(root, 16);
        root.addView(Ui.text(this,
            "مرحلهٔ اول: ۲۰ کابوی  •  مرز باخت: ۲۰ تیر\n"
                + "گوشی بازی به ARCore نیاز دارد؛ گوشی دوم فقط در حالت دوگوشی لازم است.\n"
                + "نسخهٔ آزمایشی ۰.۴.۰", 13, Ui.MUTED, false));
    }

    /**
     * Shared builder for the three menu buttons. It adds a gap of 10 before each one, fixes the
     * height at Ui.dp(this, 60f) with full width, and gives every button the same rounded
     * background. The click listener ignores the clicked View and runs the supplied action, so all
     * three buttons behave alike apart from the action.
     */
    private void button(LinearLayout root, String text, Runnable action) {
        Ui.gap(root, 10);
        Button button = Ui.button(this, text, true);
        button.setBackground(Ui.round(0xFF466851, 18f, this));
        root.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 60f)));
        button.setOnClickListener(v -> action.run());
    }
}
