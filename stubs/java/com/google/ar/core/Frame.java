// Stand-in for ARCore's Frame: one update of the simulated room.
package com.google.ar.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Camera camera;
    private final Plane floor;
    private final long timestamp;
    private final boolean geometryChanged;

    Frame(Camera camera, Plane floor, long timestamp, boolean geometryChanged) {
        this.camera = camera; this.floor = floor; this.timestamp = timestamp; this.geometryChanged = geometryChanged;
    }

    public Camera getCamera() { return camera; }
    public long getTimestamp() { return timestamp; }
    public LightEstimate getLightEstimate() { return new LightEstimate(); }
    public boolean hasDisplayGeometryChanged() { return geometryChanged; }
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) { return Collections.emptyList(); }

    /** Casts the ray through pixel (x, y) onto the floor y = 0; empty when it misses. */
    public List<HitResult> hitTest(float x, float y) {
        Pose eye = camera.getPose();
        float[] p = eye.transformPoint(new float[]{(2 * x / camera.width - 1) * Camera.TAN * camera.width / camera.height,
                (1 - 2 * y / camera.height) * Camera.TAN, -1});
        float dx = p[0] - eye.tx(), dy = p[1] - eye.ty(), dz = p[2] - eye.tz();
        if (dy >= 0) return Collections.emptyList();
        float s = -eye.ty() / dy;
        Pose hit = new Pose(new float[]{eye.tx() + s * dx, 0, eye.tz() + s * dz}, new float[]{0, 0, 0, 1});
        return Collections.singletonList(new HitResult(hit, s * (float) Math.sqrt(dx * dx + dy * dy + dz * dz), floor));
    }

    /** Only OPENGL_NORMALIZED_DEVICE_COORDINATES to TEXTURE_NORMALIZED: the camera image fills the view, top row at v = 0. */
    public void transformCoordinates2d(Coordinates2d from, float[] in, Coordinates2d to, float[] out) {
        for (int i = 0; i + 1 < in.length; i += 2) { out[i] = (in[i] + 1) / 2; out[i + 1] = (1 - in[i + 1]) / 2; }
    }
}
