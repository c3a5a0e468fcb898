/*
 * Runs each GL frame of an ARCore shooting game. Each frame updates the session and guides the
 * user through anchoring a room frame on a floor plane and placing every sofa volume in it. After
 * that it runs the game, aiming either from the device camera (single mode) or from a remote
 * controller sample. UI callbacks such as tap, adjust and confirm only set fields, and onDrawFrame
 * consumes them on the next frame; once confirmed is true, every editing method returns early.
 * Each drawn frame ends in finishFrame, which publishes state to the phone link host and refreshes
 * the HUD when the clock counter allows. Errors go to fail, which latches failed so later frames
 * only publish and return.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Its fields are written by the public methods and read by onDrawFrame, which holds the whole
 * per-frame flow from camera update to HUD refresh.
 */
final class CowboyRenderer implements GLSurfaceView.Renderer {
    private final static float CLEAR=.07f;
    private final Context context;
    private final Listener listener;
    /**
     * Locked when the room anchor is created or a sofa is placed, and its value also remaps tap
     * coordinates in ground.
     */
    final CameraZoom zoom=new CameraZoom();
    final CowboyGame game=new CowboyGame(System.nanoTime());
    private final GlScene gl=new GlScene();
    private final CowboyScene scene=new CowboyScene(gl);
    private final boolean wantStereo;
    private final GameInput input;
    private final ControllerAim aim=new ControllerAim();
    private final RemoteActions commands=new RemoteActions();
    final LocalTrigger localTrigger=new LocalTrigger();
    private final ArGunScene marker=new ArGunScene(gl);
    private final VrPanel hudPanel=new VrPanel(960,110);
    private final VrPanel noticePanel=new VrPanel(960,120);
    private final CowboyAudio audio;
    private final CowboyStereo warp;
    /**
     * Incremented whenever props must be re-rolled, so populateProps receives a different seed
     * each time.
     */
    private long propSeed=0xF0L;
    private final float[] view=new float[16];
    private final float[] projection=new float[16];
    private final float[] root=new float[16];
    private final float[] inverse=new float[16];
    private final float[] identity=new float[16];
    private final float[] panel=new float[16];
    /**
     * player, origin and direction are in room coordinates; these defaults hold only until the
     * first tracked frame overwrites them.
     */
    private float[] player=new float[]{0,1.4f,2};
    private float[] origin=new float[]{0,1,2};
    private float[] direction=new float[]{0,0,-1};
    /**
     * World-space translation of the first measuring tap; it is converted into room coordinates
     * only when the second tap arrives.
     */
    private float[] measureFirst;
    /**
     * Assigned from outside; onDrawFrame reads it once per frame into a local so the frame uses
     * one consistent session.
     */
    volatile Session session;
    private boolean propsEnabled;
    private boolean propsAttempted;
    final boolean single;
    private boolean stereo;
    private boolean paused=true;
    private boolean tracking;
    private boolean ready;
    private boolean failed;
    private boolean suspended;
    /**
     * Once true, the setup phase is over and adjust, preset, measure, replace and the other
     * editing calls are ignored.
     */
    private boolean confirmed;
    private int width=1;
    private int height=1;
    volatile int displayRotation;
    /**
     * A negative tapX means no pending tap; tap stores coordinates and the frame consumes them and
     * resets this to -1.
     */
    private float tapX=-1;
    private float tapY;
    /**
     * Seconds accumulated since the last HUD refresh; editing calls set it to 1 to force a refresh
     * on the next frame.
     */
    private float clock;
    private float rotationDegrees;
    private long lastTime;
    private long cameraTimestamp;
    /**
     * nanoTime at which the camera frame timestamp last changed, used to detect a frozen camera
     * feed.
     */
    private long cameraUpdated;
    private float flash;
    private int sofaIndex;
    /**
     * 0 means not measuring, 1 waits for the first edge point, 2 waits for the second.
     */
    private int measureStep;
    private int lastHits;
    /**
     * Incremented whenever the selected object or its placement changes, and copied into every Hud
     * so listeners can detect edits.
     */
    private int editRevision;
    private String message="دوربین را آرام رو به زمین جلوی شیء بگیر";
    private Anchor anchor;
    /**
     * Room frame expressed relative to the anchor; the room transform is the anchor pose composed
     * with this offset.
     */
    private Pose anchorOffset=Pose.IDENTITY;
    /**
     * Input is created only for two-device play and warp only when stereo is requested; stereo
     * itself stays off until confirm.
     */
    CowboyRenderer(Context ctx,boolean stereoRequested,boolean singlePlay,boolean enableProps,
                   int targetCount,long nativeContext,
                   CowboyAudio cowboyAudio,
                   Listener changes){
        single=singlePlay;
        propsEnabled=enableProps;context=ctx.getApplicationContext();
        audio=cowboyAudio;game.room.count(targetCount);
        // Clears the placed flag on every sofa so each one must be placed again in this session.
        for(SofaVolume item:game.room.sofas)item.placed=false;game.room.invalidate();
        wantStereo=stereoRequested;listener=changes;
        input=single?null:new GameInput(ctx,true);
        warp=stereoRequested?new CowboyStereo(nativeContext,
                ViewerProfile.get(ctx).toByteArray()):null;
        android.opengl.Matrix.setIdentityM(root,0);
        android.opengl.Matrix.setIdentityM(identity,0);
    }
    private SofaVolume sofa(){
        return game.room.sofas.get(sofaIndex);
    }
    /**
     * Only single mode uses the local trigger; in two-device mode triggers come from the remote
     * sample.
     */
    void trigger(boolean pressed){
        if(single)localTrigger.set(pressed);
    }
    /**
     * Re-rolls props with a new seed around the player and marks them attempted, so the frame loop
     * does not populate them again.
     */
    void arrangeProps(){
        if(confirmed)return;
        propSeed++;game.room.populateProps(player,propSeed);
        propsEnabled=true;propsAttempted=true;clock=1;
    }
    /**
     * Clearing props and the attempted flag lets the frame loop repopulate with the current seed
     * whenever props are enabled again.
     */
    void toggleProps(){
        if(confirmed)return;
        propsEnabled=!propsEnabled;game.room.props.clear();propsAttempted=false;
        game.room.invalidate();clock=1;
    }
    /**
     * Accepted only while measuring or while the current sofa is unplaced; coordinates are view
     * pixels.
     */
    void tap(float x,float y){if(!confirmed&&(measureStep>0||!sofa().placed)){tapX=x;tapY=y;}}
    /**
     * values layout: 0-2 go to set, 3-5 are offsets, 6-8 are pitch, turn and roll, and 9 is seat
     * height clamped to [0.2, box height after set]. For example, with height 0.9, values[9]=1.5
     * gives 0.9 and values[9]=0.1 gives 0.2. The whole call is dropped for any other target, a
     * length other than 10, or any NaN or infinite value.
     */
    void adjust(int target,float[] values){
        if(confirmed||target!=sofaIndex||values.length!=10)return;
        for(float value:values)if(!Float.isFinite(value))return;
        SofaVolume box=sofa();
        box.set(values[0],values[1],values[2]);
        box.seatHeight=Math.max(.2f,Math.min(box.height,values[9]));
        box.offsetX=values[3];box.offsetY=values[4];box.offsetZ=values[5];
        box.pitch=values[6];box.turn=values[7];box.roll=values[8];
        // Props are cleared and marked unattempted so the frame loop re-rolls them against the
        // changed box.
        box.updatePlacement();game.room.props.clear();propsAttempted=false;
        game.room.invalidate();
    }
    /**
     * Reapplies the box's own preset and zeroes every rotation and offset.
     */
    void resetBox(){
        if(confirmed)return;SofaVolume box=sofa();
        SofaPreset.apply(box,box.preset);box.roll=0;box.turn=0;
        box.pitch=0;box.offsetZ=0;box.offsetY=0;box.offsetX=0;box.updatePlacement();
        game.room.invalidate();editRevision++;clock=1;
    }
    void zoom(float value){zoom.set(value);clock=1;}
    void preset(int target,int value){
        if(confirmed||target!=sofaIndex)return;SofaVolume box=sofa();
        SofaPreset.apply(box,value);game.room.props.clear();propsAttempted=false;
        game.room.invalidate();editRevision++;clock=1;
    }
    /**
     * Toggles measuring on or off; clearing tapX drops any tap queued before the toggle.
     */
    void measure(){
        if(confirmed)return;
        measureStep=measureStep>0?0:1;measureFirst=null;tapX=-1;clock=1;
    }
    /**
     * Requires a live anchor, tracking, no measuring, and the current sofa placed. Before the last
     * sofa it only advances the index. On the last one it also needs every sofa placed; it then
     * turns stereo on if requested and starts paused.
     */
    void confirm(){
        if(measureStep>0)return;
        if(anchor==null||!tracking||!sofa().placed){
            return;
        }
        if(sofaIndex<game.room.sofas.size()-1){
            sofaIndex++;editRevision++;clock=1;return;
        }
        for(SofaVolume item:game.room.sofas)if(!item.placed)return;
        confirmed=true;stereo=wantStereo;paused=true;game.room.invalidate();clock=1;
    }
    void previous(){
        if(confirmed||sofaIndex==0)return;
        measureStep=0;
        sofaIndex--;editRevision++;clock=1;
    }
    /**
     * Keeps the anchor but marks the current sofa unplaced, so the next floor tap places it again.
     */
    void replace(){
        if(confirmed)return;
        measureStep=0;
        sofa().placed=false;game.room.props.clear();propsAttempted=false;
        game.room.invalidate();editRevision++;clock=1;
    }
    /**
     * During play this toggles pause; otherwise it starts a level. A win advances the level and
     * passes true, so WON at level 2 calls start(3,true) and LOST at level 2 calls start(2,false).
     */
    void action(){
        localTrigger.reset();
        if(!confirmed||!tracking||!ready)return;
        if(game.state==CowboyGame.PLAYING)paused=!paused;else{
            game.start(game.state==CowboyGame.WON?game.level+1:game.level,game.state==CowboyGame.WON);
            paused=false;
        }
        aim.armed=false;aim.trigger=false;clock=1;
    }
    /**
     * Resetting lastTime makes the first frame after resuming use dt 0 instead of the whole
     * suspended interval.
     */
    void resumed(){
        suspended=false;lastTime=0;aim.reset();commands.reset();localTrigger.reset();paused=true;
    }
    /**
     * Stops audio, publishes a not-ready state and releases the stereo warp resources.
     */
    void suspend(){
        localTrigger.reset();
        audio.pause();
        suspended=true;paused=true;ready=false;aim.reset();commands.reset();publish();
        if(warp!=null)warp.release();
    }
    /**
     * Rebuilds every GL resource for a new surface. The perspective matrix is only used until
     * ARCore supplies its projection. Clearing failed lets drawing resume after a successful
     * rebuild.
     */
    @Override public void onSurfaceCreated(GL10 unused,EGLConfig eglConfig){
        try{
            gl.create(false);scene.create(context);game.characterModels=scene.models;
            marker.create();
            hudPanel.create();noticePanel.create();
            if(warp!=null)warp.reset();
            Matrix.perspectiveM(projection,0,60,1,.03f,30f);clock=1;failed=false;
        }catch(Throwable failure){
            fail(failure);
        }
    }
    /**
     * Used for the viewport, the display geometry and the pixel coordinates of hit tests.
     */
    @Override public void onSurfaceChanged(GL10 unused,int w,int h){width=w;height=h;}
    @Override public void onDrawFrame(GL10 unused){
        // Even while stopped, the host still receives a not-ready state each frame.
        if(suspended||failed){
            ready=false;
            publish();
            return;
        }
        try{
            long now=System.nanoTime();
            // dt is 0 on the first frame and capped at 0.05 s, so a 200 ms stall advances the game
            // by only 0.05 s.
            float dt=lastTime==0?0:Math.min(.05f,(now-lastTime)/1000000000f);lastTime=now;
            flash=Math.max(0,flash-dt);clock+=dt;
            boolean eyes=stereo;
            // Stereo renders into the warp target; mono renders into the default framebuffer over
            // the full surface.
            if(eyes)warp.begin(width,height);
            else{GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);GLES20.glViewport(0,0,width,height);}
            // Masks and scissor are restored so the clear always covers the whole target.
            GLES20.glColorMask(true,true,true,true);GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);GLES20.glClearColor(CLEAR,CLEAR,CLEAR,1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
            Session activeSession=session;
            if(activeSession==null){block("در حال آماده‌سازی دوربین…");finishFrame(eyes);return;}
            // ARCore needs the display geometry and camera texture set before update for this
            // frame.
            activeSession.setDisplayGeometry(displayRotation,width,height);
            activeSession.setCameraTextureName(gl.texture());
            Frame frame=activeSession.update();gl.camera(frame,zoom.value);
            Camera camera=frame.getCamera();
            // If the frame timestamp stays unchanged for more than 250 ms (250,000,000 ns), play
            // is blocked as stale.
            if(frame.getTimestamp()!=cameraTimestamp){cameraTimestamp=frame.getTimestamp();cameraUpdated=now;}
            if(now-cameraUpdated>250000000){
                block("تصویر دوربین تازه نیست؛ بازی مکث شد.");finishFrame(eyes);return;
            }
            tracking=camera.getTrackingState()==TrackingState.TRACKING;
            if(!tracking){
                block("ردیابی محیط قطع است؛ دوربین را آرام به شیء و زمین برگردان.");finishFrame(eyes);return;
            }
            // The near and far planes match the ones used for the initial projection.
            camera.getViewMatrix(view,0);camera.getProjectionMatrix(projection,0,.03f,30f);
            zoom.projection(projection);
            Pose camPose=camera.getDisplayOrientedPose();
            float[] cameraRotation=camPose.getRotationQuaternion();
            if(!single)marker.track(frame,view,projection);
            gl.begin(view,projection,1);
            // No room yet: a floor tap creates the anchor. facing is the yaw from the touch point
            // toward the camera; with the camera 1 m along +z from the touch, atan2(0,1) gives 0.
            if(anchor==null){
                HitResult preview=ground(frame,width*.5f,height*.6f);
                if(tapX>=0){
                    HitResult selectedFloor=ground(frame,tapX,tapY);
                    tapX=-1;
                    if(selectedFloor!=null){
                        anchor=selectedFloor.createAnchor();
                        Pose touched=selectedFloor.getHitPose();
                        // When measuring starts before any anchor exists, the anchoring tap also
                        // serves as the first edge point.
                        if(measureStep==1){measureFirst=touched.getTranslation();measureStep=2;}
                        float facing=(float)Math.atan2(camPose.tx()-touched.tx(),camPose.tz()-touched.tz());
                        Pose facingPose=new Pose(touched.getTranslation(),
                                Rotation.axis(0,1,0,facing));
                        // Room frame relative to the anchor, facing the camera.
                        anchorOffset=anchor.getPose().inverse().compose(facingPose);
                        zoom.lock();
                        // The room origin is the touch point, so the first sofa sits at room zero
                        // with no turn.
                        if(measureStep==0)sofa().place(0,0,0,0);
                        game.room.invalidate();editRevision++;
                    }
                }
                if(anchor==null){
                    if(preview!=null){preview.getHitPose().toMatrix(root,0);gl.reticle(root);}
                    block(preview==null?"کف جلوی شیء ۱ را اسکن کن؛ دوربین را کمی جابه‌جا کن."
                            :measureStep==1?"دو نقطه: زمین زیر گوشهٔ جلوی اول شیء را لمس کن."
                            :"روی زمین، جلوی وسطِ لبهٔ شیء ۱ لمس کن.");
                    finishFrame(eyes);return;
                }
            }
            // If the anchor stops tracking, the room transform is unreliable, so the frame is
            // blocked.
            if(anchor.getTrackingState()!=TrackingState.TRACKING){
                tracking=false;block("مکان اتاق پیدا نیست؛ به محل اولیه برگرد و پس از ردیابی، مرکز تفنگ را تنظیم کن.");
                finishFrame(eyes);return;
            }
            anchor.getPose().compose(anchorOffset).toMatrix(root,0);
            // inverse maps world space into room space; player becomes the camera position in room
            // coordinates.
            Matrix.invertM(inverse,0,root,0);player=point(inverse,camPose.getTranslation(),1);
            // Two floor taps define the front edge. Its length must be 0.2 to 4 m, otherwise
            // measuring restarts at step 1. The sofa is placed at the midpoint, facing the edge
            // normal flipped toward the player. For points (0,0,0) and (1,0,0): len is 1, the
            // normal is (0,1), the center is (0.5,0), and with the player at z=2 the yaw is 0° and
            // the width 1.
            if(!confirmed&&measureStep>0){
                if(tapX>=0){
                    HitResult tape=ground(frame,tapX,tapY);tapX=-1;
                    if(tape!=null){
                        float[] touched=tape.getHitPose().getTranslation();
                        if(measureStep==1){measureFirst=touched;measureStep=2;}
                        else{
                            float[] first=point(inverse,measureFirst,1),second=point(inverse,touched,1);
                            float dx=second[0]-first[0],dz=second[2]-first[2];
                            float len=(float)Math.hypot(dx,dz);
                            if(len<.2f||len>4){measureStep=1;measureFirst=null;}
                            else{
                                float cx=(first[0]+second[0])/2,cz=(first[2]+second[2])/2;
                                float nx=-dz/len,nz=dx/len;
                                if((player[0]-cx)*nx+(player[2]-cz)*nz<0){nx=-nx;nz=-nz;}
                                sofa().place(cx,(first[1]+second[1])/2,cz,(float)Math.toDegrees(Math.atan2(nx,nz)));
                                sofa().width=len;zoom.lock();measureStep=0;
                                game.room.invalidate();editRevision++;
                            }
                        }
                    }
                }
                // Still measuring, so the sofa preview is drawn and the rest of the frame is
                // skipped.
                if(measureStep>0){
                    scene.sofa(game,root,true,sofaIndex);
                    block(measureStep==1?"اندازه‌گیری: روی زمین زیر گوشهٔ جلوی اول شیء لمس کن."
                            :"روی زمین زیر گوشهٔ جلوی دیگر لمس کن؛ عرض و جهت از دو نقطه تنظیم می‌شود.");
                    finishFrame(eyes);return;
                }
            }
            // Places the current unplaced sofa at the tapped floor point, in room coordinates,
            // turned toward the player.
            if(!confirmed&&!sofa().placed){
                HitResult preview=ground(frame,width*.5f,height*.6f);
                if(tapX>=0){
                    HitResult selectedFloor=ground(frame,tapX,tapY);tapX=-1;
                    if(selectedFloor!=null){
                        float[] point=point(inverse,selectedFloor.getHitPose().getTranslation(),1);
                        zoom.lock();sofa().place(point[0],point[1],point[2],
                                (float)Math.toDegrees(Math.atan2(player[0]-point[0],player[2]-point[2])));
                        game.room.invalidate();editRevision++;
                    }
                }
                if(!sofa().placed){scene.sofa(game,root,true,sofaIndex);
                    // A separate matrix is needed because root must keep the room transform used
                    // by scene.sofa.
                    if(preview!=null){float[] previewMatrix=new float[16];
                        preview.getHitPose().toMatrix(previewMatrix,0);gl.reticle(previewMatrix);}
                    block("شیء "+(sofaIndex+1)+" از "+game.room.sofas.size()+
                            ": زمین جلوی وسطِ این شیء را لمس کن." );
                    finishFrame(eyes);return;
                }
            }
            if(!confirmed&&propsEnabled&&!propsAttempted){
                game.room.populateProps(player,propSeed);
                propsAttempted=true;
            }
            // If any prop lies within its radius plus 0.05 of a placed sofa, props are re-rolled
            // with a new seed; this repeats on later frames until no overlap remains.
            if(!confirmed&&propsEnabled){
                boolean blocked=false;
                for(CoverProp item:game.room.props)for(SofaVolume sofaItem:game.room.sofas)if(
                        sofaItem.placed&&sofaItem.inside(item.x,item.z,item.radius+.05f))blocked=true;
                if(blocked){propSeed++;game.room.populateProps(player,propSeed);}
            }
            float[] gunWorld,rayWorld;boolean trigger;GameInput.Sample sensor=null;
            // Single mode aims through the camera: inverting view gives camera-to-world, its
            // translation column is the gun position, and the camera ray is turned into a world
            // direction with w=0.
            if(single){
                ready=confirmed&&tracking;
                float[] localCamera=new float[16];Matrix.invertM(localCamera,0,view,0);
                rayWorld=point(localCamera,LocalTrigger.cameraRay(projection),0);
                gunWorld=new float[]{localCamera[12],localCamera[13],localCamera[14]};
                trigger=localTrigger.firing(ready,paused,game.state);
            }else{
                // Two-device mode reads the remote sample; a center request recenters aim on the
                // current camera rotation and pauses.
                sensor=input.sample();
                aim.update(sensor.packet,sensor.generation,sensor.fresh());
                commands.update(sensor.generation,sensor.fresh(),sensor.start,sensor.pause);
                if(aim.center&&sensor.fresh()){aim.recenter(sensor.packet,cameraRotation);
                    paused=true;flash=0;}
                // Readiness needs confirmation, a fresh sample, centered aim and a valid packet
                // that is not calibrating.
                ready=confirmed&&sensor.fresh()&&aim.centered&&
                        sensor.packet!=null&&sensor.packet.valid&&!sensor.packet.calibrating;
                // Losing readiness during play pauses automatically.
                if(!ready&&game.state==CowboyGame.PLAYING)paused=true;
                if(commands.pause){paused=true;aim.armed=false;aim.trigger=false;}
                if(commands.start&&ready){if(game.state==CowboyGame.PLAYING){paused=false;aim.armed=false;aim.trigger=false;}
                    else action();}
                rayWorld=Rotation.forward(aim.orientation);
                // The muzzle comes from the tracked marker when it is visible; otherwise it is a
                // fixed offset from the camera, rotated by the camera orientation.
                if(marker.tracked){gunWorld=new float[3];ArGunMath.muzzle(marker.pose,marker.height,gunWorld);}
                else{
                    float[] localGun=Rotation.vector(cameraRotation,.18f,-.22f,-.35f);
                    gunWorld=new float[]{camPose.tx()+localGun[0],
                            camPose.ty()+localGun[1],camPose.tz()+localGun[2]};
                }
                trigger=aim.trigger||aim.pressed;
            }
            // Both are moved into room space: the gun as a point (w=1) and the ray as a direction
            // (w=0).
            origin=point(inverse,gunWorld,1);direction=point(inverse,rayWorld,0);
            direction=SofaVolume.normalize(direction[0],direction[1],direction[2]);
            // The game also updates in WON or LOST, even while paused or not ready.
            if(confirmed&&((!paused&&ready)||game.state==CowboyGame.WON||game.state==CowboyGame.LOST))
                game.update(dt,player);
            // A shot needs active play, a trigger and an expired shotClock; flash shows the muzzle
            // for 0.12 s.
            if(!paused&&ready&&game.state==CowboyGame.PLAYING&&trigger&&game.shotClock<=0){
                game.fire(origin,direction);flash=.12f;
            }
            // The camera's local x axis in room coordinates is passed as the head direction to the
            // audio and to the single-mode gun.
            float[] headForward=point(inverse,Rotation.vector(cameraRotation,1,0,0),0);
            audio.update(game,player,headForward,confirmed&&ready&&!paused);
            // The last argument draws sofas in edit style until the setup is confirmed.
            scene.sofa(game,root,!confirmed,sofaIndex);
            scene.props(game,root);
            if(confirmed){
                scene.actors(game,root,player);
                if(ready){if(single){
                        float[] upLocal=point(inverse,Rotation.vector(cameraRotation,0,1,0),0);
                        scene.singleGun(root,origin,direction,headForward,upLocal,
                                game.targetDistance(origin,direction),flash);
                    } else scene.aim(root,origin,direction,game.targetDistance(origin,direction),flash);
                }
            }
            // The !confirmed test comes first, so sensor is only dereferenced after confirmation
            // in two-device mode, where it was sampled.
            String guide;
            if(single&&confirmed)guide=game.state==CowboyGame.WON?"بردی! برای ادامه «مرحلهٔ بعد» را بزن."
                    :game.state==CowboyGame.LOST?"۲۰ تیر خوردی؛ برای شروع دوباره دکمهٔ بالا را بزن."
                    :paused?"«شروع بازی» را بزن؛ با حرکت دوربین نشانه بگیر و ماشه را لمس کن."
                    :"نشانهٔ وسط صفحه · نگه‌داشتن ماشه برای شلیک · کلاغ حامل دینامیت را بزن";
            else guide=!confirmed
                    ? "شیء "+(sofaIndex+1)+" از "+game.room.sofas.size()+
                    ": اندازه، جابه‌جایی و چرخش باکس را تنظیم و تأیید کن."
                    : !sensor.fresh()?"ارتباط گوشی تفنگ قطع است؛ اتصال را بررسی کن."
                    :!aim.centered?"رو به هدف نگاه کن؛ گوشی تفنگ را همان جهت بگیر و «تنظیم مرکز» را بزن."
                    :game.state==CowboyGame.WON?"بردی! کابوی‌ها تمام شدند؛ مرحلهٔ بعد روی گوشی تفنگ."
                    :game.state==CowboyGame.LOST?"۲۰ تیر خوردی؛ کابوی‌ها برنده شدند. برای تلاش دوباره، گوشی تفنگ را بزن."
                    :paused?"آماده‌ای؟ از گوشی تفنگ «شروع / ادامه» را بزن."
                    :game.hitFlash>0?"تیر خوردی! "+game.hits+" از ۲۰"
                    :marker.tracked?"مبدأ شلیک روی گوشی · از شیء برای پناه‌گرفتن استفاده کن":(
                    "نشانه‌گیری ژیروسکوپی · مبدأ تقریبی کنار دست");
            message=guide;
            finishFrame(eyes);
        }catch(Throwable failure){
            fail(failure);
        }
    }
    /**
     * Returns the first hit on a tracked, upward-facing horizontal plane that lies inside the
     * plane polygon and is 0.35 to 5 m away, or null. Tap pixels pass through zoom.view so they
     * match the zoomed image.
     */
    private HitResult ground(Frame frame,float x,float y){
        for(HitResult hit:frame.hitTest(zoom.view(x,width),zoom.view(y,height))){
            Trackable item=hit.getTrackable();
            if(item instanceof Plane){Plane plane=(Plane)item;if(plane.getType()==Plane.Type.HORIZONTAL_UPWARD_FACING
                    &&plane.getTrackingState()==TrackingState.TRACKING
                    &&plane.isPoseInPolygon(hit.getHitPose())
                    &&hit.getDistance()>.35f&&hit.getDistance()<5f)return hit;}
        }
        return null;
    }
    /**
     * Multiplies a column-major 4x4 matrix by (p, w) and drops the fourth component. With
     * translation (1,2,3) and p at zero, w=1 gives (1,2,3) and w=0 gives (0,0,0).
     */
    static float[] point(float[] m,float[] p,float w){
        return new float[]{m[0]*p[0]+m[4]*p[1]+m[8]*p[2]+m[12]*w,
            m[1]*p[0]+m[5]*p[1]+m[9]*p[2]+m[13]*w,
            m[2]*p[0]+m[6]*p[1]+m[10]*p[2]+m[14]*w};
    }
    /**
     * Makes the frame not ready and paused, resets all inputs and shows text; each caller then
     * calls finishFrame and returns.
     */
    private void block(String text){
        localTrigger.reset();
        audio.pause();
        tracking=false;ready=false;paused=true;aim.reset();commands.reset();message=text;
    }
    /**
     * State codes: READY 1, WON 4, LOST 5, otherwise 3 if paused and 2 if playing.
     */
    private void publish(){
        if(single)return;
        PhoneLink.Host host=PhoneSession.host();
        if(host!=null)host.state=new PhoneLink.State(game.state==CowboyGame.READY?1:
                game.state==CowboyGame.WON?4:game.state==CowboyGame.LOST?5:paused?3:2,0,ready,game.hits,
                game.level,game.kills,game.target,game.score,true,true);
    }
    private void finishFrame(boolean eyes){
        publish();
        // Both the Hud snapshot and the panel textures are rebuilt only when the clock counter
        // passes 0.1.
        if(clock>.1f){
            clock=0;listener.hud(new Hud(this,message));hudPanel.clear();
            hudPanel.box(0,0,960,110,game.hitFlash>0?0xDFB03734:0xCF332B25,20);
            hudPanel.text("کابوی‌ها  "+game.kills+" / "+game.target+"     •     تیر خورده  "+
                    game.hits+" / ۲۰     •     مرحله "+game.level,22,35,0xFFFFE4AD);hudPanel.upload();
            noticePanel.clear();noticePanel.box(0,0,960,120,0xD92B342D,18);
            noticePanel.text(message,16,28,0xFFF7F0DC);noticePanel.upload();
        }
        // In stereo, both panels are drawn with identity view and projection near the top and
        // bottom of clip space, with depth testing off, before warp presents.
        if(eyes){
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            Matrix.setIdentityM(panel,0);Matrix.translateM(panel,0,0,.78f,0);
            Matrix.scaleM(panel,0,1.8f,.24f,1);hudPanel.draw(identity,identity,panel);
            Matrix.setIdentityM(panel,0);Matrix.translateM(panel,0,0,-.77f,0);
            Matrix.scaleM(panel,0,1.8f,.25f,1);noticePanel.draw(identity,identity,panel);
            warp.present(projection);
        }
    }
    /**
     * Only the first failure is reported; later ones return because failed is already latched.
     */
    private void fail(Throwable failure){
        if(failed)return;failed=true;ready=false;paused=true;publish();
        listener.failure("اجرای بازی متوقف شد: "+failure.getClass().getSimpleName()+" · "+
                failure.getMessage());
    }
    /**
     * Snapshot taken on the render thread; values holds the current sofa's controls and text holds
     * the current message.
     */
    static final class Hud{
        final int crowQuota,crowArrived,kills,target,hits,level,state,preset,measureStep,
                sofaIndex,sofaCount,editRevision;
        final float zoom;final boolean zoomLocked,placed,confirmed,tracking,ready,paused,stereo;
        final String text;final float[] values;
        Hud(CowboyRenderer source,String status){
            crowArrived=source.game.crows.arrived;crowQuota=source.game.crows.quota;
            zoom=source.zoom.value;zoomLocked=source.zoom.locked;
            preset=source.sofa().preset;measureStep=source.measureStep;
            state=source.game.state;kills=source.game.kills;target=source.game.target;
            hits=source.game.hits;level=source.game.level;placed=source.sofa().placed;
            sofaIndex=source.sofaIndex;sofaCount=source.game.room.sofas.size();
            editRevision=source.editRevision;values=source.sofa().controls();
            confirmed=source.confirmed;tracking=source.tracking;ready=source.ready;
            paused=source.paused;stereo=source.stereo;text=status;
        }
    }
    /**
     * hud receives each Hud snapshot and failure receives the message built by fail.
     */
    interface Listener{void hud(Hud value);void failure(String value);}
}
