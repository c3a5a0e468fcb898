/*
 * Robolectric checks of the GL geometry and shader code, using GlCalls in place of GLES20.
 * Geometry.merged is checked vertex by vertex: a box's faces and normals, an ellipsoid's surface
 * and gradient normals, and a part rotated onto a segment. GlScene's programs have to look up only
 * names their own shaders declare, and a shader compile error must reach ArRenderer's failure
 * callback with the log text. The camera quad's texture coordinates under a 2× CameraZoom have to
 * match what the ARCore frame maps from the same corners tapped through the zoom.
 */
package ir.valvaro.ar;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCalls.class)
public class GeometryTest {
    /**
     * Tolerance for float values that go through trigonometry or square roots.
     */
    private static final float E = 1e-4f;

    @Test public void boxAndEllipsoidLayout() {
        // The box (first value 1) is centred at (1, 2, 3) with half sizes .5, .25 and 2. The
        // ellipsoid (first value 0) is centred at (-1, 0, 1) with radii 2, 1 and .5.
        Geometry.Part[] parts = {new Geometry.Part(1, 1, 2, 3, .5f, .25f, 2, 0, 0, 1, 0, 0x336699, .5f),
                new Geometry.Part(0, -1, 0, 1, 2, 1, .5f, 0, 0, 1, 0, 0xff0000, 1)};
        float[] v = Geometry.merged(parts, 4, 6);
        // The box yields 36 vertices (12 triangles); the ellipsoid with 4 and 6 divisions yields
        // 4·6·6, each vertex having 11 floats.
        assertEquals((36 + 4 * 6 * 6) * 11, v.length);
        // Each call returns a new array.
        assertNotSame(v, Geometry.merged(parts, 4, 6));
        assertEquals(0, Geometry.merged(new Geometry.Part[0], 4, 6).length);
        for (int i = 0; i < v.length; i += 11) {
            // Each vertex holds position 0 to 2, a unit normal 3 to 5, RGB 6 to 8 and alpha 9,
            // with float 10 left at 0.
            assertEquals(1, v[i + 3] * v[i + 3] + v[i + 4] * v[i + 4] + v[i + 5] * v[i + 5], E);
            assertEquals(0, v[i + 10], 0);
            if (i < 36 * 11) {
                // On a face of the box, the normal along that face's axis, colour 0x336699 at alpha .5.
                float[] local = {(v[i] - 1) / .5f, (v[i + 1] - 2) / .25f, (v[i + 2] - 3) / 2};
                int axis = Math.abs(v[i + 3]) > .5f ? 0 : Math.abs(v[i + 4]) > .5f ? 1 : 2;
                assertEquals(1, Math.abs(v[i + 3 + axis]), E);
                // On the box every local coordinate is ±1, and the normal's one non-zero axis has
                // the same sign as that coordinate, so it faces outward.
                assertEquals(v[i + 3 + axis], local[axis], E);
                for (float c : local) assertEquals(1, Math.abs(c), E);
                assertEquals(0x33 / 255f, v[i + 6], E); assertEquals(0x66 / 255f, v[i + 7], E); assertEquals(0x99 / 255f, v[i + 8], E);
                assertEquals(.5f, v[i + 9], 0);
                // At the start of each triangle (every 33 floats), the next two vertices carry the
                // same normal, which makes each face flat.
                if (i % 33 == 0) for (int k = 1; k < 3; k++) for (int c = 3; c < 6; c++) assertEquals(v[i + c], v[i + k * 11 + c], 0);
            } else {
                // On the ellipsoid, the normal along the surface gradient.
                float x = (v[i] + 1) / 2, y = v[i + 1], z = (v[i + 2] - 1) / .5f;
                // After dividing by the radii 2, 1 and .5, each position lies on the unit sphere.
                assertEquals(1, x * x + y * y + z * z, E);
                // The normal is the gradient of x²/a² + y²/b² + z²/c², here (x/2, y, z/.5) in
                // scaled coordinates, normalised.
                float gx = x / 2, gy = y, gz = z / .5f, l = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                assertEquals(gx / l, v[i + 3], E); assertEquals(gy / l, v[i + 4], E); assertEquals(gz / l, v[i + 5], E);
                // 0xff0000 at alpha 1 gives red 1, green 0, alpha 1.
                assertEquals(1, v[i + 6], 0); assertEquals(0, v[i + 7], 0); assertEquals(1, v[i + 9], 0);
            }
        }
    }

