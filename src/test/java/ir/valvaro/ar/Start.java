package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts one screen as the Android host would (not part of the plain test run):
 * mvn -q test -Dtest=Start -Dactivity=CowboyActivity -Dextras=single=true,sofas=2
 * Saves the window as target/NAME.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port-mdpi")
public class Start {
    @Test public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> type = Class.forName(name.contains(".") ? name : "ir.valvaro.ar." + name).asSubclass(Activity.class);
        Intent intent = new Intent();
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Views.open(type, intent);
        View root = activity.getWindow().getDecorView();
        GLSurfaceView surface = Views.first(activity, GLSurfaceView.class);
        if (surface != null) {
            // The GL thread's part: Robolectric's GLSurfaceView never calls its renderer.
            // Events the screen queued for the GL thread run first, as they would on a device.
            Views.settle(activity);
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
            // Half a second of frames at the pace of a real display: the screens count real time.
            for (int frame = 0; frame < 15; frame++) { renderer.onDrawFrame(null); idleMainLooper(); Thread.sleep(33); }
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file.getAbsolutePath());
        for (TextView text : Views.all(root, TextView.class)) if (text.isShown() && text.length() > 0) System.out.println(text.getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }
}
