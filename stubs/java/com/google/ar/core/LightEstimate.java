// Stand-in for ARCore's LightEstimate: always valid, with a fixed intensity.
package com.google.ar.core;

public class LightEstimate {
    public enum State { VALID }

    public State getState() { return State.VALID; }
    public float getPixelIntensity() { return 1f; }
}
