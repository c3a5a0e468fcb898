// Stand-in for the Cardboard SDK's CardboardV1DeviceParams: the first Cardboard viewer's lens profile.
package com.google.cardboard.sdk.deviceparams;

import com.google.cardboard.proto.CardboardDevice.DeviceParams;

public final class CardboardV1DeviceParams {
    private CardboardV1DeviceParams() { }

    public static DeviceParams build() {
        return DeviceParams.newBuilder().setScreenToLensDistance(.042f).setInterLensDistance(.06f)
                .addLeftEyeFieldOfViewAngles(40f).addLeftEyeFieldOfViewAngles(40f).addLeftEyeFieldOfViewAngles(40f)
                .addLeftEyeFieldOfViewAngles(40f).setTrayToLensDistance(.035f).addDistortionCoefficients(.441f)
                .addDistortionCoefficients(.156f).setVerticalAlignment(DeviceParams.VerticalAlignmentType.BOTTOM).build();
    }
}
