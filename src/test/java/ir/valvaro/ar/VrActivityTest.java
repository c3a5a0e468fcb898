/*
 * Robolectric tests of VrActivity and its VrRenderer, in which the tests call the renderer
 * themselves. open builds the activity, waits for events queued for the GL thread, and then feeds
 * the surface callbacks and a few frames. tap, back and the lifecycle steps each end with settle,
 * so that queued events reach the renderer before the asserts. aim and bugAhead write renderer and
 * game state directly, to set up hits without a moving head.
 */
package ir.valvaro.ar;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class VrActivityTest {
    /**
     * These fields are set by open, which every test calls first.
     */
    private ActivityController<VrActivity> controller;
    private GLSurfaceView surface;
    private VrRenderer renderer;

    /** Starts the screen and plays the GL thread's part: the player looks straight at the back wall. */
    private GameEngine open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(VrActivity.class, intent).setup();
        surface = Views.first(controller.get(), GLSurfaceView.class);
        // GLSurfaceView keeps its renderer private, so the test reads it from mRenderer by
        // reflection.
        renderer = ReflectionHelpers.getField(surface, "mRenderer");
        // Events the activity queued during setup run before the surface callbacks, as they would
        // on a device.
        settle();
        renderer.onSurfaceCreated(null, null);
        // A 1920x1080 landscape surface, whose centre is the 960,540 that tap touches.
        renderer.onSurfaceChanged(null, 1920, 1080);
        frames();
        return renderer.game;
    }

    /**
     * After three frames and the main looper's work, no alert dialog may be showing.
     */
    private void frames() {
        for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
        idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Robolectric's GLSurfaceView runs queued events on its own GL thread: wait until they have run. */
    private void settle() throws InterruptedException {
        Views.settle(controller.get());
        idleMainLooper();
    }

    private void tap() throws InterruptedException {
        // A lone down event at the centre is enough for the renderer to act; no up event follows.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 960, 540, 0));
        settle();
    }

    private void back() throws InterruptedException {
        controller.get().onBackPressed();
        settle();
    }

    /** Turns the last frame's aim toward a point, as a turned head would. */
    private void aim(float x, float y, float z) {
        // Overwrites the renderer's direction array in place with the unit vector from origin to
        // the point. With origin (0, h, 0) and the point (0, h, 1), it gives (0, 0, 1).
        float[] o = renderer.origin, d = renderer.direction;
        float dx = x - o[0], dy = y - o[1], dz = z - o[2], l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        d[0] = dx / l; d[1] = dy / l; d[2] = dz / l;
    }

    /** Moves a live bug into the straight-ahead aim. */
    private void bugAhead(GameEngine game) {
        GameEngine.Bug bug = game.bugs.get(0);
        // The first bug is made to fly at x 0 and eye height, one unit along z, in the
        // straight-ahead aim open leaves.
        bug.state = GameEngine.FLYING; bug.x = 0; bug.y = renderer.origin[1]; bug.z = 1;
    }

    @Test public void startsWithItsDefaultsAndDrawsBothEyes() throws Exception {
        GameEngine game = open(new Intent());
        assertNotEquals(0, renderer.texture);
        assertEquals(GameEngine.READY, game.state);
        assertFalse(controller.get().isFinishing());
    }

    @Test public void tapsStartARoundAndSprayBugs() throws Exception {
        GameEngine game = open(new Intent());
        tap();
        assertEquals(GameEngine.PLAYING, game.state);
        frames();
        bugAhead(game);
        tap();
        assertEquals(1, game.kills);
        // One kill scores 10.
        assertEquals(10, game.score);
        frames();
        assertTrue(game.time > 0);
    }

    @Test public void backPausesARunningRoundThenLeaves() throws Exception {
        GameEngine game = open(new Intent());
        tap();
        back();
        // The first back pauses the round but keeps it; only the second one finishes the activity.
        assertTrue(renderer.paused);
        assertEquals(GameEngine.PLAYING, game.state);
        assertFalse(controller.get().isFinishing());
        back();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void withoutStereoDrawsOneView() throws Exception {
        GameEngine game = open(new Intent().putExtra("stereo", false));
        tap();
        frames();
        // In the default stereo mode the texture is non-zero; with stereo off it stays 0.
        assertEquals(0, renderer.texture);
        assertTrue(game.time > 0);
    }

    @Test public void pauseAndResumeKeepTheGame() throws Exception {
        GameEngine game = open(new Intent());
        tap();
        bugAhead(game);
        tap();
        // Pausing releases the texture. After resume and new frames there is a new one, and the
        // game waits paused until a tap, keeping its kill.
        controller.pause();
        settle();
        assertEquals(0, renderer.texture);
        controller.resume();
        settle();
        frames();
        assertTrue(renderer.paused);
        assertNotEquals(0, renderer.texture);
        tap();
        assertFalse(renderer.paused);
        assertEquals(GameEngine.PLAYING, game.state);
        assertEquals(1, game.kills);
    }

    @Test public void tapPressesTheButtonUnderTheAimElseUsesTheToolElseStarts() throws Exception {
        GameEngine game = open(new Intent());
        // This point lies on a button that selects tool 1 and does not start the round.
        aim(.15f, .25f, 1);
        renderer.touch();
        assertEquals(1, renderer.tool);
        assertEquals(GameEngine.READY, game.state);
        // This lower point starts the round.
        aim(0, -.85f, 1.5f);
        renderer.touch();
        assertEquals(GameEngine.PLAYING, game.state);
        GameEngine.Bug bug = game.bugs.get(0);
        // A landed bug in the aim: the touch scares it into flight instead of killing it.
        bug.state = GameEngine.LANDED; bug.x = 0; bug.y = .62f; bug.z = .2f;
        aim(0, .62f, .2f);
        renderer.touch();
        assertEquals(GameEngine.SCARE, game.lastEvent);
        assertEquals(GameEngine.FLYING, bug.state);
        // Once a round is won, a touch moves to level 2 and keeps the score.
        game.state = GameEngine.WON;
        game.score = 30;
        renderer.touch();
        assertEquals(2, game.level);
        assertEquals(30, game.score);
    }
}
