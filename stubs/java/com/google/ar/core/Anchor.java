// Stand-in for ARCore's Anchor: a fixed pose, tracked until detached.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private boolean detached;

    Anchor(Pose pose) { this.pose = pose; }

    public Pose getPose() { return pose; }
    public TrackingState getTrackingState() { return detached ? TrackingState.STOPPED : TrackingState.TRACKING; }
    public void detach() { detached = true; }
}
