// Stand-in for ARCore's Camera: held still 1.3 m above the floor, looking ahead and 30° down, 60° vertical field of view.
package com.google.ar.core;

import java.util.Arrays;

public class Camera {
    static final float TAN = (float) Math.tan(Math.toRadians(30));
    private static final float PITCH = (float) Math.toRadians(-30);
    private static final Pose POSE = new Pose(new float[]{0, 1.3f, 0}, new float[]{(float) Math.sin(PITCH / 2), 0, 0, (float) Math.cos(PITCH / 2)});
    final int width, height;

    Camera(int width, int height) { this.width = width; this.height = height; }

    /**
     * Fixed at TRACKING with no failure reason, unlike ARCore.
     */
    public TrackingState getTrackingState() { return TrackingState.TRACKING; }
    public TrackingFailureReason getTrackingFailureReason() { return TrackingFailureReason.NONE; }
    public Pose getPose() { return POSE; }
    /**
     * Same as getPose, ignoring display rotation, unlike ARCore.
     */
    public Pose getDisplayOrientedPose() { return POSE; }
    public void getViewMatrix(float[] m, int o) { POSE.inverse().toMatrix(m, o); }

    public void getProjectionMatrix(float[] m, int o, float near, float far) {
        Arrays.fill(m, o, o + 16, 0);
        m[o] = height / (TAN * width); m[o + 5] = 1 / TAN;
        m[o + 10] = (far + near) / (near - far); m[o + 11] = -1; m[o + 14] = 2 * far * near / (near - far);
    }
}
