/*
 * Runs an AR game screen: a full-screen GLSurfaceView draws through CowboyRenderer, and a layer of
 * Android views on top lets the user pick, size, move, rotate and confirm objects and then play.
 * Every renderer call from a view handler goes through surface.queueEvent, so it runs on the GL
 * thread. The renderer reports back through hud and failure, and both post their work to the UI
 * thread. onResume checks camera permission and ARCore, builds and configures a Session once, then
 * resumes the session and the surface together. onPause undoes this in reverse, and onDestroy
 * closes the session, the native lens context and the audio.
 */
package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * The renderer calls hud and failure through CowboyRenderer.Listener. Both only touch views inside
 * runOnUiThread, so the renderer may call them from its own thread.
 */
public final class CowboyActivity extends Activity implements CowboyRenderer.Listener {
    private GLSurfaceView surface;
    private CowboyRenderer renderer;
    private Session session;
    /**
     * resumed is true only between onResume and onPause. checking blocks a second availability
     * check while one is pending. errorShown limits failure to a single dialog. installRequested
     * lets requestInstall prompt the user only once. permissionAsked makes a second camera refusal
     * end in failure instead of asking again.
     */
    private boolean resumed, checking, errorShown, installRequested, permissionAsked;
    /**
     * running records whether surface.onResume succeeded, so onPause calls surface.onPause only
     * once. wantStereo is never true when single is set.
     */
    private boolean running, wantStereo, single;
    /**
     * Zero means no native lens context; any nonzero value is freed in onDestroy.
     */
    private long nativeContext;
    private TextView info, score;
    private Button action, confirm;
    private CowboyAudio audio;
    private Button muteButton;
    private LinearLayout ui, setup, editor, properties;
    private Button fold, zoomButton;
    private Button fire;
    private TextView crosshair;
    private SeekBar slider;
    private TextView editLabel;
    private TextView sofaLabel;
    private CowboyRenderer.Hud current;
    /**
     * values, minimum and maximum are parallel arrays indexed by property: 0–2 are sizes, 3–5
     * offsets and 9 a surface height (all in metres), 6–8 angles in degrees, and 10 the camera
     * zoom. Only indexes 0–9 go to renderer.adjust; index 10 goes to renderer.zoom.
     */
    private final float[] values = {2f, .85f, .9f, 0f, 0f, 0f, 0f, 0f, 0f, .44f, 1f};
    private final float[] minimum = {.2f, .15f, .3f, -2f, -1f, -2f, -90f, -180f, -90f, .2f, 1f};
    private final float[] maximum = {4f, 3f, 3f, 2f, 1f, 2f, 90f, 180f, 90f, 3f, 2.5f};
    private final String[] names = {"عرض", "عمق", "ارتفاع کلی", "چپ / راست", "پایین / بالا", "عقب / جلو", "خم جلو / عقب", "چرخش افقی", "کج چپ / راست", "ارتفاع سطح", "زوم دوربین"};
    /**
     * group −1 means the editor is folded. lastEditRevision starts at −1 so the first hud always
     * copies the renderer's values.
     */
    private int property, group = -1, lastEditRevision = -1;
    /**
     * Set while controls moves the slider from code, so onProgressChanged does not send that value
     * back to the renderer.
     */
    private boolean syncing;

    /**
     * Shared compact button style used by every control on the overlay.
     */
    private Button button(String s) {
        Button b = Ui.button(this, s, false);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setTextSize(11); b.setTextColor(0xFFF6E4BD); b.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        b.setBackground(Ui.round(0xE52A4035, 7, this));
        return b;
    }

