// Stand-in for ARCore's AugmentedImage. The simulated room never shows an image, so none exists.
package com.google.ar.core;

public abstract class AugmentedImage implements Trackable {
    public enum TrackingMethod { FULL_TRACKING }

    public abstract int getIndex();
    public abstract TrackingMethod getTrackingMethod();
    public abstract float getExtentZ();
    public abstract Pose getCenterPose();
}
