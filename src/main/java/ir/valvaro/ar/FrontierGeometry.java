/*
 * Builds vertex arrays for western props and creatures. Each static factory makes a new builder
 * and adds ellipsoid, box and limb parts to one list. Cylinders go into a separate list of
 * ready-made vertex arrays. finish merges the parts through Geometry.merged, appends that block
 * last, and joins every block into one float array. A builder is used for exactly one factory
 * call.
 */
package ir.valvaro.ar;

import java.util.ArrayList;

/** Procedural props and characteristic cowboy-western creature silhouettes. */
public final class FrontierGeometry {
    /**
     * Primitive descriptions collected for one Geometry.merged call in finish.
     */
    private final ArrayList<Geometry.Part> parts = new ArrayList<>();
    /**
     * Vertex blocks already built, including cylinders and finally the merged parts.
     */
    private final ArrayList<float[]> extra = new ArrayList<>();
    private FrontierGeometry() {}

    private void ell(float x, float y, float z, float rx, float ry, float rz, int color) {
        // Type 0 is used for ellipsoids and 1 for boxes. The values after the radii are an angle
        // of 0 about the y axis, so there is no rotation.
        parts.add(new Geometry.Part(0, x, y, z, rx, ry, rz, 0, 0, 1, 0, color, 1));
    }

    private void box(float x, float y, float z, float rx, float ry, float rz, int color) {
        parts.add(new Geometry.Part(1, x, y, z, rx, ry, rz, 0, 0, 1, 0, color, 1));
    }