    /** A limb as GameGeometry.line builds it: +Y turned onto the segment's direction. */
    @Test public void rotatedPartSpansItsSegment() {
        // len = √(.09 + .16 + 1.44) = 1.3; hyp = √(.09 + 1.44) ≈ 1.237, the segment's length in
        // the XZ plane.
        float dx = .3f, dy = .4f, dz = -1.2f, len = 1.3f, hyp = (float) Math.hypot(dx, dz), r = .05f;
        float[] v = Geometry.merged(new Geometry.Part[]{new Geometry.Part(0, 0, 0, 0, r, len / 2, r,
                (float) Math.toDegrees(Math.acos(dy / len)), dz / hyp, 0, -dx / hyp, 0xffffff, 1)}, 8, 12);
        float[] d = {dx / len, dy / len, dz / len};
        // The first vertex is the ellipsoid's +Y pole: the segment's end, its normal along the segment.
        for (int k = 0; k < 3; k++) { assertEquals(d[k] * len / 2, v[k], E); assertEquals(d[k], v[k + 3], E); }
        float along = 0;
        for (int i = 0; i < v.length; i += 11) {
            // t is a vertex's distance along d; side is the square of its distance from the
            // segment's line.
            float t = v[i] * d[0] + v[i + 1] * d[1] + v[i + 2] * d[2], side = v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2] - t * t;
            along = Math.max(along, Math.abs(t));
            assertTrue(side <= r * r + E);
        }
        // The largest |t| has to be exactly len / 2 = .65, so the limb reaches both segment ends
        // and no further.
        assertEquals(len / 2, along, E);
    }

    @Test public void programAsksBeeShadersNamesAndFailsWithTheLog() {
        GlCalls.reset();
        new GlScene().create(false);
        boolean bee = false;
        for (Map.Entry<Integer, Set<String>> program : GlCalls.names.entrySet()) {
            String source = GlCalls.sources.get(program.getKey());
            // Because the shadow joins the attached sources, each program's source holds both of
            // its shaders, and every looked-up name must be declared there.
            assertTrue(program.getValue() + " in " + source, declared(source).containsAll(program.getValue()));
            // For the bee program the match must be exact, so each name it declares is also looked
            // up.
            if (source.equals(BeeShaders.VS + BeeShaders.FS)) { bee = true; assertEquals(declared(source), program.getValue()); }
        }
        assertTrue(bee);
        // Once compileError is set, the shadow reports compile status 0 and returns this log.
        GlCalls.compileError = "0:3: 'vNormal' : undeclared";
        String[] failure = new String[1];
        new ArRenderer(true, new ArRenderer.Listener() {
            // Any status message here means the renderer went on after the failed compile, so the
            // test fails.
            @Override public void status(String text) { fail(text); }
            @Override public void failure(String text) { failure[0] = text; }
        }).onSurfaceCreated(null, null);
        assertTrue(failure[0], failure[0].contains("'vNormal' : undeclared"));
    }

    @Test public void cameraImageIsMagnifiedAboutTheCentreAsCameraZoomMapsTaps() throws Exception {
        GlCalls.reset();
        GlScene scene = new GlScene();
        scene.create(false);
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.resume();
        // A 1080 × 1920 display, so 540 and 960 below are its half width and half height.
        session.setDisplayGeometry(0, 1080, 1920);
        scene.camera(session.update());
        CameraZoom zoom = new CameraZoom();
        zoom.set(2);
        Frame frame = session.update();
        // The zoom of 2 is applied to the second frame's camera quad.
        scene.camera(frame, zoom.value);
        // The shadow uses each attribute name's hashCode as its location, so the quad's arrays are
        // fetched by those hashes.
        FloatBuffer corners = (FloatBuffer) GlCalls.arrays.get("aPosition".hashCode()), uv = (FloatBuffer) GlCalls.arrays.get("aUv".hashCode());
        for (int i = 0; i < 8; i += 2) {
            // Each corner shows the image point that a tap there is tested against.
            float[] tapped = {zoom.view((corners.get(i) + 1) / 2 * 1080, 1080) / 540 - 1, 1 - zoom.view((1 - corners.get(i + 1)) / 2 * 1920, 1920) / 960}, shown = new float[2];
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, tapped, Coordinates2d.TEXTURE_NORMALIZED, shown);
            // ARCore maps that NDC point to texture coordinates, and the quad's UV at the corner
            // has to match within 1e-5.
            assertEquals(shown[0], uv.get(i), 1e-5); assertEquals(shown[1], uv.get(i + 1), 1e-5);
        }
    }

    private static Set<String> declared(String source) {
        Set<String> names = new HashSet<>();
        // The group captures the word after the type, so "uniform mat4 uModel;" yields uModel.
        Matcher m = Pattern.compile("(?:attribute|uniform)\\s+\\w+\\s+(\\w+)").matcher(source);
        while (m.find()) names.add(m.group(1));
        return names;
    }
}
