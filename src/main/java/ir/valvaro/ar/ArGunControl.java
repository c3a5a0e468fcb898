/*
 * Turns successive controller packets into per-update gun inputs: held while the trigger stays
 * down, pressed when the trigger count changes, and tool flipped between values whenever the mode
 * count changes. update runs once per packet. It clears pressed and held, copies start and pause
 * from the command tracker, then compares the stored generation and counters with the packet. A
 * new generation only resynchronises the counters, so a count change arriving with it neither
 * fires nor switches tool. After any disarm, the trigger must be seen released before input is
 * reported again.
 */
package ir.valvaro.ar;

public final class ArGunControl {
    public boolean start;
    public boolean pause;
    public boolean pressed;
    public boolean held;
    public int tool;

    private final RemoteActions commands = new RemoteActions();
    private int generation = -1;
    private int lastModeCount;
    private int lastTriggerCount;
    private boolean armed;

    public void reset() {
        generation = -1;
        armed = pause = start = pressed = held = false;
        commands.reset();
    }

    public void disarm() {
        pressed = held = armed = false;
    }

    public void update(ControllerPacket packet, int gen, boolean online,
                       boolean hasReference, boolean neutral,
                       int nextGeneration, int nextSequence) {
        pressed = held = false;
        commands.update(gen, online, nextGeneration, nextSequence);
        start = commands.start;
        pause = commands.pause;

        if (!online || packet == null) {
            generation = -1;
            disarm();
            return;
        }

        boolean newGeneration = generation != gen;
        if (newGeneration) {
            generation = gen;
            armed = false;
        } else if (packet.modeCount != lastModeCount) {
            tool = 1 - tool;
            disarm();
        }

        // A count change within one generation counts as a shot: triggerCount 4 then 5 sets
        // pressed for that single update, if armed.
        boolean newShot = !newGeneration && packet.triggerCount != lastTriggerCount;
        lastModeCount = packet.modeCount;
        lastTriggerCount = packet.triggerCount;
        if (!hasReference || !neutral || packet.calibrating || newGeneration) {
            disarm();
            return;
        }

        if (!packet.trigger) armed = true;
        held = armed && packet.trigger;
        pressed = armed && newShot;
    }
}
