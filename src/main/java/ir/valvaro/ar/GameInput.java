/*
 * Chooses at construction whether gameplay input comes from the phone link or the BLE controller,
 * and wraps either source in one Sample type. It also pushes game state to a phone-link host as
 * integer codes: 1 ready, 4 won, 5 lost, and 2 or 3 while playing.
 */
package ir.valvaro.ar;

import android.content.Context;

/** Single source of gameplay input: the phone link when enabled, otherwise the BLE controller. */
final class GameInput {
    static final class Sample {
        /**
         * start and pause are only filled from the phone link; BLE samples always carry 0 for
         * both.
         */
        final ControllerPacket packet; final int generation, start, pause; final boolean fresh;
        Sample(ControllerPacket packet, int generation, boolean fresh, int start, int pause) {
            this.packet = packet; this.generation = generation; this.fresh = fresh; this.start = start; this.pause = pause;
        }
        boolean fresh() { return fresh; }
    }

    private final BleController ble;
    private final boolean phone;

    GameInput(Context context, boolean viaPhone) {
        phone = viaPhone;
        ble = BleController.get(context);
    }

    Sample sample() {
        if (phone) {
            PhoneLink.Host host = PhoneSession.host();
            // With no host, the packet is null, the generation is -1 and the sample is not fresh,
            // so callers must accept a null packet.
            if (host == null) return new Sample(null, -1, false, 0, 0);
            // The host's sample is read once into s, so every copied field comes from the same
            // object.
            PhoneLink.Sample s = host.sample;
            return new Sample(s.packet, s.generation, s.fresh(), s.start, s.pause);
        }
        BleController.Snapshot snapshot = ble.snapshot;
        return new Sample(snapshot.packet, snapshot.generation, snapshot.fresh(), 0, 0);
    }

    void publish(GameEngine engine, int tool, boolean calibrated, boolean paused) {
        if (!phone) return;
        PhoneLink.Host host = PhoneSession.host();
        if (host == null) return;
        // Here code 3 means calibrated, while publishAr uses 3 for paused.
        int state = engine.state == GameEngine.READY ? 1
                : engine.state == GameEngine.WON ? 4
                : engine.state == GameEngine.LOST ? 5
                : calibrated ? 3 : 2;
        host.state = new PhoneLink.State(state, tool, paused, engine.damage, engine.level,
                engine.kills, engine.target, engine.score);
    }

    /** Publishes the game state to a phone-link host even when input does not come from the phone. */
    void publishAr(GameEngine engine, int tool, boolean paused, boolean ready) {
        PhoneLink.Host host = PhoneSession.host();
        if (host == null) return;
        int state = engine.state == GameEngine.READY ? 1
                : engine.state == GameEngine.WON ? 4
                : engine.state == GameEngine.LOST ? 5
                : paused ? 3 : 2;
        // ready goes in the centered slot, with ar = true.
        host.state = new PhoneLink.State(state, tool, ready, engine.damage, engine.level,
                engine.kills, engine.target, engine.score, true);
    }
}
