package ir.valvaro.ar;

/** Quaternions as float[4] x, y, z, w; every result is a new array. */
final class Rotation {
    static float[] identity() { return new float[]{0, 0, 0, 1}; }

    static float[] normalize(float[] q) {
        double length = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (!(length > 0) || Double.isInfinite(length)) return identity();
        return new float[]{(float) (q[0] / length), (float) (q[1] / length), (float) (q[2] / length), (float) (q[3] / length)};
    }

    static float[] multiply(float[] a, float[] b) {
        return new float[]{
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /** Inverse of a unit quaternion: its conjugate. */
    static float[] inverse(float[] q) { return new float[]{-q[0], -q[1], -q[2], q[3]}; }

    /**
     * Android's rotation vector (device to world, world Z up) to the game frame (Y up, -Z ahead),
     * with the device's top edge as the gun's forward and its screen as up: the axis (x, y, z)
     * becomes (x, z, -y), so a flat phone pointing ahead gives identity.
     */
    static float[] sensorToGame(float[] q) { return new float[]{q[0], q[2], -q[1], q[3]}; }

    static float[] axis(float x, float y, float z, float angle) {
        float s = (float) Math.sin(angle / 2);
        return new float[]{x * s, y * s, z * s, (float) Math.cos(angle / 2)};
    }

    static float[] forward(float[] q) { return vector(q, 0, 0, -1); }

    static float[] vector(float[] q, float x, float y, float z) {
        // v + w t + u × t, with t = 2 u × v.
        float tx = 2 * (q[1] * z - q[2] * y), ty = 2 * (q[2] * x - q[0] * z), tz = 2 * (q[0] * y - q[1] * x);
        return new float[]{x + q[3] * tx + q[1] * tz - q[2] * ty,
            y + q[3] * ty + q[2] * tx - q[0] * tz,
            z + q[3] * tz + q[0] * ty - q[1] * tx};
    }
}
