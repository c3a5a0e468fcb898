package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The cake-defense game in a VR room. The cake stands on the table at the origin; the player
 * stands on the +Z side facing the back wall. Buttons live on two panels and are chosen by the aim:
 * a tap or a full dwell bar presses the one under it.
 */
final class VrRenderer implements GLSurfaceView.Renderer {
    private static final float DWELL=1.5f;
    /** Panel centre x, y, z and width; the panels face +Z. */
    private static final float[] BOARD={0,.95f,-1.2f,1.6f},TOOLS={0,.25f,1f,.6f};
    private static final int BUTTON_Y=270,BUTTON_H=110;
    private final VrActivity activity;
    private final long handle;
    private final boolean stereo,phone;
    private final byte[] profile;
    private final GameInput input;
    private final ControllerAim aim=new ControllerAim();
    private final RemoteActions commands=new RemoteActions();
    final GameEngine game=new GameEngine(System.nanoTime());
    private final GlScene gl=new GlScene();
    private final GameScene scene=new GameScene(gl);
    private final VrPanel board=new VrPanel(900,420),tools=new VrPanel(480,96);
    private GlScene.Mesh room,spray,swatter,dot,mist;
    private final float[] player={0,.75f,2},pose={0,0,0,0,0,0,1},head=new float[3],hand=new float[3];
    final float[] origin=new float[3],direction=new float[3];
    private final float[] view=new float[16],projection=new float[16],identity=new float[16],eyeView=new float[16],temp=new float[16],
            toolModel=new float[16],boardModel=new float[16],toolsModel=new float[16],model=new float[16];
    private final float[][] eyes={new float[16],new float[16]},eyeProjection={new float[16],new float[16]};
    /** texture is the side-by-side eye image handed to the lens runtime; 0 until configured. */
    int texture;
    private int fbo,depth,configuredWidth,configuredHeight,width=1,height=1,hover=-1;
    int tool;
    boolean paused=true;
    private boolean ready=true,suspended,failed;
    private float clock,dwell,mistTime;
    private long lastTime;

