/*
 * Opens a dialog that asks for a count from 1 to 32 and an on/off option, then starts
 * CowboyActivity with the solo flag, stereo flag, count and option as extras. The dialog closes
 * only when the count is valid; otherwise it stays open and marks the field with an error.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

final class PlaySetup {
    static void open(final Activity host, final boolean solo, boolean canStereo) {
        LinearLayout content = Ui.column(host);
        int padding = Ui.dp(host, 20);
        content.setPadding(padding, 6, padding, 6);
        content.addView(Ui.text(host, "تعداد اشیای واقعی اتاق (۱ تا ۳۲)", 14, Ui.INK, true));
        final EditText sofaCount = new EditText(host);
        sofaCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled with 1 so confirming immediately passes validation.
        sofaCount.setText("1");
        content.addView(sofaCount);
        content.addView(Ui.text(host,
                "برای هر جایگاه می‌توانی مبل، میز، ستون، تخت یا قفسه انتخاب کنی.", 12, Ui.MUTED, false));
        final CheckBox deploy = new CheckBox(host);
        deploy.setText("بشکه و درخت مجازی به زمین اضافه شود");
        deploy.setChecked(true);
        content.addView(deploy);

        final AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(solo ? "بازی با همین گوشی" : "آماده‌سازی محیط")
                .setView(content)
                .setNegativeButton("برگشت", null)
                .setPositiveButton("بازکردن دوربین", null)
                .create();
        // The positive button is given a null listener above and rewired here after showing. This
        // replaces the default close-on-click, so an invalid entry keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // The text passes through PhoneProtocol.digits before parsing. Empty or
                // non-numeric input makes parseInt throw, and so do values like 0 or 40 through
                // the range check; all of these reach the catch.
                int count = Integer.parseInt(PhoneProtocol.digits(sofaCount.getText().toString()));
                if (count < 1 || count > 32) throw new Exception();
                dialog.dismiss();
                // Stereo is requested only when the caller allows it and play is not solo. For
                // example, solo=true always sends false.
                host.startActivity(new Intent(host, CowboyActivity.class)
                        .putExtra("single", solo)
                        .putExtra("stereo", canStereo && !solo)
                        .putExtra("sofas", count)
                        .putExtra("props", deploy.isChecked()));
            } catch (Exception error) {
                // Shows the error on the field. The dialog remains open for another try.
                sofaCount.setError("عدد ۱ تا ۳۲ وارد کن.");
            }
        }));
        dialog.show();
    }
}
