package ir.valvaro.ar;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.google.ar.core.Anchor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class ArCoreStandInTest {
    /** The centre ray, 30° down from 1.3 m, meets the floor 1.3 / tan 30° ahead. */
    private static final float[] AHEAD = {0, 0, -2.2517f};

    /** Starts the screen, allows the camera, taps the screen centre between frames; returns the anchor's position. */
    private static float[] tap(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Views.open(type, intent);
        Views.settle(activity);
        GLSurfaceView.Renderer renderer = Views.surface(activity);
        renderer.onDrawFrame(null);
        Views.tap(activity, 540, 960);
        Views.settle(activity);
        renderer.onDrawFrame(null);
        Anchor anchor = ReflectionHelpers.getField(renderer, "anchor");
        return anchor.getPose().getTranslation();
    }

    @Test public void cowboyTapAnchorsOnFloor() throws Exception {
        assertArrayEquals(AHEAD, tap(CowboyActivity.class, new Intent().putExtra("single", true)), .01f);
    }

    @Test public void gameTapAnchorsOnFloor() throws Exception {
        assertArrayEquals(AHEAD, tap(GameActivity.class, new Intent()), .01f);
    }

    @Test public void viewerTapAnchorsOnFloor() throws Exception {
        assertArrayEquals(AHEAD, tap(ArActivity.class, new Intent()), .01f);
    }
}
