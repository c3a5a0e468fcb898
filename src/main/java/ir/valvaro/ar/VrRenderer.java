package ir.valvaro.ar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// SKELETON: replaced by the real renderer (issue 7).
final class VrRenderer implements GLSurfaceView.Renderer {
    VrRenderer(VrActivity activity, long handle, boolean practice, boolean stereo, boolean phone) {}
    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {}
    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {}
    @Override public void onDrawFrame(GL10 unused) {}
    void touch() {}
    void back() {}
    void resumed() {}
    void suspend() {}
    void releaseWarp() {}
}
