package ir.valvaro.ar;

// SKELETON (issue 5).
final class Geometry {
    static final class Part {
        Part(int type, float x, float y, float z, float sx, float sy, float sz, float angle, float ax, float ay, float az, int colour, float alpha) {}
    }
    static float[] merged(Part[] parts, int rings, int segments) { return new float[0]; }
    static float[] disc(boolean lit) { return new float[0]; }
}
