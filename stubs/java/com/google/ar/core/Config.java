// Stand-in for ARCore's Config: the simulated room ignores every mode.
package com.google.ar.core;

public class Config {
    public enum PlaneFindingMode { HORIZONTAL }
    public enum FocusMode { AUTO }
    public enum LightEstimationMode { AMBIENT_INTENSITY }
    public enum UpdateMode { LATEST_CAMERA_IMAGE }

    public Config(Session session) { }
    /**
     * Setters discard values; ARCore's Config stores them for its getters.
     */
    public Config setPlaneFindingMode(PlaneFindingMode mode) { return this; }
    public Config setFocusMode(FocusMode mode) { return this; }
    public Config setLightEstimationMode(LightEstimationMode mode) { return this; }
    public Config setUpdateMode(UpdateMode mode) { return this; }
    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) { return this; }
}
