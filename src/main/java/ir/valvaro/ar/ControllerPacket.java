/*
 * Parses a 20-byte controller report whose first byte is 1 into immutable fields. decode rejects
 * bad length or tag, a quaternion whose squared norm lies outside 0.8 to 1.2, and a battery value
 * that is neither 0 to 100 nor 255. The private constructor then reads the little-endian fields
 * and flag bits of byte 1.
 */
package ir.valvaro.ar;

public final class ControllerPacket {
    public final int sequence;
    public final float[] orientation;
    public final int battery;
    public final int quality;
    public final boolean trigger;
    public final boolean valid;
    public final boolean calibrating;
    public final int triggerCount;
    public final int modeCount;
    public final int centerCount;
    public final long uptime;

    private ControllerPacket(byte[] b, float[] q) {
        sequence = u16(b, 2);
        // Uptime is 32 bits, with the low word at offset 4 and the high word at offset 6.
        uptime = ((long) u16(b, 6) << 16) | u16(b, 4);
        battery = b[16] & 0xff;
        quality = (b[1] >> 4) & 3;
        trigger = (b[1] & 1) != 0;
        valid = (b[1] & 8) != 0;
        calibrating = (b[1] & 0x40) != 0;
        triggerCount = b[17] & 0xff;
        modeCount = b[18] & 0xff;
        centerCount = b[19] & 0xff;
        orientation = q;
    }

    static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    public static ControllerPacket decode(byte[] b) {
        if (b == null || b.length != 20 || b[0] != 1) return null;
        float[] q = new float[4];
        float norm = 0;
        for (int i = 0; i < 4; i++) {
            int raw = u16(b, 8 + i * 2);
            // Each component is a signed 16-bit fixed-point value in which 16384 equals 1.0.
            q[i] = (short) raw / 16384f;
            norm += q[i] * q[i];
        }
        if (norm < .8f || norm > 1.2f) return null;
        if ((b[16] & 0xff) > 100 && (b[16] & 0xff) != 255) return null;
        return new ControllerPacket(b, Rotation.normalize(q));
    }

    /** Cyclic-16 newer-than helper, excluding equality and stale wrapped values. */
    public static boolean newer(int candidate, int accepted) {
        // For example, candidate 2 and accepted 65534 give a gap of 4, so the candidate is newer.
        // Swapping them gives 65532, so it is not.
        int gap = (candidate - accepted + 65_536) & 0xffff;
        return gap > 0 && gap < 32_768;
    }
}
