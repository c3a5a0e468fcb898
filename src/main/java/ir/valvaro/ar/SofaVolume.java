/*
 * Models a sofa as an oriented outer box plus cached inner boxes from SofaPreset, and answers
 * geometric queries about it. place sets a base pose and clears all adjustments, then
 * updatePlacement derives x, z, floor and yaw, which every query reads; it has to run again after
 * any base, offset or turn field changes. localX/localZ and worldX/worldZ use yaw alone, while
 * world, top, footprint and the ray casts also apply pitch and roll. nextWaypoint plans in local
 * coordinates around the plain outer box.
 */
package ir.valvaro.ar;

import java.util.ArrayList;

public final class SofaVolume {
    /**
     * Outer size; the local box spans x in ±width/2, y from 0 to height and z from -depth to 0,
     * the corners top and footprint enumerate.
     */
    public float width = 2.0f, depth = 0.85f, height = 0.9f;
    /**
     * Derived pose written only by updatePlacement.
     */
    public float x, z, floor, yaw;
    public float baseX, baseZ, baseYaw, ground, roll, pitch, turn;
    /**
     * offsetX and offsetZ are measured in the frame turned by baseYaw; offsetY lifts floor above
     * ground.
     */
    public float offsetZ, offsetY, offsetX;
    public int preset = 2;
    public float seatHeight = 0.44f;
    /**
     * Cache for boxes(); pieces stays null until the first call builds it.
     */
    private String boxKey = "";
    private float[][] pieces;
    public boolean placed = true;

    /**
     * Clamps each size, e.g. set(5, 0.1, 1) gives width 4, depth 0.15, height 1.
     */
    public void set(float width, float depth, float height) {
        this.width = Math.max(0.2f, Math.min(4f, width));
        this.depth = Math.max(0.15f, Math.min(3f, depth));
        this.height = Math.max(0.3f, Math.min(3f, height));
    }

    /**
     * Example: baseYaw 90, offsetX 1, offsetZ 0 gives x = baseX and z = baseZ - 1.
     */
    public void updatePlacement() {
        double a = Math.toRadians(baseYaw);
        x = baseX + (float) Math.cos(a) * offsetX + (float) Math.sin(a) * offsetZ;
        z = baseZ - (float) Math.sin(a) * offsetX + (float) Math.cos(a) * offsetZ;
        floor = ground + offsetY;
        yaw = baseYaw + turn;
    }

    public void place(float playerX, float groundY, float playerZ, float forwardYaw) {
        baseX = playerX;
        ground = groundY;
        baseZ = playerZ;
        baseYaw = forwardYaw;
        roll = pitch = turn = offsetX = offsetY = offsetZ = 0f;
        placed = true;
        updatePlacement();
    }

    /**
     * Fixed order of ten values, so readers index into it by position.
     */
    public float[] controls() {
        return new float[]{width, depth, height, offsetX, offsetY, offsetZ, pitch, turn, roll, seatHeight};
    }

    /**
     * Inverse of worldX/worldZ for yaw only, ignoring pitch and roll; at yaw 0 it is just worldX -
     * x.
     */
    public float localX(float worldX, float worldZ) {
        double a = Math.toRadians(yaw);
        return (float) (Math.cos(a) * (worldX - x) - Math.sin(a) * (worldZ - z));
    }

    public float localZ(float worldX, float worldZ) {
        double a = Math.toRadians(yaw);
        return (float) (Math.sin(a) * (worldX - x) + Math.cos(a) * (worldZ - z));
    }

    public float worldX(float localX, float localZ) {
        double a = Math.toRadians(yaw);
        return x + (float) (Math.cos(a) * localX + Math.sin(a) * localZ);
    }

    public float worldZ(float localX, float localZ) {
        double a = Math.toRadians(yaw);
        return z + (float) (-Math.sin(a) * localX + Math.cos(a) * localZ);
    }

