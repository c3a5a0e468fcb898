/*
 * Hosts a full-screen OpenGL ES 2 view driven by VrRenderer and passes lifecycle, touch and back
 * events to it. A native context from CardboardNative is created unless phone mode runs with
 * stereo off; the activity resumes, pauses and destroys it, and also resumes and pauses
 * PhoneSession in phone mode. Renderer calls go through queueEvent onto the GL thread. Any setup
 * failure ends in failed, whose dialog button closes the activity.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class VrActivity extends Activity {
    /**
     * 0 means no context, either never created or already destroyed; every native call checks it
     * first.
     */
    private long nativeContext;
    private GLSurfaceView surface;
    private VrRenderer renderer;
    private boolean phone;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        phone = getIntent().getBooleanExtra("phone", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        immersive();
        try {
            // Skipped only when phone is true and stereo is false.
            if (!phone || getIntent().getBooleanExtra("stereo", true)) {
                nativeContext = CardboardNative.create(this);
                // A 0 handle counts as failure and goes to failed.
                if (nativeContext == 0) throw new IllegalStateException("Head tracker unavailable");
            }
            surface = new GLSurfaceView(this);
            surface.setEGLContextClientVersion(2);
            surface.setEGLConfigChooser(new AntiAliasConfig());
            surface.setPreserveEGLContextOnPause(true);
            renderer = new VrRenderer(this, nativeContext,
                    getIntent().getBooleanExtra("practice", true),
                    getIntent().getBooleanExtra("stereo", true), phone);
            surface.setRenderer(renderer);
            setContentView(surface);
            // Only ACTION_DOWN reaches the renderer, on the GL thread; returning true consumes the
            // whole gesture.
            surface.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    surface.queueEvent(() -> renderer.touch());
                return true;
            });
        } catch (Throwable error) {
            failed(error);
        }
    }

    void failed(Throwable error) {
        // Callable from any thread; the dialog cannot be cancelled, and only its button finishes
        // the activity.
        runOnUiThread(() -> {
            // No dialog for an activity that is already going away.
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("\u0627\u062c\u0631\u0627\u06cc VR \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f")
                    .setMessage("\u0628\u0627\u0632\u06cc \u0645\u0639\u0645\u0648\u0644\u06cc \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u0627\u0635\u0644\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a.\n"
                            + error.getClass().getSimpleName() + ": " + error.getMessage())
                    .setCancelable(false)
                    .setPositiveButton("\u0628\u0631\u06af\u0634\u062a", (dialog, which) -> finish())
                    .show();
        });
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Re-applied each time focus returns.
        if (focus) immersive();
    }

    @Override protected void onResume() {
        super.onResume();
        if (phone) {
            // A PhoneSession failure is shown, but resuming continues.
            try { PhoneSession.resume(); } catch (Exception error) { failed(error); }
        }
        if (nativeContext != 0) CardboardNative.resume(nativeContext);
        // Null when setup failed before the view was created.
        if (surface == null) return;
        surface.onResume();
        surface.queueEvent(() -> renderer.resumed());
    }

    @Override protected void onPause() {
        if (surface != null) {
            // Queued before surface.onPause so the renderer cleanup runs on the GL thread.
            surface.queueEvent(() -> {
                renderer.suspend();
                renderer.releaseWarp();
            });
            surface.onPause();
        }
        if (nativeContext != 0) CardboardNative.pause(nativeContext);
        if (phone) PhoneSession.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (nativeContext != 0) {
            CardboardNative.destroy(nativeContext);
            // Zeroed so later checks skip the destroyed handle.
            nativeContext = 0;
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // After a successful setup the renderer decides what back does.
        if (surface == null || renderer == null) finish();
        else surface.queueEvent(renderer::back);
    }
}
