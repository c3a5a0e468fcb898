package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Test helpers: find views in a screen built in code. */
final class Views {
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    static <T extends View> T first(Activity activity, Class<T> type) {
        List<T> found = all(activity.getWindow().getDecorView(), type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text view (or button) whose text contains the given words. */
    static TextView text(View root, String words) {
        for (TextView view : all(root, TextView.class)) if (view.getText().toString().contains(words)) return view;
        throw new AssertionError("no view shows " + words);
    }

    static TextView text(Activity activity, String words) { return text(activity.getWindow().getDecorView(), words); }

    static void click(Activity activity, String words) { text(activity, words).performClick(); }

    /** Starts the screen and answers its camera request with "allow", as Start does. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idleMainLooper();
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            idleMainLooper();
        }
        return activity;
    }

    /** The GL thread's first part: the renderer sees its surface created at 1080x1920. */
    static GLSurfaceView.Renderer surface(Activity activity) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(first(activity, GLSurfaceView.class), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        return renderer;
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        first(activity, GLSurfaceView.class).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** Waits until the GL thread has run the events queued so far. */
    static void settle(Activity activity) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        first(activity, GLSurfaceView.class).queueEvent(done::countDown);
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("GL thread idle");
    }

    /**
     * Ends the phone session and waits until its fixed port is free again. On the JVM a UDP socket
     * closed while its thread waits in receive keeps the port until that thread wakes, so a bind
     * at once may fail where a phone's would not.
     */
    static void endSession() throws InterruptedException {
        PhoneSession.end();
        for (int i = 0; i < 300; i++) {
            try (java.net.DatagramSocket free = new java.net.DatagramSocket(new java.net.InetSocketAddress("0.0.0.0", 38742))) {
                return;
            } catch (java.net.SocketException held) { Thread.sleep(10); }
        }
        throw new AssertionError("port 38742 stays taken");
    }
}