    /**
     * Elements 0,4,8 / 1,5,9 / 2,6,10 are read as the rotation's columns; the translation is added
     * from x, floor and z, not taken from the matrix.
     */
    public float[] world(float localX, float localY, float localZ) {
        float[] rotation = new float[16];
        CowboyPose.transform(rotation, x, floor, z, pitch, yaw, roll);
        return new float[]{
                rotation[0] * localX + rotation[4] * localY + rotation[8] * localZ + x,
                rotation[1] * localX + rotation[5] * localY + rotation[9] * localZ + floor,
                rotation[2] * localX + rotation[6] * localY + rotation[10] * localZ + z
        };
    }

    /**
     * Highest world Y of the eight outer corners, so a tilt that raises a lower corner is still
     * counted.
     */
    public float top() {
        float output = -Float.MAX_VALUE;
        for (float px : new float[]{-width / 2f, width / 2f})
            for (float py : new float[]{0f, height})
                for (float pz : new float[]{-depth, 0f})
                    output = Math.max(output, world(px, py, pz)[1]);
        return output;
    }

    /**
     * Andrew's monotone chain over the corners projected onto (x, z); the result is the convex
     * outline used by footprintRay.
     */
    public float[][] footprint() {
        ArrayList<float[]> corners = new ArrayList<>();
        for (float px : new float[]{-width / 2f, width / 2f})
            for (float py : new float[]{0f, height})
                for (float pz : new float[]{-depth, 0f}) {
                    float[] point = world(px, py, pz);
                    corners.add(new float[]{point[0], point[2]});
                }
        corners.sort((a, b) -> a[0] == b[0] ? Float.compare(a[1], b[1]) : Float.compare(a[0], b[0]));
        ArrayList<float[]> hull = new ArrayList<>();
        for (float[] point : corners) {
            // A turn at or below 1e-7 pops the middle point, so the hull runs counter-clockwise
            // and drops duplicates; with no tilt the eight corners become four.
            while (hull.size() > 1 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 1e-7f)
                hull.remove(hull.size() - 1);
            hull.add(point);
        }
        // Marks the end of the lower chain so the upper pass never pops into it.
        int lower = hull.size();
        for (int i = corners.size() - 2; i >= 0; i--) {
            float[] point = corners.get(i);
            while (hull.size() > lower && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 1e-7f)
                hull.remove(hull.size() - 1);
            hull.add(point);
        }
        // The last point repeats the first.
        hull.remove(hull.size() - 1);
        return hull.toArray(new float[0][]);
    }

