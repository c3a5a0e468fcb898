/*
 * Declares the JNI entry points of a native library pair, all loaded when the class initializes.
 * create returns a long handle, and every other method takes that handle as its first argument.
 */
package ir.valvaro.ar;

import android.content.Context;

final class CardboardNative {
    static {
        // Both libraries load in this order the first time the class is used; if either cannot be
        // found, loading throws and no native method is callable.
        System.loadLibrary("GfxPluginCardboard");
        System.loadLibrary("aisa_vr");
    }

    static native long create(Context context);

    static native boolean configure(long handle, byte[] buffer, int width, int height);

    static native void resume(long handle);

    static native void pause(long handle);

    static native void present(long handle, int texture, int width, int height);

    static native void recenter(long handle);

    static native void releaseGl(long handle);

    static native void pose(long handle, float[] out);

    static native void eye(long handle, int eyeType, float[] out);

    static native void projection(long handle, int eyeType, float[] out);

    static native void destroy(long handle);
}
