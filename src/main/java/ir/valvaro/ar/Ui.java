/*
 * Builds views in code, with fixed orientation, text style and rounded drawable backgrounds. Sizes
 * given in dp are turned into pixels through the display density. Buttons and gaps reuse dp and
 * round, so corners and spacers are scaled by the same rule.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared view helpers: every screen is built in code with these. */
final class Ui {
    /**
     * Opaque ARGB colours: the top byte 0xFF is full alpha.
     */
    static final int INK = 0xFF263238;
    static final int MUTED = 0xFF66707A;
    static final int PURPLE = 0xFF6A3FC8;

    /** Persian screens read right to left. */
    static void window(Activity activity) {
        // Views under the decor view inherit this direction, so a horizontal row places its first
        // child at the right edge.
        activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    static int dp(Context context, float value) {
        // Multiplies by the density and rounds half up, e.g. 14 dp at density 2.75 gives 38.5 and
        // becomes 39 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically, so text and buttons of different heights line up on a
        // shared middle.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context context, String value, int sizeSp, int colour, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // TextView.setTextSize(float) takes scaled-pixel units, so the size follows the user's
        // font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(colour);
        // Keeps the current typeface family and only adds the bold style.
        if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        return view;
    }

    /** A primary button is filled purple with white text; a plain one is pale with purple text. */
    static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        // Labels show exactly as given instead of being upper-cased by the button theme.
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : PURPLE);
        // Replaces the theme background with a 14 dp rounded fill that turns grey when the button
        // is disabled.
        button.setBackground(round(primary ? PURPLE : 0xFFEEE5FD, 14, context));
        return button;
    }

    static void gap(LinearLayout parent, int dp) {
        View space = new View(parent.getContext());
        // The spacer is dp wide and dp high, so the same call makes a gap in a row or in a column.
        parent.addView(space, new LinearLayout.LayoutParams(dp(parent.getContext(), dp), dp(parent.getContext(), dp)));
    }

    /** A disabled view shows the fill as the grey of the same lightness, so its text stays as readable. */
    static GradientDrawable round(int colour, float radiusDp, Context context) {
        GradientDrawable shape = new GradientDrawable();
        // Weighted luma with 0.299/0.587/0.114, e.g. PURPLE has r=106, g=63, b=200:
        // 31.694+36.981+22.8=91.475, which rounds to 91.
        int grey = Math.round(Color.red(colour) * .299f + Color.green(colour) * .587f + Color.blue(colour) * .114f);
        // The first matching state set wins: {-state_enabled} matches only when disabled, and the
        // empty set matches anything, so it must come last or the grey would never show; alpha is
        // kept from the original colour.
        shape.setColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
            new int[]{Color.argb(Color.alpha(colour), grey, grey, grey), colour}));
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    static GradientDrawable gradient(Context context, int top, int bottom, float radiusDp) {
        // The first colour is at the top edge and the second at the bottom, blended between them.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }
}
