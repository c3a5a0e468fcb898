// Stand-in for ARCore's HitResult.
package com.google.ar.core;

public class HitResult {
    private final Pose pose;
    private final float distance;
    private final Trackable trackable;

    HitResult(Pose pose, float distance, Trackable trackable) { this.pose = pose; this.distance = distance; this.trackable = trackable; }

    public Pose getHitPose() { return pose; }
    public float getDistance() { return distance; }
    public Trackable getTrackable() { return trackable; }
    /**
     * The anchor keeps this fixed pose, while ARCore's follows the trackable.
     */
    public Anchor createAnchor() { return new Anchor(pose); }
}
