package ir.valvaro.ar;

// SKELETON (issue 6).
final class CowboyPose {
    final float[][] matrices = new float[22][16];
    void update(CowboyModel model, float age, float walk, float air, float crouch, float aim, float pitch,
                float recoil, float death, float dodge, float talking) {}
    static void transform(float[] out, float x, float y, float z, float pitch, float yaw, float roll) {}
}
