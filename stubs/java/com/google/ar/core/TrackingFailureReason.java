// Stand-in for ARCore's TrackingFailureReason.
package com.google.ar.core;

public enum TrackingFailureReason { NONE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }
