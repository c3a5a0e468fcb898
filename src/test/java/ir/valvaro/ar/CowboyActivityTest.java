/*
 * Plays the cowboy game end to end through CowboyActivity under Robolectric, with the test thread
 * calling onDrawFrame itself. After each frame, sync waits for the queued GL events and
 * idleMainLooper runs the UI posts. Helpers find views by whole or contained text, tap the GL
 * surface, open the overflow menu by item id, and use reflection on the renderer to put enemies on
 * the aim ray or force the last hit. The game runs on real time, so checks wait with until, which
 * draws up to 120 frames of at least 20 ms each. The tests cover sofa tuning, several objects and
 * cover props, sound and voice import, a second phone as the gun, and the stereo view.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ar.core.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The cowboy game's jobs, played through CowboyActivity on the ARCore stand-in; the test is the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class CowboyActivityTest {
    private CowboyActivity activity;
    private CowboyRenderer renderer;
    private GLSurfaceView surface;

    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After public void end() throws InterruptedException { Views.endSession(); }

    private void open(boolean single, boolean stereo, int sofas) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CowboyActivity.class)
                .putExtra("single", single).putExtra("stereo", stereo).putExtra("sofas", sofas);
        activity = Views.open(CowboyActivity.class, intent);
        surface = Views.first(activity, GLSurfaceView.class);
        renderer = (CowboyRenderer) Views.surface(activity);
        // Two frames are drawn before any test acts on the screen.
        frames(2);
    }

    /** Waits for the events queued to the GL thread (GLSurfaceView runs them on its own thread). */
    private void sync() {
        // The InterruptedException is wrapped in an AssertionError, so this helper can be used
        // inside the BooleanSupplier lambdas that until takes.
        try { Views.settle(activity); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private void frames(int count) {
        // The order matters: events are handled first, the 20 ms sleep gives the real-time game a
        // nonzero step, and the main-looper pass lets HUD changes posted by the frame become
        // visible to shows.
        for (int i = 0; i < count; i++) { sync(); sleep(20); renderer.onDrawFrame(null); idleMainLooper(); }
    }

    /** Draws frames (the game runs on real time) until the condition holds. */
    private void until(BooleanSupplier condition) {
        // The condition is checked once more after the loop, so a timeout fails here instead of
        // passing silently.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) frames(1);
        assertTrue(condition.getAsBoolean());
    }

    private boolean shows(String words) {
        // Only views on screen count, and a partial match is enough, so hidden HUD text never
        // satisfies a check.
        for (TextView view : Views.all(activity.getWindow().getDecorView(), TextView.class))
            if (view.isShown() && view.getText().toString().contains(words)) return true;
        return false;
    }

    private void touch(View view, int action, float x, float y) {
        // The event has down and event times of 0 and no meta state; sync then lets the GL side
        // handle it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); sync();
    }

    /** The view whose whole text is this, or null. */
    private TextView view(String text) {
        // Returns the first view in tree order whose text matches exactly; press on a missing text
        // throws a NullPointerException.
        for (TextView view : Views.all(activity.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    private void press(String text) { view(text).performClick(); sync(); }

    private void tap(float x, float y) { touch(surface, MotionEvent.ACTION_UP, x, y); }

    private void menu(int item) {
        // Opens the overflow button, then calls the popup's listener directly with the item found
        // by id.
        press("⋮");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item)); sync();
    }

    /** Clicks a button once the HUD shows it enabled. */
    private void button(String text) { until(() -> view(text) != null && view(text).isShown() && view(text).isEnabled()); press(text); }

    private float[] floor(float x, float y) throws Exception {
        // A separate session with a 1080×1920 display at rotation 0 gives the floor point for a
        // screen position, to compare with what a tap there places.
        Session session = new Session(activity); session.resume(); session.setDisplayGeometry(0, 1080, 1920);
        return session.update().hitTest(x, y).get(0).getHitPose().getTranslation();
    }

    /** Puts an enemy 1 m along the aim ray, its chest on the ray, hiding so it stays there. */
    private CowboyGame.Enemy target(CowboyGame.Enemy enemy) {
        // The enemy's base goes to origin+direction, lowered by .46 of its height so that point
        // sits on the aim ray; the 1 m distance holds when direction is unit length.
        float[] o = ReflectionHelpers.getField(renderer, "origin"), d = ReflectionHelpers.getField(renderer, "direction");
        enemy.state = 0; enemy.timer = 100;
        enemy.x = o[0] + d[0]; enemy.y = o[1] + d[1] - .46f * CowboyModel.height(enemy.skin); enemy.z = o[2] + d[2];
        return enemy;
    }

    /** The 19th hit is taken, then a bullet starts inside the player. */
    private void lastHit(CowboyGame game) {
        // With 19 hits taken, a bullet at the player's own position, moving along +Z, makes the
        // 20th; the position is cloned so the bullet does not share the renderer's array.
        game.hits = 19;
        game.bullets.add(new CowboyGame.Bullet(((float[]) ReflectionHelpers.getField(renderer, "player")).clone(), new float[]{0, 0, 1}));
    }

    /** The colour a button's rounded background fills with in the button's present state. */
    private static int fill(View button) {
        // Uses the button's current drawable state, so a disabled button reads the grey fill that
        // Ui.round sets, and 0 if no state matches.
        return ((android.graphics.drawable.GradientDrawable) button.getBackground()).getColor().getColorForState(button.getDrawableState(), 0);
    }

    /**
     * Null when no dialog has been shown.
     */
    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    @Test public void singlePhoneRound() throws Exception {
        // One phone, no stereo, one sofa.
        open(true, false, 1);
        CowboyGame game = renderer.game; SofaVolume sofa = game.room.sofas.get(0);
        // A tap on the floor places the current sofa.
        tap(540, 1300);
        until(() -> sofa.placed && shows("تأیید و آماده‌سازی"));
        press("شکل شیء");
        ((View) Views.text(dialog().getWindow().getDecorView(), SofaPreset.NAMES[5]).getParent()).performClick(); sync();
        until(() -> sofa.preset == 5 && shows(SofaPreset.NAMES[5] + " · شیء 1 از 1"));
        press("اندازه");
        SeekBar slider = Views.first(activity, SeekBar.class);
        // After the size slider moves to 150 the width is 2.1, and one + press then adds .02.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 150, true); sync();
        assertEquals(2.1f, sofa.width, 1e-4f);
        press("+");
        assertEquals(2.12f, sofa.width, 1e-4f);
        press("چرخش");
        // One − press in rotation mode leaves the pitch at −2.
        press("−");
        assertEquals(-2f, sofa.pitch, 1e-4f);
        Views.click(activity, "°"); idleMainLooper();
        AlertDialog number = dialog(); EditText field = Views.all(number.getWindow().getDecorView(), EditText.class).get(0);
        // 200 is out of range, so the field shows an error and the dialog stays open; 12.5 is
        // accepted and closes it.
        field.setText("200"); number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("عدد معتبر در بازه وارد کن.", field.getError().toString());
        field.setText("12.5"); number.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); sync();
        assertFalse(number.isShowing());
        assertEquals(12.5f, sofa.pitch, 1e-4f);
        // Two-point measure: the width becomes the distance between the touched floor points.
        menu(1);
        // The floor points are taken at the same screen positions before the two measuring taps.
        float[] a = floor(300, 1250), b = floor(800, 1250);
        until(() -> shows("اندازه‌گیری:"));
        tap(300, 1250); until(() -> shows("جلوی دیگر"));
        tap(800, 1250); until(() -> !shows("جلوی دیگر"));
        // The width is the horizontal distance between the two points: the hypotenuse of the x and
        // z differences, with y ignored.
        assertEquals(Math.hypot(a[0] - b[0], a[2] - b[2]), sofa.width, 1e-3);
        button("تأیید و آماده‌سازی");
        button("شروع بازی");
        until(() -> game.state == 1 && shows("نگه‌داشتن ماشه"));
        View fire = view("شلیک");
        until(fire::isEnabled);
        target(game.enemies.get(0)); target(game.enemies.get(1));
        // Holding fire kills both enemies on the ray with exactly two shots.
        touch(fire, MotionEvent.ACTION_DOWN, 10, 10);
        until(() -> game.kills == 2);
        assertEquals(2, game.shotsFired);
        touch(fire, MotionEvent.ACTION_UP, 10, 10);
        // After release, twelve more frames add no shots.
        frames(12);
        assertEquals(2, game.shotsFired);
        until(() -> shows("کابوی 2/20"));
        button("مکث");
        until(() -> shows("ادامه") && shows("«شروع بازی» را بزن"));
        assertFalse(fire.isEnabled());
        // Read while fire is paused and disabled, so this is the grey fill.
        int pausedFill = fill(fire);
        button("ادامه");
        until(fire::isEnabled);
        // The button looks disabled while paused: its fill differs from the enabled one.
        assertNotEquals(pausedFill, fill(fire));
        // One kill short of the target, plus a new enemy on the ray, means the next shot wins the
        // level.
        game.kills = game.target - 1; game.enemies.add(target(new CowboyGame.Enemy(0, 2)));
        touch(fire, MotionEvent.ACTION_DOWN, 10, 10);
        until(() -> game.state == 2 && shows("بردی!"));
        touch(fire, MotionEvent.ACTION_UP, 10, 10);
        button("مرحلهٔ بعد");
        // Level 2 raises the target from 20 to 30.
        until(() -> game.state == 1 && game.level == 2 && game.target == 30);
        lastHit(game);
        until(() -> game.state == 3 && shows("۲۰ تیر خوردی") && shows("آسیب 20/۲۰"));
        button("تلاش دوباره");
        until(() -> game.state == 1 && game.level == 2 && game.hits == 0);
        // The round ends without that message on screen.
        assertFalse(shows("اجرای بازی متوقف شد"));
    }

    @Test public void severalObjects() {
        // Three sofas, placed in turn.
        open(true, false, 3);
        CowboyGame game = renderer.game;
        tap(540, 1300);
        button("تأیید و شیء بعدی");
        until(() -> shows("شیء 2 از 3"));
        tap(700, 1200);
        until(() -> game.room.sofas.get(1).placed);
        // Kept, to show later that changing the first sofa leaves the second where it was.
        float[] second = {game.room.sofas.get(1).x, game.room.sofas.get(1).z};
        menu(2);
        until(() -> shows("شیء 1 از 3") && shows("تأیید و شیء بعدی"));
        menu(3);
        SofaVolume first = game.room.sofas.get(0);
        // Menu item 3 clears the first sofa's placement, so a new floor tap places it again.
        until(() -> !first.placed && shows("زمین جلوی وسطِ این شیء را لمس کن"));
        tap(400, 1400);
        until(() -> first.placed);
        assertNotEquals(0f, first.x, 1e-3f);
        press("جابجایی"); press("+");
        // One + press in move mode shifts the offset by .02, and menu item 4 sets it back to 0.
        assertEquals(.02f, first.offsetX, 1e-5f);
        menu(4);
        assertEquals(0f, first.offsetX, 0);
        until(() -> !game.room.props.isEmpty());
        CoverProp prop = game.room.props.get(0);
        menu(6);
        // Menu item 6 moves the first cover prop, so its x,z pair changes.
        assertNotEquals(prop.x + "," + prop.z, game.room.props.get(0).x + "," + game.room.props.get(0).z);
        // Menu item 7 toggles the props: the first call removes them and the second brings them
        // back.
        menu(7);
        frames(3);
        assertTrue(game.room.props.isEmpty());
        menu(7);
        until(() -> !game.room.props.isEmpty());
        button("تأیید و شیء بعدی");
        until(() -> shows("شیء 2 از 3"));
        // Exact equality: the second sofa did not move at all.
        assertArrayEquals(second, new float[]{game.room.sofas.get(1).x, game.room.sofas.get(1).z}, 0);
        button("تأیید و شیء بعدی");
        tap(540, 1100);
        button("تأیید و آماده‌سازی");
        until(() -> shows("شروع بازی") && !shows("تأیید و آماده‌سازی"));
    }

    private String imported(String name, byte[] content, String duration) {
        // The duration metadata is keyed by this cache file's path, the file the import reads its
        // length from.
        File temporary = new File(activity.getCacheDir(), "cowboy-voice-import");
        ShadowMediaMetadataRetriever.reset();
        if (duration != null) ShadowMediaMetadataRetriever.addMetadata(temporary.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        Uri uri = Uri.parse("content://picked/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        // Clears old toasts, so the wait below ends only on the toast from this import.
        ShadowToast.reset();
        menu(8);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must ask to open a document of any audio type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " audio/*", picker.getAction() + " " + picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits up to 500 × 10 ms for the import to report through a toast.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) { sleep(10); idleMainLooper(); }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void muteHelpAndVoiceClip() throws Exception {
        open(true, false, 1);
        CowboyAudio audio = ReflectionHelpers.getField(activity, "audio");
        // Each press toggles mute, and the button text changes with it.
        press("صدا ✓");
        assertTrue(audio.muted() && shows("بی‌صدا"));
        press("بی‌صدا");
        assertFalse(audio.muted());
        menu(5);
        assertEquals("صدا و زوم", shadowOf(dialog()).getTitle().toString());
        // The help message begins with the audio status followed by a blank line.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(audio.status() + "\n\n"));
        byte[] wav;
        try (var in = activity.getAssets().open("audio/shot.wav")) { wav = in.readAllBytes(); }
        // The media decoder is Robolectric's: the test tells it the length it would read.
        assertTrue(imported("voice.wav", wav, "200").startsWith("صدای انتخابی ذخیره شد"));
        File custom = new File(activity.getFilesDir(), "cowboy-custom-voice");
        assertArrayEquals(wav, Files.readAllBytes(custom.toPath()));
        String refused = "یک فایل صوتی قابل پخش";
        // A 4001 ms clip and a file with no duration are both refused, and neither replaces the
        // saved 200 ms clip.
        assertTrue(imported("long.wav", new byte[5000], "4001").startsWith(refused));
        assertTrue(imported("notes.txt", "not audio".getBytes(), null).startsWith(refused));
        assertArrayEquals(wav, Files.readAllBytes(custom.toPath()));
    }

    @Test public void twoPhonePlay() throws Exception {
        // Two-phone mode: the gun connects over PhoneLink.
        open(false, false, 1);
        CowboyGame game = renderer.game;
        tap(540, 1300);
        button("تأیید و آماده‌سازی");
        PhoneControls controls = new PhoneControls();
        float[][] held = {Rotation.identity()};
        // The client sends a motion frame with the held orientation each time it is polled.
        try (PhoneLink.Client gun = new PhoneLink.Client("127.0.0.1", 38742, PhoneSession.code(),
                () -> { controls.motion(held[0], 3, PhoneLink.now()); return controls.frame(); })) {
            until(() -> shows("«تنظیم مرکز» را بزن"));
            controls.beginCenter(); controls.finishCenter();
            until(() -> shows("«شروع / ادامه» را بزن") && gun.state.centered);
            // The centred gun aims where the camera looks (ahead and down); turned 90° left, so does the aim.
            float[] ahead = ((float[]) ReflectionHelpers.getField(renderer, "direction")).clone();
            assertTrue(ahead[1] < -.1f);
            // Turns the phone 90° about its Z axis.
            held[0] = Rotation.axis(0, 0, 1, (float) Math.PI / 2);
            until(() -> {
                float[] d = ReflectionHelpers.getField(renderer, "direction");
                // A dot product near 0 means perpendicular, and a.z·d.x − a.x·d.z is the y part of
                // a×d, e.g. a=(0,0,-1) and d=(-1,0,0) give 1, a turn to the left.
                return Math.abs(d[0] * ahead[0] + d[1] * ahead[1] + d[2] * ahead[2]) < .01f && ahead[2] * d[0] - ahead[0] * d[2] > .5f;
            });
            controls.start();
            // The gun's phase mirrors the game: 2 while playing, 3 while paused, 5 after a loss.
            until(() -> game.state == 1 && gun.state.phase == 2);
            controls.pause();
            until(() -> gun.state.phase == 3);
            controls.start();
            // The start disarms the trigger until the renderer has seen it released once.
            ControllerAim aim = ReflectionHelpers.getField(renderer, "aim");
            until(() -> gun.state.phase == 2 && aim.armed);
            target(game.enemies.get(0));
            controls.trigger(true);
            // Kills, target and the cowboy flag all reach the gun phone.
            until(() -> game.kills == 1 && gun.state.kills == 1 && gun.state.target == 20 && gun.state.cowboy);
            controls.trigger(false);
            lastHit(game);
            until(() -> gun.state.phase == 5 && gun.state.damage == 20 && shows("کابوی‌ها برنده شدند"));
        }
    }

    @Test public void stereoViewAfterConfirm() {
        // Two phones, with the stereo view.
        open(false, true, 1);
        tap(540, 1300);
        button("تأیید و ورود VR");
        // Waits until that button is hidden, once the view has switched.
        until(() -> !Views.text(activity, "برگشت").isShown());
        Object warp = ReflectionHelpers.getField(renderer, "warp");
        frames(2);
        // The warp is set up for the 1080 px display width.
        assertEquals(1080, (int) ReflectionHelpers.getField(warp, "viewWidth"));
        // No dialog has been shown during the switch.
        assertNull(dialog());
    }
}
