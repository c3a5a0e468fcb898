/*
 * Picks the EGL config for a GLSurfaceView. It first asks for 4x multisampling, and if nothing
 * matches it asks again with no sample buffers, failing only when even that finds nothing.
 */
package ir.valvaro.ar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/** OpenGL ES 2 with RGB 8/8/8 and a depth buffer; 4x multisampling where the display offers it. */
final class AntiAliasConfig implements GLSurfaceView.EGLConfigChooser {
    /**
     * Value for EGL_RENDERABLE_TYPE that EGL10 has no constant for.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, 4);
        return config != null ? config : choose(egl, display, 0);
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
        int[] attributes = {
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples,
            EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            // Null only on the multisampled try, so chooseConfig can retry with 0 samples; the
            // plain try throws instead.
            if (samples > 0) return null;
            throw new IllegalArgumentException("No OpenGL ES 2 configuration with a depth buffer");
        }
        return configs[0];
    }
}
