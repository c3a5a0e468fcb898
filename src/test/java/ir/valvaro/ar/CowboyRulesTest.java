/*
 * Robolectric checks of the cowboy game's rules, using the bundled cowboy model assets.
 * SofaVolume's world and local frames, CowboyPose.transform's rotation matrices and the box and
 * sphere ray tests are checked against each other. CowboyPose.update is checked on a loaded
 * CowboyModel: soles, crouch, lifted foot and gun aim. LocalTrigger's press rules and camera ray,
 * SpatialSound's stereo gains, and CowboyModel's loading and refusal of damaged files are also
 * covered. The helpers model and point are shared by the pose and model tests.
 */
package ir.valvaro.ar;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the cowboy game: poses and frames, the local trigger, spatial sound, model files. */
@RunWith(RobolectricTestRunner.class)
public class CowboyRulesTest {
    /**
     * Opens asset "cowboys/<kind>.cwb" and parses it; try-with-resources closes the stream even
     * when the constructor throws IOException.
     */
    private static CowboyModel model(int kind) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cowboys/" + kind + ".cwb")) { return new CowboyModel(in); }
    }

    private static float[] point(CowboyPose pose, int part, float x, float y, float z) {
        float[] out = new float[4];
        // The point gets w = 1 so the part matrix's translation applies as well as its rotation;
        // out[1] is then the world height used by the sole and head checks.
        Matrix.multiplyMV(out, 0, pose.matrices[part], 0, new float[]{x, y, z, 1}, 0);
        return out;
    }

    @Test public void transformIsTheFrameOfSofaVolume() {
        SofaVolume sofa = new SofaVolume();
        sofa.x = .5f; sofa.floor = .1f; sofa.z = -1; sofa.yaw = 30;
        float[] world = sofa.world(.4f, .3f, -.2f);
        // world() must keep the given height (.4) as Y and agree with worldX/worldZ; localX/localZ
        // then have to map that point back to the same local .4 and -.2.
        assertArrayEquals(new float[]{sofa.worldX(.4f, -.2f), .4f, sofa.worldZ(.4f, -.2f)}, world, 1e-5f);
        assertEquals(.4f, sofa.localX(world[0], world[2]), 1e-5f);
        assertEquals(-.2f, sofa.localZ(world[0], world[2]), 1e-5f);
        float[] m = new float[16], product = new float[16], identity = new float[16];
        CowboyPose.transform(m, 1, 2, 3, 20, 120, -10);
        // Matrices are column-major, as android.opengl.Matrix uses them, so elements 12 to 14 hold
        // the translation (1, 2, 3) and element 15 stays 1.
        assertArrayEquals(new float[]{1, 2, 3, 1}, Arrays.copyOfRange(m, 12, 16), 0);
        float[] rotation = m.clone(); rotation[12] = rotation[13] = rotation[14] = 0;
        float[] transposed = new float[16]; Matrix.transposeM(transposed, 0, rotation, 0);
        Matrix.multiplyMM(product, 0, transposed, 0, rotation, 0); Matrix.setIdentityM(identity, 0);
        // With the translation zeroed, Rᵀ·R must be the identity, which holds only if the three
        // axis columns are unit length and at right angles.
        assertArrayEquals(identity, product, 1e-5f);
        // Yaw after pitch: the tipped-forward up axis turns with the yaw.
        CowboyPose.transform(m, 0, 0, 0, 30, 90, 0);
        // Elements 4 to 6 are the Y-axis column: sin 30° = .5 lands on X, cos 30° ≈ .866 stays on
        // Y, and nothing is left on Z.
        assertArrayEquals(new float[]{.5f, .866f, 0}, Arrays.copyOfRange(m, 4, 7), 1e-3f);
        // rayExpanded undoes world(): a ray from a world point inside a piece starts inside.
        sofa.pitch = 12; sofa.roll = -8;
        // A piece is read as min corner at 0 to 2 and max corner at 3 to 5, so averaging the two
        // gives its centre in the sofa's local frame.
        float[] piece = sofa.boxes()[0];
        float[] inside = sofa.world((piece[0] + piece[3]) / 2, (piece[1] + piece[4]) / 2, (piece[2] + piece[5]) / 2);
        // A ray that starts inside a piece reports distance 0.
        assertEquals(0, sofa.ray(inside, new float[]{0, 1, 0}), 0);
        float[] above = {inside[0], inside[1] + 3, inside[2]};
        float hit = sofa.ray(above, new float[]{0, -1, 0});
        // Starting 3 m above the centre and looking down, the hit has to lie on the piece's top,
        // strictly between 0 and 3 m away.
        assertTrue(hit > 0 && hit < 3);
        // A sphere the ray's line crosses is hit ahead of an outside origin and missed behind it.
        float[] origin = {0, 0, 0}, forward = {0, 0, -1};
        // Sphere at (.16, 0, -.1) with radius .18: the closest approach along -Z is at .1 with
        // squared offset .0256. The half chord is √(.0324 − .0256) = √.0068 ≈ .0825, so the entry
        // is at about .0175.
        assertEquals(.1f - (float) Math.sqrt(.0068f), SofaVolume.sphere(origin, forward, .16f, 0, -.1f, .18f), 1e-5f);
        // The same sphere moved to z = +.1 lies behind the origin, and the miss is reported as
        // positive infinity.
        assertEquals(Float.POSITIVE_INFINITY, SofaVolume.sphere(origin, forward, .16f, 0, .1f, .18f), 0);
    }

    @Test public void poseKeepsSolesDownAndAimsTheGun() throws IOException {
        CowboyModel model = model(0);
        CowboyPose pose = new CowboyPose();
        float[] hips = new float[2];
        for (int crouch = 0; crouch < 2; crouch++) {
            pose.update(model, 0, 0, 0, crouch, 0, 0, 0, 0, 0, 0);
            // For both crouch values, the point at part 14's bounds[1] has to sit on the floor at
            // height 0.
            assertEquals(0, point(pose, 14, 0, model.bounds[14][1], 0)[1], 1e-4f);
            hips[crouch] = pose.matrices[0][13];
        }
        // Element 13 of part 0's matrix is its world height, and crouching has to lower it by more
        // than .3.
        assertTrue(hips[0] - hips[1] > .3f);
        pose.update(model, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
        // Setting the third value to 1 has to raise part 14's origin above .3.
        assertTrue(pose.matrices[14][13] > .3f);
        for (float pitch : new float[]{0, 30}) {
            pose.update(model, 0, 0, 0, 0, 1, pitch, 0, 0, 0, 0);
            float[] bore = Arrays.copyOfRange(pose.matrices[18], 8, 11);
            // Columns 8 to 10 of part 18 are its local Z axis, which has to point along (0, sin
            // pitch, cos pitch) within .03, so pitch 30 gives about (0, .5, .866).
            assertArrayEquals(new float[]{0, (float) Math.sin(Math.toRadians(pitch)), (float) Math.cos(Math.toRadians(pitch))}, bore, .03f);
        }
        // The pose left by the last loop pass (pitch 30) has part 18 more than .5 forward on Z and
        // on the negative X side.
        assertTrue(pose.matrices[18][14] > .5f && pose.matrices[18][12] < 0);
    }

    @Test public void triggerFiresOnlyWhileAFreshPressIsHeldInPlay() {
        LocalTrigger trigger = new LocalTrigger();
        // A release and then a press count as a fresh press.
        trigger.set(false); trigger.set(true);
        // Firing holds on repeated calls while the press is held.
        assertTrue(trigger.firing(true, false, 1) && trigger.firing(true, false, 1));
        // The same fresh press does not fire if the first flag is false, the second is true, or
        // the third value is 2 instead of 1.
        assertFalse(trigger.firing(false, false, 1) || trigger.firing(true, true, 1) || trigger.firing(true, false, 2));
        trigger.reset(); trigger.set(true);
        // After reset a press still held from before does not fire; only a release followed by a
        // new press does.
        assertFalse(trigger.firing(true, false, 1));
        trigger.set(false); trigger.set(true);
        assertTrue(trigger.firing(true, false, 1));
        trigger.set(false);
        assertFalse(trigger.firing(true, false, 1));
        float[] projection = new float[16];
        // The frustum is deliberately off-centre (left -.02, right .06), so the centre ray is not
        // simply (0, 0, -1).
        Matrix.frustumM(projection, 0, -.02f, .06f, -.05f, .03f, .1f, 30);
        float[] ray = LocalTrigger.cameraRay(projection), clip = new float[4];
        Matrix.multiplyMV(clip, 0, projection, 0, new float[]{ray[0], ray[1], ray[2], 1}, 0);
        // Projected through that matrix, the returned ray lands on clip x = y = 0, the middle of
        // the screen.
        assertArrayEquals(new float[]{0, 0}, new float[]{clip[0], clip[1]}, 1e-5f);
        assertEquals(1, Math.sqrt(ray[0] * ray[0] + ray[1] * ray[1] + ray[2] * ray[2]), 1e-5);
    }

    @Test public void soundPansBySideFallsOffAndMuffles() {
        float[] ear = {0, 1.4f, 0}, right = {1, 0, 0};
        // With the ear at the origin height and right = +X, each result is read as [left, right]
        // gain.
        float[] onRight = SpatialSound.gain(new float[]{2, 1.4f, 0}, ear, right, false);
        float[] onLeft = SpatialSound.gain(new float[]{-2, 1.4f, 0}, ear, right, false);
        float[] ahead = SpatialSound.gain(new float[]{0, 1.4f, -2}, ear, right, false);
        float[] far = SpatialSound.gain(new float[]{0, 1.4f, -6}, ear, right, false);
        float[] blocked = SpatialSound.gain(new float[]{0, 1.4f, -2}, ear, right, true);
        // A source 2 m to one side is almost silent in the far ear and above .5 in the near one.
        assertTrue(onRight[1] > .5f && onRight[0] < .01f && onLeft[0] > .5f && onLeft[1] < .01f);
        assertEquals(ahead[0], ahead[1], 1e-6f);
        // A source on the side and a source ahead at the same distance must have the same √(l² +
        // r²), so panning moves power between ears without changing its total.
        assertEquals(Math.hypot(onRight[0], onRight[1]), Math.hypot(ahead[0], ahead[1]), 1e-5);
        // Going from 2 to 6 m lowers the gain, an occluded source drops below 60% of the clear
        // one, and no gain goes above 1.
        assertTrue(far[0] < ahead[0] && blocked[0] < ahead[0] * .6f && ahead[0] <= 1);
    }

    @Test public void modelsLoadAndBadFilesAreRefused() throws IOException {
        for (int kind = 0; kind < 4; kind++) {
            CowboyModel model = model(kind);
            // Each part's vertex array is non-empty and a whole number of 33-float blocks.
            for (float[] part : model.vertices) assertTrue(part.length > 0 && part.length % 33 == 0);
            CowboyPose standing = new CowboyPose();
            standing.update(model, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // The top of part 5 (bounds[5][4]) in the standing pose, times the model's scale, has
            // to equal height(kind) within 1 cm.
            assertEquals(CowboyModel.height(kind), point(standing, 5, 0, model.bounds[5][4], 0)[1] * model.scale, .01f);
        }
        // An out-of-range kind such as -1 gets the same height as kind 3.
        assertEquals(CowboyModel.height(3), CowboyModel.height(-1), 0);
        byte[] good;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cowboys/1.cwb")) { good = in.readAllBytes(); }
        // A file one byte short, one with four extra zero bytes, plain text and an empty file must
        // each be refused with IOException.
        byte[][] bad = {Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 4), "not a model".getBytes(), new byte[0]};
        for (byte[] file : bad) {
            try { new CowboyModel(new ByteArrayInputStream(file)); fail(); } catch (IOException expected) { }
        }
    }
}
