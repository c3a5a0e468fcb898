/*
 * Pose math on column-major 4x4 matrices for the tracked gun image. muzzle finds the barrel tip,
 * localRay re-expresses the tip and firing direction in a root pose's frame, and visible tests a
 * point against a view-projection clip volume.
 */
package ir.valvaro.ar;

public final class ArGunMath {
    public static final float LIFT = 0.006f;
    public static final float BEZEL = 0.01f;

    /**
     * Offsets the pose origin (column 12..14) by LIFT along the pose Y axis and by
     * -(imageHeight/2 + BEZEL) along Z. For example, imageHeight 0.04 gives forward = -0.03.
     */
    public static void muzzle(float[] pose, float imageHeight, float[] out) {
        float forward = -imageHeight * 0.5f - BEZEL;
        for (int i = 0; i < 3; i++)
            out[i] = pose[12 + i] + pose[4 + i] * LIFT + pose[8 + i] * forward;
    }

    public static void localRay(float[] root, float[] pose, float imageHeight,
                                float[] origin, float[] direction) {
        float[] muzzle = new float[3];
        muzzle(pose, imageHeight, muzzle);
        for (int i = 0; i < 3; i++) {
            // Subtracting the root origin and dotting with each root axis column applies the
            // inverse of an orthonormal root rotation.
            origin[i] = root[i * 4] * (muzzle[0] - root[12])
                    + root[i * 4 + 1] * (muzzle[1] - root[13])
                    + root[i * 4 + 2] * (muzzle[2] - root[14]);
            // The ray follows the image pose's negative Z axis, the same direction the muzzle
            // offset extends.
            direction[i] = -root[i * 4] * pose[8]
                    - root[i * 4 + 1] * pose[9]
                    - root[i * 4 + 2] * pose[10];
        }
        float length = (float) Math.sqrt(direction[0] * direction[0]
                + direction[1] * direction[1] + direction[2] * direction[2]);
        for (int i = 0; i < 3; i++) direction[i] /= length;
    }

    public static boolean visible(float[] matrix, float[] point) {
        float w = matrix[3] * point[0] + matrix[7] * point[1]
                + matrix[11] * point[2] + matrix[15];
        // Points with clip w at most 0.03 fail. Otherwise each of x, y and z must satisfy
        // abs(value) <= w, so w 1 with x 1.2 fails.
        if (w <= 0.03f) return false;
        for (int i = 0; i < 3; i++) {
            float value = matrix[i] * point[0] + matrix[4 + i] * point[1]
                    + matrix[8 + i] * point[2] + matrix[12 + i];
            if (!Float.isFinite(value) || Math.abs(value) > w) return false;
        }
        return true;
    }
}
