/*
 * Builds vertex arrays for the game's 3D models: a plate, a two-tier cake whose pieces can be
 * missing, insect bodies and wings. Cylindrical parts are cut into wedge slices written straight
 * into a Mesh. Rounded details are collected as Geometry.Part ellipsoids and segments and
 * flattened by Geometry.merged. The cake appends that merged output after its Mesh vertices, and
 * the insect and wing loops step through it in 11-float strides, so it is treated as the same
 * vertex layout. Type 2 insects and wings come from BeeGeometry instead.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Arrays;

public final class GameGeometry {
    /** Interleaved vertices: position, normal, RGBA and one extra attribute (11 floats each). */
    private static final class Mesh {
        /**
         * Starts with room for 32768 floats; count is floats written, not vertices.
         */
        float[] data = new float[8192 * 4];
        int count;
        void vertex(float x, float y, float z, float nx, float ny, float nz, int color) {
            // One vertex needs only 11 floats, so a single doubling always suffices here.
            if (count + 11 > data.length) data = Arrays.copyOf(data, data.length * 2);
            // Colors are packed 0xRRGGBB; the top byte is ignored, alpha is always 1 and the extra
            // attribute 0. For example, 0xE6EBD8 gives red 230/255 ≈ 0.902.
            float red = ((color >> 16) & 255) / 255f, green = ((color >> 8) & 255) / 255f, blue = (color & 255) / 255f;
            float[] v = {x, y, z, nx, ny, nz, red, green, blue, 1f, 0f};
            for (float part : v) data[count++] = part;
        }
        void add(float[] part) {
            // A merged block can exceed the doubled size, so the buffer grows to at least the
            // exact length needed.
            if (count + part.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, count + part.length));
            System.arraycopy(part, 0, data, count, part.length);
            count += part.length;
        }
        float[] done() { return Arrays.copyOf(data, count); }
    }

    private static void ellipse(ArrayList<Geometry.Part> out, float x, float y, float z, float rx, float ry, float rz, int color) {
        ellipse(out, x, y, z, rx, ry, rz, 0f, color, 1f);
    }

    private static void ellipse(ArrayList<Geometry.Part> out, float x, float y, float z, float rx, float ry, float rz, float tilt, int color, float open) {
        // Ellipsoids pass (0,1,0) in the same three slots where line passes its horizontal axis,
        // so their tilt in degrees is about the vertical.
        out.add(new Geometry.Part(0, x, y, z, rx, ry, rz, tilt, 0f, 1f, 0f, color, open));
    }

    private static void line(ArrayList<Geometry.Part> out, float x0, float y0, float z0, float x1, float y1, float z1, float radius, int color) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // The segment becomes an ellipsoid centred on its midpoint, with half-length len/2 along
        // y. The tilt is the angle between the segment and +y, and (dz, 0, -dx)/hyp is a
        // horizontal unit axis; rotating +y by that angle about it gives the segment direction.
        // Near-vertical segments fall back to the axis (1,0,0). Example: from the origin to
        // (1,0,0), len is 1, the tilt is 90 and the axis is (0,0,-1).
        float len = (float) Math.sqrt(dy * dy + dx * dx + dz * dz), hyp = (float) Math.sqrt(dx * dx + dz * dz);
        out.add(new Geometry.Part(0, (x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f, radius, len / 2f, radius,
                (float) Math.toDegrees(Math.acos(dy / len)), hyp < .0001f ? 1f : dz / hyp, 0f, hyp < .0001f ? 0f : -dx / hyp, color, 1f));
    }

    private static float cos(double angle) { return (float) Math.cos(angle); }
    private static float sin(double angle) { return (float) Math.sin(angle); }

    /** Appends one angular slice of a cylinder: outer side, top cap and the two cut faces. */
    private static void wedge(Mesh mesh, float radius, float y0, float y1, double a0, double a1, int side, int top, int bottom) {
        // Side normals are these arc points divided by radius, the radial unit direction, so the
        // side shades smoothly across slices.
        float x0 = radius * cos(a0), z0 = radius * sin(a0), x1 = radius * cos(a1), z1 = radius * sin(a1);
        int[] quad = {0, 1, 2, 0, 2, 3};
        for (int item : quad) {
            float[][] p = {{x0, y0, z0}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z0}};
            mesh.vertex(p[item][0], p[item][1], p[item][2], p[item][0] / radius, 0f, p[item][2] / radius, side);
        }
        // The cap is one triangle from the axis to the arc; no bottom face is emitted.
        mesh.vertex(0f, y1, 0f, 0f, 1f, 0f, top);
        mesh.vertex(x0, y1, z0, 0f, 1f, 0f, top);
        mesh.vertex(x1, y1, z1, 0f, 1f, 0f, top);
        for (int i = 0; i < 2; i++) {
            double angle = i == 0 ? a0 : a1;
            // Cut-face normals are horizontal tangents pointing away from the slice. At a0 the
            // normal is (sin a0, 0, -cos a0), and at a1 it is the reverse. These faces take the
            // bottom colour.
            float nx = sin(angle) * (i == 0 ? 1 : -1), nz = cos(angle) * (i == 0 ? -1 : 1);
            float[][] q = {{0f, y0, 0f}, {radius * cos(angle), y0, radius * sin(angle)}, {radius * cos(angle), y1, radius * sin(angle)}, {0f, y1, 0f}};
            for (int item : quad) mesh.vertex(q[item][0], q[item][1], q[item][2], nx, 0f, nz, bottom);
        }
    }

    public static float[] plate() {
        Mesh mesh = new Mesh();
        float radius = .565f;
        // The 96 slices close the ring, so each cut face lies flush against a neighbour's.
        for (int i = 0; i < 96; i++) {
            double a0 = Math.PI * 2 * i / 96, a1 = Math.PI * 2 * (i + 1) / 96;
            wedge(mesh, radius, .013f, .033f, a0, a1, 0xB7C3B2, 0xE6EBD8, 0xE6EBD8);
        }
        return mesh.done();
    }

    public static float[] cake(boolean[] hole) {
        Mesh mesh = new Mesh();
        ArrayList<Geometry.Part> parts = new ArrayList<>();
        // hole holds one entry per piece: indices 0–71 are the lower tier's 72 slices and 72–99
        // the upper tier's 28, so it needs at least 100 entries.
        int[] starts = {0, 72}, counts = {72, 28};
        for (int ring = 0; ring < 2; ring++) {
            int n = counts[ring], offset = starts[ring];
            // Tier 0 spans y 0.035 to 0.300 and tier 1 starts at 0.300, so the upper tier sits on
            // the lower one.
            float radius = ring == 0 ? .50f : .34f, base = ring == 0 ? .035f : .300f, height = ring == 0 ? .265f : .260f;
            for (int i = 0; i < n; i++) {
                if (hole[offset + i]) continue;
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                int[] layers = {0xDBAE73, 0xFFF7E8, 0xDAA66B, 0xC5707C, 0xFFF6E5};
                // The six boundaries are fractions of the tier height. Layer 0 of tier 0 runs from
                // 0.035 to 0.035 + 0.265 × 0.31 ≈ 0.117.
                float[] yv = {0f, .31f, .41f, .75f, .81f, 1f};
                for (int j = 0; j < 5; j++) {
                    float y0 = base + height * yv[j], y1 = base + height * yv[j + 1];
                    int side = j == 3 ? 0xF4CBD1 : 0xFFF7E8;
                    // Cut faces always take the layer colour, so a removed slice exposes striped
                    // faces on its neighbours. Only the top layer gets the lighter cap colour,
                    // because inner caps are covered by the layer above.
                    wedge(mesh, radius, y0, y1, a0, a1, side, j == 4 ? 0xFFFDF1 : layers[j], layers[j]);
                }
            }
            int decorations = ring == 0 ? 24 : 16;
            for (int i = 0; i < decorations; i++) {
                double angle = Math.PI * 2 * (i + .5) / decorations;
                // Decorations sit at half-step angles, 0.024 inside the rim. Each is dropped when
                // GameEngine.piece maps the point just below the tier top to a removed piece.
                float dx = cos(angle) * (radius - .024f), dz = sin(angle) * (radius - .024f);
                float top = base + height;
                if (hole[GameEngine.piece(dx, top - .005f, dz)]) continue;
                // Seven petals, each turned by its own angle, surround one centre ellipsoid 0.029
                // above the top.
                for (int petal = 0; petal < 7; petal++) {
                    double a = angle + Math.PI * 2 * petal / 7;
                    ellipse(parts, dx + cos(a) * .013f, top + .012f, dz + sin(a) * .013f, .018f, .018f, .012f,
                            (float) Math.toDegrees(-a), 0xFFFAEE, 1f);
                }
                ellipse(parts, dx + .006f, top + .029f, dz, .012f, .017f, .013f, 0xFFFCF3);
            }
        }
        // Eight red ellipsoids sit on the upper tier at radius 0.205. The hole check uses y 0.55,
        // just under that tier's top at 0.56.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            float x = cos(a) * .205f, z = sin(a) * .205f;
            if (hole[GameEngine.piece(x, .550f, z)]) continue;
            ellipse(parts, x, .600f, z, .033f, .043f, .033f, 0xCB384B);
            for (int j = 0; j < 9; j++) {
                // Steps of 2.4 radians scatter the nine dots, and j % 3 stacks them in rows at
                // 0.581, 0.600 and 0.619.
                double b = j * 2.4;
                ellipse(parts, x + cos(b) * .031f, .581f + (j % 3) * .019f, z + sin(b) * .031f, .002f, .003f, .002f, 0xF7C479);
            }
            for (int j = 0; j < 4; j++) {
                double b = a + j * Math.PI / 2;
                ellipse(parts, x + cos(b) * .014f, .634f, z + sin(b) * .014f, .020f, .004f, .008f,
                        (float) Math.toDegrees(-b), 0x497C43, 1f);
            }
        }
        mesh.add(Geometry.merged(parts.toArray(new Geometry.Part[0]), 5, 8));
        return mesh.done();
    }

    public static float[] insect(int type) {
        if (type == 2) return BeeGeometry.body(true);
        ArrayList<Geometry.Part> p = new ArrayList<>();
        // Types 0 and 1 get their own body colours, and every other non-bee type gets a third.
        // Only type 3 gets the lighter leg colour.
        int body = type == 0 ? 0x574634 : type == 1 ? 0x293D35 : 0x704126;
        int leg = type == 3 ? 0x8A4D2E : 0x302D24;
        if (type == 1) {
            ellipse(p, 0f, -.002f, -.039f, .040f, .033f, .065f, body);
            ellipse(p, 0f, 0f, .013f, .036f, .037f, .037f, 0x3B4344);
            ellipse(p, 0f, .008f, .053f, .034f, .027f, .024f, 0x3A3634);
            for (int side : new int[]{-1, 1}) ellipse(p, side * .025f, .016f, .063f, .018f, .022f, .018f, 0x9F3429);
            for (int side = -1; side <= 1; side++) line(p, side * .012f, .036f, -.003f, side * .012f, .035f, .034f, .0022f, 0xC5B9A5);
        } else if (type != 0) {
            ellipse(p, 0f, 0f, -.025f, .050f, .019f, .103f, 0x562F1C);
            ellipse(p, 0f, .012f, -.018f, .046f, .020f, .095f, body);
            for (int side : new int[]{-1, 1}) ellipse(p, side * .023f, .017f, -.033f, .022f, .012f, .077f, side * 5, 0xA06539, 1f);
            ellipse(p, 0f, .012f, .068f, .038f, .022f, .034f, 0x743C20);
            ellipse(p, 0f, .002f, .096f, .022f, .014f, .022f, 0x3D281B);
            line(p, 0f, .030f, -.099f, 0f, .030f, .023f, .0013f, 0x3C2318);
        } else {
            ellipse(p, 0f, 0f, -.030f, .014f, .017f, .076f, body);
            ellipse(p, 0f, .005f, .027f, .023f, .025f, .026f, 0x7A6E53);
            ellipse(p, 0f, .002f, .060f, .018f, .021f, .018f, 0x423C2B);
            line(p, 0f, -.005f, .075f, 0f, -.018f, .154f, .0018f, 0x3D3024);
        }
        // All non-bee types share these, mirrored by side: a small dark ellipsoid, a two-segment
        // forward line and three two-segment legs.
        for (int side : new int[]{-1, 1}) {
            ellipse(p, side * (type == 0 ? .014f : .017f), .015f, type == 3 ? .104f : .070f, .006f, .009f, .007f, 0x181D1A);
            line(p, side * .012f, .020f, .065f, side * .038f, .043f, .100f, .0018f, leg);
            line(p, side * .038f, .043f, .100f, side * (type == 3 ? .065f : .050f), .050f, type == 3 ? .22f : .135f, .0012f, leg);
            for (int j = 0; j < 3; j++) {
                // Legs start at z 0.043, 0.002 and -0.039. For type 0 the first leg runs from
                // (±0.024, -0.008, 0.043) to (±0.108, -0.023, 0.068) and ends at (±0.133, -0.045,
                // 0.088).
                float z = .043f - j * .041f, reach = type == 0 ? .108f : .079f;
                line(p, side * .024f, -.008f, z, side * reach, -.023f, z + .025f - j * .014f, .0027f, leg);
                line(p, side * reach, -.023f, z + .025f - j * .014f, side * (reach + .025f), -.045f, z + .045f - j * .047f, .0016f, leg);
            }
        }
        float[] shape = Geometry.merged(p.toArray(new Geometry.Part[0]), 7, 10);
        // Last attribute of every 11-float vertex marks the body material.
        for (int i = 10; i < shape.length; i += 11) shape[i] = 10f;
        return shape;
    }

    public static float[] wing(int side, int type) {
        if (type == 2) return BeeGeometry.wingMembrane(side);
        ArrayList<Geometry.Part> p = new ArrayList<>();
        // Side flips the x offset and the ±24 degree tilt, so sides -1 and 1 give mirrored wings;
        // type 0 is shorter and narrower.
        ellipse(p, side * .060f, 0f, -.016f, type == 0 ? .077f : .086f, .0015f, type == 0 ? .024f : .038f, side * 24, 0xC2D8D8, .32f);
        float[] shape = Geometry.merged(p.toArray(new Geometry.Part[0]), 6, 12);
        // Last attribute of every 11-float vertex marks the wing material.
        for (int i = 10; i < shape.length; i += 11) shape[i] = 13f;
        return shape;
    }

    private GameGeometry() {}
}
