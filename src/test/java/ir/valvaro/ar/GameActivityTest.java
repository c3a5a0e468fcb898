/*
 * Robolectric runs of GameActivity with GLES20 replaced by the GlCalls shadow, in which the test
 * drives the renderer's frames by hand. The camera test places the cake with a centre tap and wins
 * a round with a spray. It then pauses, resumes and loses to cake damage before retrying. The
 * practice test runs without camera, saves penalty and bite from the settings dialog, and checks a
 * centre hit and a dragged miss. The checks read the on-screen texts, the recorded GL draws and
 * the renderer's GameEngine fields.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.ar.core.Pose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCalls.class)
public class GameActivityTest {
    /**
     * The plate mesh's vertex count, at 11 floats per vertex, which GlCalls.models uses to pick
     * out the cake plate's draws.
     */
    private static final int PLATE = GameGeometry.plate().length / 11;
    private Activity activity;
    private GameRenderer renderer;

    /** Plays the GL thread's part for 0.16 s, enough for a HUD update. */
    private void frames() throws InterruptedException {
        Views.settle(activity);
        // Clearing first means the checks after this call see only the draws of these four frames.
        GlCalls.draws.clear();
        for (int i = 0; i < 4; i++) { Thread.sleep(40); renderer.onDrawFrame(null); }
        // Running the main looper lets the UI changes that the frames posted reach the views
        // before the texts are looked up.
        idleMainLooper();
    }

    private void shows(String... texts) { for (String text : texts) Views.text(activity, text); }

    /**
     * The event lands at (1, 1) inside the view, and both down and up come from this one call.
     */
    private static void touch(View view, int action) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0)); }

    private void spray() throws InterruptedException {
        touch(Views.text(activity, "اسپری\nحشرهٔ پرنده"), MotionEvent.ACTION_DOWN);
        // One frame drawn between press and release lets the renderer see the spray button as
        // held.
        renderer.onDrawFrame(null);
        touch(Views.text(activity, "اسپری\nحشرهٔ پرنده"), MotionEvent.ACTION_UP);
        frames();
    }

    @Test public void cakeOnTheFloorRoundsWonLostPausedAndRetried() throws Exception {
        activity = Views.open(GameActivity.class, new Intent());
        renderer = (GameRenderer) Views.surface(activity);
        frames();
        shows("محل حلقه را لمس کن تا کیک روی زمین یا میز قرار بگیرد.");
        // With the camera on, the first recorded draw uses GL_TRIANGLE_STRIP, unlike preview mode,
        // where every draw is GL_TRIANGLES.
        assertEquals(GLES20.GL_TRIANGLE_STRIP, GlCalls.draws.get(0).mode);
        // The hit pose is taken at the screen centre (540, 960) before the same point is tapped,
        // so it can be compared with where the plate lands.
        Pose hit = renderer.session.update().hitTest(540, 960).get(0).getHitPose();
        Views.tap(activity, 540, 960);
        frames();
        shows("کیک آماده است", "شروع دفاع از کیک");
        float[] plate = GlCalls.models(PLATE).get(0);
        // The plate's model matrix puts it at the hit's x and z and at height 0.
        assertEquals(hit.tx(), plate[12], 1e-4); assertEquals(0, plate[13], 1e-4); assertEquals(hit.tz(), plate[14], 1e-4);
        Views.click(activity, "شروع دفاع از کیک");
        frames();
        shows("مرحلهٔ ۱  •  شکار ۰ / ۲۰  •  امتیاز ۰", "مکث بازی");
        // A flying bug halfway along the centre ray, one kill short of the target.
        GameEngine game = renderer.game;
        game.bugs.clear();
        // The other bugs are cleared and spawnClock is set to 100, so the checks that follow deal
        // with this one bug.
        game.spawnClock = 100;
        GameEngine.Bug bug = new GameEngine.Bug(0, -hit.tx() / 2, .65f, -hit.tz() / 2);
        bug.tx = bug.x; bug.ty = 5; bug.tz = bug.z;
        game.bugs.add(bug);
        // With 19 kills, this one hit reaches the target of 20 and ends the round for +10 points.
        game.kills = 19;
        spray();
        shows("+۱۰  شکار موفق", "شکار ۲۰ / ۲۰  •  امتیاز ۱۰", "کیک را نجات دادی!", "مرحلهٔ بعد · ۴۰ حشره");
        Views.click(activity, "مرحلهٔ بعد · ");
        frames();
        // Level 2 asks for 40 kills, the number shown on the next-level button.
        shows("مرحلهٔ ۲  •  شکار ۰ / ۴۰", "مکث بازی");
        Views.click(activity, "مکث بازی");
        frames();
        shows("بازی مکث شده", "ادامهٔ بازی");
        Views.click(activity, "ادامهٔ بازی");
        frames();
        // The swat at the centre chips the cake: its 50th point of damage loses the round.
        game.damage = 49;
        Views.click(activity, "پشه‌کش\n");
        frames();
        shows("ضربه به کیک!", "کیک سالم ۵۰٪", "حشره‌ها برنده شدند!", "تلاش دوباره");
        Views.click(activity, "شروع دوبارهٔ همین مرحله");
        frames();
        // Retrying keeps level 2 but resets the score to 0 and the cake to 100%.
        shows("مرحلهٔ ۲  •  شکار ۰ / ۴۰  •  امتیاز ۰", "کیک سالم ۱۰۰٪", "مکث بازی");
    }

    @Test public void practiceWithoutCameraUsesTheSavedSettingsAndTheDraggedAim() throws Exception {
        activity = Views.open(GameActivity.class, new Intent().putExtra("preview", true));
        renderer = (GameRenderer) Views.surface(activity);
        frames();
        // With the "preview" extra set, every draw is GL_TRIANGLES, and the plate is placed at x =
        // 0.
        for (GlCalls.Draw draw : GlCalls.draws) assertEquals(GLES20.GL_TRIANGLES, draw.mode);
        assertEquals(0, GlCalls.models(PLATE).get(0)[12], 0);
        Views.click(activity, "⚙");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = Views.all(dialog.getWindow().getDecorView(), SeekBar.class);
        // Progress 9 on the first bar is saved as a penalty of 50, and progress 20 on the second
        // as a bite of 5.
        bars.get(0).setProgress(9);
        bars.get(1).setProgress(20);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(50, activity.getPreferences(Context.MODE_PRIVATE).getInt("penalty", 0));
        assertEquals(5f, activity.getPreferences(Context.MODE_PRIVATE).getFloat("bite", 0), 0);
        Views.click(activity, "شروع دفاع از کیک");
        frames();
        // Bugs spawned after the start carry the saved bite of 5.
        for (GameEngine.Bug bug : renderer.game.bugs) assertEquals(5f, bug.bite, 0);
        renderer.game.bugs.clear();
        // Clearing the bugs means the next spray can meet only the cake.
        renderer.game.spawnClock = 100;
        // The centre aim meets the cake: the saved penalty is taken.
        spray();
        shows("اسپری روی کیک!  −۵۰", "امتیاز -۵۰");
        // Dragged to the top, the aim passes over the cake.
        View surface = Views.first(activity, android.opengl.GLSurfaceView.class);
        // Pressing at the top middle of the GL surface drags the aim upward before the next spray.
        Views.touch(activity, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, 0);
        spray();
        assertEquals(GameEngine.MISS, renderer.game.lastEvent);
        // A miss leaves the score at the -50 from the earlier penalty.
        assertEquals(-50, renderer.game.score);
    }
}
