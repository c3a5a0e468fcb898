package ir.valvaro.ar;

/** Stereo gains for a sound heard from a listener position. */
final class SpatialSound {
    /** Equal-power pan by the side along the unit rightAxis, fall-off beyond 1 m, and less than half when occluded. */
    static float[] gain(float[] source, float[] listener, float[] rightAxis, boolean occluded) {
        float dx = source[0] - listener[0], dy = source[1] - listener[1], dz = source[2] - listener[2];
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float side = distance < 1e-4f ? 0 : (dx * rightAxis[0] + dy * rightAxis[1] + dz * rightAxis[2]) / distance;
        double angle = (Math.max(-1, Math.min(1, side)) + 1) * Math.PI / 4;
        float level = 1.5f / (Math.max(1, distance) + .5f) * (occluded ? .45f : 1);
        return new float[]{(float) Math.cos(angle) * level, (float) Math.sin(angle) * level};
    }
}
