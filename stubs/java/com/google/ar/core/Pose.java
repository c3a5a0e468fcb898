// Stand-in for ARCore's Pose: a rigid transform, translation plus unit quaternion (x, y, z, w).
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[3], new float[]{0, 0, 0, 1});
    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) { t = translation.clone(); q = rotation.clone(); }

    public float tx() { return t[0]; }
    public float ty() { return t[1]; }
    public float tz() { return t[2]; }
    public float[] getTranslation() { return t.clone(); }
    public float[] getRotationQuaternion() { return q.clone(); }

    /** Rotates v by q: v + w·c + u×c with c = 2·u×v. */
    private static float[] rotate(float[] q, float[] v) {
        float cx = 2 * (q[1] * v[2] - q[2] * v[1]), cy = 2 * (q[2] * v[0] - q[0] * v[2]), cz = 2 * (q[0] * v[1] - q[1] * v[0]);
        return new float[]{v[0] + q[3] * cx + q[1] * cz - q[2] * cy, v[1] + q[3] * cy + q[2] * cx - q[0] * cz,
                v[2] + q[3] * cz + q[0] * cy - q[1] * cx};
    }

    public float[] transformPoint(float[] p) {
        float[] r = rotate(q, p);
        return new float[]{r[0] + t[0], r[1] + t[1], r[2] + t[2]};
    }

    /** This pose applied after other: this·other. */
    public Pose compose(Pose o) {
        float[] a = q, b = o.q;
        return new Pose(transformPoint(o.t), new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]});
    }

    public Pose inverse() {
        float[] c = {-q[0], -q[1], -q[2], q[3]}, r = rotate(c, t);
        return new Pose(new float[]{-r[0], -r[1], -r[2]}, c);
    }

    /** Column-major 4×4 matrix. */
    public void toMatrix(float[] m, int o) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        m[o] = 1 - 2 * (y * y + z * z); m[o + 1] = 2 * (x * y + z * w); m[o + 2] = 2 * (x * z - y * w); m[o + 3] = 0;
        m[o + 4] = 2 * (x * y - z * w); m[o + 5] = 1 - 2 * (x * x + z * z); m[o + 6] = 2 * (y * z + x * w); m[o + 7] = 0;
        m[o + 8] = 2 * (x * z + y * w); m[o + 9] = 2 * (y * z - x * w); m[o + 10] = 1 - 2 * (x * x + y * y); m[o + 11] = 0;
        m[o + 12] = t[0]; m[o + 13] = t[1]; m[o + 14] = t[2]; m[o + 15] = 1;
    }
}
