package ir.valvaro.ar;

import android.opengl.Matrix;

/**
 * Poses the 22 parts of a CowboyModel. Each part hangs from its joint at the origin of its own
 * frame (limbs along -Y), so bone lengths come from the bounds. Parts: 0 pelvis, 1 torso, 2 neck,
 * 3 head, 4 jaw, 5 hat, 6-8 left upper arm, forearm, hand, 9-11 the right ones, 12-14 left thigh,
 * shin, foot, 15-17 the right ones, 18 gun, 19 belt, 20 hat brim, 21 neckerchief. The figure
 * stands on y = 0 facing +Z, its right side at -X.
 */
final class CowboyPose {
    final float[][] matrices = new float[22][16];
    private final float[] local = new float[16];

    void update(CowboyModel model, float age, float walk, float air, float crouch, float aim, float pitch,
                float recoil, float death, float dodge, float talking) {
        float[][] b = model.bounds;
        float slump = Math.min(1, death / .6f), raise = aim * (1 - slump), talk = Math.min(1, talking);
        float bend = Math.max(Math.min(1, crouch) * 55, slump * 35), tuck = air * 70;
        float step = (float) Math.sin(age * 7) * 28 * walk, swing = (float) Math.cos(age * 7) * 35 * walk;
        float leftHip = -bend - step, rightHip = -bend + step, leftKnee = 2 * bend + Math.max(0, swing), rightKnee = 2 * bend + Math.max(0, -swing);
        // The pelvis height puts the lower sole on the floor; the tuck in the air lifts the feet.
        float hip = -b[14][1] + Math.max(reach(b, leftHip, leftKnee), reach(b, rightHip, rightKnee));
        transform(matrices[0], 0, hip, 0, 0, 0, -6 * dodge);
        float lean = bend * .4f + slump * 25 + (float) Math.sin(age * 2.2f) * 1.5f;
        joint(1, 0, 0, b[0][4], 0, lean, -14 * dodge);
        joint(2, 1, 0, b[1][4], 0, 0, 0);
        joint(3, 2, 0, b[2][4], 0, slump * 30 + talk * (float) Math.sin(age * 9) * 4, 0);
        joint(4, 3, 0, b[3][4] * .3f, b[3][5] * .2f, talk * Math.abs((float) Math.sin(age * 16)) * 22, 0);
        joint(5, 3, 0, b[3][4], 0, 0, 0);
        joint(20, 3, 0, b[3][4], 0, 0, 0);
        joint(19, 0, 0, b[0][4], 0, 0, 0);
        joint(21, 1, 0, b[1][4], 0, 0, 0);
        float shoulder = b[1][3] + b[6][3], high = b[1][4] * .92f;
        joint(6, 1, shoulder, high, 0, step * .8f + slump * 10, 6);
        joint(7, 6, 0, b[6][1], 0, -12, 0);
        joint(8, 7, 0, b[7][1], 0, 0, 0);
        // Raised, the right arm points along +Z turned up by pitch, whatever the lean.
        joint(9, 1, -shoulder, high, 0, -raise * (90 + Math.max(-70, Math.min(70, pitch)) + lean) - (1 - raise) * step * .8f, -6 * (1 - raise));
        joint(10, 9, 0, b[9][1], 0, -(1 - raise) * 15 - recoil * 12, 0);
        joint(11, 10, 0, b[10][1], 0, -recoil * 20, 0);
        joint(18, 11, 0, b[11][1] * .6f, 0, 90, 0);
        float side = b[0][3] * .55f;
        leg(12, side, leftHip - tuck, leftKnee + tuck * 1.8f, b);
        leg(15, -side, rightHip - tuck, rightKnee + tuck * 1.8f, b);
    }

    /** Height of the ankle below the hip for a thigh angle and knee bend in degrees. */
    private static float reach(float[][] b, float hip, float knee) {
        return -b[12][1] * (float) Math.cos(Math.toRadians(hip)) - b[13][1] * (float) Math.cos(Math.toRadians(hip + knee));
    }

    /** Thigh, shin and a foot kept level. */
    private void leg(int thigh, float x, float hip, float knee, float[][] b) {
        joint(thigh, 0, x, 0, 0, hip, 0);
        joint(thigh + 1, thigh, 0, b[thigh][1], 0, knee, 0);
        joint(thigh + 2, thigh + 1, 0, b[thigh + 1][1], 0, -hip - knee, 0);
    }

    private void joint(int part, int parent, float x, float y, float z, float pitch, float roll) {
        transform(local, x, y, z, pitch, 0, roll);
        Matrix.multiplyMM(matrices[part], 0, matrices[parent], 0, local, 0);
    }

    /** out = T(x, y, z)·Ry(yaw)·Rx(pitch)·Rz(roll), angles in degrees. */
    static void transform(float[] out, float x, float y, float z, float pitch, float yaw, float roll) {
        Matrix.setIdentityM(out, 0);
        Matrix.translateM(out, 0, x, y, z);
        Matrix.rotateM(out, 0, yaw, 0, 1, 0);
        Matrix.rotateM(out, 0, pitch, 1, 0, 0);
        Matrix.rotateM(out, 0, roll, 0, 0, 1);
    }
}
