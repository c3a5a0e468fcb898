/*
 * Turns this phone into a motion-tracked trigger for a game shown on a second phone, linked by
 * that phone's address and an eight-digit code. connect normalises both inputs through
 * PhoneProtocol, registers the rotation sensor and opens a PhoneLink.Client on port 38742 that is
 * built around the shared PhoneControls object. Sensor events and the trigger, centre, start and
 * pause buttons write into that object. A Runnable calls update every 100 ms while the activity is
 * resumed, copying the client's view of the server into the UI. onPause closes the client and
 * stops the tick, and onResume reopens the last connection while reconnect is set.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public final class PhoneGunActivity extends Activity implements SensorEventListener {
    /**
     * Shared control state: the sensor callback, the trigger and the buttons write to it, and it
     * is handed to every client that openClient creates.
     */
    private final PhoneControls input = new PhoneControls();
    private final Handler handler = new Handler();
    private SensorManager sensors;
    private Sensor rotationSensor;
    private PhoneLink.Client client;
    private PhoneNetwork network;
    private TextView title, status, networkInfo, score, instructions;
    private EditText address;
    private EditText pin;
    private LinearLayout page, root, form, controls;
    private ImageView marker;
    private Bitmap markerBitmap;
    private Button connect, trigger, center, primary, pause;
    /**
     * Set in onResume and cleared in onPause; tick checks it so a run that is already queued does
     * not reschedule itself after a pause.
     */
    private boolean active;
    private boolean held;
    /**
     * True during the two-second centring countdown; centerAt holds the PhoneLink time at which
     * update finishes it.
     */
    private boolean centering;
    /**
     * Set by a successful connect and cleared by disconnect, so onResume only reconnects when the
     * user has not chosen to disconnect.
     */
    private boolean reconnect;
    private boolean arMode;
    /**
     * Id of the pointer that pressed the trigger, or -1 when no pointer holds it.
     */
    private int triggerPointer = -1;
    private long connectAt;
    private long centerAt;
    private String lastAddress;
    private String lastPin;

    /**
     * Polls rather than reacting to network events, so UI changes, trigger release and the end of
     * centring all happen with up to 100 ms of delay.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            update();
            handler.postDelayed(this, 100L);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.window(this);
        PhoneSession.end();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A rotation sensor is picked only when a gyroscope exists. The game rotation vector is
        // preferred and the plain rotation vector is the fallback. A null rotationSensor disables
        // the gun, which the instructions and status text report.
        if (sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationSensor == null) rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(Ui.gradient(this, 0xFFF6E8CB, 0xFFE0ECDA, 0f));
        page = Ui.column(this);
        int pad = Ui.dp(this, 18); page.setPadding(pad, pad, pad, pad); scroll.addView(page);

        root = Ui.column(this);
        root.setBackgroundColor(0xFF182D29);
        marker = new ImageView(this);
        marker.setContentDescription("نشان شناسایی گوشی؛ آن را جلوی دوربین گوشی بازی نگه دار");
        marker.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the asset cannot be read, markerBitmap stays null and only a toast is shown; the rest
        // of the screen is still built.
        try (InputStream input = getAssets().open("ar-gun-marker.png")) {
            markerBitmap = BitmapFactory.decodeStream(input);
            marker.setImageBitmap(markerBitmap);
        } catch (IOException ignored) { Toast.makeText(this, "تصویر شناسایی بارگذاری نشد؛ برنامه را دوباره نصب کن.", Toast.LENGTH_LONG).show(); }
        // The marker starts at 1×1 and hidden; the layout listener below gives it a real size once
        // AR mode is on.
        LinearLayout.LayoutParams markerLayout = new LinearLayout.LayoutParams(1, 1);
        markerLayout.gravity = Gravity.CENTER_HORIZONTAL;
        markerLayout.topMargin = Ui.dp(this, 6);
        markerLayout.bottomMargin = Ui.dp(this, 5);
        root.addView(marker, markerLayout);
        marker.setVisibility(View.GONE);
        // Height 0 with weight 1 makes the scroll area take whatever height the marker leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!arMode) return;
            // The side is the smaller of the width less 16 dp and 40% of the height; for example,
            // 720×1400 px at density 2 gives min(688, 560) = 560. Layout params are reassigned
            // only when the size changes, because setLayoutParams triggers another layout and this
            // listener again.
            int markerSize = Math.min(right - left - Ui.dp(this, 16), (int) ((bottom - top) * 0.4f));
            if (markerSize > 0 && marker.getLayoutParams().width != markerSize) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) marker.getLayoutParams();
                layout.width = layout.height = markerSize;
                marker.setLayoutParams(layout);
            }
        });
        setContentView(root);

        title = Ui.text(this, "تفنگ کابوی‌ها · ۰.۴.۰", 27, 0xFF285B4A, true); page.addView(title);
        Ui.gap(page, 8);
        status = Ui.text(this, "ابتدا به گوشی بازی وصل شو", 15, Ui.INK, true); page.addView(status);
        networkInfo = Ui.text(this, "نسخهٔ ۰.۴.۰ را روی هر دو گوشی نصب کن. صفحهٔ نمایشگر را در گوشی بازی باز نگه دار.", 13, Ui.MUTED, false); page.addView(networkInfo);
        Ui.gap(page, 12);

        form = Ui.column(this); page.addView(form);
        form.addView(Ui.text(this, "آدرس گوشی بازی", 14, Ui.MUTED, true));
        address = new EditText(this); address.setSingleLine(true); address.setTextDirection(View.TEXT_DIRECTION_LTR);
        address.setInputType(InputType.TYPE_CLASS_PHONE); address.setHint("192.168.1.5");
        // Only the address is restored from preferences; the code has to be typed again each time.
        address.setText(getSharedPreferences("phone-gun", MODE_PRIVATE).getString("address", "")); form.addView(address);
        form.addView(Ui.text(this, "کد اتصال ۸ رقمی", 14, Ui.MUTED, true));
        pin = new EditText(this); pin.setSingleLine(true); pin.setTextDirection(View.TEXT_DIRECTION_LTR);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER); pin.setHint("کد روی گوشی بازی");
        form.addView(pin);
        connect = button(form, "وصل شدن به بازی", this::connect);
        button(form, "لغو اتصال", this::disconnect);

        controls = Ui.column(this); page.addView(controls); controls.setVisibility(View.GONE);
        score = Ui.text(this, "", 16, 0xFF285B4A, true); controls.addView(score);
        Ui.gap(controls, 8);
        trigger = Ui.button(this, "ماشه", true);
        trigger.setTextSize(32);
        trigger.setBackground(Ui.round(0xFF347D68, 30, this));
        controls.addView(trigger, new LinearLayout.LayoutParams(-1, Ui.dp(this, 200)));
        // The handler consumes every event. On down it stops the parent ScrollView from taking the
        // gesture as a scroll. It arms the trigger only while the client is fresh, the phase is 2,
        // the server reports centred and no centring countdown is running.
        trigger.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                triggerPointer = e.getPointerId(0);
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (client != null && client.fresh() && client.state.phase == 2 && client.state.centered && !centering) {
                    held = true; input.trigger(true); trigger.setBackground(Ui.round(0xFFC47446, 30, this));
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                }
                return true;
            }
            // A lift of the tracked pointer releases the trigger even if other fingers stay down.
            // performClick on the final up keeps the touch handler compatible with click
            // accessibility.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && e.getPointerId(e.getActionIndex()) == triggerPointer)) {
                releaseTrigger(); v.getParent().requestDisallowInterceptTouchEvent(false);
                if (action == MotionEvent.ACTION_UP) v.performClick();
                return true;
            }
            // Sliding the held finger outside the button, or losing its pointer index, stops the
            // shot.
            if (action == MotionEvent.ACTION_MOVE && held) {
                int index = e.findPointerIndex(triggerPointer);
                if (index < 0 || e.getX(index) < 0 || e.getX(index) > v.getWidth()
                        || e.getY(index) < 0 || e.getY(index) > v.getHeight()) releaseTrigger();
            }
            return true;
        });
        center = button(controls, "تنظیم مرکز · ۲ ثانیه", this::beginCenter);
        // Both buttons release the trigger first, so a held shot does not carry over into a start
        // or pause command.
        primary = button(controls, "شروع بازی", () -> { releaseTrigger(); input.start(); });
        pause = button(controls, "توقف بازی", () -> { releaseTrigger(); input.pause(); });
        button(controls, "قطع اتصال و تغییر آدرس", this::disconnect);

        instructions = Ui.text(this, rotationSensor == null
                ? "این گوشی ژیروسکوپ ندارد؛ برای تفنگ کابوی‌ها یک گوشی دارای ژیروسکوپ انتخاب کن."
                : "هر دو گوشی باید به یک وای‌فای یا هات‌اسپات وصل باشند.\n\nگوشی را مثل کنترل تلویزیون بگیر: صفحه رو به بالا و لبهٔ بالایی به سمت هدف. در گوشی بازی نمایش را شروع کن؛ سپس «تنظیم مرکز» را بزن و تا پایان شمارش، گوشی تفنگ و نگاهت را به یک جهت بگیر.\n\nماشه را برای شلیک نگه دار. نشانِ روی صفحه می‌تواند محل گوشی را در دوربین مشخص کند؛ جهت تفنگ با تنظیم مرکز آماده می‌شود.", 14, Ui.MUTED, false);
        Ui.gap(page, 16); page.addView(instructions);
        connect.setEnabled(true);
    }

    /**
     * Adds an 8 dp gap, then a full-width button 49 dp high that runs action on each click.
     */
    private Button button(LinearLayout parent, String text, Runnable action) {
        Ui.gap(parent, 8);
        Button result = Ui.button(this, text, true);
        parent.addView(result, new LinearLayout.LayoutParams(-1, Ui.dp(this, 49)));
        result.setOnClickListener(v -> action.run());
        return result;
    }

    /**
     * The old client is closed before it is replaced, and held input and centring are cleared so
     * nothing from the previous link leaks into the new one. connectAt marks the start of the
     * seven-second waiting message in update.
     */
    private void openClient(String encodedAddress, String code) throws Exception {
        if (client != null) client.close(); client = null;
        releaseTrigger(); input.release(); centering = false;
        network = new PhoneNetwork(this);
        client = new PhoneLink.Client(encodedAddress, 38742, code, input, network); connectAt = PhoneLink.now();
    }

    private void connect() {
        try {
            String encoded = PhoneProtocol.digits(address.getText().toString());
            String code = PhoneProtocol.digits(pin.getText().toString());
            // localAddress and codeKey are called only for their checks. If either one, register
            // or openClient throws, the exception message goes to status, and lastAddress, lastPin
            // and reconnect keep their old values.
            PhoneProtocol.localAddress(encoded); PhoneProtocol.codeKey(code); register(); openClient(encoded, code);
            lastAddress = encoded; lastPin = code; reconnect = true;
            getSharedPreferences("phone-gun", MODE_PRIVATE).edit().putString("address", encoded).apply();
            InputMethodManager method = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (method != null) method.hideSoftInputFromWindow(pin.getWindowToken(), 0);
            pin.clearFocus(); update();
        } catch (Exception failure) { status.setText(failure.getMessage()); }
    }

    /**
     * Unregistering first keeps the listener from being added twice when both connect and onResume
     * call this; 10000 is the sampling period in microseconds, that is 10 ms.
     */
    private void register() {
        if (rotationSensor != null) {
            sensors.unregisterListener(this);
            sensors.registerListener(this, rotationSensor, 10000);
        }
    }

    /**
     * Also clears reconnect, so a later onResume does not reopen the link.
     */
    private void disconnect() {
        setArMode(false);
        reconnect = false; centering = false; input.release(); if (client != null) client.close(); client = null; releaseTrigger();
        form.setVisibility(View.VISIBLE); controls.setVisibility(View.GONE);
        status.setText("آدرس و کد را وارد کن");
        networkInfo.setVisibility(View.VISIBLE);
        networkInfo.setText("نسخهٔ ۰.۴.۰ را روی هر دو گوشی نصب کن.");
        connect.setText("وصل شدن به بازی");
    }

    /**
     * Checks trigger for null because openClient and the touch paths can call this before or after
     * the button exists; it restores the idle colour.
     */
    private void releaseTrigger() {
        triggerPointer = -1;
        held = false; input.trigger(false);
        if (trigger != null) trigger.setBackground(Ui.round(0xFF347D68, 30, this));
    }

    /**
     * Ignored without a fresh client or while the phase is 0; update completes the countdown two
     * seconds later.
     */
    private void beginCenter() {
        if (client == null || !client.fresh() || client.state.phase == 0) return;
        releaseTrigger(); input.beginCenter(); centering = true;
        centerAt = PhoneLink.now() + 2000L;
    }

    private void update() {
        if (client == null) return;
        boolean connected = client.fresh();
        PhoneLink.State server = client.state;
        long now = PhoneLink.now();
        // setArMode runs first because switching modes itself releases the trigger and cancels
        // centring.
        setArMode(connected && server.ar);
        center.setVisibility(View.VISIBLE);
        form.setVisibility(connected ? View.GONE : View.VISIBLE);
        controls.setVisibility(connected ? View.VISIBLE : View.GONE);
        connect.setText("تلاش دوباره با این آدرس و کد");
        networkInfo.setVisibility(connected && server.ar ? View.GONE : View.VISIBLE);
        networkInfo.setText("نمایشگر: " + lastAddress + "  ·  نسخهٔ ۰.۴.۰\n"
                + (network == null ? "" : network.description));
        // Release the trigger whenever shooting is not currently possible.
        if (!connected || server.phase != 2 || !server.centered || !input.sensorReady()) releaseTrigger();
        // Losing the link or the sensor cancels centring with release() instead of letting it
        // complete with finishCenter.
        if (centering && (!connected || !input.sensorReady())) { centering = false; input.release(); }
        if (centering && now >= centerAt) { centering = false; input.finishCenter(); center.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); }

        boolean ready = connected && server.cowboy && input.sensorReady();
        String phoneStatus;
        // Messages are chosen in priority order: a stopped client's error, then a rejection of
        // type 1 or 2 received in the last 3 s, then a link lost after an acknowledgement, then a
        // handshake without acknowledged control data, then a waiting message that changes after 7
        // s.
        if (!connected) {
            if (!client.running()) {
                phoneStatus = client.error.isEmpty() ? "ارتباط متوقف شد؛ «تلاش دوباره» را بزن." : client.error;
            } else if (now - client.rejectionAt < 3000L
                    && client.rejection == 1) {
                phoneStatus = "پاسخ رد اتصال دریافت شد؛ کد هشت‌رقمی فعلی گوشی نمایشگر را دوباره وارد کن.";
            } else if (now - client.rejectionAt < 3000L
                    && client.rejection == 2) {
                phoneStatus = "نمایشگر به یک تفنگ دیگر وصل است؛ در نمایشگر «کد تازه و اتصال دوباره» را بزن.";
            } else if (client.lastAck > 0) {
                phoneStatus = "ارتباط قطع شد؛ شلیک متوقف است. صفحهٔ بازی و شبکه را بررسی کن؛ تلاش دوباره ادامه دارد.";
            } else if (client.handshakeAt > 0) {
                phoneStatus = "کد تأیید شد، اما دادهٔ کنترل تأیید نمی‌شود؛ شبکه را بررسی و دوباره وصل شو.";
            } else {
                phoneStatus = now - connectAt < 7000L
                        ? "در حال اتصال… هنوز پاسخی از بازی تأیید نشده است."
                        : "هنوز پاسخی نیست. هر دو برنامه نسخهٔ ۰.۴.۰ باشند؛ صفحهٔ نمایشگر باز بماند. آدرس فعلی را بررسی کن و اگر لازم شد هات‌اسپات را امتحان کن.";
            }
        } else if (!server.cowboy) phoneStatus = "حالت بازی هماهنگ نیست؛ در هر دو گوشی برنامهٔ کابوی‌ها را باز کن.";
        else if (rotationSensor == null) phoneStatus = "✓ اتصال برقرار است؛ این گوشی ژیروسکوپ لازم برای تفنگ را ندارد.";
        else if (!input.sensorReady()) phoneStatus = "✓ اتصال برقرار است؛ منتظر حسگر حرکت گوشی…";
        else if (server.phase == 0) phoneStatus = "✓ متصل · حالا در گوشی نمایشگر حالت با عینک یا بدون عینک را انتخاب کن.";
        else if (!server.centered) phoneStatus = "مبل را در نمایشگر تأیید کن؛ سپس «تنظیم مرکز» را بزن.";
        else phoneStatus = "✓ تفنگ آماده است · رفت‌وبرگشت شبکه: " + client.rtt + " ms";
        status.setText(phoneStatus);
        score.setText(!connected ? "" : server.phase == 0
                ? "منتظر انتخاب نمایش در گوشی بازی"
                : "کابوی‌ها " + server.kills + " / " + server.target
                + "  ·  مرحله " + server.level + "\nتیر خورده " + server.damage + " / ۲۰  ·  امتیاز " + server.score);
        trigger.setEnabled(ready && server.phase == 2 && server.centered && !centering);
        trigger.setText(centering ? "نشانه را ثابت بگیر" : server.phase != 2 ? "منتظر شروع بازی"
                : held ? "شلیک!" : "ماشه · شلیک");
        center.setEnabled(ready && server.phase != 0 && !centering);
        // The remaining milliseconds are rounded up to whole seconds, with a minimum of 1. For
        // example, 1500 ms left gives (1500 + 999) / 1000 = 2, and a value at or below zero shows
        // 1.
        center.setText(centering ? "تنظیم مرکز تا " + Math.max(1, (centerAt - now + 999) / 1000) + " ثانیه…" : "تنظیم مرکز · ۲ ثانیه");
        primary.setText(server.phase == 4 ? "مرحلهٔ بعد"
                : server.phase == 5 ? "تلاش دوباره"
                : server.phase == 3 ? "ادامهٔ بازی" : "شروع بازی");
        // Start or continue is offered only when the server reports centred and the phase is
        // neither 0 nor 2.
        primary.setEnabled(ready && server.centered && server.phase != 0
                && server.phase != 2 && !centering);
        pause.setEnabled(ready && server.phase == 2);
    }

    private void setArMode(boolean enabled) {
        // The early return matters because update calls this every tick; without it, centring and
        // input would be reset 10 times a second.
        if (arMode == enabled) return;
        arMode = enabled;
        // Never allow a shot to survive changing the rendering mode.
        releaseTrigger(); input.release(); centering = false;
        marker.setVisibility(enabled ? View.VISIBLE : View.GONE);
        title.setVisibility(enabled ? View.GONE : View.VISIBLE);
        instructions.setVisibility(enabled ? View.GONE : View.VISIBLE);
        center.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // AR mode compacts the page by shrinking padding, text sizes and trigger height so the
        // marker fits above the controls.
        int padding = Ui.dp(this, enabled ? 10 : 18);
        page.setPadding(padding, enabled ? 0 : padding, padding, padding);
        score.setTextSize(enabled ? 13 : 16);
        status.setTextSize(enabled ? 12 : 15);
        trigger.setTextSize(enabled ? 23 : 32);
        trigger.getLayoutParams().height = Ui.dp(this, enabled ? 105 : 200);
        trigger.requestLayout();
        // In AR mode brightness is forced to 0.85 and the system bars are hidden in sticky
        // immersive mode; leaving AR mode hands brightness back to the system.
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = enabled ? 0.85f : android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
        getWindow().getDecorView().setSystemUiVisibility(enabled
                ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        root.requestLayout();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // event.timestamp uses the elapsedRealtimeNanos base, so this gives the sample's age in
        // ms, clamped at 0. Subtracting the age from PhoneLink.now gives the sample time on the
        // PhoneLink clock; an event 12 ms old is stamped now − 12.
        long eventAge = Math.max(0, (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000);
        input.motion(event.values, event.accuracy, PhoneLink.now() - eventAge);
    }

    @Override public void onAccuracyChanged(Sensor ignored, int accuracy) {}

    @Override protected void onResume() {
        super.onResume(); active = true; register();
        // lastPin is set together with lastAddress in connect, so both are present whenever this
        // branch runs.
        if (reconnect && lastAddress != null) {
            try { openClient(lastAddress, lastPin); }
            catch (Exception failure) { status.setText("برای ادامه دوباره وصل شو."); }
        }
        handler.post(tick);
    }

    @Override protected void onPause() {
        // The client is closed but reconnect stays set, so onResume opens a new client with the
        // saved address and code.
        active = false; handler.removeCallbacks(tick); centering = false; releaseTrigger(); input.release();
        if (sensors != null) sensors.unregisterListener(this);
        if (client != null) client.close(); super.onPause();
    }

    @Override protected void onDestroy() {
        // onPause has normally closed the client already; closing here covers a client that is
        // still set.
        if (client != null) client.close(); super.onDestroy();
    }
}