    VrRenderer(VrActivity activity,long handle,boolean practice,boolean stereo,boolean phone){
        this.activity=activity;this.handle=handle;this.stereo=stereo;this.phone=phone;
        profile=stereo?ViewerProfile.get(activity).toByteArray():null;
        input=phone?new GameInput(activity,true):null;
        Matrix.setIdentityM(identity,0);panel(boardModel,BOARD,board);panel(toolsModel,TOOLS,tools);
    }
    private static void panel(float[] m,float[] c,VrPanel p){
        Matrix.setIdentityM(m,0);Matrix.translateM(m,0,c[0],c[1],c[2]);Matrix.scaleM(m,0,c[3],c[3]*p.height/p.width,1);
    }
    @Override public void onSurfaceCreated(GL10 unused,EGLConfig config){
        try{
            gl.create(false);scene.create();board.create();tools.create();
            room=new GlScene.Mesh(VrGeometry.room());spray=new GlScene.Mesh(VrGeometry.spray());
            swatter=new GlScene.Mesh(VrGeometry.swatter());dot=new GlScene.Mesh(VrGeometry.dot());mist=new GlScene.Mesh(VrGeometry.mist());
            // A new context has none of the old GL objects, so the next stereo frame configures afresh.
            texture=0;lastTime=0;clock=1;failed=false;GLES20.glClearColor(0,0,0,1);
        }catch(Throwable error){fail(error);}
    }
    @Override public void onSurfaceChanged(GL10 unused,int w,int h){
        width=w;height=h;Matrix.perspectiveM(projection,0,60,w/(float)h,.03f,30f);
    }
    @Override public void onDrawFrame(GL10 unused){
        if(suspended||failed){publish();return;}
        try{
            long now=System.nanoTime();
            // dt is 0 on the first frame after a resume and capped at 0.05 s.
            float dt=lastTime==0?0:Math.min(.05f,(now-lastTime)/1e9f);lastTime=now;
            clock+=dt;mistTime=Math.max(0,mistTime-dt);
            if(handle!=0)CardboardNative.pose(handle,pose);
            float[] q={pose[3],pose[4],pose[5],pose[6]},aimQ=q,offset=Rotation.vector(q,.16f,-.2f,-.35f);
            for(int i=0;i<3;i++){head[i]=player[i]+pose[i];hand[i]=head[i]+offset[i];}
            if(phone){
                GameInput.Sample s=input.sample();
                aim.update(s.packet,s.generation,s.fresh());commands.update(s.generation,s.fresh(),s.start,s.pause);
                if(aim.center&&s.fresh()){aim.recenter(s.packet,q);paused=true;}
                ready=s.fresh()&&aim.centered&&s.packet!=null&&s.packet.valid&&!s.packet.calibrating;
                // Losing the gun mid-round pauses the round.
                if(!ready&&game.state==GameEngine.PLAYING)paused=true;
                if(commands.pause)paused=true;
                if(commands.start&&ready)primary();
                if(aim.mode)tool=1-tool;
                aimQ=aim.orientation;
            }
            float[] forward=Rotation.forward(aimQ);
            System.arraycopy(phone?hand:head,0,origin,0,3);System.arraycopy(forward,0,direction,0,3);
            game.focusAngle=(float)Math.atan2(head[0],head[2]);
            if(ready&&!paused){
                game.update(dt);
                if(phone&&game.state==GameEngine.PLAYING&&(aim.trigger||aim.pressed))use();
            }
            int under=under();
            if(under!=hover){hover=under;dwell=0;clock=1;}
            else if(under>=0&&(dwell+=dt)>=DWELL){dwell=0;press(under);}
            if(clock>.1f){clock=0;panels();}
            look(view,head,q);look(temp,hand,aimQ);Matrix.invertM(toolModel,0,temp,0);
            if(stereo){
                configure();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fbo);GLES20.glViewport(0,0,width,height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
                for(int e=0;e<2;e++){
                    // Each eye fills its half of the texture: left eye on the left.
                    GLES20.glViewport(e*width/2,0,width/2,height);
                    Matrix.multiplyMM(eyeView,0,eyes[e],0,view,0);draw(eyeView,eyeProjection[e]);
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);GLES20.glViewport(0,0,width,height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);CardboardNative.present(handle,texture,width,height);
            }else{
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);GLES20.glViewport(0,0,width,height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);draw(view,projection);
            }
            publish();
        }catch(Throwable error){fail(error);}
    }
    /** View matrix of something at p turned by q; its inverse places a model there. */
    private static void look(float[] m,float[] p,float[] q){
        float[] f=Rotation.forward(q),u=Rotation.vector(q,0,1,0);
        Matrix.setLookAtM(m,0,p[0],p[1],p[2],p[0]+f[0],p[1]+f[1],p[2]+f[2],u[0],u[1],u[2]);
    }
    private void draw(float[] v,float[] p){
        gl.begin(v,p,1);gl.draw(room,identity,false);scene.draw(game,identity);
        gl.draw(tool==0?spray:swatter,toolModel,false);
        board.draw(v,p,boardModel);tools.draw(v,p,toolsModel);
        float d=distance();
        GLES20.glDepthMask(false);
        place(origin[0]+direction[0]*d,origin[1]+direction[1]*d,origin[2]+direction[2]*d,.006f+.004f*d);gl.draw(dot,model,true);
        // Three puffs travel from the hand toward the aimed point while the spray lasts.
        if(mistTime>0)for(int k=1;k<=3;k++){
            float f=(k+1-mistTime/.3f)/4,x=origin[0]+direction[0]*d-hand[0],y=origin[1]+direction[1]*d-hand[1],z=origin[2]+direction[2]*d-hand[2];
            place(hand[0]+x*f,hand[1]+y*f,hand[2]+z*f,.03f+.06f*f);gl.draw(mist,model,true);
        }
        GLES20.glDepthMask(true);
    }
    private void place(float x,float y,float z,float s){
        Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x,y,z);Matrix.scaleM(model,0,s,s,s);
    }
    /** Where the aim meets the cake, a bug, a panel, the table top or the room's walls. */
    private float distance(){
        float d=Math.min(game.rayCake(origin,direction),Math.min(panelDistance(BOARD,board,0,0,board.width,board.height),panelDistance(TOOLS,tools,0,0,tools.width,tools.height)));
        for(GameEngine.Bug bug:game.bugs)if(bug.state!=GameEngine.DEAD)d=Math.min(d,GameEngine.rayBug(origin,direction,bug,.08f));
        float[] low={-3.6f,-.85f,-3.3f},high={3.6f,2.85f,4.1f};
        for(int i=0;i<3;i++)if(direction[i]!=0)d=Math.min(d,((direction[i]>0?high[i]:low[i])-origin[i])/direction[i]);
        float t=-origin[1]/direction[1],x=origin[0]+direction[0]*t,z=origin[2]+direction[2]*t;
        return t>0&&x*x+z*z<.73f*.73f?Math.min(d,t):d;
    }
    /** Distance along the aim to a panel's pixel rectangle, or infinity when the aim misses it. */
    private float panelDistance(float[] c,VrPanel p,int x0,int y0,int x1,int y1){
        float t=(c[2]-origin[2])/direction[2],w=c[3],h=w*p.height/p.width;
        float u=((origin[0]+direction[0]*t-c[0])/w+.5f)*p.width,v=(.5f-(origin[1]+direction[1]*t-c[1])/h)*p.height;
        return t>0&&u>=x0&&u<x1&&v>=y0&&v<y1?t:Float.POSITIVE_INFINITY;
    }
    /** 0 for the board's button, 1 + tool for a tool button, -1 for none. */
    private int under(){
        if(label()!=null&&panelDistance(BOARD,board,36,BUTTON_Y,board.width-36,BUTTON_Y+BUTTON_H)<Float.POSITIVE_INFINITY)return 0;
        for(int i=0;i<2;i++)if(panelDistance(TOOLS,tools,240*i,0,240*i+240,tools.height)<Float.POSITIVE_INFINITY)return 1+i;
        return -1;
    }
    private String label(){
        return game.state==GameEngine.PLAYING?(paused?"ادامهٔ بازی":null):game.state==GameEngine.READY?"شروع دفاع از کیک"
                :game.state==GameEngine.WON?"مرحلهٔ بعد":"شروع دوبارهٔ همین مرحله";
    }
    private void press(int button){if(button==0)primary();else tool=button-1;clock=1;}
    /** Continues a paused round, or starts one: the next level after a win, the same level otherwise. */
    private void primary(){
        if(game.state!=GameEngine.PLAYING){boolean next=game.state==GameEngine.WON;game.start(next?game.level+1:game.level,next);}
        paused=false;aim.armed=false;aim.trigger=false;clock=1;
    }
    private void use(){
        if(tool==0){game.spray(origin,direction);mistTime=.3f;}else game.swat(origin,direction);
        clock=1;
    }
    private void panels(){
        board.clear();board.box(0,0,board.width,board.height,0xD92B342D,24);
        board.text("مرحلهٔ "+game.level+"  •  شکار "+game.kills+" / "+game.target,30,34,0xFFFFE4AD);
        board.text("امتیاز "+game.score+"  •  کیک سالم "+(100-game.damage)+"٪",100,34,0xFFF7F0DC);
        board.text(game.state==GameEngine.WON?"کیک را نجات دادی!":game.state==GameEngine.LOST?"حشره‌ها برنده شدند!"
                :paused&&game.state==GameEngine.PLAYING?"بازی مکث شده":"",175,34,0xFFF7F0DC);
        String label=label();
        if(label!=null)board.button(label,BUTTON_Y,BUTTON_H,hover==0,dwell/DWELL);
        board.upload();
        tools.clear();
        tools.smallButton("اسپری",0,tool==0,hover==1,dwell/DWELL);tools.smallButton("پشه‌کش",1,tool==1,hover==2,dwell/DWELL);
        tools.upload();
    }
    /** Builds the side-by-side eye target once per surface size, with the lens set up for that size. */
    private void configure(){
        if(texture!=0&&configuredWidth==width&&configuredHeight==height)return;
        free();configuredWidth=width;configuredHeight=height;
        if(!CardboardNative.configure(handle,profile,width,height))throw new IllegalStateException("Lens configuration");
        for(int e=0;e<2;e++){CardboardNative.eye(handle,e,eyes[e]);CardboardNative.projection(handle,e,eyeProjection[e]);}
        int[] names=new int[1];
        GLES20.glGenTextures(1,names,0);texture=names[0];GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,width,height,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glGenRenderbuffers(1,names,0);depth=names[0];GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,depth);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16,width,height);
        GLES20.glGenFramebuffers(1,names,0);fbo=names[0];GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,texture,0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,depth);
    }
    private void free(){
        if(texture!=0){GLES20.glDeleteFramebuffers(1,new int[]{fbo},0);GLES20.glDeleteTextures(1,new int[]{texture},0);GLES20.glDeleteRenderbuffers(1,new int[]{depth},0);}
        texture=0;
    }
    /** On the board's button or a tool button, that button; in a running round, the tool; else start or continue. */
    void touch(){
        int button=under();
        if(button>=0)press(button);else if(game.state==GameEngine.PLAYING&&!paused)use();else primary();
    }
    /** Pauses a running round; otherwise leaves the screen. */
    void back(){
        if(game.state==GameEngine.PLAYING&&!paused){paused=true;clock=1;}
        else activity.runOnUiThread(activity::finish);
    }
    void resumed(){suspended=false;lastTime=0;aim.reset();commands.reset();paused=true;clock=1;}
    void suspend(){suspended=true;paused=true;ready=!phone;aim.reset();commands.reset();publish();}
    /** Frees the eye target and the lens runtime's GL side; a second call finds nothing to free. */
    void releaseWarp(){if(texture==0)return;free();CardboardNative.releaseGl(handle);}
    private void publish(){if(phone)input.publish(game,tool,aim.centered,paused);}
    private void fail(Throwable error){if(failed)return;failed=true;paused=true;activity.failed(error);}
}
