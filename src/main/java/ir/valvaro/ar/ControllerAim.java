/*
 * Turns decoded controller packets into a game-space orientation and per-update button flags.
 * update runs once per frame: it clears the one-shot flags, resets on a new generation, and drops
 * hardware input when it is disallowed, missing, invalid or calibrating. recenter stores a
 * rotation offset so the controller's current pose lines up with the camera. The trigger can fire
 * only after a recenter and after one released reading, so update depends on recenter having run.
 */
package ir.valvaro.ar;

public final class ControllerAim {
    public float[] orientation = Rotation.identity();
    public boolean center, mode;
    public boolean trigger;
    public boolean pressed;
    public boolean armed;
    public boolean centered;
    public int generation = -1;
    public int sequence = -1;

    private float[] offset = Rotation.identity();
    private int triggerCounter;
    private int modeCounter;
    private int centerCounter;

    public void reset() {
        trigger = pressed = center = mode = armed = centered = false;
        sequence = -1;
    }

    public void update(ControllerPacket packet, int generation, boolean allowHardware) {
        center = false;
        mode = false;
        pressed = false;
        // A changed generation clears the flags and sequence, so the next accepted packet counts
        // as the first one.
        if (generation != this.generation) {
            reset();
            this.generation = generation;
        }
        if (!allowHardware || packet == null || !packet.valid || packet.calibrating) {
            trigger = false;
            armed = false;
            centered = false;
            return;
        }
        // A repeated sequence leaves pressed, mode and center false, because they were cleared
        // above, so each counter change is reported on one update only.
        if (sequence == packet.sequence) return;
        orientation = Rotation.multiply(offset, Rotation.sensorToGame(packet.orientation));
        // The first packet after a reset only records the counters. For example, a stored
        // triggerCount of 7 followed by a packet with 8 sets pressed on that later update.
        if (sequence < 0) {
            triggerCounter = packet.triggerCount;
            modeCounter = packet.modeCount;
            centerCounter = packet.centerCount;
        } else {
            pressed = packet.triggerCount != triggerCounter;
            mode = packet.modeCount != modeCounter;
            center = packet.centerCount != centerCounter;
        }
        sequence = packet.sequence;
        triggerCounter = packet.triggerCount;
        modeCounter = packet.modeCount;
        centerCounter = packet.centerCount;
        // Require one released state before the trigger can fire, so a button
        // still held from before does not count.
        if (!packet.trigger) armed = true;
        trigger = packet.trigger && armed && centered;
        // A press edge is reported only under the same conditions that let trigger be true.
        if (!armed || !centered) pressed = false;
    }

    public void recenter(ControllerPacket packet, float[] currentCamera) {
        if (packet == null || !packet.valid || packet.calibrating) return;
        // The offset is the camera rotation times the inverse of the sensor pose, so applying it
        // in update maps this exact pose onto currentCamera.
        offset = Rotation.multiply(currentCamera, Rotation.inverse(Rotation.sensorToGame(packet.orientation)));
        orientation = currentCamera.clone();
        centered = true;
        // If the trigger is held while recentering, it must be released before it can fire.
        armed = !packet.trigger;
        pressed = trigger = false;
    }
}
