package ir.valvaro.ar;

/** The on-screen fire button of single-phone play, read on the GL thread. */
final class LocalTrigger {
    private boolean down, armed;

    /** Only a change from released to pressed arms the trigger. */
    void set(boolean pressed) { armed = pressed && (armed || !down); down = pressed; }

    /** Disarms; a finger still down must lift and press again. */
    void reset() { armed = false; }

    boolean firing(boolean ready, boolean paused, int state) { return armed && ready && !paused && state == CowboyGame.PLAYING; }

    /** Camera-space unit ray through the screen centre, which an off-centre projection moves off the -Z axis. */
    static float[] cameraRay(float[] projection) {
        return SofaVolume.normalize(projection[8] / projection[0], projection[9] / projection[5], -1);
    }
}
