/*
 * Holds a zoom factor clamped to 1–2.5 that freezes after lock(), and applies it to screen
 * positions and projection matrices.
 */
package ir.valvaro.ar;

public final class CameraZoom {
    public float value = 1f;
    public boolean locked;

    public void set(float next) {
        if (!locked && Float.isFinite(next))
            value = Math.max(1f, Math.min(2.5f, next));
    }

    public void lock() {
        locked = true;
    }

    /**
     * Maps a screen coordinate toward the centre: size 1000, position 900 and zoom 2 give 500 +
     * 400/2 = 700.
     */
    public float view(float position, float size) {
        float centre = size * 0.5f;
        return centre + (position - centre) / value;
    }

    // Scales the x and y output rows of a column-major 4x4 matrix.
    public void projection(float[] matrix) {
        for (int row = 0; row < 4; row++) {
            matrix[row * 4] *= value;
            matrix[row * 4 + 1] *= value;
        }
    }
}
