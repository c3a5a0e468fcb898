/*
 * Models a piece of cover as an upright cylinder with its base at ground. The type picks one of
 * two fixed sizes. ray intersects a shot line with the side wall and the top and bottom slabs.
 * footprint gives the bounding square in XZ. behind picks a spot on the far side of the prop from
 * a player, optionally shifted sideways.
 */
package ir.valvaro.ar;

public final class CoverProp {
    public final int type;
    public final float x;
    public final float ground;
    public final float z;
    public final float radius;
    public final float height;

    public CoverProp(int type, float x, float ground, float z) {
        this.type = type;
        this.x = x;
        this.ground = ground;
        this.z = z;
        // Type 0 is short and wide; any other type value gets the taller, narrower size.
        radius = type == 0 ? .23f : .17f;
        height = type == 0 ? .58f : 1.10f;
    }

    /** Slab-cylinder ray test. Returns +Infinity when the shot line misses. */
    public float ray(float[] a, float[] d) {
        float ox = a[0] - x;
        float oz = a[2] - z;
        // Solves |o + t·d|² = r² in XZ for t, where o is the origin relative to the axis.
        float A = d[0] * d[0] + d[2] * d[2];
        float B = 2f * (d[0] * ox + d[2] * oz);
        float C = ox * ox + oz * oz - radius * radius;
        float near = 0;
        float far = Float.POSITIVE_INFINITY;
        // With no horizontal motion, the line hits only if the origin is already inside the
        // circle, and t stays in [0, ∞).
        if (A < 1e-9f) {
            if (C > 0) return Float.POSITIVE_INFINITY;
        } else {
            float disc = B * B - 4f * A * C;
            if (disc < 0) return Float.POSITIVE_INFINITY;
            float root = (float) Math.sqrt(disc);
            // Clamping near to 0 ignores hits behind the origin; an origin inside the cylinder
            // returns 0.
            near = Math.max(0, (-B - root) / (2f * A));
            far = Math.min(far, (-B + root) / (2f * A));
        }
        if (Math.abs(d[1]) < 1e-8f) {
            if (a[1] < ground || a[1] > ground + height) return Float.POSITIVE_INFINITY;
        } else {
            // The vertical slab interval is intersected with the radial interval; the order of t0
            // and t1 depends on the sign of d[1].
            float t0 = (ground - a[1]) / d[1];
            float t1 = (ground + height - a[1]) / d[1];
            near = Math.max(near, Math.min(t0, t1));
            far = Math.min(far, Math.max(t0, t1));
        }
        // The result is the parameter t along d, which equals a distance only when d has unit
        // length.
        return far >= near ? near : Float.POSITIVE_INFINITY;
    }

    /** Square footprint of the prop in the horizontal XZ plane. */
    public float[][] footprint() {
        return new float[][]{{x - radius, z - radius}, {x + radius, z - radius}, {x + radius, z + radius}, {x - radius, z + radius}};
    }

    /** Point behind the cover as seen from the player, shifted sideways by side times a lateral step. */
    public float[] behind(float[] player, float side) {
        float dx = x - player[0];
        float dz = z - player[2];
        float length = (float) Math.hypot(dx, dz);
        // A player standing on the axis has no direction to the prop, so -Z is used instead.
        if (length < .001f) {
            dx = 0;
            dz = -1;
            length = 1;
        }
        dx /= length;
        dz /= length;
        // For radius 0.23, the point is 0.5266 beyond the centre, and the lateral shift is side ×
        // 0.47 along the perpendicular (-dz, dx).
        float distance = radius * 1.42f + .20f;
        float lateral = side * (radius + .24f);
        return new float[]{x + dx * distance - dz * lateral, z + dz * distance + dx * lateral};
    }
}
