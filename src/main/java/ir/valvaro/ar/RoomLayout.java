/*
 * Holds the sofas and cover props of one room and answers geometric queries against them. Ray
 * casts take the nearest hit over placed sofas and all props, and line-of-sight and floor-height
 * checks are built on them. Footprint polygons, outset corners and the corner visibility matrix
 * are caches built lazily in that order. invalidate clears them and is needed after sofas or props
 * change. nextWaypoint runs Dijkstra over start, target and the cached corners but returns only
 * the first step, so callers query again as they move.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** Room geometry: collision, line-of-sight, cover and paths. */
public final class RoomLayout {
    /**
     * Upper bound enforced by count.
     */
    public static final int MAX_SOFAS = 32;

    /**
     * Cached outset path corners as (x, z); null until graph runs.
     */
    private float[][] corners;
    /**
     * edges[a][b] is the distance between corners a and b, or infinity when the straight route
     * between them is blocked.
     */
    private float[][] edges;
    /**
     * One polygon per sofa, then one per prop, in list order; unplaced sofas get an empty polygon
     * so indices stay aligned.
     */
    private float[][][] footprints;

    public final ArrayList<CoverProp> props = new ArrayList<>();
    public final ArrayList<SofaVolume> sofas = new ArrayList<>();
    /**
     * Starting with this sofa makes index 0, used by populateProps, exist; count keeps it because
     * the count is at least 1.
     */
    public RoomLayout(SofaVolume seededSofa) { sofas.add(seededSofa); }

    /**
     * Grows by appending default SofaVolumes or shrinks by dropping from the end; throws outside
     * 1..MAX_SOFAS.
     */
    public void count(int count) {
        if (count < 1 || count > MAX_SOFAS) throw new IllegalArgumentException("Sofa count");
        while (sofas.size() < count) sofas.add(new SofaVolume());
        while (sofas.size() > count) sofas.remove(sofas.size() - 1);
        // The sofa set changed, so footprints and path caches are stale.
        invalidate();
    }

    public void invalidate() { corners = null; edges = null; footprints = null; }

    /** Nearest blocker along origin + direction. */
    public float ray(float[] origin, float[] direction) {
        // Stays infinite when nothing is hit.
        float best = Float.POSITIVE_INFINITY;
        for (SofaVolume sofa : sofas) if (sofa.placed) best = Math.min(best, sofa.ray(origin, direction));
        // Props are always tested; only sofas are gated on placed.
        for (CoverProp prop : props) best = Math.min(best, prop.ray(origin, direction));
        return best;
    }

    public boolean blocked(float[] from, float[] to) {
        // The direction spans the whole segment, so a hit parameter under 0.999 lies before the
        // target; hits at the end point itself are ignored.
        return ray(from, new float[] { to[0] - from[0], to[1] - from[1], to[2] - from[2] }) < 0.999f;
    }

    private void footprints() {
        if (footprints != null) return;
        footprints = new float[sofas.size() + props.size()][][];
        for (int i = 0; i < sofas.size(); i++) {
            footprints[i] = sofas.get(i).placed ? sofas.get(i).footprint() : new float[0][];
        }
        for (int i = 0; i < props.size(); i++) footprints[sofas.size() + i] = props.get(i).footprint();
    }

    /** Highest blocker top beneath (x, z); returns floor if nothing supports it. */
    public float surface(float x, float z, float floor) {
        // Casts straight down with a unit direction from 8 above the floor, so t is a distance;
        // e.g. floor 0 and a hit at t = 7.2 give a top at 0.8.
        float ceiling = floor + 8f;
        float t = ray(new float[] { x, ceiling, z }, new float[] { 0f, -1f, 0f });
        // A hit below the floor is clamped up to the floor.
        return Float.isFinite(t) ? Math.max(floor, ceiling - t) : floor;
    }

    /** Places up to five seeded cover props in front of sofa 0, away from the centre and other blockers. */
    public void populateProps(float[] centre, long seed) {
        props.clear();
        invalidate();
        // The same seed and sofa give the same props.
        Random r = new Random(seed);
        SofaVolume s = sofas.get(0);
        // At most 160 attempts, so fewer than five props result if too many candidates are
        // rejected.
        for (int slot = 0; slot < 160 && props.size() < 5; slot++) {
            // The lateral offset spans the sofa width plus 1 on each side; the depth ranges from
            // 0.5 to 2.3, both mapped to world space by worldX/worldZ.
            float side = (r.nextFloat() - .5f) * (s.width + 2f);
            float depth = r.nextFloat() * 1.8f + .5f;
            float x = s.worldX(side, depth), z = s.worldZ(side, depth);
            // Rejects spots within 0.85 of the centre in x/z (centre[2] is z) or within 0.62 of
            // any footprint, including props placed earlier in this loop.
            if (Math.hypot(x - centre[0], z - centre[2]) < .85 || inside(x, z, .62f)) continue;
            // The prop kind alternates 0, 1, 0, ... by insertion index.
            props.add(new CoverProp(props.size() % 2, x, s.ground, z));
            // Clears the footprint cache so the next inside check sees this prop.
            invalidate();
        }
    }

    public boolean inside(float x, float z, float margin) {
        footprints();
        for (float[][] polygon : footprints) {
            // A zero direction with a margin turns footprintRay into a point test; 0 means the
            // point is within the margin of the polygon.
            if (polygon.length > 0 && SofaVolume.footprintRay(polygon, x, z, 0f, 0f, margin) == 0f) return true;
        }
        return false;
    }

