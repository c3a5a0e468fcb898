package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ArCoreStandInTest {
    /** The centre ray, 30° down from 1.3 m, meets the floor 1.3 / tan 30° ahead. */
    private static final float[] AHEAD = {0, 0, -2.2517f};

    /** Waits until the GL thread has run the events queued so far. */
    static void drain(GLSurfaceView surface) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        surface.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Starts the screen, allows the camera when asked, taps the screen centre between frames; returns the anchor's position. */
    private static float[] tap(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idleMainLooper();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idleMainLooper();
        GLSurfaceView surface = Views.first(activity, GLSurfaceView.class);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        drain(surface);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 540, 960, 0));
        drain(surface);
        renderer.onDrawFrame(null);
        Anchor anchor = ReflectionHelpers.getField(renderer, "anchor");
        return anchor.getPose().getTranslation();
    }

    @Test public void gameTapAnchorsOnFloor() throws Exception {
        assertArrayEquals(AHEAD, tap(GameActivity.class, new Intent()), .01f);
    }

    @Test public void viewerTapAnchorsOnFloor() throws Exception {
        assertArrayEquals(AHEAD, tap(ArActivity.class, new Intent()), .01f);
    }
}