    /**
     * Builds a capsule-like ellipsoid between two points. It is centred at the midpoint and tilted
     * by the angle between the segment and +y about the horizontal axis (dz, 0, −dx). A vertical
     * segment falls back to the x axis.
     */
    private void limb(float ax, float ay, float az, float bx, float by, float bz, float radius, int color) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz), horizontal = (float) Math.hypot(dx, dz);
        // The long radius is half the length plus 0.35 × radius, so joined limbs overlap; for
        // example, length 0.2 and radius 0.02 give 0.107.
        parts.add(new Geometry.Part(0, (ax + bx) / 2, (ay + by) / 2, (az + bz) / 2,
                radius, length / 2 + radius * 0.35f, radius, (float) Math.toDegrees(Math.acos(dy / length)),
                horizontal < 1e-5 ? 1 : dz / horizontal, 0, horizontal < 1e-5 ? 0 : -dx / horizontal, color, 1));
    }

    private void cylinder(float x, float y, float z, float radius, float height, int color) {
        // Each of the 24 sides gives 12 vertices: two wall triangles, one top-cap triangle and one
        // bottom-cap triangle, which is 288 vertices in all. The cylinder runs from y up to y +
        // height.
        int sides = 24;
        // 12 vertices per side, 11 floats per vertex
        float[] data = new float[sides * 12 * 11];
        int v = 0;
        for (int side = 0; side < sides; side++) {
            float a = (float) (side * Math.PI * 2 / sides), b = (float) ((side + 1) * Math.PI * 2 / sides);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
            // Each row is a unit-cylinder position followed by a normal. Walls use radial normals
            // and caps use ±y.
            float[][] vertices = {
                    {ca, 0, sa, ca, 0, sa}, {ca, 1, sa, ca, 0, sa}, {cb, 1, sb, cb, 0, sb},
                    {ca, 0, sa, ca, 0, sa}, {cb, 1, sb, cb, 0, sb}, {cb, 0, sb, cb, 0, sb},
                    {0, 1, 0, 0, 1, 0}, {cb, 1, sb, 0, 1, 0}, {ca, 1, sa, 0, 1, 0},
                    {0, 0, 0, 0, -1, 0}, {ca, 0, sa, 0, -1, 0}, {cb, 0, sb, 0, -1, 0}};
            for (float[] item : vertices) {
                data[v++] = x + item[0] * radius;
                data[v++] = y + item[1] * height;
                data[v++] = z + item[2] * radius;
                data[v++] = item[3];
                data[v++] = item[4];
                data[v++] = item[5];
                // Unpacks 0xRRGGBB into 0–1 channels. The constants 1 and 0 fill the last two
                // slots of the 11.
                data[v++] = (color >> 16 & 255) / 255f;
                data[v++] = (color >> 8 & 255) / 255f;
                data[v++] = (color & 255) / 255f;
                data[v++] = 1;
                data[v++] = 0;
            }
        }
        extra.add(data);
    }

    private float[] finish() {
        // Merged parts are added after every cylinder, so they come last in the output.
        extra.add(Geometry.merged(parts.toArray(new Geometry.Part[0]), 10, 16));
        int n = 0;
        for (float[] chunk : extra) n += chunk.length;
        float[] out = new float[n];
        n = 0;
        for (float[] chunk : extra) {
            System.arraycopy(chunk, 0, out, n, chunk.length);
            n += chunk.length;
        }
        return out;
    }

    public static float[] barrel() {
        FrontierGeometry geometry = new FrontierGeometry();
        geometry.cylinder(0, 0, 0, 0.222f, 0.58f, 0x385a5d);
        // The hoops use radius 0.23, just wider than the 0.222 staves, so they stand out from the
        // barrel.
        for (float y : new float[]{0, 0.145f, 0.4f, 0.555f}) geometry.cylinder(0, y, 0, 0.23f, 0.022f, 0x263a3c);
        geometry.cylinder(0, 0.265f, 0, 0.223f, 0.08f, 0xc4a565);
        geometry.cylinder(0.11f, 0.58f, 0.035f, 0.034f, 0.012f, 0xc7b49a);
        geometry.cylinder(0.11f, 0.592f, 0.035f, 0.021f, 0.002f, 0x263a3c);
        for (int i = 0; i < 9; i++) {
            // Each step adds 2.4 radians and rises 0.046, which scatters nine small ellipsoids up
            // the barrel side at radius 0.22.
            double angle = i * 2.4;
            geometry.ell((float) Math.cos(angle) * 0.22f, 0.08f + i * 0.046f, (float) Math.sin(angle) * 0.22f,
                    0.008f, 0.024f, 0.009f, 0x75563d);
        }
        return geometry.finish();
    }

    public static float[] tree() {
        FrontierGeometry geometry = new FrontierGeometry();
        geometry.cylinder(0, 0, 0, 0.17f, 1.1f, 0x64432e);
        for (int i = 0; i < 8; i++) {
            // Eight bark ridges sit at 45° steps around the trunk, with alternating colours.
            double a = i * Math.PI / 4;
            geometry.limb((float) Math.cos(a) * 0.16f, 0.04f, (float) Math.sin(a) * 0.16f,
                    (float) Math.cos(a) * 0.162f, 1.05f, (float) Math.sin(a) * 0.162f,
                    0.009f, i % 2 == 0 ? 0x8a6140 : 0x493323);
        }
        for (int side : new int[]{-1, 1}) {
            // One branch and one foliage blob go on each side, mirrored in x.
            geometry.limb(0, 0.7f, 0, side * 0.28f, 1.19f, 0.04f, 0.053f, 0x64432e);
            geometry.ell(side * 0.26f, 1.25f, 0.025f, 0.34f, 0.3f, 0.33f, side == 1 ? 0x517d44 : 0x406f39);
        }
        geometry.ell(0, 1.52f, -0.07f, 0.37f, 0.4f, 0.34f, 0x5d8949);
        geometry.ell(-0.15f, 1.7f, 0.05f, 0.23f, 0.23f, 0.23f, 0x719a53);
        geometry.ell(0.21f, 1.36f, 0.24f, 0.25f, 0.23f, 0.24f, 0x3c6636);
        return geometry.finish();
    }

    public static float[] crow() {
        FrontierGeometry geometry = new FrontierGeometry();
        geometry.ell(0, 0, 0, 0.074f, 0.08f, 0.14f, 0x17212b); // body
        geometry.ell(0, 0.028f, -0.05f, 0.069f, 0.068f, 0.115f, 0x233142);
        geometry.ell(0, 0.065f, 0.125f, 0.061f, 0.061f, 0.066f, 0x202a37);
        geometry.limb(0, 0.041f, 0.171f, 0, 0.031f, 0.258f, 0.021f, 0x394049);
        for (int side : new int[]{-1, 1}) {
            geometry.ell(side * 0.049f, 0.073f, 0.158f, 0.013f, 0.013f, 0.013f, 0xb1ab85); // eye
            geometry.ell(side * 0.059f, 0.075f, 0.164f, 0.006f, 0.006f, 0.006f, 0x090d12); // pupil
            geometry.limb(side * 0.035f, -0.047f, 0.025f, side * 0.032f, -0.117f, 0.045f, 0.007f, 0x514a43);
            for (int toe = 0; toe < 3; toe++)
                geometry.limb(side * 0.032f, -0.117f, 0.045f, side * 0.032f + (toe - 1) * 0.013f, -0.123f, 0.081f,
                        0.004f, 0x514a43);
        }
        for (int feather = -2; feather <= 2; feather++)
            geometry.limb(feather * 0.019f, 0, -0.1f, feather * 0.032f, -0.027f, -0.255f + Math.abs(feather) * 0.014f,
                    0.016f, feather % 2 == 0 ? 0x18222f : 0x2d3a4a);
        // explosive bundle held below the body
        for (int side = -1; side <= 1; side++) {
            float x = side * 0.028f;
            // Three sticks side by side along z form the bundle, with the middle one lighter.
            geometry.limb(x, -0.145f, -0.018f, x, -0.145f, 0.123f, 0.017f, side == 0 ? 0xde6346 : 0xb6382c);
        }
        geometry.box(0, -0.146f, 0.004f, 0.05f, 0.02f, 0.008f, 0x4b302c);
        geometry.box(0, -0.146f, 0.098f, 0.05f, 0.02f, 0.008f, 0x4b302c);
        geometry.limb(0.025f, -0.137f, 0.136f, 0.048f, -0.112f, 0.18f, 0.003f, 0xebc896); // fuse
        geometry.ell(0.048f, -0.112f, 0.18f, 0.008f, 0.008f, 0.008f, 0xffe098);
        return geometry.finish();
    }

    /** Separate wing half; side is -1 or 1. */
    public static float[] wing(int side) {
        // Builds a mantle ellipsoid on the given side. Seven feathers then run from roots that
        // step outward and back to tips spread farther out and behind.
        FrontierGeometry geometry = new FrontierGeometry();
        geometry.ell(side * 0.087f, 0, -0.015f, 0.115f, 0.024f, 0.082f, 0x263449); // mantle/shoulder
        for (int feather = 0; feather < 7; feather++) {
            float x0 = side * (0.075f + feather * 0.021f), z0 = 0.045f - feather * 0.018f;
            float x1 = side * (0.26f + feather * 0.009f), y1 = -0.012f;
            geometry.limb(x0, 0, z0, x1, y1, -0.065f - feather * 0.025f, 0.013f,
                    feather % 2 == 0 ? 0x1a2533 : 0x34445a);
        }
        return geometry.finish();
    }

    public static float[] blast() {
        FrontierGeometry geometry = new FrontierGeometry();
        // A unit sphere in a single colour.
        geometry.ell(0, 0, 0, 1, 1, 1, 0xffc658);
        return geometry.finish();
    }
}
