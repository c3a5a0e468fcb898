// Stand-in for ARCore's Plane: the simulated floor, a tracked 8 m square at y = 0 centred under the camera.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING }

    static final float HALF = 4f;

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }
    public TrackingState getTrackingState() { return TrackingState.TRACKING; }
    public boolean isPoseInPolygon(Pose pose) { return Math.abs(pose.tx()) <= HALF && Math.abs(pose.tz()) <= HALF; }
}
