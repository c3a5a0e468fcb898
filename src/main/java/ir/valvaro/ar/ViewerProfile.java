/*
 * Loads, saves and imports Cardboard lens parameters kept as Base64 protobuf DeviceParams, with
 * valid gating every path. get falls back to the built-in Cardboard V1 parameters, save refuses
 * out-of-range values, and fromUrl decodes the URL-safe text in a link's p parameter.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.deviceparams.CardboardV1DeviceParams;

final class ViewerProfile {
    static CardboardDevice.DeviceParams get(Context context) {
        // Read from preferences file "vr", key "profile"; an empty string means nothing was saved.
        String value = context.getSharedPreferences("vr", Context.MODE_PRIVATE).getString("profile", "");
        try {
            if (!value.isEmpty()) {
                CardboardDevice.DeviceParams params = CardboardDevice.DeviceParams.parseFrom(
                        Base64.decode(value, Base64.DEFAULT));
                if (valid(params)) return params;
            }
        } catch (Exception ignored) { }
        return CardboardV1DeviceParams.build();
    }

    static boolean valid(CardboardDevice.DeviceParams params) {
        // Written as negated ranges so that NaN values are rejected
        if (!(params.getInterLensDistance() >= .045f && params.getInterLensDistance() <= .085f
                && params.getScreenToLensDistance() >= .025f && params.getScreenToLensDistance() <= .08f
                && params.getLeftEyeFieldOfViewAnglesCount() == 4 && params.getDistortionCoefficientsCount() <= 4))
            return false;
        for (float angle : params.getLeftEyeFieldOfViewAnglesList())
            if (!(angle >= 10f && angle <= 80f)) return false;
        for (float coefficient : params.getDistortionCoefficientsList())
            if (!(coefficient >= 0f && coefficient <= 2f)) return false;
        // Tray distance is checked only when the alignment is not CENTER.
        return params.getVerticalAlignment()
                == CardboardDevice.DeviceParams.VerticalAlignmentType.CENTER
                || params.getTrayToLensDistance() >= .015f && params.getTrayToLensDistance() <= .08f;
    }

    static void save(Context context, CardboardDevice.DeviceParams params) {
        if (!valid(params)) throw new IllegalArgumentException("Lens profile out of range");
        // Written without line breaks; get decodes with DEFAULT, which also reads this form.
        context.getSharedPreferences("vr", Context.MODE_PRIVATE).edit()
                .putString("profile", Base64.encodeToString(params.toByteArray(), Base64.NO_WRAP)).apply();
    }

    static CardboardDevice.DeviceParams fromUrl(String value) throws Exception {
        String encoded = Uri.parse(value.trim()).getQueryParameter("p");
        if (encoded == null) throw new IllegalArgumentException();
        CardboardDevice.DeviceParams params = CardboardDevice.DeviceParams.parseFrom(
                Base64.decode(encoded, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
        if (!valid(params)) throw new IllegalArgumentException();
        return params;
    }
}
