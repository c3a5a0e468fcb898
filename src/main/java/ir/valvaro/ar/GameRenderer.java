/*
 * Runs the game one GL frame at a time. It updates the ARCore session, finds an upward-facing
 * plane to anchor the cake on, and builds an aim ray in the cake's local space. It then steps the
 * engine, fires spray or swat, draws, and publishes HUD state. Placement, tracking and the anchor
 * are owned by onDrawFrame, while tap, aim, pause and session are set through fields and small
 * methods between frames. When a GameInput is given, a second phone acts as the gun: phoneInput
 * turns its samples into spray, swat, start and pause, and the ray comes from that phone's tracked
 * pose. Preview mode replaces ARCore with a fixed camera and starts with the cake placed.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives ARCore tracking, cake placement and the game loop for each GL frame.
 */
final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Callbacks made from inside the renderer. Update receives throttled HUD snapshots, and effect
     * receives the engine's spray or swat result with swat true for the latter. Failure receives a
     * message after surface setup or a frame throws.
     */
    interface Listener {
        void update(Hud hud);
        void effect(int type, boolean swat);
        void failure(String message);
    }

    /**
     * Snapshot copied from the renderer and engine at publish time, so the listener never reads
     * live fields. phoneReady is reported as true whenever no gun phone is in use.
     */
    static final class Hud {
        final int state;
        final int level;
        final int damage;
        final int penalty;
        final long kills;
        final long target;
        final long score;
        final boolean placed;
        final boolean tracking;
        final boolean paused;
        final boolean phoneReady;
        final String message;

        Hud(GameRenderer renderer, String message) {
            state = renderer.game.state;
            level = renderer.game.level;
            damage = renderer.game.damage;
            penalty = renderer.game.penalty;
            kills = renderer.game.kills;
            target = renderer.game.target;
            score = renderer.game.score;
            placed = renderer.placed;
            tracking = renderer.tracking;
            paused = renderer.userPaused;
            phoneReady = !renderer.phone || renderer.phoneReady;
            this.message = message;
        }
    }

    final GameEngine game = new GameEngine(System.nanoTime());
    /**
     * Volatile, so a write from another thread is visible to the next frame.
     */
    volatile int displayRotation;
    volatile boolean sprayHeld;
    volatile boolean userPaused;
    volatile boolean modal;
    volatile Session session;

    private final boolean preview;
    private final Listener listener;
    private final GameInput input;
    private final boolean phone;
    private final ArGunControl gun = new ArGunControl();
    private final GlScene gl = new GlScene();
    private final GameScene scene = new GameScene(gl);
    private final ArGunScene phoneScene = new ArGunScene(gl);
    /**
     * Scratch matrices reused every frame. Root is the cake's model matrix: the anchor pose in AR,
     * identity in preview. Origin and direction hold the aim ray in cake-local space.
     */
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final float[] root = new float[16];
    private final float[] inverse = new float[16];
    private final float[] vp = new float[16];
    private final float[] invVp = new float[16];
    private final float[] near = new float[4];
    private final float[] far = new float[4];
    private final float[] origin = new float[3];
    private final float[] direction = new float[3];

    private int width = 1;
    private int height = 1;
    /**
     * A negative tapX means no tap is pending; the frame resets it to -1 once the tap has been
     * tried.
     */
    private float tapX = -1f;
    private float tapY;
    /**
     * Normalised screen coordinates from 0 to 1, read only by ray() in preview.
     */
    volatile float aimX = 0.5f;
    volatile float aimY = 0.5f;
    private boolean placed;
    private boolean tracking;
    private boolean swatPending;
    private boolean phoneReady;
    private Anchor anchor;
    private long lastNanos;
    private float hudClock;
    private boolean failed;

    GameRenderer(boolean preview, Listener listener, GameInput input) {
        this.preview = preview;
        this.listener = listener;
        this.input = input;
        this.phone = input != null;
        // Preview counts as placed from the start, so the plane search never runs.
        placed = preview;
        Matrix.setIdentityM(root, 0);
    }

    void tap(float x, float y) {
        tapX = x;
        tapY = y;
    }

    void swat() {
        // The request is dropped unless play is possible right now; otherwise the next frame
        // consumes it once.
        if (placed && tracking && !userPaused) swatPending = true;
    }

    void start(boolean next) {
        // Starting is refused until the cake is placed and tracked, the gun is ready when one is
        // used, and no round is running. With next true the level advances by one, for example
        // from 3 to 4; false replays the same level.
        if (!placed || !tracking || (phone && !phoneReady) ||
                game.state == GameEngine.PLAYING) return;
        game.start(next ? game.level + 1 : game.level, next);
        userPaused = false;
        sprayHeld = false;
        swatPending = false;
        // A value above 0.10 makes the next publish send a HUD update at once.
        hudClock = 1f;
    }

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        try {
            gl.create(false);
            scene.create();
            if (phone) phoneScene.create();
            failed = false;
            // A zero lastNanos makes the first frame's dt 0 instead of the time since an old
            // frame.
            lastNanos = 0L;
        } catch (Exception error) {
            failed = true;
            listener.failure("آماده‌سازی صحنه انجام نشد: " +
                    error.getClass().getSimpleName());
        }
    }

    /**
     * The size feeds display geometry, the placement hit test position and the preview aspect
     * ratio.
     */
    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override public void onDrawFrame(GL10 unused) {
        // After a failure the gun phone still receives state, marked as paused, but nothing is
        // drawn.
        if (failed) {
            if (phone) input.publishAr(game, gun.tool, true, false);
            return;
        }
        long now = System.nanoTime();
        // dt is measured in seconds and capped at 0.05. For example, a 200 ms stall still advances
        // the engine by only 50 ms.
        float dt = lastNanos == 0L ? 0f : Math.min(.05f, (now - lastNanos) / 1000000000f);
        lastNanos = now;
        GLES20.glClearColor(.93f, .95f, .91f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Tracking is cleared every frame and set again only once a usable camera pose is reached.
        tracking = false;
        if (phone) phoneScene.tracked = false;

        try {
            float light = 1f;
            if (preview) {
                // Fixed preview camera at (0, 1.35, 2.05) looking at (0, .35, 0) with a 49 degree
                // field of view and the same clip planes as AR.
                Matrix.setLookAtM(view, 0, 0f, 1.35f, 2.05f, 0f, .35f, 0f,
                        0f, 1f, 0f);
                Matrix.perspectiveM(projection, 0, 49f, width / (float) height,
                        .03f, 30f);
                Matrix.setIdentityM(root, 0);
                tracking = true;
            } else {
                Session activeSession = session;
                if (activeSession == null) {
                    phoneInput(false);
                    publish(dt, "در حال آماده‌سازی دوربین…");
                    return;
                }
                // Display geometry and the camera texture are set before update, which writes the
                // camera image into that texture.
                activeSession.setDisplayGeometry(displayRotation, width, height);
                activeSession.setCameraTextureName(gl.texture());
                Frame frame = activeSession.update();
                gl.camera(frame);
                Camera camera = frame.getCamera();
                // Without camera tracking, held input is dropped and the frame returns before any
                // game update or scene draw.
                if (camera.getTrackingState() != TrackingState.TRACKING) {
                    sprayHeld = false;
                    swatPending = false;
                    phoneInput(false);
                    publish(dt, "بازی مکث شده؛ گوشی را آرام به محیط بگیر تا ردیابی برگردد.");
                    return;
                }
                camera.getViewMatrix(view, 0);
                camera.getProjectionMatrix(projection, 0, .03f, 30f);
                tracking = true;
                if (phone) phoneScene.track(frame, view, projection);
                // Light is clamped to the range .8 to 1.15; for example, an intensity of .5 gives
                // .8.
                if (frame.getLightEstimate().getState() == LightEstimate.State.VALID) {
                    light = Math.max(.8f, Math.min(1.15f,
                            frame.getLightEstimate().getPixelIntensity()));
                }
                gl.begin(view, projection, light);
                if (!placed) {
                    // The reticle position comes from a hit test at the screen centre horizontally
                    // and 56% of the way down.
                    HitResult estimate = ground(frame, width * .5f, height * .56f,
                            camera.getPose());
                    // A tap is consumed whether or not it hits a plane, so a miss needs a new tap.
                    if (tapX >= 0f) {
                        HitResult tap = ground(frame, tapX, tapY, camera.getPose());
                        tapX = -1f;
                        if (tap != null) {
                            anchor = tap.createAnchor();
                            placed = true;
                        }
                    }
                    if (!placed) {
                        phoneInput(false);
                        if (estimate != null) {
                            estimate.getHitPose().toMatrix(root, 0);
                            gl.reticle(root);
                        }
                        publish(dt, estimate == null ?
                                "گوشی را آرام رو به زمین حرکت بده تا سطح شناسایی شود." :
                                "محل حلقه را لمس کن تا کیک روی زمین یا میز قرار بگیرد.");
                        return;
                    }
                }
                // A lost anchor clears tracking, which also makes swat and start refuse until it
                // returns.
                if (anchor == null || anchor.getTrackingState() != TrackingState.TRACKING) {
                    tracking = false;
                    sprayHeld = false;
                    swatPending = false;
                    phoneInput(false);
                    publish(dt, "جای کیک هنوز پیدا نیست؛ دوربین را به محل کیک برگردان.");
                    return;
                }
                anchor.getPose().toMatrix(root, 0);
            }
            // Gun input is read before the ray so this frame's phone pose and readiness decide
            // where the ray comes from.
            phoneInput(true);
            if (phone && phoneReady) {
                ArGunMath.localRay(root, phoneScene.pose, phoneScene.height,
                        origin, direction);
            } else {
                ray();
            }
            // Heading of the ray origin around the cake's vertical axis: an origin at x 0, z 1
            // gives 0, and one at x 1, z 0 gives pi/2.
            game.focusAngle = (float) Math.atan2(origin[0], origin[2]);
            // The engine advances only when not paused and the gun, if used, is ready; otherwise
            // pending input is discarded.
            if (!userPaused && (!phone || phoneReady)) {
                game.update(dt);
                // Spray repeats every frame while held, limited by the engine's sprayClock.
                if (sprayHeld && game.state == GameEngine.PLAYING &&
                        game.sprayClock <= 0f) {
                    // The distance is measured before the spray, so a bug this shot hits still
                    // counts toward it.
                    float shot = aimDistance();
                    listener.effect(game.spray(origin, direction), false);
                    if (phone) phoneScene.fire(false, shot);
                }
                if (swatPending) {
                    swatPending = false;
                    if (game.state == GameEngine.PLAYING && game.swatClock <= 0f) {
                        float shot = aimDistance();
                        listener.effect(game.swat(origin, direction), true);
                        if (phone) phoneScene.fire(true, shot);
                    }
                }
            } else {
                sprayHeld = false;
                swatPending = false;
            }
            // Preview frames reach this point without the earlier begin; AR frames call it a
            // second time.
            gl.begin(view, projection, light);
            scene.draw(game, root);
            if (phone && phoneReady) phoneScene.draw(dt, aimDistance());
            // While playing, the message depends on whether the ray currently hits the cake.
            String message = userPaused ? "بازی مکث شده" :
                    game.state == GameEngine.READY ?
                            "کیک آماده است؛ کمی عقب برو و شروع را بزن." :
                            game.state == GameEngine.PLAYING ?
                                    (game.rayCake(origin, direction) < Float.POSITIVE_INFINITY ?
                                            "نشانه روی کیک است؛ اسپری جریمه دارد!" :
                                            "حشرهٔ پرنده را با اسپری هدف بگیر.") : "";
            // Gun-phone messages replace the general ones when the gun is not ready or the round
            // has not started.
            if (phone && !phoneReady) message =
                    "نشان و لبهٔ بالای گوشی دوم در کادر باشد؛ گوشی تفنگ را ثابت بگیر و دوربین را کمی جابه‌جا کن.";
            else if (phone && game.state == GameEngine.READY) message =
                    "گوشی پیدا شد؛ لبهٔ بالایی را به هدف بگیر و شروع را بزن.";
            publish(dt, message);
        } catch (CameraNotAvailableException error) {
            failed = true;
            listener.failure("دوربین در دسترس نیست. دوباره وارد بازی شو.");
        } catch (Exception error) {
            failed = true;
            listener.failure("اجرای صحنه متوقف شد: " +
                    error.getClass().getSimpleName());
        }
    }

    /**
     * Clears input and the gun state. phoneReady becomes false, so start and engine updates wait
     * until the gun phone is tracked again.
     */
    void suspend() {
        sprayHeld = false;
        swatPending = false;
        gun.reset();
        phoneReady = false;
        if (phone) phoneScene.clear();
    }

    /**
     * Called once per frame that returns or draws, with frameTracked true only when the cake pose
     * is known.
     */
    private void phoneInput(boolean frameTracked) {
        if (!phone) return;
        GameInput.Sample sample = input.sample();
        // Readiness needs a tracked frame, the phone pose tracked this frame and a fresh sample.
        phoneReady = frameTracked && phoneScene.tracked && sample.fresh();
        // The fifth argument tells the gun whether firing is allowed: playing, not paused and no
        // modal open.
        gun.update(sample.packet, sample.generation, sample.fresh(), phoneReady,
                game.state == GameEngine.PLAYING && !userPaused && !modal,
                sample.start, sample.pause);
        // Losing the gun pauses a round in progress.
        if (!phoneReady) {
            gun.disarm();
            phoneScene.clear();
            if (game.state == GameEngine.PLAYING) userPaused = true;
        }
        if (gun.pause && game.state == GameEngine.PLAYING) {
            userPaused = true;
            gun.disarm();
        }
        // Start resumes a paused round, or otherwise begins the next level after WON and the same
        // level in any other state.
        if (gun.start && phoneReady && !modal) {
            if (game.state == GameEngine.PLAYING) {
                userPaused = false;
            } else {
                start(game.state == GameEngine.WON);
            }
            gun.disarm();
        }
        // Tool 0 sprays every frame while held; tool 1 swats once per press.
        sprayHeld = phoneReady && !userPaused && !modal && gun.tool == 0 && gun.held;
        swatPending = phoneReady && !userPaused && !modal && gun.tool == 1 && gun.pressed;
    }

    /**
     * Nearest hit along the aim ray, from the cake or any live bug tested with radius .08, capped
     * at 3 and floored at .04. For example, a ray that hits nothing gives 3.
     */
    private float aimDistance() {
        float result = Math.min(3f, game.rayCake(origin, direction));
        for (GameEngine.Bug bug : game.bugs) if (bug.state != GameEngine.DEAD) {
            result = Math.min(result, GameEngine.rayBug(origin, direction, bug, .08f));
        }
        return Math.max(.04f, result);
    }

    /**
     * Returns the first hit that lands inside a tracked upward-facing plane's polygon, lies
     * between .25 and 6 from the camera and sits below the camera; otherwise it returns null.
     */
    private HitResult ground(Frame frame, float x, float y, Pose cameraPose) {
        List<HitResult> hits = frame.hitTest(x, y);
        for (HitResult hit : hits) {
            Trackable target = hit.getTrackable();
            if (target instanceof Plane &&
                    ((Plane) target).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                    ((Plane) target).isPoseInPolygon(hit.getHitPose()) &&
                    ((Plane) target).getTrackingState() == TrackingState.TRACKING &&
                    hit.getDistance() > .25f && hit.getDistance() < 6f &&
                    cameraPose.ty() > hit.getHitPose().ty()) return hit;
        }
        return null;
    }

    /**
     * Unprojects the near and far clip points through the inverse view-projection, then moves them
     * into cake-local space and normalises the difference. AR aims at the screen centre. Preview
     * maps the aim point, so aimX .75 and aimY .25 give nx .5 and ny .5, with y flipped.
     */
    private void ray() {
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        Matrix.invertM(invVp, 0, vp, 0);
        float nx = preview ? aimX * 2f - 1f : 0f;
        float ny = preview ? 1f - aimY * 2f : 0f;
        Matrix.multiplyMV(near, 0, invVp, 0, new float[]{nx, ny, -1f, 1f}, 0);
        Matrix.multiplyMV(far, 0, invVp, 0, new float[]{nx, ny, 1f, 1f}, 0);
        for (int i = 0; i < 3; i++) {
            near[i] /= near[3];
            far[i] /= far[3];
        }
        // w is reset to 1 after the perspective divide so the inverse root applies its
        // translation.
        near[3] = far[3] = 1f;
        Matrix.invertM(inverse, 0, root, 0);
        float[] localNear = new float[4];
        float[] localFar = new float[4];
        Matrix.multiplyMV(localNear, 0, inverse, 0, near, 0);
        Matrix.multiplyMV(localFar, 0, inverse, 0, far, 0);
        float length = 0f;
        for (int i = 0; i < 3; i++) {
            origin[i] = localNear[i];
            direction[i] = localFar[i] - localNear[i];
            length += direction[i] * direction[i];
        }
        length = (float) Math.sqrt(length);
        for (int i = 0; i < 3; i++) direction[i] /= length;
    }

    /**
     * Gun state is pushed on every call. The HUD is sent only once accumulated dt passes 0.10
     * seconds, about ten times a second.
     */
    private void publish(float dt, String message) {
        if (phone) input.publishAr(game, gun.tool, userPaused, phoneReady);
        hudClock += dt;
        if (hudClock > .10f) {
            hudClock = 0f;
            listener.update(new Hud(this, message));
        }
    }
}
