/*
 * Runs one round of a bug game around a two-tier cake whose 100 pieces are tracked in missing: ids
 * 0–71 form the lower ring and 72–99 the upper. The caller calls start, then update every frame,
 * and spray or swat with a ray origin and direction. Bugs spawn, fly to a ring spot, land and bite
 * pieces away. Spraying flying bugs scores kills, and the round is won when kills reach target. It
 * is lost once damage reaches 50 pieces, and revision is bumped on every start and every removed
 * piece.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class GameEngine {
    /**
     * Round states, then results returned by spray and swat and kept in lastEvent, then bug
     * states.
     */
    public static final int READY=0,PLAYING=1,WON=2,LOST=3;
    public static final int MISS=0,KILL=1,PENALTY=2,SCARE=3,CHIP=4;
    public static final int FLYING=0,LANDED=1,DEAD=2;

    public static final class Bug {
        public int type,state=FLYING; public float x,y,z,tx,ty,tz,age,death,bite,yaw,escape;
        public Bug(int t,float px,float py,float pz){type=t;x=px;y=py;z=pz;}
    }

    public final ArrayList<Bug> bugs=new ArrayList<>(); public final boolean[] missing=new boolean[100];
    public int state=READY,level=1,penalty=25,lastEvent,damage,revision; public long score,kills,target=20;
    public float time,spawnClock,sprayClock,swatClock,focusAngle; private int spawned; public float biteInterval=2.4f; private final Random random;
    public GameEngine(long seed){random=new Random(seed);}
    /**
     * Target doubles per level: level 1 gives 20 and level 3 gives 80. From level 60 on it is
     * Long.MAX_VALUE, where 20L<<59 would overflow a long.
     */
    public static long targetForLevel(int level){return level>=60?Long.MAX_VALUE:20L<<Math.max(0,level-1);}

    /**
     * keepScore carries score across levels. Three bugs appear at once.
     */
    public void start(int start,boolean keepScore){level=Math.max(1,start);target=targetForLevel(level);kills=0;damage=0;time=0;spawned=0;spawnClock=.7f;swatClock=0;sprayClock=0;if(!keepScore)score=0;Arrays.fill(missing,false);revision++;bugs.clear();state=PLAYING;for(int i=0;i<3;i++)spawn();}
    /**
     * Spawned bugs start within ±1.35 rad of focusAngle at radius 1–1.55 and aim at the upper ring
     * (radius .25, height .602) or the lower ring (.435, .342). update clamps dt to .08 and walks
     * bugs backwards so dead ones can be removed in place.
     */
    private void spawn(){float angle=focusAngle+(random.nextFloat()-.5f)*2.7f;float dist=1f+random.nextFloat()*.55f;Bug bug=new Bug(spawned++%4,(float)Math.sin(angle)*dist,.45f+random.nextFloat()*.7f,(float)Math.cos(angle)*dist);float targetAngle=focusAngle+(random.nextFloat()-.5f)*3f;boolean upper=random.nextBoolean();float radius=upper?.25f:.435f;bug.tx=(float)Math.sin(targetAngle)*radius;bug.tz=(float)Math.cos(targetAngle)*radius;bug.ty=upper?.602f:.342f;bug.age=random.nextFloat()*6;bug.bite=biteInterval;bugs.add(bug);}    public void update(float dt){if(state!=PLAYING)return;dt=Math.max(0,Math.min(dt,.08f));time+=dt;sprayClock=Math.max(0,sprayClock-dt);swatClock=Math.max(0,swatClock-dt);int alive=0;for(int i=bugs.size()-1;i>=0;i--){Bug bug=bugs.get(i);bug.age+=dt;if(bug.state==DEAD){bug.death+=dt;bug.y-=dt*.65f;if(bug.death>.5f)bugs.remove(i);continue;}alive++;if(bug.state==LANDED){settleOnCake(bug);bug.bite-=dt;
 // A bite removes the piece just below the bug. The return stops the frame if that piece ended the
 // round.
 if(bug.bite<=0){removePiece(bug.x,bug.ty-.05f,bug.z);bug.bite=biteInterval;if(state!=PLAYING)return;}
 // An escaping bug heads outward to radius .9 and height .96. Speed is .17 plus .012 per level up
 // to level 16; type 0 at level 5 gives .17+.048+.025=.243.
 continue;}float tx=bug.tx,ty=bug.ty,tz=bug.tz;if(bug.escape>0){bug.escape-=dt;double a=(float)Math.atan2(bug.tx,bug.tz);tx=(float)Math.sin(a)*.9f;tz=(float)Math.cos(a)*.9f;ty=.96f;}float dx=tx-bug.x,dy=ty-bug.y,dz=tz-bug.z;float dist=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);bug.yaw=(float)Math.toDegrees(Math.atan2(dx,dz));float speed=.17f+Math.min(level-1,15)*.012f+(bug.type==0?.025f:0);if(bug.escape>0)speed=.75f;float move=Math.min(dist,speed*dt);
 if(dist>.001f){bug.x+=dx/dist*move;bug.y+=dy/dist*move;bug.z+=dz/dist*move;}
 // Landing snaps the bug to its target and restarts its bite timer.
 if(dist<.018f&&bug.escape<=0){bug.state=LANDED;settleOnCake(bug);bug.x=bug.tx;bug.y=bug.ty;bug.z=bug.tz;bug.bite=biteInterval;}}
 // The alive cap is 6+2(level−1), capped at 16, and no spawns happen once kills plus alive bugs
 // would meet target. The interval is 1.6−.06·level, floored at .55 from level 18.
 spawnClock-=dt;int max=Math.min(16,6+(level-1)*2);if(spawnClock<=0&&alive<max&&kills+alive<target){spawn();spawnClock=Math.max(.55f,1.6f-level*.06f);} }

 /**
  * If the target piece is gone, the bug moves forward around the same ring to the first intact
  * piece's centre angle. If that whole ring is gone, it moves to the other tier and retries.
  */
 private void settleOnCake(Bug bug){int hit=piece(bug.tx,bug.ty-.05f,bug.tz);if(!missing[hit])return;int start=hit>=72?72:0,count=hit>=72?28:72;for(int i=1;i<=count;i++){int id=(hit-start+i)%count+start;if(!missing[id]){double angle=((id-start+.5)*Math.PI*2)/count;float radius=start==72?.25f:.435f;bug.x=bug.tx=(float)Math.cos(angle)*radius;bug.z=bug.tz=(float)Math.sin(angle)*radius;return;}}
 bug.ty=start==72?.342f:.602f;bug.y=bug.ty;settleOnCake(bug);}
    /**
     * The nearest non-dead bug within .08 is taken, but only a flying one closer than the cake
     * dies. Any cake hit otherwise costs penalty, so score can go negative.
     */
    public int spray(float[] origin,float[] dir){if(state!=PLAYING||sprayClock>0)return MISS;sprayClock=.16f;float cake=rayCake(origin,dir);Bug best=null;float bugDistance=Float.POSITIVE_INFINITY;for(Bug bug:bugs){if(bug.state==DEAD)continue;float hit=rayBug(origin,dir,bug,.08f);if(hit<bugDistance){bugDistance=hit;best=bug;}}if(best!=null&&best.state==FLYING&&bugDistance<cake){best.state=DEAD;best.death=0;kills++;score+=10;lastEvent=KILL;if(kills>=target)state=WON;return KILL;}if(cake<Float.POSITIVE_INFINITY){score-=penalty;lastEvent=PENALTY;return PENALTY;}lastEvent=MISS;return MISS;
    }
    /**
     * Only landed bugs within .12 and no more than .06 past the cake surface can be scared. The
     * cake is chipped at the hit point either way, and SCARE outranks CHIP.
     */
    public int swat(float[] origin,float[] dir){
        if(state!=PLAYING||swatClock>0)return MISS; swatClock=.55f; float cake=rayCake(origin,dir); Bug best=null; float hit=Float.POSITIVE_INFINITY;
        for(Bug b:bugs){if(b.state!=LANDED)continue; float d=rayBug(origin,dir,b,.12f); if(d<hit&&d<=cake+.06f){best=b;hit=d;}}
        if(best!=null){best.state=FLYING;best.escape=2.2f;best.y+=.09f;best.bite=biteInterval;}
        boolean chip=cake<Float.POSITIVE_INFINITY; if(chip)removePiece(origin[0]+dir[0]*cake,origin[1]+dir[1]*cake,origin[2]+dir[2]*cake);
        lastEvent=best!=null?SCARE:chip?CHIP:MISS; return lastEvent; }

    /**
     * t is the projection onto dir, so the perpendicular-distance test holds for a unit dir. The
     * hit radius grows .012 per unit, and the result is the entry distance.
     */
    static float rayBug(float[] o,float[] d,Bug b,float radius){float vx=b.x-o[0],vy=b.y-o[1],vz=b.z-o[2];float t=vx*d[0]+vy*d[1]+vz*d[2];if(t<0||t>5)return Float.POSITIVE_INFINITY;float distance=vx*vx+vy*vy+vz*vz-t*t;float hit=radius+.012f*t;if(distance>hit*hit)return Float.POSITIVE_INFINITY;return Math.max(0,t-(float)Math.sqrt(Math.max(0,hit*hit-distance)));}
    /**
     * For example, angle π on the lower ring gives id 36. The min guards an angle rounding up to
     * the full turn.
     */
    public static int piece(float x,float y,float z){boolean top=y>.3f;int start=top?72:0,count=top?28:72;double angle=Math.atan2(z,x);if(angle<0)angle+=Math.PI*2;return start+Math.min(count-1,(int)((angle/(Math.PI*2))*count));}
    // Removes the nearest intact piece on the same ring, alternating outwards; falls back to any intact piece.
    public void removePiece(float x,float y,float z){int hit=piece(x,y,z),start=hit>=72?72:0,count=hit>=72?28:72,local=hit-start;for(int i=0;i<count;i++){int cursor=(i%2==0?-1:1)*((i+1)/2),id=((local+cursor)%count+count)%count+start;if(!missing[id]){missing[id]=true;damage++;revision++;if(damage>=50)state=LOST;return;}}for(int i=0;i<100;i++){if(!missing[i]){missing[i]=true;damage++;revision++;if(damage>=50)state=LOST;return;}}}
    /**
     * The ray is marched in .006 steps. Missing pieces are skipped, so rays pass through holes to
     * what lies behind.
     */
    public float rayCake(float[] origin,float[] dir){for(float t=.015f;t<=5;t+=.006f){float x=origin[0]+dir[0]*t,y=origin[1]+dir[1]*t,z=origin[2]+dir[2]*t;if(y<.035f||y>.56f)continue;float radius=y>.3f?.34f:.5f;if(x*x+z*z<=radius*radius&&!missing[piece(x,y,z)])return t;}return Float.POSITIVE_INFINITY;}
}
