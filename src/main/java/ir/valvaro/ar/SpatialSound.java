package ir.valvaro.ar;

// SKELETON (issue 6).
final class SpatialSound {
    static float[] gain(float[] source, float[] listener, float[] rightAxis, boolean occluded) { return new float[]{1, 1}; }
}
