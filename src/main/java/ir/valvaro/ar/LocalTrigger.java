package ir.valvaro.ar;

// SKELETON (issue 6).
final class LocalTrigger {
    void set(boolean down) {}
    void reset() {}
    boolean firing(boolean ready, boolean paused, int state) { return false; }
    static float[] cameraRay(float[] projection) { return new float[]{0, 0, -1}; }
}
