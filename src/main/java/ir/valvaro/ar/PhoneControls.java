/*
 * Keeps the latest orientation and input events from this phone and packs them into a fixed
 * 22-byte frame through frame(), the PhoneLink.Input method. Motion samples replace the stored
 * quaternion only after they pass validation. Actions such as shots, tools, centring, start and
 * pause are stored as counters that the frame sends truncated to one byte. Every public method is
 * synchronized on the instance, so sensor, UI and sending threads each see the whole state at a
 * single moment.
 */
package ir.valvaro.ar;

/**
 * Thread-safe controller snapshot. All access is synchronized.
 */
public final class PhoneControls implements PhoneLink.Input {
    /**
     * Starts as the identity and stays there until the first sample that passes validation.
     */
    private float[] quaternion = Rotation.identity();
    private int quality;
    /**
     * A value of 0 means there is no usable sample. release() resets it to 0.
     */
    private long updated;
    private boolean trigger;
    private int sequence;
    private int shots;
    private int tools;
    private int centers;
    private int starts;
    private int pauses;
    private boolean centering;

    public synchronized void motion(float[] samples, int quality, long timestamp) {
        if (samples == null || samples.length < 3) return;
        // A three-value sample is treated as a unit quaternion with non-negative w, and w is
        // rebuilt as sqrt(1 − x² − y² − z²), clamped at 0. For example, (0.6,0,0) gives w = 0.8.
        float w = samples.length > 3 ? samples[3]
            : (float) Math.sqrt(Math.max(0f,
                1f - samples[0] * samples[0] - samples[1] * samples[1] - samples[2] * samples[2]));
        float[] candidate = {samples[0], samples[1], samples[2], w};
        float magnitude = 0f;
        for (float value : candidate) {
            if (!Float.isFinite(value)) return;
            magnitude += value * value;
        }
        // This compares the squared length. (0.6,0,0,0.8) gives 1.0 and is accepted, while
        // (0.5,0.5,0,0) gives 0.5 and is dropped without changing any state.
        if (magnitude < 0.80f || magnitude > 1.20f) return;
        quaternion = Rotation.normalize(candidate);
        // Quality is clamped to 0–3 because it occupies only bits 4–5 of the flags byte.
        this.quality = Math.max(0, Math.min(3, quality));
        this.updated = timestamp;
    }

    public synchronized boolean sensorReady() {
        // A sample counts as fresh only if it arrived less than 250 PhoneLink.now() units ago.
        return updated > 0 && PhoneLink.now() - updated < 250;
    }

    public synchronized void trigger(boolean pressed) {
        // Only a transition from released to pressed adds a shot, so holding the trigger counts
        // once.
        if (pressed && !trigger) shots++;
        trigger = pressed;
    }

    public synchronized void tool() {
        // Clearing the trigger means the next press after this action counts as a new shot.
        trigger = false;
        tools++;
    }

    public synchronized void start() {
        trigger = false;
        starts++;
    }

    public synchronized void pause() {
        trigger = false;
        pauses++;
    }

    public synchronized void beginCenter() {
        trigger = false;
        centering = true;
    }

    public synchronized void finishCenter() {
        centering = false;
        // A centring gesture is counted only if a fresh sensor sample exists when it ends.
        if (sensorReady()) centers++;
    }

    public synchronized void release() {
        trigger = false;
        centering = false;
        updated = 0;
    }

    /**
     * 22-byte frame: header byte, flags, 16-bit sequence, low 32 bits of the
     * clock, quaternion as four 16-bit values scaled by 16384, a 0xFF marker
     * and the wrapping shot, tool, center, start and pause counters.
     */
    @Override
    public synchronized byte[] frame() {
        byte[] packet = new byte[22];
        packet[0] = 1;
        // The flag bits are 0x01 trigger, 0x08 sensor fresh, bits 4–5 quality and 0x40 centring in
        // progress.
        packet[1] = (byte) ((trigger ? 0x01 : 0)
            | (sensorReady() ? 0x08 : 0)
            | (quality << 4)
            | (centering ? 0x40 : 0));
        // Only the low 16 bits of the counter are sent, so it wraps from 65535 to 0.
        put16(packet, 2, sequence++);
        long now = PhoneLink.now();
        // Bytes 4–7 hold the low 32 bits of the clock, least significant byte first.
        for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (now >> (8 * i));
        for (int i = 0; i < 4; i++) {
            // Components are at most 1 in magnitude after normalisation, so they fit in signed 16
            // bits. For example, 1.0 becomes 16384, and −0.5 becomes −8192, written as 0x00 then
            // 0xE0.
            put16(packet, 8 + i * 2, Math.round(quaternion[i] * 16_384f));
        }
        packet[16] = (byte) 0xFF;
        // Each counter is truncated to its low byte, so 257 shots are sent as 1.
        packet[17] = (byte) shots;
        packet[18] = (byte) tools;
        packet[19] = (byte) centers;
        packet[20] = (byte) starts;
        packet[21] = (byte) pauses;
        return packet;
    }

    /** Writes the low 16 bits of value little-endian. */
    private static void put16(byte[] packet, int position, int value) {
        packet[position] = (byte) value;
        packet[position + 1] = (byte) (value >> 8);
    }
}
