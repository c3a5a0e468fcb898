/*
 * Drives a GLSurfaceView either as a fixed orbit preview of a model or as an ARCore view where a
 * tap on detected floor places an anchored model. Other threads write the volatile settings and
 * the tap point. Each onDrawFrame on the render thread reads them, updates the session, draws the
 * camera image, then draws the model, a placement reticle or neither. status forwards a message
 * only when it changes, and the first failure stops all later drawing.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class ArRenderer implements GLSurfaceView.Renderer {
    public interface Listener {
        void status(String text);

        void failure(String text);
    }

    private final boolean preview;
    private final Listener listener;
    /**
     * Holds the latest unhandled tap in view pixels. A newer tap replaces an older one, and the
     * render thread takes it with getAndSet so each is handled once.
     */
    private final AtomicReference<float[]> tap = new AtomicReference<>();
    private final GlScene scene = new GlScene();

    public volatile Session session;
    public volatile int model = 0, displayRotation = 0;
    /**
     * scale, rotation and hover go straight to scene.model; in the AR view rotation is added to
     * baseYaw.
     */
    public volatile float scale = 1f, rotation = 0f, hover = 0.25f,
            previewPitch = 12f;
    public volatile boolean animate = true;

    // Render-thread state.
    private int width = 1, height = 1;
    private boolean glReady;
    private boolean failed;
    private Anchor anchor;
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final float[] pose = new float[16];
    private long previous;
    private float elapsed;
    /**
     * Yaw in degrees of the camera around the anchor at the moment of placement, kept until the
     * next placement or clear.
     */
    private float baseYaw;
    private String lastStatus = "";

    public ArRenderer(boolean previewOnly, Listener callback) {
        preview = previewOnly;
        listener = callback;
    }

    public void tap(float x, float y) {
        tap.set(new float[]{x, y});
    }

    public void clear() {
        if (anchor != null) {
            anchor.detach();
            anchor = null;
        }
        tap.set(null);
        baseYaw = 0f;
        // Resetting lastStatus lets the next message reach the listener even if it repeats the
        // last one.
        lastStatus = "";
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            scene.create();
            glReady = true;
            // A recreated surface clears an earlier failure, so frames draw again.
            failed = false;
        } catch (RuntimeException e) {
            error("راه‌اندازی نمایش سه‌بعدی انجام نشد: " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int newWidth, int newHeight) {
        width = Math.max(1, newWidth);
        height = Math.max(1, newHeight);
        GLES20.glViewport(0, 0, width, height);
    }

    private void status(String text) {
        if (!text.equals(lastStatus)) {
            lastStatus = text;
            listener.status(text);
        }
    }

    private void error(String text) {
        // Only the first failure is reported. onDrawFrame then draws nothing until a surface is
        // successfully created again.
        if (!failed) {
            failed = true;
            listener.failure(text);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!glReady || failed) return;
        GLES20.glClearColor(preview ? 0.94f : 0f, preview ? 0.92f : 0f, preview ? 0.98f : 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        long now = SystemClock.uptimeMillis();
        // Animation time advances at most 0.06 s per frame, so a 200 ms stall adds 0.06. It skips
        // the first frame and every frame while animate is off.
        if (previous != 0 && animate)
            elapsed += Math.min(0.06f, (now - previous) / 1000f);
        previous = now;
        try {
            if (preview) {
                drawPreview();
                return;
            }
            Session localSession = session;
            if (localSession == null) return;
            // Display geometry and camera texture are set on every frame before update, so size or
            // rotation changes apply to that frame.
            localSession.setDisplayGeometry(displayRotation, width, height);
            localSession.setCameraTextureName(scene.texture());
            Frame frame = localSession.update();
            scene.camera(frame);
            Camera camera = frame.getCamera();
            // Virtual content is drawn only while the camera is tracking.
            if (camera.getTrackingState() != TrackingState.TRACKING) {
                switch (camera.getTrackingFailureReason()) {
                    case INSUFFICIENT_LIGHT:
                        status("نور کم است؛ به فضای روشن‌تری برو");
                        break;
                    case EXCESSIVE_MOTION:
                        status("گوشی را آرام‌تر حرکت بده");
                        break;
                    case INSUFFICIENT_FEATURES:
                        status("دوربین را به بخش طرح‌دار زمین بگیر");
                        break;
                    case CAMERA_UNAVAILABLE:
                        status("دوربین در دسترس نیست؛ برنامه\u0654 دوربین دیگر را ببند");
                        break;
                    default:
                        status("گوشی را آرام حرکت بده تا محیط شناسایی شود");
                        break;
                }
                // A tap made while tracking is lost is dropped rather than placed later.
                tap.set(null);
                return;
            }
            camera.getViewMatrix(view, 0);
            camera.getProjectionMatrix(projection, 0, 0.03f, 50f);
            float light = 1f;
            LightEstimate estimate = frame.getLightEstimate();
            if (estimate.getState() == LightEstimate.State.VALID)
                light = Math.max(0.8f, Math.min(1.15f, estimate.getPixelIntensity()));
            scene.begin(view, projection, light);
            float[] point = tap.getAndSet(null);
            if (point != null) {
                HitResult hit = valid(frame.hitTest(point[0], point[1]), camera);
                if (hit != null) {
                    Anchor newAnchor = hit.createAnchor();
                    if (anchor != null) anchor.detach();
                    anchor = newAnchor;
                    // Yaw of the camera as seen from the placement point.
                    float[] cameraInAnchor = hit.getHitPose().inverse()
                            .transformPoint(camera.getPose().getTranslation());
                    // atan2(x, z) in the hit frame: a camera at local (0, 0, 1) gives 0 degrees,
                    // at (1, 0, 0) gives 90.
                    baseYaw = (float) Math.toDegrees(Math.atan2(
                            cameraInAnchor[0], cameraInAnchor[2]));
                } else
                    status("این نقطه هنوز شناسایی نشده؛ حلقه را روی زمین پیدا کن");
            }
            // A STOPPED anchor never resumes, so it is released and the reticle search starts
            // again.
            if (anchor != null && anchor.getTrackingState() == TrackingState.STOPPED) {
                anchor.detach();
                anchor = null;
            }
            if (anchor != null && anchor.getTrackingState() == TrackingState.TRACKING) {
                anchor.getPose().toMatrix(pose, 0);
                scene.model(model, pose, scale, baseYaw + rotation, hover, elapsed);
                status("مدل قرار گرفت؛ می‌توانی دور آن حرکت کنی");
            } else if (anchor != null) {
                status("موقعیت موقتاً گم شد؛ دوربین را به محل قبلی بگیر");
            } else {
                // The reticle hit test sits slightly below the screen centre, at 52 percent of the
                // height.
                HitResult hit = valid(frame.hitTest(width * 0.5f, height * 0.52f), camera);
                if (hit != null) {
                    hit.getHitPose().toMatrix(pose, 0);
                    scene.reticle(pose);
                    // A status is set only when no tap was handled this frame, so the message for
                    // a rejected tap is not overwritten at once.
                    if (point == null)
                        status("سطح پیدا شد؛ محل دلخواه روی زمین را لمس کن");
                } else if (point == null)
                    status("دوربین را به زمین بگیر و گوشی را آرام حرکت بده");
            }
        } catch (CameraNotAvailableException e) {
            error("دوربین در دسترس نیست. برنامه‌های دیگرِ دوربین را ببند و دوباره وارد شو.");
        } catch (SessionPausedException ignored) {
            // Paused session: skip this frame.
        } catch (Exception e) {
            // Any other exception is logged and ends rendering through error.
            Log.e("AisaAR", "Rendering error", e);
            error("نمایش متوقف شد: " + e.getClass().getSimpleName()
                    + "\nبه گالری برگرد و دوباره امتحان کن.");
        }
    }

    /**
     * Returns the first hit, in list order, on a tracked upward-facing horizontal plane inside its
     * polygon, between 0.15 and 8 m away and lower than the camera. Returns null if none
     * qualifies, including for an empty list.
     */
    private HitResult valid(List<HitResult> hits, Camera camera) {
        for (HitResult hit : hits) {
            if (!(hit.getTrackable() instanceof Plane)) continue;
            Plane plane = (Plane) hit.getTrackable();
            if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                    plane.getTrackingState() == TrackingState.TRACKING &&
                    plane.isPoseInPolygon(hit.getHitPose()) &&
                    hit.getDistance() > 0.15f && hit.getDistance() < 8f &&
                    camera.getPose().ty() > hit.getHitPose().ty())
                return hit;
        }
        return null;
    }

    private void drawPreview() {
        // Preview framing per model: model 0 targets height 0.25 from 0.66 away, and any other
        // model targets 0.64 from 2.8.
        float target = model == 0 ? 0.25f : 0.64f;
        float distance = model == 0 ? 0.66f : 2.8f;
        float angle = (float) Math.toRadians(previewPitch);
        // The eye rises by distance times sin(pitch) while staying distance along Z. Model 0 at 12
        // degrees gives 0.25 + 0.66 * 0.208 = 0.387.
        float eyeHeight = target + distance * (float) Math.sin(angle);
        Matrix.setLookAtM(view, 0, 0f, eyeHeight, distance, 0f,
                target, 0f, 0f, 1f, 0f);
        Matrix.perspectiveM(projection, 0, 43f, width / (float) height, 0.03f, 50f);
        // The identity pose puts the preview model at the world origin.
        Matrix.setIdentityM(pose, 0);
        scene.begin(view, projection, 1f);
        scene.model(model, pose, scale, rotation, hover, elapsed);
        status("پیش‌نمایش سه‌بعدی • برای چرخش، انگشتت را بکش");
    }
}