    private boolean routeBlocked(float ax, float az, float bx, float bz) {
        footprints();
        for (float[][] polygon : footprints) {
            // Route clearance margin is 0.14, a little below the node margin used in graph.
            if (polygon.length > 0 && SofaVolume.footprintRay(polygon, ax, az, bx - ax, bz - az, .14f) < .9999f) return true;
        }
        return false;
    }

    private void graph() {
        footprints();
        final float pad = .175f, margin = .145f;
        ArrayList<float[]> raw = new ArrayList<>();
        // Each footprint corner is pushed outwards by pad; corners that still land inside a blocker are dropped.
        for (float[][] polygon : footprints) for (int i = 0; i < polygon.length; i++) {
            float[] previous = polygon[(i + polygon.length - 1) % polygon.length], current = polygon[i], next =
                polygon[(i + 1) % polygon.length];
            float inx = current[0] - previous[0], inz = current[1] - previous[1], outx = next[0] - current[0], outz =
                next[1] - current[1], inl = (float) Math.hypot(inx, inz), outl = (float) Math.hypot(outx, outz);
            // Left-hand unit normals of the incoming and outgoing edges.
            float nix = -inz / inl, niz = inx / inl, nox = -outz / outl, noz = outx / outl;
            float det = nix * noz - niz * nox;
            // Collinear edges have parallel normals and no unique offset point, so the corner is
            // skipped.
            if (Math.abs(det) < 1e-6f) continue;
            // Solves o·ni = o·no = -pad, the point pad away from both edge lines; e.g. an in-edge
            // along +x and an out-edge along +z give det 1 and offset (+pad, -pad).
            float ox = current[0] + (niz - noz) * pad / det, oz = current[1] + (nox - nix) * pad / det;
            if (!inside(ox, oz, margin)) raw.add(new float[] { ox, oz });
        }
        corners = raw.toArray(new float[0][]);
        // Full n×n matrix costing n² routeBlocked calls; each pair is tested in both directions.
        edges = new float[corners.length][corners.length];
        for (int a = 0; a < corners.length; a++) for (int b = 0; b < corners.length; b++) {
            // The diagonal is 0; blocked pairs are infinite so Dijkstra never relaxes through
            // them.
            edges[a][b] = a == b ? 0f : routeBlocked(corners[a][0], corners[a][1], corners[b][0], corners[b][1])
                ? Float.POSITIVE_INFINITY
                : (float) Math.hypot(corners[a][0] - corners[b][0], corners[a][1] - corners[b][1]);
        }
    }

    /** One continuous route query. Nodes: 0=start, 1=target, 2+=outset corners. */
    public float[] nextWaypoint(float ax, float az, float bx, float bz) {
        // With a clear straight route, go directly to the target without building the graph.
        if (!routeBlocked(ax, az, bx, bz)) return new float[] { bx, bz };
        // Built lazily and reused until invalidate clears corners.
        if (corners == null) graph();
        float[][] nodes = new float[corners.length + 2][];
        nodes[0] = new float[] { ax, az };
        nodes[1] = new float[] { bx, bz };
        // Corner arrays are shared with the cache, hence the clone on return.
        System.arraycopy(corners, 0, nodes, 2, corners.length);
        float[] start = new float[nodes.length], finish = new float[nodes.length], dist = new float[nodes.length];
        int[] previous = new int[nodes.length];
        boolean[] done = new boolean[nodes.length];
        Arrays.fill(dist, Float.POSITIVE_INFINITY);
        Arrays.fill(previous, -1);
        dist[0] = 0f;
        // start[i] and finish[i] are visible distances from start and target to corner i; indices
        // 0 and 1 stay at 0.
        for (int i = 2; i < nodes.length; i++) {
            start[i] = routeBlocked(ax, az, nodes[i][0], nodes[i][1]) ? Float.POSITIVE_INFINITY
                : (float) Math.hypot(ax - nodes[i][0], az - nodes[i][1]);
            finish[i] = routeBlocked(bx, bz, nodes[i][0], nodes[i][1]) ? Float.POSITIVE_INFINITY
                : (float) Math.hypot(bx - nodes[i][0], bz - nodes[i][1]);
        }
        // Dijkstra with a linear minimum search, O(n²) per query.
        for (int pass = 0; pass < nodes.length; pass++) {
            int best = -1;
            for (int i = 0; i < nodes.length; i++) if (!done[i] && (best < 0 || dist[i] < dist[best])) best = i;
            // Stops when nothing reachable remains or the target is settled, since only its path
            // is needed.
            if (best < 0 || !Float.isFinite(dist[best]) || best == 1) break;
            done[best] = true;
            // Starting at 1 means nothing relaxes back into the start node.
            for (int next = 1; next < nodes.length; next++) if (!done[next]) {
                float weight = best == 0 ? start[next] : next == 1 ? finish[best] : edges[best - 2][next - 2];
                // start[1] was never filled and is 0, and the direct route is known to be blocked,
                // so that edge is forced infinite.
                if (best == 0 && next == 1) weight = Float.POSITIVE_INFINITY;
                float through = dist[best] + weight;
                if (through < dist[next]) { dist[next] = through; previous[next] = best; }
            }
        }
        // When the target is unreachable, the start point is returned so the caller stays put.
        if (previous[1] < 0) return new float[] { ax, az };
        int step = 1;
        while (previous[step] > 0) step = previous[step];
        // The clone keeps callers from writing into the cached corners.
        return nodes[step].clone();
    }
}
