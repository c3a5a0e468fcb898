/*
 * Runs a shooting round in which cowboys hide behind sofas, climb or step out, fire at the player
 * and duck behind room props, with CrowDirector birds as extra targets. A host calls start, then
 * update once per frame with the player position, plus fire for each player shot and explode for
 * blasts. Update ages corpses and crows, spawns enemies up to the level target, steps each living
 * enemy's state machine and then moves bullets. The round ends at WON once kills reach target, or
 * at LOST after 20 hits. Sound cues pile up in the public sounds list, capped at 32, and only
 * start clears it.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Random;

public final class CowboyGame {
    /**
     * Round states: start sets PLAYING, win sets WON and takeHit sets LOST.
     */
    public static final int READY=0,PLAYING=1,WON=2,LOST=3;
    /**
     * Values 0 to 8 are enemy states and 10 to 16 are sound kinds; death sounds reuse kinds 0 to 9
     * from nextDeath, so any sound kind below 10 is a death variant.
     */
    public static final int HIDE=0,EMERGE=1,PEEK=2,RUSH=3,RETREAT=4,DEAD=5,SEEK_COVER=6,COVER=7,COVER_PEEK=8,VOICE=10,ENEMY_GUN=11,LAND=12,PLAYER_HIT=13,PLAYER_GUN=14,CROW=15,EXPLOSION=16;
    public static final class Enemy {
        /**
         * Timer counts down the current state, progress runs 0 to 1 through the emerge and drop
         * animations, fireWait counts toward the next warning, and warning counts down from a
         * locked aim to the actual shot.
         */
        public int state=HIDE,lane,skin; public float x,y,z,homeX,timer,progress,fromX,fromY,fromZ,warning,fireWait,death,fallY,aim,flash,crouch,walk,yaw,dodge,dodgeDelay,dodgeSign=1,coverClock,air,landing,age;
        public int couch; public boolean onSeat; public float seatTarget,seatBaseX,seatStep,talking;
        public int coverVisits,coverSide=1; public CoverProp cover; public float[] locked;
        public Enemy(int l,int s){lane=l;skin=s;}
        /**
         * Opaque until death reaches 3, then fades linearly to zero at 4, which is when update
         * removes the enemy; at death 3.5 alpha is 0.5.
         */
        public float alpha(){return state==DEAD?Math.max(0,Math.min(1,4-death)):1;}
    }
    public static final class Bullet{
        public float[] p,d; public float age; public int style;
        public Bullet(float[] o,float[] dir){this(o,dir,0);} public Bullet(float[] o,float[] dir,int s){p=o;d=dir;style=s;}
        /**
         * Muzzle speed in units per second, picked by style modulo 4; enemy bullets use the
         * shooter's skin as style.
         */
        public float speed(){return new float[]{2.5f,2.2f,3f,2.8f}[style%4];}
    }
    /**
     * Positions are stored when the event is made, so the cue stays where it happened even if the
     * actor moves afterwards.
     */
    public static final class SoundEvent{public final int kind,style;public final Enemy actor;public final float x,y,z;SoundEvent(int kind,Enemy actor,float x,float y,float z){this.kind=kind;this.actor=actor;this.style=actor==null?0:actor.skin;this.x=x;this.y=y;this.z=z;}}
    public final SofaVolume sofa=new SofaVolume();
    public final RoomLayout room=new RoomLayout(sofa);
    public final ArrayList<Enemy> enemies=new ArrayList<>();
    public final ArrayList<Bullet> bullets=new ArrayList<>();
    public CowboyModel[] characterModels;
    public int state=READY,level=1,target=20,hits,kills,enemyShots,shotsFired;
    public long score; public float hitFeedback,hitFlash,clock,shotClock,spawnClock; public int spawned;
    private final CowboyPose shotPose=new CowboyPose();
    public final ArrayList<SoundEvent> sounds=new ArrayList<>(); private float voiceClock=3f;
    /**
     * deathOrder is a shuffled bag of ten death sound variants; deathIndex starts past the end so
     * the first call shuffles.
     */
    private final int[] deathOrder=new int[10]; private int deathIndex=deathOrder.length,lastDeath=-1; public final CrowDirector crows; private final Random rng,audioRng;
    /**
     * deathOrder[0] keeps its default of 0, so the bag holds 0 to 9. Gameplay and audio draw from
     * separate seeded streams, so choosing sounds never shifts the gameplay random sequence.
     */
    public CowboyGame(long seed){for(int i=1;i<deathOrder.length;i++)deathOrder[i]=i;crows=new CrowDirector(0xcbc047L^seed);rng=new Random(seed); audioRng=new Random(seed^0x6cafe99L);}
    /**
     * Cues carry the actor's position raised to 68% of its model height; a null actor places the
     * cue at the origin. Events past 32 are dropped.
     */
    private void sound(int kind,Enemy actor){if(sounds.size()<32){sounds.add(new SoundEvent(kind,actor,actor==null?0:actor.x,actor==null?0:actor.y+CowboyModel.height(actor.skin)*.68f,actor==null?0:actor.z));}}
    public void soundAt(int kind,float x,float y,float z){if(sounds.size()<32)sounds.add(new SoundEvent(kind,null,x,y,z));}
    /**
     * Fisher-Yates shuffle of the bag. If the new first entry equals the last one played, it swaps
     * with the second, so the same variant never plays twice in a row across refills.
     */
    private int nextDeath(){if(deathIndex>=deathOrder.length){for(int i=deathOrder.length-1;i>0;i--){int j=audioRng.nextInt(i+1),v=deathOrder[i];deathOrder[i]=deathOrder[j];deathOrder[j]=v;}if(deathOrder[0]==lastDeath){int v=deathOrder[0];deathOrder[0]=deathOrder[1];deathOrder[1]=v;}deathIndex=0;}return lastDeath=deathOrder[deathIndex++];}
    /**
     * Resets all counters and the board, and spawns two enemies at once with the next spawn 1.4 s
     * later. keepScore carries score over between levels.
     */
    public void start(int requestedLevel,boolean keepScore){level=Math.max(1,requestedLevel);target=targetFor(level);if(!keepScore)score=0;hits=kills=enemyShots=shotsFired=spawned=0;hitFeedback=hitFlash=shotClock=spawnClock=clock=0;enemies.clear();bullets.clear();sounds.clear();voiceClock=3;state=PLAYING;spawn();spawn();spawnClock=1.4f;crows.start(this);}
    /**
     * Twenty kills at level 1 plus ten per later level, so level 3 needs 40; long arithmetic and
     * the clamp keep huge levels from overflowing.
     */
    public static int targetFor(int level){long v=20L+10L*(Math.max(1,level)-1L);return (int)Math.min(Integer.MAX_VALUE,v);}
    private float random(float a,float b){return a+rng.nextFloat()*(b-a);}
    /**
     * floorMod wraps couch onto the sofa list, which must hold at least one sofa.
     */
    private SofaVolume home(Enemy e){return room.sofas.get(Math.floorMod(e.couch,room.sofas.size()));}
    /**
     * Lane 0 hides at the left end and lane 1 at the right end, each 0.15 inside the edge. Lane 2
     * hides anywhere in the middle 56% of the width. The spot starts 0.25 behind the back and
     * steps back 0.15 at a time, up to 20 times, while room.inside reports it.
     */
    private void hidePoint(Enemy e){SofaVolume s=home(e);e.homeX=e.lane==0?-s.width/2+.15f:e.lane==1?s.width/2-.15f:random(-s.width*.28f,s.width*.28f);float l=-s.depth-.25f;e.x=s.worldX(e.homeX,l);e.z=s.worldZ(e.homeX,l);for(int i=0;i<20&&room.inside(e.x,e.z,.12f);i++){l-=.15f;e.x=s.worldX(e.homeX,l);e.z=s.worldZ(e.homeX,l);}e.y=s.ground;}
    /**
     * Skins cycle 0 to 3 and couches go round-robin by spawn count. The over-the-top lane 2 is
     * only kept where SofaPreset.canVault allows it; otherwise a side lane is drawn.
     */
    private void spawn(){Enemy e=new Enemy(rng.nextInt(3),spawned%4);e.couch=spawned%room.sofas.size();if(e.lane==2&&!SofaPreset.canVault(home(e)))e.lane=rng.nextInt(2);hidePoint(e);e.coverClock=random(1,2);e.timer=random(.6f,2f);e.fireWait=random(1f,2f);enemies.add(e);spawned++;}
    /**
     * Clamped smoothstep: t=0.25 gives 0.15625 and t=0.5 gives 0.5.
     */
    private static float smooth(float t){t=Math.max(0,Math.min(1,t));return t*t*(3-2*t);}
    private void land(Enemy e){e.air=0;e.crouch=0;e.landing=.45f;sound(LAND,e);}
    /**
     * Gets a seated enemy to the floor. First it shuffles to the seat front at 0.3 units per
     * second until within 0.025. Then a 1.05 s animation runs: a crouch for the first 17%, then a
     * glide to local depth 0.33 with an arc of up to 0.18 over the first half, easing down to
     * ground in the second half (t=0.585 gives u=0.5). It never goes below the sofa surface.
     */
    private void drop(Enemy e,SofaVolume s,float dt,boolean retreat){float front=s.seatFront(e.seatBaseX)-.045f;float[] p=s.world(e.seatBaseX,SofaPreset.seatY(s),front);if(e.progress<.001f&&Math.hypot(e.x-p[0],e.z-p[2])>.025f){float dx=p[0]-e.x,dz=p[2]-e.z,len=(float)Math.hypot(dx,dz),step=Math.min(len,dt*.3f);e.x+=dx/len*step;e.z+=dz/len*step;e.y=s.surface(e.x,e.z);return;}if(e.progress<.001f){e.fromX=e.x;e.fromZ=e.z;e.fromY=e.y;}e.progress=Math.min(1,e.progress+dt/1.05f);float t=e.progress;if(t<.17f){e.crouch=.6f*(float)Math.sin(t/.17f*Math.PI);return;}float u=(t-.17f)/.83f,cx=s.worldX(e.seatBaseX,.33f),cz=s.worldZ(e.seatBaseX,.33f);e.x=e.fromX+(cx-e.fromX)*smooth(u);e.z=e.fromZ+(cz-e.fromZ)*smooth(u);float y1=e.fromY+(float)Math.sin(Math.min(1,u/.5f)*Math.PI)*.18f;e.y=u<.5f?y1:e.fromY+(s.ground-e.fromY)*smooth((u-.5f)/.5f);float floorY=s.surface(e.x,e.z);e.y=Math.max(e.y,floorY);e.air=(float)Math.sin(u*Math.PI)*.9f;if(t>=1){e.onSeat=false;e.y=s.ground;land(e);}}
    /**
     * Lane 2 climbing over the backrest, spread over 1.8 s: a crouch for 14%, a rise to just above
     * the back top up to 64%, then a descent onto the seat. On completion the enemy sits in PEEK
     * for 3 to 5 s, and its first warning can start 0.8 s later.
     */
    private void emergeTop(Enemy e,SofaVolume s,float dt){e.progress=Math.min(1,e.progress+dt/1.8f);float t=e.progress,topY=s.height+.035f,backZ=-s.depth+SofaPreset.backDepth(s)*.5f;float[] top=s.world(e.homeX,topY,backZ),seat=s.seatPoint(e.homeX);if(t<.14f){e.crouch=.7f*(float)Math.sin(t/.14f*Math.PI);return;}e.crouch=0;if(t<.64f){float u=(t-.14f)/.5f,k=smooth(u);e.x=e.fromX+(top[0]-e.fromX)*k;e.z=e.fromZ+(top[2]-e.fromZ)*k;float y=e.fromY+(top[1]-e.fromY)*Math.min(1,2.5f*u);e.y=y+.2f*(float)Math.sin(u*Math.PI);e.air=.85f*(float)Math.sin(u*Math.PI);}else{float u=(t-.64f)/.36f,k=smooth(u);e.x=top[0]+(seat[0]-top[0])*k;e.z=top[2]+(seat[2]-top[2])*k;e.y=top[1]+(seat[1]-top[1])*k+.12f*(float)Math.sin(u*Math.PI);e.air=.65f*(float)Math.sin(u*Math.PI);}e.y=Math.max(e.y,s.surface(e.x,e.z)+.001f);if(t>=1){e.onSeat=true;e.seatBaseX=e.homeX;e.seatTarget=e.homeX;e.seatStep=.8f;e.state=PEEK;e.timer=random(3,5);e.fireWait=.8f;land(e);}}
    /**
     * Every 0.9 to 1.8 s it picks a new seat spot within 0.17 of the current one, clamped 0.13
     * inside the arms. It slides there at 0.16 units per second. It crouches toward 0.45 during
     * the last 0.4 s before each repick unless a shot is being aimed. Presets 4 and 5 cancel a
     * target whose seatFront differs from the current spot.
     */
    private void seatMotion(Enemy e,SofaVolume s,float dt){if(e.landing>0)return;e.seatStep-=dt;if(e.seatStep<=0){e.seatStep=random(.9f,1.8f);float max=Math.max(.02f,s.width/2-SofaPreset.armWidth(s)-.13f);e.seatTarget=Math.max(-max,Math.min(max,e.seatBaseX+random(-.17f,.17f)));}if((s.preset==4||s.preset==5)&&s.seatFront(e.seatTarget)!=s.seatFront(e.seatBaseX))e.seatTarget=e.seatBaseX;e.seatBaseX+=Math.max(-dt*.16f,Math.min(dt*.16f,e.seatTarget-e.seatBaseX));float[] p=s.seatPoint(e.seatBaseX);e.x=p[0];e.z=p[2];e.y=s.surface(e.x,e.z);float want=e.seatStep<.4f&&e.warning==0?.45f:0;e.crouch+=(want-e.crouch)*Math.min(1,dt*9);}
    /**
     * The frame step is clamped to 0 to 0.05 s. Corpses fall as fallY minus 2.8 times death
     * squared, stopping at the lower of fallY and the surface. The loop runs backwards so removals
     * skip nothing.
     */
    public void update(float dt,float[] player){float h=Math.max(0,Math.min(.05f,dt));for(int i=enemies.size()-1;i>=0;i--){Enemy e=enemies.get(i);if(e.state==DEAD){e.death+=h;SofaVolume s=home(e);e.y=Math.max(Math.min(e.fallY,s.surface(e.x,e.z)),e.fallY-2.8f*e.death*e.death);if(e.death>=4)enemies.remove(i);}}
        // Crows and flash timers keep running after the round ends.
        crows.update(h,this); hitFlash=Math.max(0,hitFlash-h); hitFeedback=Math.max(0,hitFeedback-h);
        if(state!=PLAYING)return;
        // Up to min(7, level+4) enemies are alive at once. The spawn gap of 0.9 to 1.8 s is
        // divided by min(1.5, 1+(level-1)*0.08), so level 3 spawns 1.16 times faster.
        clock+=h;voiceClock-=h;shotClock=Math.max(0,shotClock-h);spawnClock-=h;int alive=0;for(Enemy e:enemies)if(e.state!=DEAD)alive++;int maxAlive=Math.min(7,level+4);if(spawned<target&&alive<maxAlive&&spawnClock<=0){spawn();spawnClock=random(.9f,1.8f)/Math.min(1.5f,1+(level-1)*.08f);}
        // Only grounded, off-seat enemies in RUSH or PEEK whose coverClock has expired look for
        // cover.
        for(Enemy e:enemies){if(e.state==DEAD)continue;SofaVolume s=home(e);float oldX=e.x,oldZ=e.z;e.age+=h;e.timer-=h;e.flash=Math.max(0,e.flash-h);e.landing=Math.max(0,e.landing-h);e.talking=Math.max(0,e.talking-h);e.coverClock-=h;if((e.state==RUSH||e.state==PEEK)&&!e.onSeat&&e.air==0&&e.landing<=0&&e.coverClock<=0)chooseCover(e,player);
            if(e.state==HIDE&&e.timer<=0){e.state=EMERGE;e.progress=0;e.fromX=e.x;e.fromY=e.y;e.fromZ=e.z;}
            // Side lanes take 1.05 s: a sideways move to 0.25 past the end during the first half,
            // then forward to local depth -0.15*depth during the second half. Positions that
            // room.inside reports are skipped, leaving the enemy where it was for that frame.
            if(e.state==EMERGE){if(e.lane==2)emergeTop(e,s,h);else {e.progress=Math.min(1,e.progress+h/1.05f);float t=e.progress,side=e.lane==0?-s.width/2-.25f:s.width/2+.25f,under=-s.depth*.15f,lx=s.localX(e.fromX,e.fromZ),lz=s.localZ(e.fromX,e.fromZ);lx+=(side-lx)*Math.min(1,t*2);if(t>=.5f)lz+=(under-lz)*(t-.5f)*2;float nx=s.worldX(lx,lz),nz=s.worldZ(lx,lz);if(!room.inside(nx,nz,.1f)){e.x=nx;e.z=nz;}e.y=s.ground;if(t>=1){e.state=PEEK;e.timer=random(2.2f,4.2f);e.fireWait=.5f;e.air=0;}}}
            else if(e.state==PEEK&&e.timer<=0){e.state=rng.nextFloat()<.52f?RUSH:RETREAT;e.timer=random(4,7);e.warning=0;e.crouch=0;e.fromX=e.x;e.fromZ=e.z;e.fromY=e.y;e.progress=0;}
            else if(e.state==RUSH){if(e.onSeat)drop(e,s,h,false);else if(e.landing<=0){float dx=player[0]-e.x,dz=player[2]-e.z,d=dx*dx+dz*dz;if(d>.65f*.65f)move(e,player[0],player[2],h,.32f+Math.min(.18f,level*.025f));}if(e.timer<=0&&e.air==0&&!e.onSeat){e.state=RETREAT;e.warning=0;e.fromX=e.x;e.fromZ=e.z;e.fromY=e.y;e.progress=0;}}
            else if(e.state==RETREAT){float back=-s.depth-.25f;float tx=s.worldX(e.homeX,back),tz=s.worldZ(e.homeX,back);if(e.onSeat)drop(e,s,h,true);else if(e.landing<=0)move(e,tx,tz,h,.48f);if(Math.hypot(e.x-tx,e.z-tz)<.035&&Math.abs(e.y-s.ground)<.002){e.state=HIDE;e.timer=random(1.3f,3.5f);}}
            // coverMove drives all three cover states and may switch them back to RUSH.
            if(e.state==SEEK_COVER||e.state==COVER||e.state==COVER_PEEK)coverMove(e,player,h);
            // Yaw always faces the player. A pending dodgeDelay starts a 0.75 s sidestep
            // perpendicular to that facing. Each frame adds the change in 0.2*sin over the elapsed
            // fraction, so the enemy moves out 0.2 and ends where it began.
            if(e.state==PEEK&&e.onSeat)seatMotion(e,s,h); e.yaw=(float)Math.toDegrees(Math.atan2(player[0]-e.x,player[2]-e.z)); if(e.dodgeDelay>0){e.dodgeDelay-=h;if(e.dodgeDelay<=0)e.dodge=.75f;}if(e.dodge>0&&!e.onSeat){float oldDodge=e.dodge;e.dodge=Math.max(0,e.dodge-h);float amount=.2f*e.dodgeSign*((float)Math.sin((1-e.dodge/.75f)*Math.PI)-(float)Math.sin((1-oldDodge/.75f)*Math.PI));double ra=Math.toRadians(e.yaw);float nx=e.x+(float)Math.cos(ra)*amount,nz=e.z-(float)Math.sin(ra)*amount;if(!room.inside(nx,nz,.12f)){e.x=nx;e.z=nz;}}
            // walk eases toward 1 while the enemy covers more than 0.04 units per second on the
            // ground. A line of fire needs an unblocked muzzle-to-player path, a firing-capable
            // state, no airtime or landing and crouch under 0.2. voiceClock is shared, so only one
            // peeking enemy speaks per 6 to 11 s.
            boolean moving=e.air<.1f&&e.landing<=0&&Math.hypot(e.x-oldX,e.z-oldZ)>.04f*h;e.walk+=((moving?1:0)-e.walk)*Math.min(1,9*h);float[] muzzle=muzzle(e,player);boolean line=!room.blocked(muzzle,player)&&e.state!=EMERGE&&e.state!=RETREAT&&e.state!=SEEK_COVER&&e.state!=COVER&&e.air==0&&e.landing<=0&&e.crouch<.2f;e.aim+=((line?1f:0f)-e.aim)*Math.min(1,9*h);if(voiceClock<=0&&(e.state==PEEK||e.state==COVER_PEEK)&&e.air==0&&e.landing<=0){sound(VOICE,e);e.talking=1.25f;voiceClock=audioRng.nextFloat()*5f+6f;}
            // Losing the line of fire cancels a pending warning, so the shot has to be re-armed
            // after fireWait.
            if(!line){e.warning=0;continue;}
            // When fireWait runs out, the target is locked 0.16 below the player's eye point with
            // small jitter and fired 0.65 s later along that locked direction. The reload of 2.3
            // to 4.4 s is divided by min(1.7, 1+level*0.08), so at level 5 it shrinks by a factor
            // of 1.4.
            if(e.warning>0){e.warning-=h;if(e.warning<=0){float[] dir=SofaVolume.normalize(e.locked[0]-muzzle[0],e.locked[1]-muzzle[1],e.locked[2]-muzzle[2]);bullets.add(new Bullet(muzzle,dir,e.skin));enemyShots++;sound(ENEMY_GUN,e);e.flash=.13f;e.fireWait=random(2.3f,4.4f)/Math.min(1.7f,1+level*.08f);}}else{e.fireWait-=h;if(e.fireWait<=0){e.warning=.65f;e.locked=new float[]{player[0]+random(-.12f,.12f),player[1]-.16f+random(-.08f,.08f),player[2]+random(-.12f,.12f)};}}
        }updateBullets(h,player);}
    /**
     * Picks the prop whose hiding spot, away from the player, is nearest and within 2.8, skipping
     * the current prop and spots inside obstacles. coverClock resets to 3 to 5 s whether or not a
     * prop is found.
     */
    private void chooseCover(Enemy e,float[] player){CoverProp best=null;float d=Float.POSITIVE_INFINITY;for(CoverProp p:room.props){if(p==e.cover)continue;float[] s=p.behind(player,0);float q=(float)Math.hypot(s[0]-e.x,s[1]-e.z);if(q<d&&q<2.8f&&!room.inside(s[0],s[1],.13f)){best=p;d=q;}}e.coverClock=random(0,2)+3f;if(best!=null){e.cover=best;e.state=SEEK_COVER;e.timer=7f;e.warning=0;e.coverVisits=0;e.coverSide=rng.nextBoolean()?-1:1;}}
    /**
     * Cycle: SEEK_COVER walks to the spot with a 7 s limit, COVER crouches for 0.6 to 1.2 s, and
     * COVER_PEEK steps to coverSide and may fire. After two peeks the enemy rushes. A missing
     * prop, a blocked spot or a timeout also switches it to RUSH.
     */
    private void coverMove(Enemy e,float[] player,float h){if(e.cover==null){e.state=RUSH;return;}float[] g=e.cover.behind(player,e.state==COVER_PEEK?e.coverSide:0);if(room.inside(g[0],g[1],.12f)){e.state=RUSH;e.timer=4f;return;}if(e.state==SEEK_COVER){move(e,g[0],g[1],h,.48f);if(Math.hypot(e.x-g[0],e.z-g[1])<.045){e.state=COVER;e.timer=random(.6f,1.2f);}else if(e.timer<=0){e.state=RUSH;e.timer=4f;}}else if(e.state==COVER){e.crouch+=(.5f-e.crouch)*Math.min(1,8*h);if(e.timer<=0){e.state=COVER_PEEK;e.timer=random(1.4f,2.2f);e.fireWait=.12f;}}else{e.crouch*=Math.max(0,1-h*8);move(e,g[0],g[1],h,.36f);if(e.timer<=0){e.warning=0;e.coverVisits++;if(e.coverVisits>=2){e.state=RUSH;e.crouch=0;e.timer=5f;e.coverClock=2.3f;}else{e.state=SEEK_COVER;e.timer=6f;}}}}
    /**
     * Returns early for the already dead, so kills and score rise once per enemy.
     */
    private void defeat(Enemy e){if(e.state==DEAD)return;sound(nextDeath(),e);e.talking=0f;e.crouch=0f;e.state=DEAD;e.death=0;e.fallY=e.y;e.warning=0;kills++;score+=10;hitFeedback=.22f;}
    /**
     * Clearing bullets on the win stops shots already in flight from landing.
     */
    private void win(){if(kills>=target&&state==PLAYING){state=WON;bullets.clear();}}
    /**
     * The sound plays even outside PLAYING. Enemies die if their body center lies within the
     * radius and the path from just above the blast point to it is unblocked.
     */
    public void explode(float x,float y,float z,float radius){soundAt(EXPLOSION,x,y,z);if(state!=PLAYING)return;for(Enemy e:enemies){if(e.state==DEAD)continue;float dx=e.x-x,dy=e.y+CowboyModel.height(e.skin)*.5f-y,dz=e.z-z;if(dx*dx+dy*dy+dz*dz<=radius*radius){float[] target={e.x,e.y+CowboyModel.height(e.skin)*.5f,e.z};float[] blast={x,y+.04f,z};if(!room.blocked(blast,target))defeat(e);}}win();}
    // World position of the enemy's revolver barrel tip, taken from the posed gun bone.
    private float[] muzzle(Enemy enemy,float[] player){float h=CowboyModel.height(enemy.skin);if(characterModels==null)return new float[]{enemy.x,enemy.y+h*.66f,enemy.z};CowboyModel model=characterModels[enemy.skin%4];float targetY=player[1]-enemy.y-h*.66f,dist=(float)Math.hypot(player[0]-enemy.x,player[2]-enemy.z),pitch=(float)Math.toDegrees(Math.atan2(targetY,dist));float shift=enemy.dodge>0?enemy.dodgeSign*(float)Math.sin((1-enemy.dodge/.75f)*Math.PI):0;shotPose.update(model,enemy.age,enemy.walk,enemy.air,Math.max(enemy.landing/.45f,enemy.crouch),enemy.aim,pitch,0,0,shift,enemy.talking);float[] gun=shotPose.matrices[18];int s=enemy.skin%4;float[]barrelLength={.128f,.108f,.183f,.098f};float o=barrelLength[s],lx=(gun[12]+gun[8]*o)*model.scale,ly=(gun[13]+gun[9]*o)*model.scale,lz=(gun[14]+gun[10]*o)*model.scale;double yaw=Math.toRadians(enemy.yaw);return new float[]{enemy.x+(float)Math.cos(yaw)*lx+(float)Math.sin(yaw)*lz,enemy.y+ly,enemy.z-(float)Math.sin(yaw)*lx+(float)Math.cos(yaw)*lz};}
    /**
     * One step toward room.nextWaypoint at speed units per second, capped at the remaining
     * distance so it never overshoots.
     */
    private void move(Enemy e,float tx,float tz,float h,float speed){float[] w=room.nextWaypoint(e.x,e.z,tx,tz);float dx=w[0]-e.x,dz=w[1]-e.z,d=(float)Math.hypot(dx,dz);if(d>.001f){float step=Math.min(d,h*speed);e.x+=dx/d*step;e.z+=dz/d*step;}}
    /**
     * Each bullet covers speed*dt this frame. The player is four 0.18 spheres stacked every 0.17
     * down from the eye, and counts as hit only if reached within the step and before any wall.
     * takeHit empties the list on a loss, hence the return. Bullets expire on walls or after 5 s.
     */
    void updateBullets(float dt,float[] player){for(int i=bullets.size()-1;i>=0;i--){Bullet b=bullets.get(i);float a=b.speed()*dt;float hit=room.ray(b.p,b.d);float pl=Float.POSITIVE_INFINITY;for(int j=0;j<4;j++)pl=Math.min(pl,SofaVolume.sphere(b.p,b.d,player[0],player[1]-j*.17f,player[2],.18f));if(pl<=a&&pl<hit){bullets.remove(i);takeHit();if(state==LOST)return;continue;}if(hit<=a||b.age>5){bullets.remove(i);continue;}for(int j=0;j<3;j++)b.p[j]+=b.d[j]*a;b.age+=dt;}}
    /**
     * Hits are capped at 20, which ends the round.
     */
    public void takeHit(){if(state!=PLAYING)return;hits++;sound(PLAYER_HIT,null);hitFlash=.38f;if(hits>=20){hits=20;state=LOST;bullets.clear();}}
    /**
     * Distance along the ray to the nearest wall, living enemy or crow, capped at 8 and never
     * below 0.025.
     */
    public float targetDistance(float[] o,float[] d){float best=Math.min(8,room.ray(o,d));for(Enemy e:enemies){if(e.state==DEAD)continue;best=Math.min(best,enemyRay(o,d,e));}for(CrowDirector.Crow c:crows.birds)best=Math.min(best,CrowDirector.ray(o,d,c));return Math.max(.025f,best);}
    /**
     * Three spheres scaled by model height cover the torso, head and legs; the nearest hit
     * distance wins.
     */
    public static float enemyRay(float[]o,float[]d,Enemy e){float h=CowboyModel.height(e.skin);return Math.min(Math.min(SofaVolume.sphere(o,d,e.x,e.y+.46f*h,e.z,.23f*h),SofaVolume.sphere(o,d,e.x,e.y+.76f*h,e.z,.21f*h)),SofaVolume.sphere(o,d,e.x,e.y+.18f*h,e.z,.18f*h));}
    /**
     * A 0.22 s cooldown limits the rate of fire. The nearest of wall, enemy and crow takes the
     * shot. On a miss, each grounded, off-seat, non-dodging enemy whose center sphere of radius
     * 0.23 the ray passes before a wall has a 35% chance to sidestep after 0.16 s.
     */
    public boolean fire(float[] o,float[] d){if(state!=PLAYING||shotClock>0)return false;shotClock=.22f;shotsFired++;CrowDirector.Crow crow=null;sound(PLAYER_GUN,null);float walls=room.ray(o,d),best=walls;Enemy enemy=null;for(Enemy e:enemies){if(e.state==DEAD)continue;float r=enemyRay(o,d,e);if(r<best){best=r;enemy=e;}}for(CrowDirector.Crow c:crows.birds){float r=CrowDirector.ray(o,d,c);if(r<best){best=r;crow=c;}}if(crow!=null){crows.hit(crow,this);hitFeedback=.16f;return true;}if(enemy==null){for(Enemy e:enemies)if(e.state!=DEAD&&e.air==0&&!e.onSeat&&e.dodge<=0&&e.dodgeDelay<=0&&rng.nextFloat()<.35f){float center=SofaVolume.sphere(o,d,e.x,e.y+.6f*CowboyModel.height(e.skin),e.z,.23f);if(Float.isFinite(center)&&center<room.ray(o,d)){e.dodgeDelay=.16f;e.dodgeSign=rng.nextBoolean()?1:-1;}}return false;}defeat(enemy);win();return true;}
}
