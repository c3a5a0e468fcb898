/*
 * Drives ArActivity under Robolectric with GL calls recorded by GlCalls, calling the renderer's
 * onDrawFrame directly and checking the model matrices of meshes picked out by vertex count. Each
 * frame advances the shadow clock 30 ms, clears the recorded draws, draws once and filters, so
 * each check sees a single frame. The tests place the model on tapped floor points, change it with
 * sliders and buttons, and turn a camera-free preview by dragging.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.google.ar.core.Pose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCalls.class)
public class ArActivityTest {
    /**
     * Vertex counts used by GlCalls.models to tell meshes apart; the bee arrays are divided by 11
     * floats per vertex.
     */
    private static final int BEE = BeeGeometry.body().length / 11, WING = BeeGeometry.wingMembrane(1).length / 11, PERSON = 36, RING = 288;
    private Activity activity;
    private GLSurfaceView.Renderer renderer;

    /** Draws one frame 30 ms after the last and returns the model matrices of the meshes with count vertices. */
    private List<float[]> frame(int count) {
        // Advancing the clock between frames is what lets the wing animation differ from one frame
        // to the next.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        GlCalls.draws.clear();
        renderer.onDrawFrame(null);
        return GlCalls.models(count);
    }

    private static void drawnAt(float[] m, double x, double y, double z, double scale, double yaw) {
        // In a column-major GL matrix, m[12..14] hold the translation, and the y check is looser
        // at .009; the scale is the length of the first column, and a yaw about Y puts scale·sin
        // in m[8] and scale·cos in m[10], e.g. yaw 0 and scale 1 give 0 and 1.
        assertEquals(x, m[12], 1e-3); assertEquals(y, m[13], .009); assertEquals(z, m[14], 1e-3);
        assertEquals(scale, Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]), 1e-4);
        assertEquals(scale * Math.sin(Math.toRadians(yaw)), m[8], 1e-4); assertEquals(scale * Math.cos(Math.toRadians(yaw)), m[10], 1e-4);
    }

    /**
     * Calls the listener with fromUser true, as a drag would, without setting the bar's own
     * progress.
     */
    private static void slide(SeekBar bar, int progress) { shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true); }

    @Test public void tapPlacesTheBeeOnTheFloorAndTheControlsChangeIt() throws Exception {
        activity = Views.open(ArActivity.class, new Intent());
        renderer = Views.surface(activity);
        ArRenderer ar = (ArRenderer) renderer;
        // Before placement a single ring mesh is drawn, and it is drawn as a triangle strip.
        assertTrue(frame(RING).size() == 1);
        assertTrue(GlCalls.draws.get(0).mode == GLES20.GL_TRIANGLE_STRIP);
        Views.text(activity, "سطح پیدا شد؛ محل دلخواه روی زمین را لمس کن");
        // Expected positions come from hit tests at the same screen points that the taps use.
        Pose first = ar.session.update().hitTest(540, 1400).get(0).getHitPose(), second = ar.session.update().hitTest(200, 1100).get(0).getHitPose();
        Views.tap(activity, 540, 1400);
        // The first placement sits at height .25 with scale 1 and yaw 0.
        drawnAt(frame(BEE).get(0), first.tx(), .25f, first.tz(), 1, 0);
        Views.text(activity, "مدل قرار گرفت");
        assertTrue(GlCalls.models(RING).isEmpty());
        List<SeekBar> bars = Views.all(activity.getWindow().getDecorView(), SeekBar.class);
        // The later checks expect, after these three slides, a scale of 2 at height .5 (twice the
        // .25) and an extra 90° of yaw.
        slide(bars.get(0), 175);
        slide(bars.get(1), 90);
        slide(bars.get(2), 40);
        Views.text(activity, "اندازه  ۲۰۰٪");
        // A tap elsewhere moves it and turns it to face the camera again, the slider's 90° on top.
        Views.tap(activity, 200, 1100);
        // The yaw faces the origin: atan2(-x, -z) in degrees plus the slider's 90°, e.g. a point
        // at (0, 0, -1) gives atan2(0, 1)=0, so the yaw is 90.
        drawnAt(frame(BEE).get(0), second.tx(), .5f, second.tz(), 2, Math.toDegrees(Math.atan2(-second.tx(), -second.tz())) + 90);
        List<float[]> wings = frame(WING);
        assertEquals(2, wings.size());
        // Two successive frames give different wing matrices, so the wings are moving.
        assertFalse(wings.get(0)[0] == frame(WING).get(0)[0]);
        Views.click(activity, "توقف حرکت");
        wings = frame(WING);
        // With motion stopped, the next two frames must match exactly, with a tolerance of 0.
        assertArrayEquals(wings.get(0), frame(WING).get(0), 0);
        Views.click(activity, "اندازهٔ اولیه");
        // Resetting the size brings back scale 1 and height .25 but keeps the second position and
        // its yaw.
        drawnAt(frame(BEE).get(0), second.tx(), .25f, second.tz(), 1, Math.toDegrees(Math.atan2(-second.tx(), -second.tz())) + 90);
        Views.click(activity, "آدم نشسته");
        assertTrue(frame(BEE).isEmpty());
        // Reads the last frame's draws: the person mesh is drawn with its translation at height 0.
        assertEquals(0, GlCalls.models(PERSON).get(0)[13], 1e-4);
        Views.click(activity, "جای‌گذاری دوباره");
        // Waits for the queued GL-thread events, so the next frame already reflects the return to
        // placement.
        Views.settle(activity);
        assertTrue(frame(PERSON).isEmpty());
        // Reads the same frame's draws: placement mode shows the ring again.
        assertEquals(1, GlCalls.models(RING).size());
    }

    @Test public void previewDrawsWithoutCameraAndADragTurnsTheModel() {
        activity = Views.open(ArActivity.class, new Intent().putExtra("preview", true));
        renderer = Views.surface(activity);
        // Without a camera, the preview puts the model at the origin with a yaw of 20°.
        drawnAt(frame(BEE).get(0), 0, .25f, 0, 1, 20);
        // Every preview draw uses triangles, so no strip-drawn ring appears.
        for (GlCalls.Draw draw : GlCalls.draws) assertEquals(GLES20.GL_TRIANGLES, draw.mode);
        Views.text(activity, "پیش‌نمایش سه‌بعدی");
        Views.touch(activity, MotionEvent.ACTION_DOWN, 500, 800);
        Views.touch(activity, MotionEvent.ACTION_MOVE, 600, 800);
        Views.touch(activity, MotionEvent.ACTION_UP, 600, 800);
        // A 100 px drag to the right turns the model by 50°, from 20 to 70.
        drawnAt(frame(BEE).get(0), 0, .25f, 0, 1, 70);
    }
}
