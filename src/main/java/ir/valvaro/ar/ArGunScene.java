/*
 * Each frame, tracks the augmented image with database index 0 as the gun and draws its aiming
 * trail, aiming dot, muzzle flash and swatter swing at the muzzle. track must run before draw in a
 * frame: it sets tracked, height and pose, which draw reads, and draw clears effects when tracking
 * is lost. fire starts a timed effect, and draw advances it by the frame delta.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;

final class ArGunScene {
    private final GlScene gl;
    final float[] pose = new float[16];
    private final float[] m = new float[16];
    private final float[] muzzle = new float[3];
    private final float[] vp = new float[16];
    private GlScene.Mesh flame, trail, dot, swatter;
    private AugmentedImage image;
    private long cameraTimestamp;
    private long lastCameraAt;
    boolean tracked;
    float height;
    /**
     * swatTime 1 and flash 0 mean idle. fire sets swatTime to 0 or flash to 0.12 s, and draw
     * counts each back toward its idle value.
     */
    private float flash, swatTime = 1f, shotDistance = 2f;

    ArGunScene(GlScene scene) {
        gl = scene;
    }

    void create() {
        flame = new GlScene.Mesh(ArShotGeometry.flame());
        trail = new GlScene.Mesh(ArShotGeometry.trail());
        dot = new GlScene.Mesh(VrGeometry.dot());
        swatter = new GlScene.Mesh(VrGeometry.swatter());
        clear();
    }

    void clear() {
        tracked = false;
        flash = 0f;
        swatTime = 1f;
    }

    void track(Frame frame, float[] view, float[] projection) {
        tracked = false;
        long now = System.nanoTime();
        // The frame timestamp repeats when no new camera image has arrived, so lastCameraAt
        // records when the latest new image was seen.
        if (frame.getTimestamp() != cameraTimestamp) {
            cameraTimestamp = frame.getTimestamp();
            lastCameraAt = now;
        }
        // Ignore tracking while the camera image is stale.
        if (now - lastCameraAt > 250_000_000L) return;
        for (AugmentedImage updated : frame.getUpdatedTrackables(AugmentedImage.class))
            if (updated.getIndex() == 0) image = updated;
        if (image == null || image.getTrackingState() != TrackingState.TRACKING
                || image.getTrackingMethod() != AugmentedImage.TrackingMethod.FULL_TRACKING)
            return;
        // The image Z extent is its height, which places the muzzle.
        height = image.getExtentZ();
        // Reject detections with an implausible height.
        if (height < 0.015f || height > 0.3f) return;
        image.getCenterPose().toMatrix(pose, 0);
        ArGunMath.muzzle(pose, height, muzzle);
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        // Both the muzzle and the image centre must lie inside the clip volume. Otherwise any
        // running flash or swing is cancelled.
        tracked = ArGunMath.visible(vp, muzzle) &&
                ArGunMath.visible(vp, new float[]{pose[12], pose[13], pose[14]});
        if (!tracked) {
            flash = 0f;
            swatTime = 1f;
        }
    }

    void fire(boolean swat, float distance) {
        shotDistance = distance;
        if (swat) swatTime = 0f;
        else flash = 0.12f;
    }

    /**
     * Rebuilds m as the image pose moved to the muzzle, the same offset ArGunMath.muzzle computes,
     * so each effect starts from a fresh copy.
     */
    private void base() {
        System.arraycopy(pose, 0, m, 0, 16);
        Matrix.translateM(m, 0, 0f, ArGunMath.LIFT,
                -height * 0.5f - ArGunMath.BEZEL);
    }

    void draw(float dt, float distance) {
        if (!tracked) {
            clear();
            return;
        }
        base();
        Matrix.scaleM(m, 0, 0.22f, 0.22f, distance);
        // Depth writes stay off while the translucent trail, dot and flash draw, and are turned
        // back on before the opaque swatter.
        GLES20.glDepthMask(false);
        gl.draw(trail, m, true);

        base();
        Matrix.translateM(m, 0, 0f, 0f, -distance);
        Matrix.scaleM(m, 0, 0.009f, 0.009f, 0.009f);
        gl.draw(dot, m, true);
        if (flash > 0f) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            base();
            float pulse = 0.8f + 0.2f * (float) Math.sin(flash * 190f);
            Matrix.scaleM(m, 0, pulse, pulse, pulse);
            gl.draw(flame, m, true);
            base();
            Matrix.scaleM(m, 0, 1f, 1f, shotDistance);
            gl.draw(trail, m, true);
            flash = Math.max(0f, flash - dt);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glDepthMask(true);
        if (swatTime < 0.34f) {
            // wave rises from 0 to 1 and back over 0.34 s. At swatTime 0.17 it is 1, so the
            // swatter reaches shotDistance minus 0.35 (1.65 for the default 2) with no tilt, while
            // both ends tilt 35 degrees.
            float wave = (float) Math.sin(swatTime / 0.34f * Math.PI);
            base();
            Matrix.translateM(m, 0, 0f, 0f,
                    -Math.max(0f, shotDistance - 0.35f) * wave);
            Matrix.rotateM(m, 0, (1f - wave) * 35f, 1f, 0f, 0f);
            gl.draw(swatter, m, false);
            swatTime += dt;
        }
    }
}
