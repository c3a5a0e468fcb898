// Robolectric stand-in for CardboardNative's libraries GfxPluginCardboard and aisa_vr (Cardboard head tracker and lens renderer).
package ir.valvaro.ar;

import android.content.Context;
import android.opengl.Matrix;

import com.google.cardboard.proto.CardboardDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CardboardNative.class)
public class ShadowCardboardNative {
    /** Per handle: projection of eye 0 (left) and 1 (right), then eye-from-head matrices of eyes 0 and 1. */
    private static final Map<Long, float[][]> HANDLES = new ConcurrentHashMap<>();
    private static long last;

    @Implementation protected static void __staticInitializer__() { }

    @Implementation protected static synchronized long create(Context context) {
        HANDLES.put(++last, new float[4][16]);
        return last;
    }

    /** Field-of-view angles in degrees: outer, inner, bottom, top of the left eye; the right eye mirrors them. */
    @Implementation protected static boolean configure(long handle, byte[] buffer, int width, int height) {
        CardboardDevice.DeviceParams params;
        try { params = CardboardDevice.DeviceParams.parseFrom(buffer); } catch (Exception e) { return false; }
        List<Float> a = params.getLeftEyeFieldOfViewAnglesList();
        if (a.size() != 4) return false;
        float[][] m = HANDLES.get(handle);
        float near = .1f;
        for (int eye = 0; eye < 2; eye++) {
            Matrix.frustumM(m[eye], 0, -near * tan(a.get(eye)), near * tan(a.get(1 - eye)), -near * tan(a.get(2)), near * tan(a.get(3)), near, 100f);
            Matrix.setIdentityM(m[2 + eye], 0);
            m[2 + eye][12] = (eye == 0 ? .5f : -.5f) * params.getInterLensDistance();
        }
        return true;
    }

    private static float tan(float degrees) { return (float) Math.tan(Math.toRadians(degrees)); }

    @Implementation protected static void projection(long handle, int eyeType, float[] out) { System.arraycopy(HANDLES.get(handle)[eyeType], 0, out, 0, 16); }
    @Implementation protected static void eye(long handle, int eyeType, float[] out) { System.arraycopy(HANDLES.get(handle)[2 + eyeType], 0, out, 0, 16); }

    /** Head pose of a phone held still: out[0..2] position (m), out[3..6] orientation quaternion x, y, z, w. */
    @Implementation protected static void pose(long handle, float[] out) {
        out[0] = out[1] = out[2] = out[3] = out[4] = out[5] = 0; out[6] = 1;
    }

    @Implementation protected static void recenter(long handle) { }
    @Implementation protected static void resume(long handle) { }
    @Implementation protected static void pause(long handle) { }
    @Implementation protected static void present(long handle, int texture, int width, int height) { }
    @Implementation protected static void releaseGl(long handle) { }
    @Implementation protected static void destroy(long handle) { HANDLES.remove(handle); }
}