    /**
     * A negative width passes through as a layout constant (−1 fills the parent). Zero or a
     * positive width, and every height, are converted from dp. Width 0 with weight 1 shares the
     * leftover row space.
     */
    private void add(LinearLayout p, View v, int w, int h, float wt) {
        LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(w >= 0 ? Ui.dp(this, w) : w, Ui.dp(this, h), wt);
        x.setMargins(2, 1, 2, 1);
        p.addView(v, x);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        single = getIntent().getBooleanExtra("single", false);
        wantStereo = !single && getIntent().getBooleanExtra("stereo", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        immersive();
        try {
            if (wantStereo) {
                // The lens context must exist before the renderer, which receives it. A zero
                // result throws into the catch below, so it ends in the failure dialog.
                nativeContext = CardboardNative.create(this);
                if (nativeContext == 0) throw new IllegalStateException("Cardboard lens runtime");
            }
            audio = new CowboyAudio(this);
            FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF192720); setContentView(root);
            // The EGL context is kept across pauses, so GL resources survive onPause without being
            // recreated.
            surface = new GLSurfaceView(this); surface.setEGLContextClientVersion(2); surface.setEGLConfigChooser(new AntiAliasConfig()); surface.setPreserveEGLContextOnPause(true);
            // The object count from the intent is clamped to 1..RoomLayout.MAX_SOFAS. For example,
            // a missing or 0 extra gives 1.
            renderer = new CowboyRenderer(this, wantStereo, single, getIntent().getBooleanExtra("props", true), Math.max(1, Math.min(RoomLayout.MAX_SOFAS, getIntent().getIntExtra("sofas", 1))), nativeContext, audio, this); surface.setRenderer(renderer);
            root.addView(surface, new FrameLayout.LayoutParams(-1, -1));

            ui = Ui.column(this); root.addView(ui, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout top = Ui.row(this); top.setBackgroundColor(0x92202D26); ui.addView(top);
            Button back = button("برگشت"); add(top, back, 48, 32, 0); back.setOnClickListener(x -> finish());
            score = Ui.text(this, "کابوی‌ها", 12, 0xFFFFD598, true); score.setGravity(Gravity.CENTER); add(top, score, 0, 32, 1);
            muteButton = button("صدا ✓"); add(top, muteButton, 56, 32, 0);
            muteButton.setOnClickListener(x -> { audio.mute(!audio.muted()); muteButton.setText(audio.muted() ? "بی‌صدا" : "صدا ✓"); });
            action = button("شروع"); add(top, action, 80, 32, 0); action.setOnClickListener(x -> surface.queueEvent(() -> renderer.action()));
            info = Ui.text(this, "ابتدا زوم را تنظیم کن، سپس قالب شیء و محل آن را انتخاب کن.", 12, 0xFFFFF5DC, false); info.setGravity(Gravity.CENTER); info.setMaxLines(2); info.setPadding(6, 2, 6, 2); info.setBackgroundColor(0x80202D26); ui.addView(info, new LinearLayout.LayoutParams(-1, -2));
            View free = new View(this); ui.addView(free, new LinearLayout.LayoutParams(-1, 0, 1));
            setup = Ui.column(this); setup.setPadding(4, 3, 4, 3); setup.setBackground(Ui.round(0xBE172A21, 9, this));
            // The settings panel is 560dp wide, but never wider than the screen in pixels.
            LinearLayout.LayoutParams setupLayout = new LinearLayout.LayoutParams(Math.min(Ui.dp(this, 560), getResources().getDisplayMetrics().widthPixels), -2); setupLayout.gravity = Gravity.CENTER_HORIZONTAL; ui.addView(setup, setupLayout);
            LinearLayout row = Ui.row(this); setup.addView(row);
            Button presets = button("شکل شیء"); add(row, presets, 0, 32, 1.15f); presets.setOnClickListener(x -> presets());
            String[] groupNames = {"اندازه", "جابجایی", "چرخش", "زوم"};
            for (int i = 0; i < 4; i++) {
                Button g = button(groupNames[i]); add(row, g, 0, 32, 1); if (i == 3) zoomButton = g;
                // Tapping the open group again folds it. Otherwise property jumps to that group's
                // first index (0, 3, 6 or 10), which matches the id lists in controls.
                final int id = i; g.setOnClickListener(x -> { group = group == id ? -1 : id; property = id == 0 ? 0 : id == 1 ? 3 : id == 2 ? 6 : 10; controls(); });
            }
            fold = button("▾"); add(row, fold, 34, 32, 0); fold.setContentDescription("جمع یا بازکردن تنظیمات"); fold.setOnClickListener(x -> { group = group < 0 ? 0 : -1; property = 0; controls(); });
            editor = Ui.column(this); setup.addView(editor);
            properties = Ui.row(this); editor.addView(properties);
            LinearLayout edit = Ui.row(this); editor.addView(edit);
            Button minus = button("−"); add(edit, minus, 36, 32, 0); minus.setOnClickListener(x -> nudge(-1));
            // The slider has 300 steps across [minimum, maximum]. For width (0.2..4), progress 150
            // gives 0.2 + 3.8 × 0.5 = 2.1 m.
            slider = new SeekBar(this); slider.setMax(300); add(edit, slider, 0, 32, 1);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only changes made by the user are sent. Programmatic moves are filtered both by
                // the user flag and by syncing.
                public void onProgressChanged(SeekBar s, int p, boolean user) { if (user && !syncing) { values[property] = minimum[property] + (maximum[property] - minimum[property]) * p / 300f; send(); valueLabel(); } }
                public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
            });
            Button plus = button("+"); add(edit, plus, 36, 32, 0); plus.setOnClickListener(x -> nudge(1));
            editLabel = Ui.text(this, "", 12, 0xFFECD7A9, true); editLabel.setGravity(Gravity.CENTER); add(edit, editLabel, 130, 32, 0); editLabel.setOnClickListener(x -> number());
            LinearLayout confirmRow = Ui.row(this); setup.addView(confirmRow);
            Button more = button("⋮"); add(confirmRow, more, 36, 32, 0); more.setContentDescription("اندازه‌گیری، جابه‌جایی و تنظیمات بیشتر"); more.setOnClickListener(x -> more(more));
            sofaLabel = Ui.text(this, "انتخاب قالب شیء", 11, 0xFFB7D9C6, false); sofaLabel.setGravity(Gravity.CENTER); add(confirmRow, sofaLabel, 0, 32, 1);
            confirm = button("تأیید شیء"); confirm.setBackground(Ui.round(0xF084622F, 7, this)); add(confirmRow, confirm, 122, 32, 0);
            // The editor folds before the renderer is told to confirm, so the panel does not stay
            // open while setup advances.
            confirm.setOnClickListener(x -> { group = -1; controls(); surface.queueEvent(() -> renderer.confirm()); });
            controls();
            if (single) {
                crosshair = Ui.text(this, "＋", 30, 0xFFFFE1A0, true); crosshair.setGravity(Gravity.CENTER); crosshair.setVisibility(View.GONE); root.addView(crosshair, new FrameLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46), Gravity.CENTER));
                fire = button("شلیک"); fire.setTextSize(16); fire.setBackground(Ui.round(0xE397482F, 40, this));
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 78), Gravity.RIGHT | Gravity.BOTTOM); fp.setMargins(0, 0, Ui.dp(this, 20), Ui.dp(this, 18));
                // A touch down queues a release and then a press, so the renderer sees a
                // release-then-press pair on every down even if an earlier up was never delivered.
                // Up, cancel and pointer-up all release. Returning true keeps every event, and
                // performClick runs on a real up only.
                fire.setOnTouchListener((v, e) -> { int a = e.getActionMasked(); if (a == MotionEvent.ACTION_DOWN) { surface.queueEvent(() -> { renderer.trigger(false); renderer.trigger(true); }); v.setPressed(true); } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_POINTER_UP) { surface.queueEvent(() -> renderer.trigger(false)); v.setPressed(false); if (a == MotionEvent.ACTION_UP) v.performClick(); } return true; });
                root.addView(fire, fp); fire.setVisibility(View.GONE);
            }
            // Only ACTION_UP counts as a tap. The coordinates are copied into locals before
            // queueing because the MotionEvent may be reused once the listener returns.
            surface.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_UP) { float x = e.getX(), y = e.getY(); surface.queueEvent(() -> renderer.tap(x, y)); v.performClick(); } return true; });
            // Keeps the GL thread idle until resumeSession has a running ARCore session and calls
            // surface.onResume.
            surface.onPause();
        } catch (Throwable t) {
            // Any setup error, including the missing lens runtime, becomes a dialog that finishes
            // the activity.
            failure("آماده‌سازی بازی ممکن نشد: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Rebuilds the property buttons for the open group and highlights the selected one. When
     * folded, it returns before touching the slider. The zoom slider is disabled while the hud
     * reports zoom as locked.
     */
    private void controls() {
        editor.setVisibility(group < 0 ? View.GONE : View.VISIBLE); fold.setText(group < 0 ? "▴" : "▾"); properties.removeAllViews(); if (group < 0) return;
        int[] ids = group == 0 ? new int[]{0, 1, 2, 9} : group == 1 ? new int[]{3, 4, 5} : group == 2 ? new int[]{6, 7, 8} : new int[]{10};
        for (int id : ids) { Button p = button(names[id]); if (id == property) p.setBackground(Ui.round(0xFF84622F, 6, this)); add(properties, p, 0, 28, 1); p.setOnClickListener(x -> { property = id; controls(); }); }
        // Maps the value back onto 0..300. For example, zoom 1.75 gives (1.75 − 1) / 1.5 × 300 =
        // 150.
        syncing = true; slider.setProgress(Math.round((values[property] - minimum[property]) / (maximum[property] - minimum[property]) * 300)); slider.setEnabled(property != 10 || current == null || !current.zoomLocked); syncing = false; valueLabel();
    }

    /**
     * Formats in the fa locale with a unit chosen by the property: × for zoom, degrees for 6–8,
     * metres otherwise. It adds a lock mark when zoom is locked.
     */
    private void valueLabel() { editLabel.setText(String.format(Locale.forLanguageTag("fa"), property == 10 ? "%.2f×" : property >= 6 && property <= 8 ? "%.0f°" : "%.2f متر", values[property]) + (property == 10 && current != null && current.zoomLocked ? " · قفل" : " ✎")); }
    private void send() {
        // Zoom goes to its own renderer call and never changes the adjustment array.
        if (property == 10) { float z = values[10]; surface.queueEvent(() -> renderer.zoom(z)); return; }
        // The surface height may not exceed the overall height. For example, a height of 0.9 with
        // a surface of 1.2 becomes 0.9.
        values[9] = Math.min(values[2], values[9]);
        // The first ten values are copied on the UI thread, so the GL thread gets a snapshot and
        // not the array that later edits will change. The object index falls back to 0 before the
        // first hud.
        float[] copy = Arrays.copyOf(values, 10); int sofa = current == null ? 0 : current.sofaIndex; surface.queueEvent(() -> renderer.adjust(sofa, copy));
    }

    private void nudge(int dir) {
        if (property == 10 && current != null && current.zoomLocked) return;
        // Steps are 0.05 for zoom, 2 degrees for angles and 0.02 m otherwise. The sum is clamped,
        // so zoom 2.48 + 0.05 ends at 2.5.
        float step = property == 10 ? .05f : (property >= 6 && property <= 8 ? 2f : .02f);
        values[property] = Math.max(minimum[property], Math.min(maximum[property], values[property] + dir * step));
        // controls runs after send to move the slider and label to the clamped value.
        send(); controls();
    }

    private void number() {
        if (property == 10 && current != null && current.zoomLocked) return;
        // The property index is captured in id, so the dialog still edits that property even if
        // the selection changes while it is open.
        final int id = property; EditText field = new EditText(this); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(String.format(Locale.US, "%.2f", values[id])); field.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(names[id]).setMessage("بازه: " + minimum[id] + " تا " + maximum[id]).setView(field).setNegativeButton("برگشت", null).setPositiveButton("اعمال", null).create();
        // The apply listener is installed after show, replacing the builder's default, so invalid
        // input keeps the dialog open with an error instead of closing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // The text goes through PhoneProtocol.digits and has the Arabic decimal separator
            // replaced by a dot. NaN, infinity and out-of-range numbers throw into the catch
            // below.
            try { float v = Float.parseFloat(PhoneProtocol.digits(field.getText().toString()).replace('٫', '.')); if (!Float.isFinite(v) || v < minimum[id] || v > maximum[id]) throw new Exception(); property = id; values[id] = v; send(); controls(); dialog.dismiss(); }
            catch (Exception e) { field.setError("عدد معتبر در بازه وارد کن."); }
        })); dialog.show();
    }

    /**
     * Menu item ids 1–8 map to the cases below. The first item's title switches to cancel while a
     * measurement is in progress. Item 2 is enabled only past the first object.
     */
    private void more(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, current != null && current.measureStep > 0 ? "لغو اندازه‌گیری" : "اندازه‌گیری عرض با دو نقطه");
        menu.getMenu().add(0, 2, 1, "شیء قبلی").setEnabled(current != null && current.sofaIndex > 0);
        menu.getMenu().add(0, 3, 2, "تعیین دوبارهٔ محل شیء");
        menu.getMenu().add(0, 4, 3, "بازنشانی این شیء");
        menu.getMenu().add(0, 5, 4, "راهنمای صدا و زوم");
        menu.getMenu().add(0, 6, 5, "بازچینی بشکه و درخت");
        menu.getMenu().add(0, 7, 6, "روشن / خاموش کردن سنگرهای مجازی");
        menu.getMenu().add(0, 8, 7, "انتخاب فایل صدای کابویی");
        menu.setOnMenuItemClickListener(item -> { switch (item.getItemId()) {
            // Measuring folds the editor first, like confirm does.
            case 1: group = -1; controls(); surface.queueEvent(() -> renderer.measure()); return true;
            case 2: surface.queueEvent(() -> renderer.previous()); return true;
            case 3: surface.queueEvent(() -> renderer.replace()); return true;
            case 4: surface.queueEvent(() -> renderer.resetBox()); return true;
            case 5: new AlertDialog.Builder(this).setTitle("صدا و زوم").setMessage(audio.status() + "\n\nواکنش‌های صوتی داخل بازی هستند. جمله‌های وسترن مثل Hey, cowboy با صدای آفلاین گوشی ساخته می‌شوند؛ اول انگلیسی و سپس فارسی. از منوی انتخاب صدا می‌توانی جملهٔ ضبط‌شدهٔ خودت را جایگزین کنی. برای جهت صدا هدفون مناسب است.\n\nزوم دیجیتال ۱ تا ۲٫۵ برابر است؛ برگشت به ۱× بیشترین میدان دید این دوربین است. با ثبت اولین نقطه قفل می‌شود. برای انتخاب زوم جدید به صفحهٔ قبل برگرد و اتاق را دوباره تنظیم کن.").setPositiveButton("باشه", null).show(); return true;
            case 6: surface.queueEvent(() -> renderer.arrangeProps()); return true;
            case 7: surface.queueEvent(() -> renderer.toggleProps()); return true;
            // Request code 41 is the one onActivityResult checks before importing the chosen audio
            // file.
            case 8: { Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.setType("audio/*"); picker.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(picker, 41); return true; }
            default: return true;
        } });
        menu.show();
    }

    private void presets() {
        // Uses 5 columns when the screen is at least 650dp wide, otherwise 3. For example, 1080 px
        // at density 2.625 is about 411dp, which gives 3.
        ScrollView scroll = new ScrollView(this); GridLayout grid = new GridLayout(this); grid.setColumnCount(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density >= 650 ? 5 : 3); grid.setPadding(8, 6, 8, 6); scroll.addView(grid);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("شکل نزدیک به شیء خانه را انتخاب کن").setView(scroll).setNegativeButton("برگشت", null).create();
        for (int i = 0; i < SofaPreset.NAMES.length; i++) {
            // The card for the current object's preset gets a tinted background.
            LinearLayout card = Ui.column(this); card.setPadding(3, 3, 3, 3); card.setBackground(Ui.round(current != null && current.preset == i ? 0xFFCFE3D8 : 0xFFF3EFE4, 8, this));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(); p.width = Ui.dp(this, 110); p.height = Ui.dp(this, 109); p.setMargins(3, 3, 3, 3); grid.addView(card, p);
            card.addView(new SofaIcon(this, i), new LinearLayout.LayoutParams(-1, Ui.dp(this, 64)));
            TextView title = Ui.text(this, SofaPreset.NAMES[i], 10, 0xFF274636, true); title.setGravity(Gravity.CENTER); card.addView(title);
            TextView size = Ui.text(this, String.format(Locale.forLanguageTag("fa"), "%.2f × %.2f متر", SofaPreset.SIZE[i][0], SofaPreset.SIZE[i][1]), 9, 0xFF607667, false); size.setGravity(Gravity.CENTER); card.addView(size);
            // The chosen preset applies to the object currently being edited (index 0 before any
            // hud), then the editor folds and the dialog closes.
            final int id = i; card.setOnClickListener(x -> { int sofa = current == null ? 0 : current.sofaIndex; surface.queueEvent(() -> renderer.preset(sofa, id)); group = -1; controls(); dialog.dismiss(); });
        }
        // The layout is set after show so the dialog wraps the grid instead of using the default
        // width.
        dialog.show(); dialog.getWindow().setLayout(-2, -2);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick with a URI is imported. The import's status message is shown as a
        // toast through runOnUiThread.
        if (request == 41 && result == RESULT_OK && data != null && data.getData() != null)
            audio.importVoice(data.getData(), message -> runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()));
    }
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
    /**
     * Losing focus, for example to a dialog or menu, releases the trigger so a held fire button
     * cannot stay pressed.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); else if (surface != null && renderer != null) surface.queueEvent(() -> renderer.trigger(false)); }

    @Override public void hud(CowboyRenderer.Hud h) {
        runOnUiThread(() -> {
            // Hud updates that arrive after finish or destroy are dropped.
            if (isFinishing() || isDestroyed()) return;
            current = h;
            // In single mode the fire button appears only after confirmation. It is enabled only
            // while ready, tracking, not paused and in PLAYING. The crosshair also needs tracking.
            if (single) { fire.setVisibility(h.confirmed ? View.VISIBLE : View.GONE); fire.setEnabled(h.ready && h.tracking && !h.paused && h.state == CowboyGame.PLAYING); crosshair.setVisibility(h.confirmed && h.tracking ? View.VISIBLE : View.GONE); }
            ui.setVisibility(h.stereo ? View.GONE : View.VISIBLE); setup.setVisibility(h.confirmed ? View.GONE : View.VISIBLE);
            // Confirm needs a placed, tracked object and no measurement in progress. Its label
            // depends on whether more objects remain.
            confirm.setEnabled(h.placed && h.tracking && h.measureStep == 0); confirm.setText(h.sofaIndex + 1 < h.sofaCount ? "تأیید و شیء بعدی" : (wantStereo ? "تأیید و ورود VR" : "تأیید و آماده‌سازی"));
            // Values are copied only when the renderer's edit revision changes, so frequent hud
            // calls do not overwrite edits the user is still making.
            if (lastEditRevision != h.editRevision) { lastEditRevision = h.editRevision; System.arraycopy(h.values, 0, values, 0, 10); controls(); }
            // The zoom value follows the hud unless the user is dragging the slider and zoom is
            // unlocked.
            if (!slider.isPressed() || h.zoomLocked) values[10] = h.zoom;
            zoomButton.setText(h.zoomLocked ? "زوم 🔒" : "زوم");
            // Repeats the slider mapping with zoom's range of 1..2.5 written out directly.
            if (group == 3) { slider.setEnabled(!h.zoomLocked); if (!slider.isPressed()) slider.setProgress(Math.round((values[10] - 1f) / 1.5f * 300)); valueLabel(); }
            sofaLabel.setText(SofaPreset.NAMES[h.preset] + " · شیء " + (h.sofaIndex + 1) + " از " + h.sofaCount);
            score.setText((h.confirmed ? ("کابوی " + h.kills + "/" + h.target + "   •   آسیب " + h.hits + "/۲۰   •   کلاغ " + h.crowArrived + "/" + h.crowQuota)
                : ("شیء " + (h.sofaIndex + 1) + " از " + h.sofaCount + "   •   " + String.format(Locale.US, "%.2f×", h.zoom))));
            // The score turns red once hits reach 15.
            score.setTextColor(h.hits >= 15 ? 0xFFFF9181 : 0xFFFFD598);
            info.setText(h.text); action.setEnabled(h.ready && h.tracking);
            // The button label follows the game state, and while playing it switches between pause
            // and resume.
            action.setText(h.state == CowboyGame.WON ? "مرحلهٔ بعد" : h.state == CowboyGame.LOST ? "تلاش دوباره" : h.state == CowboyGame.READY ? "شروع بازی" : (h.paused ? "ادامه" : "مکث"));
        });
    }

    @Override public void failure(String text) {
        // Only the first failure shows a dialog. The dialog cannot be cancelled, and its button
        // finishes the activity.
        runOnUiThread(() -> { if (isFinishing() || isDestroyed() || errorShown) return; errorShown = true; new AlertDialog.Builder(this).setTitle("اجرای کابوی‌ها").setMessage(text).setCancelable(false).setPositiveButton("بازگشت", (d, w) -> finish()).show(); });
    }

    @Override protected void onResume() {
        // A null renderer means onCreate failed and a failure dialog is already showing.
        super.onResume(); resumed = true; if (renderer == null) return;
        // Only the non-single mode needs the phone link. If resuming it fails, the AR session is
        // not started.
        try { if (!single) PhoneSession.resume(); } catch (Exception e) { failure("وای‌فای یا هات‌اسپات را بررسی کن و دوباره به گوشی تفنگ وصل شو."); return; }
        renderer.displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        ensureSession();
    }

    /**
     * Restarts from scratch after each permission result or install round-trip. It does nothing
     * while paused or while an availability check is pending.
     */
    private void ensureSession() {
        if (!resumed || checking) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 7 is the one onRequestPermissionsResult checks.
            if (!permissionAsked) { permissionAsked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, 7); }
            else failure("اجازهٔ دوربین لازم است؛ از تنظیمات برنامه آن را فعال کن.");
            return;
        }
        // A session that already exists is only resumed, never rebuilt or reconfigured.
        if (session != null) { resumeSession(); return; }
        checking = true;
        ArCoreApk.getInstance().checkAvailabilityAsync(this, availability -> {
            // The activity may have paused while the check was running, so resumed is tested again
            // before going on.
            checking = false; if (!resumed || isFinishing()) return;
            if (!availability.isSupported()) { failure("پشتیبانی AR تأیید نشد. این حالت به گوشی سازگار و Google Play Services for AR نیاز دارد."); return; }
            try {
                // When ARCore asks the user to install, the method returns here. The next onResume
                // comes back through ensureSession with installRequested set, so the user is not
                // prompted a second time.
                if (ArCoreApk.getInstance().requestInstall(this, !installRequested) == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { installRequested = true; return; }
                session = new Session(this);
                Config cfg = new Config(session);
                cfg.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
                cfg.setFocusMode(Config.FocusMode.AUTO);
                cfg.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                cfg.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
                // The database holds one marker image read from assets. The bitmap is recycled
                // once addImage returns or throws.
                AugmentedImageDatabase database = new AugmentedImageDatabase(session);
                try (InputStream markerStream = getAssets().open("ar-gun-marker.png")) {
                    Bitmap markerBitmap = BitmapFactory.decodeStream(markerStream);
                    try { database.addImage("aisa-phone", markerBitmap); }
                    finally { markerBitmap.recycle(); }
                }
                cfg.setAugmentedImageDatabase(database);
                session.configure(cfg);
                // The renderer is given the session before anything resumes drawing.
                renderer.session = session; resumeSession();
            } catch (Exception e) { failure("راه‌اندازی دوربین AR انجام نشد. سرویس AR را بررسی کن.\n" + e.getClass().getSimpleName()); }
        });
    }

    private void resumeSession() {
        // The session resumes before the GL surface, so the renderer never draws without a running
        // session. running is set only if every step succeeds.
        try { session.resume(); surface.queueEvent(() -> renderer.resumed()); surface.onResume(); running = true; }
        catch (Exception e) { failure("دوربین در دسترس نیست؛ برنامه‌های دیگر دوربین را ببند و دوباره وارد شو."); }
    }

    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // Anything other than a grant for request 7, including an empty result, ends in failure.
        if (c == 7) { if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) ensureSession(); else failure("برای دیدن خانه، اجازهٔ دوربین لازم است."); }
    }

    @Override protected void onPause() {
        resumed = false; if (audio != null) audio.pause();
        // The renderer's suspend is queued before the GL thread pauses, and surface.onPause runs
        // only if resumeSession succeeded.
        if (surface != null && renderer != null) { surface.queueEvent(() -> renderer.suspend()); if (running) { surface.onPause(); running = false; } }
        if (session != null) session.pause();
        if (!single) PhoneSession.pause(); super.onPause();
    }

    /**
     * The renderer's session reference is cleared before the session closes. The native context is
     * freed only when nonzero, and audio is released last.
     */
    @Override protected void onDestroy() { if (session != null) { if (renderer != null) renderer.session = null; session.close(); } if (nativeContext != 0) CardboardNative.destroy(nativeContext); if (audio != null) audio.release(); super.onDestroy(); }
}
