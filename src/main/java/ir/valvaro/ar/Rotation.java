package ir.valvaro.ar;

// SKELETON (issue 3).
final class Rotation {
    static float[] identity() { return new float[]{0, 0, 0, 1}; }
    static float[] normalize(float[] q) { return identity(); }
    static float[] multiply(float[] a, float[] b) { return identity(); }
    static float[] inverse(float[] q) { return identity(); }
    static float[] sensorToGame(float[] q) { return identity(); }
    static float[] axis(float x, float y, float z, float angle) { return identity(); }
    static float[] forward(float[] q) { return new float[]{0, 0, -1}; }
    static float[] vector(float[] q, float x, float y, float z) { return new float[]{x, y, z}; }
}