    private static float cross(float[] a, float[] b, float[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /**
     * Treats polygon as convex and counter-clockwise, pushes each edge outward by radius, and
     * returns the smallest t >= 0 where (x, z) + t·direction is inside, or infinity.
     */
    public static float footprintRay(float[][] polygon, float x, float z, float directionX,
                                     float directionZ, float radius) {
        float t0 = 0f, t1 = Float.POSITIVE_INFINITY;
        for (int i = 0; i < polygon.length; i++) {
            float[] a = polygon[i], b = polygon[(i + 1) % polygon.length];
            float ex = b[0] - a[0], ez = b[1] - a[1];
            // Signed distance times edge length, positive on the inner side; the radius term moves
            // the edge outward.
            float distance = ex * (z - a[1]) - ez * (x - a[0]) + radius * (float) Math.hypot(ex, ez);
            // Change of distance per unit t: positive means entering this half-plane, negative
            // means leaving it.
            float rate = ex * directionZ - ez * directionX;
            if (Math.abs(rate) < 1e-8f) {
                if (distance < 0f) return Float.POSITIVE_INFINITY;
            } else if (rate > 0f) t0 = Math.max(t0, -distance / rate);
            else t1 = Math.min(t1, -distance / rate);
            if (t0 > t1) return Float.POSITIVE_INFINITY;
        }
        // t0 stays 0 when the start is already inside.
        return t0;
    }

    public boolean inside(float px, float pz, float radius) {
        // With a zero direction every rate is 0, so the result is 0 only when the point lies
        // within radius of every edge, otherwise infinity.
        return footprintRay(footprint(), px, pz, 0, 0, radius) == 0f;
    }

    /**
     * Rebuilt only when a keyed field changes; the pose is left out because the boxes are tested
     * in the local frame.
     */
    public float[][] boxes() {
        String key = preset + ":" + width + ":" + depth + ":" + height + ":" + seatHeight;
        if (!key.equals(boxKey)) {
            pieces = SofaPreset.boxes(this);
            boxKey = key;
        }
        return pieces;
    }

    /**
     * Example: top 1.0 gives sky 2.0; a hit at 1.1 yields 0.9; a miss or a result below ground
     * yields ground.
     */
    public float surface(float px, float pz) {
        float sky = top() + 1f;
        float hit = ray(new float[]{px, sky, pz}, new float[]{0, -1, 0});
        return Float.isFinite(hit) ? Math.max(ground, sky - hit) : ground;
    }

    public float seatFront(float localX) {
        return SofaPreset.front(this, localX);
    }

    /**
     * Average of -depth + backDepth and the seatFront value.
     */
    public float seatZ(float localX) {
        return (-depth + SofaPreset.backDepth(this) + seatFront(localX)) * 0.5f;
    }

    public float[] seatPoint(float localX) {
        return world(localX, SofaPreset.seatY(this), seatZ(localX));
    }

    /**
     * Moves the ray into the local frame and returns the nearest hit over all boxes, each grown by
     * expansion in x and z but not y.
     */
    public float rayExpanded(float[] origin, float[] direction, float expansion) {
        float[] rotation = new float[16];
        CowboyPose.transform(rotation, x, floor, z, pitch, yaw, roll);
        // Multiplies by the transpose of the 3×3 part, which undoes world() when that part is a
        // pure rotation.
        float ox = origin[0] - x, oy = origin[1] - floor, oz = origin[2] - z;
        float[] localOrigin = {
                rotation[0] * ox + rotation[1] * oy + rotation[2] * oz,
                rotation[4] * ox + rotation[5] * oy + rotation[6] * oz,
                rotation[8] * ox + rotation[9] * oy + rotation[10] * oz
        };
        float[] localDirection = {
                rotation[0] * direction[0] + rotation[1] * direction[1] + rotation[2] * direction[2],
                rotation[4] * direction[0] + rotation[5] * direction[1] + rotation[6] * direction[2],
                rotation[8] * direction[0] + rotation[9] * direction[1] + rotation[10] * direction[2]
        };
        float output = Float.POSITIVE_INFINITY;
        // Each b is {minX, minY, minZ, maxX, maxY, maxZ}.
        for (float[] b : boxes())
            output = Math.min(output, box(localOrigin, localDirection,
                    new float[]{b[0] - expansion, b[1], b[2] - expansion},
                    new float[]{b[3] + expansion, b[4], b[5] + expansion}));
        // t is in units of the direction's length.
        return output;
    }

    public float ray(float[] origin, float[] direction) {
        return rayExpanded(origin, direction, 0f);
    }

    /**
     * Slab test; origin (0,0,0), direction (1,0,0) and x from 2 to 3 give t0 = 2; it returns 0 if
     * the origin is inside.
     */
    public static float box(float[] origin, float[] direction, float[] min, float[] max) {
        float t0 = 0f, t1 = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            // A parallel axis misses unless the origin already lies within that slab.
            if (Math.abs(direction[i]) < 1e-7f) {
                if (origin[i] < min[i] || origin[i] > max[i]) return Float.POSITIVE_INFINITY;
                continue;
            }
            float a = (min[i] - origin[i]) / direction[i];
            float b = (max[i] - origin[i]) / direction[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t1 < t0) return Float.POSITIVE_INFINITY;
        }
        return t0;
    }

    public boolean blocked(float[] start, float[] end) {
        // Using end - start puts the end at t = 1, so a hit below 0.999 lies before it.
        return ray(start, new float[]{end[0] - start[0], end[1] - start[1], end[2] - start[2]}) < 0.999f;
    }

    /**
     * Local coordinates, a horizontal ray at height 0.1, and the outer box grown by 0.13 in x and
     * z.
     */
    private boolean routeBlocked(float startX, float startZ, float endX, float endZ) {
        return box(new float[]{startX, 0.1f, startZ},
                new float[]{endX - startX, 0f, endZ - startZ},
                new float[]{-width / 2f - 0.13f, 0f, -depth - 0.13f},
                new float[]{width / 2f + 0.13f, height, 0.13f}) < 0.9999f;
    }

    public float[] nextWaypoint(float startX, float startZ, float endX, float endZ) {
        if (!routeBlocked(startX, startZ, endX, endZ)) return new float[]{endX, endZ};
        // 0.16 exceeds the 0.13 margin so corner nodes sit outside the grown box; a node inside
        // would block all its edges, since box returns 0 there.
        float side = width / 2f + 0.16f, front = -depth - 0.16f;
        float[][] nodes = {
                {startX, startZ}, {endX, endZ}, {-side, front}, {side, front},
                {-side, 0.16f}, {side, 0.16f}
        };
        // Dijkstra over six nodes: start (index 0) at distance 0, everything else unreached.
        float[] best = {0, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        int[] parent = {-1, -1, -1, -1, -1, -1};
        boolean[] done = new boolean[nodes.length];
        // Each pass settles the nearest unsettled node and stops once the rest are unreachable.
        for (int step = 0; step < nodes.length; step++) {
            int current = -1;
            for (int i = 0; i < nodes.length; i++)
                if (!done[i] && (current < 0 || best[i] < best[current])) current = i;
            if (current < 0 || !Float.isFinite(best[current])) break;
            done[current] = true;
            for (int next = 0; next < nodes.length; next++) {
                if (done[next] || routeBlocked(nodes[current][0], nodes[current][1], nodes[next][0], nodes[next][1])) continue;
                float distance = best[current] + (float) Math.hypot(nodes[current][0] - nodes[next][0],
                        nodes[current][1] - nodes[next][1]);
                if (distance < best[next]) {
                    best[next] = distance;
                    parent[next] = current;
                }
            }
        }
        // End unreachable, for example when start lies inside the grown box: stay at start.
        if (parent[1] < 0) return new float[]{startX, startZ};
        int waypoint = 1;
        while (parent[waypoint] > 0) waypoint = parent[waypoint];
        return nodes[waypoint].clone();
    }

    /**
     * Assumes a unit direction; origin 0, direction (0,0,1), centre (0,0,5), radius 1 gives 5 - 1
     * = 4.
     */
    public static float sphere(float[] origin, float[] direction, float cx, float cy,
                               float cz, float radius) {
        float rx = cx - origin[0], ry = cy - origin[1], rz = cz - origin[2];
        float projection = direction[0] * rx + direction[1] * ry + direction[2] * rz;
        float discriminant = rx * rx + ry * ry + rz * rz - projection * projection;
        // Miss when the perpendicular distance exceeds radius, or the centre is behind and the
        // origin is outside.
        if (discriminant > radius * radius
                || projection < 0f && rx * rx + ry * ry + rz * rz > radius * radius) return Float.POSITIVE_INFINITY;
        return Math.max(0f, projection - (float) Math.sqrt(Math.max(0f, radius * radius - discriminant)));
    }

    public static float[] normalize(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to (0, 0, -1).
        return length < 1e-7f ? new float[]{0, 0, -1}
                : new float[]{x / length, y / length, z / length};
    }
}
