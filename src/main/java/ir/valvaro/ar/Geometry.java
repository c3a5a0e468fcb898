package ir.valvaro.ar;

/** Builds plain triangle lists, 11 floats per vertex: position, unit normal, r, g, b, alpha, material. */
final class Geometry {
    /** Two triangles over the corners 0..3 of a quad. */
    private static final int[] QUAD = {0, 1, 2, 0, 2, 3};

    /** Type 0 an ellipsoid, 1 a box; half extents sx..sz, turned angle degrees about the axis, then moved to x, y, z. */
    static final class Part {
        final int type, colour;
        final float alpha;
        final float[] centre, size, turn;

        Part(int type, float x, float y, float z, float sx, float sy, float sz, float angle, float ax, float ay, float az, int colour, float alpha) {
            float l = (float) Math.sqrt(ax * ax + ay * ay + az * az), c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
            ax /= l; ay /= l; az /= l;
            // Rows of the right-handed rotation, as Matrix.setRotateM.
            turn = new float[]{t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax,
                    t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c};
            this.type = type; centre = new float[]{x, y, z}; size = new float[]{sx, sy, sz}; this.colour = colour; this.alpha = alpha;
        }

        /** Writes the unit-shape point q with normal n as T·R·S·q; the normal goes through R·S⁻¹. */
        int vertex(float[] out, int at, float[] q, float[] n) {
            float[] m = new float[3];
            float l = 0;
            for (int i = 0; i < 3; i++) {
                out[at + i] = centre[i];
                for (int j = 0; j < 3; j++) { out[at + i] += turn[i * 3 + j] * q[j] * size[j]; m[i] += turn[i * 3 + j] * n[j] / size[j]; }
                l += m[i] * m[i];
            }
            l = (float) Math.sqrt(l);
            for (int i = 0; i < 3; i++) out[at + 3 + i] = m[i] / l;
            out[at + 6] = (colour >> 16 & 255) / 255f; out[at + 7] = (colour >> 8 & 255) / 255f; out[at + 8] = (colour & 255) / 255f; out[at + 9] = alpha;
            return at + 11;
        }
    }

    /** Boxes give 36 vertices with flat normals, ellipsoids rings·segments·6; material 0. */
    static float[] merged(Part[] parts, int rings, int segments) {
        int count = 0;
        for (Part part : parts) count += part.type == 1 ? 36 : rings * segments * 6;
        float[] out = new float[count * 11];
        int at = 0;
        for (Part part : parts) {
            if (part.type == 1) for (int face = 0; face < 6; face++) for (int k : QUAD) {
                int axis = face / 2;
                float[] q = new float[3], n = new float[3];
                q[axis] = n[axis] = face % 2 == 0 ? 1 : -1;
                q[(axis + 1) % 3] = k == 1 || k == 2 ? 1 : -1;
                q[(axis + 2) % 3] = k > 1 ? 1 : -1;
                at = part.vertex(out, at, q, n);
            }
            else for (int i = 0; i < rings; i++) for (int j = 0; j < segments; j++) for (int k : QUAD) {
                double u = Math.PI * (i + (k > 1 ? 1 : 0)) / rings, v = Math.PI * 2 * (j + (k == 1 || k == 2 ? 1 : 0)) / segments;
                float[] q = {(float) (Math.sin(u) * Math.cos(v)), (float) Math.cos(u), (float) (Math.sin(u) * Math.sin(v))};
                at = part.vertex(out, at, q, q);
            }
        }
        return out;
    }

    /** A unit disc in the XZ plane, black (white when lit), most opaque at the centre and clear at the rim. */
    static float[] disc(boolean lit) {
        int segments = 32;
        float[] radius = {0, .55f, 1}, alpha = {.42f, .28f, 0}, out = new float[segments * 2 * 6 * 11];
        int at = 0;
        for (int j = 0; j < segments; j++) for (int band = 0; band < 2; band++) for (int k : QUAD) {
            int r = band + (k > 1 ? 1 : 0);
            double a = Math.PI * 2 * (j + (k == 1 || k == 2 ? 1 : 0)) / segments;
            float c = lit ? 1 : 0;
            float[] v = {radius[r] * (float) Math.cos(a), 0, radius[r] * (float) Math.sin(a), 0, 1, 0, c, c, c, alpha[r], 0};
            System.arraycopy(v, 0, out, at, 11);
            at += 11;
        }
        return out;
    }
}
