/*
 * Robolectric checks of the viewer lens setup: VrSetupActivity's dialog, ViewerProfile's bounds
 * check, and profiles as protobuf bytes and as URLs. WIRE is a viewer profile built byte by byte
 * in protobuf wire form. url turns it into a link carrying it as parameter p. fields and press
 * drive the latest AlertDialog after idling the main looper. The valid helper varies one value of
 * a base DeviceParams at a time to show each bound.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.google.cardboard.proto.CardboardDevice.DeviceParams;
import com.google.cardboard.sdk.deviceparams.CardboardV1DeviceParams;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LensSetupTest {
    /** A viewer's profile in the wire form: vendor, model, screen-to-lens, inter-lens, angles, tray, coefficients, CENTER, button. */
    private static final byte[] WIRE = wire(10, 4, "Acme", 18, 2, "V2", 29, .039f, 37, .064f, 42, 16, 50f, 50f, 45f, 55f,
            53, .035f, 58, 8, .34f, .55f, 88, 1, 96, 3);

    private static byte[] wire(Object... parts) {
        // Floats are written as 4 little-endian bytes, as protobuf's fixed32 requires, and the
        // 99-byte buffer is cut down to the bytes actually written.
        ByteBuffer b = ByteBuffer.allocate(99).order(ByteOrder.LITTLE_ENDIAN);
        for (Object o : parts) if (o instanceof Float f) b.putFloat(f); else if (o instanceof String s) b.put(s.getBytes()); else b.put(((Integer) o).byteValue());
        return Arrays.copyOf(b.array(), b.position());
    }

    private static String url(byte[] profile) {
        // URL-safe Base64 without padding or line breaks keeps the profile usable as one query
        // value.
        return "https://google.com/cardboard/cfg?p=" + Base64.encodeToString(profile, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The open lens dialog's fields: URL, inter-lens mm, screen-to-lens mm, k1, k2. */
    private static List<EditText> fields() {
        // The dialog is shown through the main looper, so it has to be idled before its fields can
        // be found.
        idleMainLooper();
        return Views.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
    }

    private static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs the click's effects, so the caller can then check isShowing and toasts.
        idleMainLooper();
        return dialog;
    }

    @Test public void lensSetupSavesImportsRejectsAndResets() {
        // The "lens" extra makes the activity open the lens dialog right away.
        Activity activity = Robolectric.buildActivity(VrSetupActivity.class, new Intent().putExtra("lens", true)).setup().get();
        List<EditText> f = fields();
        f.get(1).setText("64"); f.get(2).setText("39"); f.get(3).setText(".3"); f.get(4).setText(".1");
        // A closed dialog means the four typed values were accepted and saved.
        assertFalse(press(AlertDialog.BUTTON_POSITIVE).isShowing());
        Views.click(activity, "تنظیم عدسی‌های عینک");
        f = fields();
        // Reopening shows the saved values, with ".3" written back as "0.3".
        assertEquals("64 39 0.3 0.1", f.get(1).getText() + " " + f.get(2).getText() + " " + f.get(3).getText() + " " + f.get(4).getText());
        f.get(1).setText("۶۴");
        // Persian digits are refused, and the dialog stays open with a toast asking for English
        // digits.
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).isShowing());
        assertEquals("مقادیر یا لینک معتبر نیستند؛ از اعداد انگلیسی استفاده کن.", ShadowToast.getTextOfLatestToast());
        f.get(0).setText(url(WIRE));
        // A pasted profile link takes priority, and its screen-to-lens distance of .039 becomes
        // the saved profile.
        assertFalse(press(AlertDialog.BUTTON_POSITIVE).isShowing());
        assertEquals(.039f, ViewerProfile.get(activity).getScreenToLensDistance(), 0);
        Views.click(activity, "تنظیم عدسی‌های عینک");
        fields();
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button brings back the stock Cardboard V1 parameters byte for byte.
        assertArrayEquals(CardboardV1DeviceParams.build().toByteArray(), ViewerProfile.get(activity).toByteArray());
    }

    private static boolean valid(float angle, UnaryOperator<DeviceParams.Builder> change) {
        // Base profile inside every bound: inter-lens .06, screen-to-lens .042, tray .035, and
        // four field-of-view angles with only the first varied.
        DeviceParams.Builder b = DeviceParams.newBuilder().setInterLensDistance(.06f).setScreenToLensDistance(.042f).setTrayToLensDistance(.035f);
        for (int i = 0; i < 4; i++) b.addLeftEyeFieldOfViewAngles(i == 0 ? angle : 40f);
        return ViewerProfile.valid(change.apply(b).build());
    }

    @Test public void validKeepsEachValueInItsBounds() {
        assertTrue(ViewerProfile.valid(CardboardV1DeviceParams.build()));
        // Field-of-view angles from 10 to 80 inclusive pass, while 9.9, 80.1 and NaN fail.
        for (float angle : new float[]{10f, 80f}) assertTrue(valid(angle, b -> b));
        for (float angle : new float[]{9.9f, 80.1f, Float.NaN}) assertFalse(valid(angle, b -> b));
        for (float v : new float[]{.045f, .085f}) assertTrue(valid(40, b -> b.setInterLensDistance(v)));
        for (float v : new float[]{.044f, .086f, Float.NaN}) assertFalse(valid(40, b -> b.setInterLensDistance(v)));
        for (float v : new float[]{.025f, .08f}) assertTrue(valid(40, b -> b.setScreenToLensDistance(v)));
        for (float v : new float[]{.024f, .081f}) assertFalse(valid(40, b -> b.setScreenToLensDistance(v)));
        for (float v : new float[]{.015f, .08f}) assertTrue(valid(40, b -> b.setTrayToLensDistance(v)));
        for (float v : new float[]{.014f, .081f}) assertFalse(valid(40, b -> b.setTrayToLensDistance(v)));
        // A tray distance of .2, far above .08, passes when the vertical alignment is CENTER, so
        // the tray bound is not applied for that alignment.
        assertTrue(valid(40, b -> b.setTrayToLensDistance(.2f).setVerticalAlignment(DeviceParams.VerticalAlignmentType.CENTER)));
        // A fifth field-of-view angle is refused.
        assertFalse(valid(40, b -> b.addLeftEyeFieldOfViewAngles(40)));
        assertTrue(valid(40, b -> b.addDistortionCoefficients(0).addDistortionCoefficients(2).addDistortionCoefficients(1).addDistortionCoefficients(1)));
        // Four distortion coefficients from 0 to 2 pass, while a fifth one, or a single one at
        // -.01 or 2.01, is refused.
        assertFalse(valid(40, b -> b.addDistortionCoefficients(0).addDistortionCoefficients(2).addDistortionCoefficients(1).addDistortionCoefficients(1).addDistortionCoefficients(1)));
        for (float v : new float[]{-.01f, 2.01f}) assertFalse(valid(40, b -> b.addDistortionCoefficients(v)));
    }

    @Test public void profileRoundTripsThroughBytes() throws Exception {
        DeviceParams read = DeviceParams.parseFrom(WIRE);
        assertEquals(List.of(50f, 50f, 45f, 55f), read.getLeftEyeFieldOfViewAnglesList());
        assertEquals(List.of(.34f, .55f), read.getDistortionCoefficientsList());
        assertEquals(DeviceParams.VerticalAlignmentType.CENTER, read.getVerticalAlignment());
        DeviceParams back = DeviceParams.parseFrom(read.toBuilder().setInterLensDistance(.07f).build().toByteArray());
        assertArrayEquals(new float[]{.039f, .07f, .035f}, new float[]{back.getScreenToLensDistance(), back.getInterLensDistance(), back.getTrayToLensDistance()}, 0);
        assertEquals(read.getLeftEyeFieldOfViewAnglesList(), back.getLeftEyeFieldOfViewAnglesList());
        // ISO-8859-1 maps each byte to one char, so the vendor's raw bytes can be searched for
        // after the round trip.
        assertTrue(new String(back.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Acme"));
        // Tag 29 announces a 4-byte float, but only one byte follows, so parsing fails.
        assertThrows(InvalidProtocolBufferException.class, () -> DeviceParams.parseFrom(new byte[]{29, 1}));
    }

    @Test public void profileImportsFromUrlParameterP() throws Exception {
        // Whitespace around the link is ignored, and the result equals parsing the raw bytes.
        assertArrayEquals(DeviceParams.parseFrom(WIRE).toByteArray(), ViewerProfile.fromUrl(" " + url(WIRE) + "\n").toByteArray());
        // A link without a p parameter is refused.
        assertThrows(IllegalArgumentException.class, () -> ViewerProfile.fromUrl("https://google.com/cardboard/cfg?q=1"));
        // A well-formed profile with a screen-to-lens distance of .09, above the .08 bound, is
        // also refused.
        assertThrows(IllegalArgumentException.class, () -> ViewerProfile.fromUrl(url(DeviceParams.parseFrom(WIRE).toBuilder().setScreenToLensDistance(.09f).build().toByteArray())));
    }
}
