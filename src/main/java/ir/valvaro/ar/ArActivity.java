/*
 * Runs an ARCore placement screen, or a camera-free 3D preview when the intent's "preview" extra
 * is true, around an ArRenderer drawn on a GLSurfaceView. onCreate builds the views and wires the
 * sliders, buttons and touch gestures to write the renderer's public fields (model, scale,
 * rotation, hover, previewPitch, animate) directly; syncSliders then copies those fields back into
 * the bars and labels. In AR mode, onResume calls ensureSession, which gets camera permission,
 * checks ARCore availability asynchronously, requests installation, then creates and configures a
 * Session before resumeSession starts it and the render thread. A failure at any step fills
 * errorBox through showError with a retry action and a button that relaunches the screen in
 * preview mode. The renderer reports back through status and failure, which move the work onto the
 * UI thread.
 */
package ir.valvaro.ar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Implements the renderer's Listener so the render side can push status text and fatal errors back
 * to this screen.
 */
public final class ArActivity extends Activity implements ArRenderer.Listener {
  /**
   * Receives the bar and its new progress; change wraps it so it only runs for changes the user
   * makes.
   */
  private interface SliderUpdate { void update(SeekBar bar, int value); }
  private ArRenderer renderer;
  private GLSurfaceView surface;
  private Session session;
  private ScaleGestureDetector pinch;
  private TextView title, status, scaleLabel, rotateLabel, heightLabel;
  private SeekBar scaleBar, rotateBar, heightBar;
  private LinearLayout heightRow, errorBox;
  private Button beeButton, personButton, play;
  /**
   * installRequested records that requestInstall already returned INSTALL_REQUESTED, so the next
   * call passes false and does not prompt again.
   */
  private boolean installRequested = false, preview = false;
  /**
   * resumed is true only between onResume and onPause; permissionAsked lets the system permission
   * prompt appear automatically once, after which a denial shows the permission error instead.
   */
  private boolean resumed = false, permissionAsked = false;
  /**
   * pendingAvailability blocks re-entry into ensureSession while the async availability check is
   * running; surfaceRunning keeps the GL view's onResume and onPause from being called twice.
   */
  private boolean pendingAvailability = false, dialogShowing = false, surfaceRunning = false;
  /**
   * The down position measures the tap-versus-drag distance; the last position gives per-event
   * deltas for preview rotation and pitch.
   */
  private float downX, downY, lastX, lastY;
  private boolean dragged, multiTouch;
  private long downTime;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    preview = getIntent().getBooleanExtra("preview", false);
    Ui.window(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    renderer = new ArRenderer(preview, this);
    // Any model extra other than 1 falls back to 0, the bee.
    renderer.model = getIntent().getIntExtra("model", 0) == 1 ? 1 : 0;
    // The preview starts turned 20 degrees, while AR placement starts at 0.
    renderer.rotation = preview ? 20f : 0f;
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(0xfff5f0ff);
    setContentView(root);
    LinearLayout top = Ui.row(this);
    top.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
    root.addView(top, new LinearLayout.LayoutParams(-1, Ui.dp(this, 55)));
    Button back = Ui.button(this, "بازگشت", false);
    top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 77), -1));
    back.setOnClickListener(v -> finish());
    title = Ui.text(this, "", 17, Ui.INK, true);
    title.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
    top.addView(title, new LinearLayout.LayoutParams(0, -1, 1f));
    Button help = Ui.button(this, "؟", false);
    top.addView(help, new LinearLayout.LayoutParams(Ui.dp(this, 43), -1));
    help.setOnClickListener(v -> new AlertDialog.Builder(this)
      .setTitle("قرار دادن مدل")
      .setMessage(preview ? "با کشیدن انگشت مدل را بچرخان. برای تغییر اندازه از نوار یا دو انگشت استفاده کن. این صفحه پیش‌نمایش است و از دوربین استفاده نمی‌کند."
      : "گوشی را در محیط روشن و رو به زمین، آرام حرکت بده. بعد از ظاهر شدن حلقه، زمین را لمس کن. لمس نقطهٔ جدید، مدل را جابه‌جا می‌کند.\n\nبرای آدم با اندازهٔ طبیعی حدود ۲ تا ۳ متر عقب بایست. تنظیم اندازه روی ۱۰۰٪ تناسبات طبیعی را حفظ می‌کند.")
      .setPositiveButton("باشه", null).show());
    FrameLayout stage = new FrameLayout(this);
    root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
    surface = new GLSurfaceView(this);
    surface.setEGLContextClientVersion(2);
    surface.setEGLConfigChooser(new AntiAliasConfig());
    // Asks the view to keep its EGL context while paused, so renderer resources need not be
    // rebuilt on every resume where the device allows it.
    surface.setPreserveEGLContextOnPause(true);
    surface.setRenderer(renderer);
    // Continuous rendering redraws every frame, which camera images and model animation both need.
    surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    stage.addView(surface, new FrameLayout.LayoutParams(-1, -1));
    status = Ui.text(this, preview ? "در حال آماده‌سازی پیش‌نمایش…" : "در حال آماده‌سازی دوربین…", 13, Ui.INK, true);
    status.setGravity(Gravity.CENTER);
    status.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
    status.setBackground(Ui.round(0xedffffff, 16, this));
    FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    statusLp.setMargins(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), 0);
    stage.addView(status, statusLp);

    // Recovery UI for missing ARCore support, declined installation, no camera
    // permission, or an unavailable camera.
    errorBox = Ui.column(this);
    errorBox.setGravity(Gravity.CENTER);
    errorBox.setPadding(Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20));
    errorBox.setBackground(Ui.round(0xfaf7f1ff, 24, this));
    errorBox.setVisibility(View.GONE);
    FrameLayout.LayoutParams errorLp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
    errorLp.setMargins(Ui.dp(this, 22), 0, Ui.dp(this, 22), 0);
    stage.addView(errorBox, errorLp);

    LinearLayout bottom = Ui.column(this);
    bottom.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
    root.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout pick = Ui.row(this);
    bottom.addView(pick);
    beeButton = Ui.button(this, "🐝  زنبور", renderer.model == 0);
    personButton = Ui.button(this, "🧍  آدم نشسته", renderer.model == 1);
    LinearLayout.LayoutParams beeLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
    beeLp.setMarginEnd(Ui.dp(this, 8));
    pick.addView(beeButton, beeLp);
    pick.addView(personButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1));
    beeButton.setOnClickListener(v -> select(0));
    personButton.setOnClickListener(v -> select(1));
    // Progress 0 to 275 maps to scale (p + 25) / 100, so 0.25 to 3.0; for example, progress 75
    // gives scale 1.0.
    LinearLayout scaleRow = Ui.row(this); scaleLabel = Ui.text(this, "", 12, Ui.MUTED, true); scaleBar = slider(scaleRow, scaleLabel, 275);
    bottom.addView(scaleRow);
    scaleBar.setOnSeekBarChangeListener(change((s, p) -> { renderer.scale = (p + 25) / 100f; refreshLabels(); }));
    // Rotation uses progress directly as degrees, 0 to 360.
    LinearLayout rotateRow = Ui.row(this); rotateLabel = Ui.text(this, "", 12, Ui.MUTED, true); rotateBar = slider(rotateRow, rotateLabel, 360);
    bottom.addView(rotateRow);
    rotateBar.setOnSeekBarChangeListener(change((s, p) -> { renderer.rotation = p; refreshLabels(); }));
    // Progress 0 to 90 maps to hover (p + 10) / 100, so 0.10 to 1.00; the default 0.25 sits at
    // progress 15.
    heightRow = Ui.row(this); heightLabel = Ui.text(this, "", 12, Ui.MUTED, true); heightBar = slider(heightRow, heightLabel, 90);
    bottom.addView(heightRow);
    heightBar.setOnSeekBarChangeListener(change((s, p) -> { renderer.hover = (p + 10) / 100f; refreshLabels(); }));

    LinearLayout buttons = Ui.row(this);
    bottom.addView(buttons);
    play = Ui.button(this, "توقف حرکت", false);
    Button reset = Ui.button(this, "اندازهٔ اولیه", false);
    Button clear = Ui.button(this, preview ? "نمای روبه‌رو" : "جای‌گذاری دوباره", false);
    for (Button button : new Button[]{play, reset, clear}) {
      button.setTextSize(11);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 41), 1);
      p.setMargins(Ui.dp(this, 3), Ui.dp(this, 4), Ui.dp(this, 3), 0);
      buttons.addView(button, p);
    }
    play.setOnClickListener(v -> { renderer.animate = !renderer.animate; play.setText(renderer.animate ? "توقف حرکت" : "ادامهٔ حرکت"); });
    // Restores the default scale and hover but leaves rotation as it is.
    reset.setOnClickListener(v -> { renderer.scale = 1f; renderer.hover = .25f; syncSliders(); });
    // In preview this resets the viewing angles; in AR, queueEvent runs renderer.clear on the GL
    // thread so it does not race the renderer's frame code.
    clear.setOnClickListener(v -> {
      if (preview) {
        renderer.rotation = 0f;
        renderer.previewPitch = 12f;
        syncSliders();
      }
      else surface.queueEvent(renderer::clear);
    });
    pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        // Multiplies by the gesture factor and clamps to the slider's 0.25 to 3 range, so
        // syncSliders always gets progress within 0 to 275.
        renderer.scale = Math.max(.25f, Math.min(3f, renderer.scale * detector.getScaleFactor()));
        syncSliders(); return true;
      }
    });
    surface.setOnTouchListener((v, e) -> touch(e));
    syncSliders();
    refreshSelection();
    // Keep the render thread paused until onResume starts it.
    surface.onPause();
  }

  /**
   * Filtering on the user flag matters because syncSliders calls setProgress; without it, every
   * programmatic update would feed the rounded slider value back into the renderer.
   */
  private SeekBar.OnSeekBarChangeListener change(SliderUpdate update) {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar s, int p, boolean user) { if (user) update.update(s, p); }
      @Override public void onStartTrackingTouch(SeekBar s) {}
      @Override public void onStopTrackingTouch(SeekBar s) {}
    };
  }

  /**
   * Forcing left-to-right keeps progress growing to the right even inside the right-to-left
   * Persian layout.
   */
  private SeekBar slider(LinearLayout row, TextView label, int max) {
    row.addView(label, new LinearLayout.LayoutParams(Ui.dp(this, 107), Ui.dp(this, 41)));
    SeekBar bar = new SeekBar(this); bar.setMax(max);
    bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    row.addView(bar, new LinearLayout.LayoutParams(0, Ui.dp(this, 41), 1));
    return bar;
  }

  /**
   * Switching models also restores the default scale and hover, so settings from one model never
   * carry over to the other.
   */
  private void select(int model) { renderer.model = model; renderer.scale = 1f; renderer.hover = .25f; syncSliders(); refreshSelection(); }
  private void refreshSelection() {
    title.setText((preview ? "پیش‌نمایش · " : "") + (renderer.model == 0 ? "زنبور پرنده" : "آدم نشسته"));
    heightRow.setVisibility(renderer.model == 0 ? View.VISIBLE : View.GONE);
    style(beeButton, renderer.model == 0);
    style(personButton, renderer.model == 1);
  }
  private void style(Button b, boolean selected) { b.setTextColor(selected ? Color.WHITE : Ui.PURPLE); b.setBackground(Ui.round(selected ? Ui.PURPLE : 0xffeee5fd, 15, this)); }
  // Converts ASCII digits to Persian digits.
  private String fa(int n) { String s = String.valueOf(n); StringBuilder b = new StringBuilder(); for (char c : s.toCharArray()) { if (c>='0'&&c<='9') c=(char)(c-'0'+'۰'); b.append(c);} return b.toString(); }
  /**
   * Values are rounded for display; for example, scale 1.25 shows as ۱۲۵٪ and hover 0.25 shows as
   * ۲۵ cm.
   */
  private void refreshLabels() {
    scaleLabel.setText("اندازه  " + fa(Math.round(renderer.scale*100)) + "٪");
    rotateLabel.setText("چرخش  " + fa(Math.round(renderer.rotation)) + "°");
    heightLabel.setText("ارتفاع  " + fa(Math.round(renderer.hover*100)) + " cm");
  }
  /**
   * Inverts the slider formulas; for example, scale 1.0 becomes progress 100 - 25 = 75, and hover
   * 0.25 becomes 25 - 10 = 15.
   */
  private void syncSliders() {
    scaleBar.setProgress(Math.round(renderer.scale*100)-25);
    rotateBar.setProgress(Math.round(renderer.rotation));
    heightBar.setProgress(Math.round(renderer.hover*100)-10);
    refreshLabels();
  }
  /**
   * Every event goes to the pinch detector first, so two-finger scaling is tracked no matter how
   * the event is classified below.
   */
  private boolean touch(MotionEvent e) {
    pinch.onTouchEvent(e);
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = e.getX(); downY = lastY = e.getY(); downTime = e.getEventTime(); dragged = multiTouch = false; break;
      case MotionEvent.ACTION_POINTER_DOWN: multiTouch = true; break;
      case MotionEvent.ACTION_MOVE:
        // Movement beyond 8 dp from the down point marks the gesture as a drag, so it can no
        // longer count as a tap.
        if (Math.hypot(e.getX() - downX, e.getY() - downY) > Ui.dp(this, 8)) dragged = true;
        if (preview && !pinch.isInProgress() && !multiTouch) {
          // Horizontal motion turns the model by 0.5 degree per pixel; adding 360 before the
          // modulo wraps small negative results, for example 2 + (-10 * 0.5) + 360 = 357.
          renderer.rotation = (renderer.rotation + (e.getX() - lastX) * .5f + 360f) % 360f;
          // Vertical motion tilts the view by 0.12 degree per pixel, clamped to between -10 and 50
          // degrees.
          renderer.previewPitch = Math.max(-10f, Math.min(50f, renderer.previewPitch + (e.getY() - lastY) * .12f));
          syncSliders();
        }
        lastX = e.getX(); lastY = e.getY(); break;
      case MotionEvent.ACTION_UP:
        // Only a short single-finger touch in AR mode counts as a tap: no drag, no second pointer
        // and under 600 ms. The renderer gets its screen coordinates to place the model.
        if (!preview && !dragged && !multiTouch && e.getEventTime() - downTime < 600) renderer.tap(e.getX(), e.getY());
        surface.performClick();
        break;
    }
    // Consuming every event keeps the whole gesture, including moves and the final up, coming to
    // this listener.
    return true;
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // The display rotation is read on every resume because it may have changed while the activity
    // was paused.
    renderer.displayRotation = getWindowManager().getDefaultDisplay().getRotation();
    // Preview mode never creates an ARCore session; it only restarts the GL thread.
    if (preview) resumeSurface();
    else ensureSession();
  }

  private void resumeSurface() {
    if (!surfaceRunning) {
      surface.onResume();
      surfaceRunning = true;
    }
  }

  /**
   * Called from onResume, retry buttons and the permission result; the guards make repeated calls
   * harmless while paused, in preview, or with a check already running.
   */
  private void ensureSession() {
    if (!resumed || preview || pendingAvailability) return;
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // Request code 4 is the one onRequestPermissionsResult checks for.
      if (!permissionAsked) { permissionAsked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, 4); }
      else permissionError();
      return;
    }
    // A session kept from an earlier resume is resumed again instead of being rebuilt.
    if (session != null) { resumeSession(); return; }

    pendingAvailability = true;
    ArCoreApk.getInstance().checkAvailabilityAsync(this, availability -> {
      pendingAvailability = false;
      // If the activity paused or finished while the check ran, the result is dropped;
      // pendingAvailability is already cleared, so the next onResume starts a fresh check.
      if (!resumed || isFinishing() || isDestroyed()) return;
      if (!availability.isSupported()) {
        // A transient result means the check could not finish, so the message suggests a retry
        // rather than reporting the device as unsupported.
        showError(availability.isTransient()
          ? "بررسی پشتیبانی کامل نشد. اینترنت را بررسی کن و دوباره تلاش کن."
          : "سرویس واقعیت افزوده برای این گوشی در دسترس نیست. می‌توانی مدل‌ها را در پیش‌نمایش سه‌بعدی ببینی.",
          "تلاش دوباره", this::ensureSession);
        return;
      }
      try {
        ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance()
          .requestInstall(this, !installRequested);
        // The install flow leaves this activity; when it returns, onResume calls ensureSession
        // again, which calls requestInstall with false.
        if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { installRequested = true; return; }
        session = new Session(this);
        Config config = new Config(session);
        config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
        config.setFocusMode(Config.FocusMode.AUTO);
        config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        session.configure(config);
        // The renderer needs the session to pull camera frames and run hit tests on the GL thread.
        renderer.session = session;
        resumeSession();
      } catch (UnavailableUserDeclinedInstallationException e) {
        installRequested = false;
        showError("برای نمایش مدل در محیط، Google Play Services for AR باید نصب شود.",
          "نصب سرویس AR", this::ensureSession);
      } catch (Exception e) {
        // A partly built session is closed and cleared, so a later retry starts from scratch
        // instead of reusing a broken session.
        if (session != null) { session.close(); session = null; renderer.session = null; }
        showError("راه‌اندازی واقعیت افزوده انجام نشد. Google Play Services for AR و برنامهٔ Google Play را به‌روز کن.\n" + e.getClass().getSimpleName(),
          "باز کردن سرویس AR", () -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.ar.core"))); }
            catch (Exception ignored) {}
          });
      }
    });
  }

  /**
   * The GL view is resumed only after session.resume succeeds, so the render thread never runs
   * against a session that is not resumed; the retry button repeats only this step.
   */
  private void resumeSession() {
    if (!resumed) return;
    try {
      session.resume();
      errorBox.setVisibility(View.GONE);
      resumeSurface();
    }
    catch (Exception blocked) {
      showError("دوربین در دسترس نیست. برنامه‌های دیگرِ دوربین را ببند و دوباره تلاش کن.",
        "تلاش دوباره", this::resumeSession);
    }
  }

  private void permissionError() {
    showError("برای نمایش مدل روی زمین، اجازهٔ دوربین لازم است. پیش‌نمایش سه‌بعدی بدون این اجازه کار می‌کند.",
      "اجازهٔ دوربین", () -> {
        // When the system still allows a rationale, the permission is requested again; otherwise
        // the prompt would not appear, so the app's settings page is opened instead.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
          requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
        else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
      });
  }
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == 4) {
      // Empty results, as when the request is cancelled, are treated as a denial.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) ensureSession(); else permissionError();
    }
  }
  /**
   * Clears errorBox first so a new error replaces the previous one instead of stacking; the
   * preview button relaunches this screen with the current model and finishes this instance.
   */
  private void showError(String body, String action, Runnable onAction) {
    errorBox.removeAllViews();
    TextView text = Ui.text(this, body, 15, Ui.INK, false); text.setGravity(Gravity.CENTER);
    errorBox.addView(text); Ui.gap(errorBox, 15);
    Button main = Ui.button(this, action, true);
    errorBox.addView(main, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
    main.setOnClickListener(v -> onAction.run()); Ui.gap(errorBox, 8);
    Button demo = Ui.button(this, "پیش‌نمایش بدون دوربین", false);
    errorBox.addView(demo, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
    demo.setOnClickListener(v -> {
      startActivity(new Intent(this, ArActivity.class).putExtra("model", renderer.model).putExtra("preview", true));
      finish();
    });
    errorBox.setVisibility(View.VISIBLE);
  }
  /**
   * Renderer callbacks come from its own thread, so text changes are posted to the UI thread and
   * skipped once the activity is finishing or destroyed.
   */
  @Override public void status(String value) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) status.setText(value); }); }
  @Override public void failure(String value) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) showError(value, "بازگشت به گالری", this::finish); }); }
  @Override protected void onPause() {
    resumed = false;
    // Stop the render thread before pausing the session.
    if (surfaceRunning) { surface.onPause(); surfaceRunning = false; }
    if (session != null) session.pause();
    super.onPause();
  }
  @Override protected void onDestroy() {
    // The renderer's reference is cleared before closing, so it no longer holds a closed session.
    if (session != null) { renderer.session = null; session.close(); session = null; }
    super.onDestroy();
  }
}
