/*
 * Runs the crows for one round and the blasts they leave. start resets the lists and counters and
 * spawns two crows, then update runs once per frame. It ages out blasts, spawns more crows until
 * the quota is reached, and moves each flying crow in an orbit above the nearest living enemy. A
 * crow that hit marks as falling drops toward its landing point and becomes a blast plus a game
 * explosion. ray gives the shot distance to a crow, and only flying crows can be hit.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/** Spawns crows that circle the nearest enemy; a shot crow falls and explodes where it lands. */
public final class CrowDirector {
    /**
     * update acts only on FLYING and FALLING crows and skips any other state.
     */
    public static final int FLYING = 0, FALLING = 1, GONE = 2;

    public static final class Crow {
        /**
         * phase is an orbit angle in radians, life is the number of seconds before a flying crow
         * leaves, and tx/tz is the landing point that hit sets.
         */
        public float x, y, z, vy, spin, fallTime, phase, age, life, tx, tz;
        public CowboyGame.Enemy target;
        public int state;
    }

    public static final class Blast {
        public float x, y, z, age;
        public Blast(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    public final ArrayList<Crow> birds = new ArrayList<>();
    public final ArrayList<Blast> blasts = new ArrayList<>();
    private final Random random;
    /**
     * Seconds left before the next timed spawn.
     */
    private float next;
    /**
     * quota caps the crows spawned per round, and arrived counts spawns and also picks the sofa
     * each crow starts from.
     */
    public int quota, explosions, shot, arrived;

    public CrowDirector(long seed) { random = new Random(seed); }

    public void start(CowboyGame game) {
        birds.clear(); blasts.clear();
        // nextInt(4) gives 0–3, so quota is 2–5, and the first timed spawn comes after 4–8
        // seconds.
        quota = 2 + random.nextInt(4); explosions = shot = arrived = 0; next = 4 + random.nextFloat() * 4;
        // After these two spawns arrived is 2, so update can add at most quota − 2 more crows,
        // which is 0–3.
        spawn(game); spawn(game);
    }

    /**
     * Picks the nearest enemy that is not DEAD, comparing squared horizontal distances, which
     * keeps the same order without sqrt. Returns null when every enemy is dead.
     */
    private CowboyGame.Enemy live(CowboyGame game, float x, float z) {
        CowboyGame.Enemy best = null; float distance = Float.POSITIVE_INFINITY;
        for (CowboyGame.Enemy enemy : game.enemies) if (enemy.state != CowboyGame.DEAD) {
            float d = (enemy.x - x) * (enemy.x - x) + (enemy.z - z) * (enemy.z - z);
            if (d < distance) { best = enemy; distance = d; }
        }
        return best;
    }

    private void spawn(CowboyGame game) {
        Crow crow = new Crow();
        crow.phase = random.nextFloat() * 6.283f;
        crow.life = 9 + random.nextFloat() * 6;
        // Sofas are used in turn by spawn count. At least one sofa is needed, or the modulo
        // divides by zero.
        SofaVolume sofa = game.room.sofas.get(arrived % game.room.sofas.size());
        crow.x = sofa.x + (random.nextBoolean() ? 1 : -1) * 0.7f;
        crow.z = sofa.z - 0.2f;
        crow.target = live(game, crow.x, crow.z);
        // With a target, the crow starts on a 0.4-radius circle around it at its phase angle;
        // otherwise it stays beside the sofa.
        if (crow.target != null) { crow.x = crow.target.x + (float) Math.cos(crow.phase) * 0.4f; crow.z = crow.target.z + (float) Math.sin(crow.phase) * 0.4f; }
        // The crow sits at least 1.3 above the sofa's ground, and otherwise 0.8 above the target's
        // head.
        crow.y = Math.max(sofa.ground + 1.3f, crow.target != null ? crow.target.y + CowboyModel.height(crow.target.skin) + 0.8f : 1.3f);
        birds.add(crow); arrived++; game.soundAt(CowboyGame.CROW, crow.x, crow.y, crow.z);
    }

    public static float ray(float[] origin, float[] direction, Crow crow) {
        // The sphere test uses radius 0.18. FALLING crows give infinity, so a crow cannot be hit
        // twice.
        return crow.state != FLYING ? Float.POSITIVE_INFINITY : SofaVolume.sphere(origin, direction, crow.x, crow.y, crow.z, 0.18f);
    }

    public void hit(Crow crow, CowboyGame game) {
        if (crow.state != FLYING) return;
        // Clearing vy and fallTime starts the drop from rest and restarts the 3-second fallback
        // timer.
        crow.state = FALLING; crow.vy = 0; crow.fallTime = 0;
        crow.tx = crow.x; crow.tz = crow.z;
        crow.target = live(game, crow.x, crow.z);
        // The landing point snaps to an enemy within 1.6 horizontally; for example, an enemy 1.0
        // away is landed on, while one 2.0 away leaves the crow falling where it was hit.
        if (crow.target != null && Math.hypot(crow.target.x - crow.x, crow.target.z - crow.z) < 1.6) {
            crow.tx = crow.target.x; crow.tz = crow.target.z;
        }
        shot++; game.soundAt(CowboyGame.CROW, crow.x, crow.y, crow.z);
    }

    public void update(float dt, CowboyGame game) {
        for (Iterator<Blast> it = blasts.iterator(); it.hasNext(); ) {
            // Each blast is removed once it is older than 1.1 seconds.
            Blast blast = it.next(); blast.age += dt; if (blast.age > 1.1f) it.remove();
        }
        if (game.state == CowboyGame.PLAYING) {
            next -= dt;
            // A spawn happens when the timer runs out or kills reach (arrived − 1) × target /
            // (quota + 1). For example, with quota 4, target 20 and arrived 2 this is 1 × 20 / 5 =
            // 4 kills. The timer then restarts at 5–10 seconds.
            if (arrived < quota && (next <= 0 || game.kills >= (arrived - 1) * game.target / (quota + 1))) { spawn(game); next = 5 + random.nextFloat() * 5; }
        }
        for (Iterator<Crow> it = birds.iterator(); it.hasNext(); ) {
            Crow b = it.next(); b.age += dt;
            if (b.state == FLYING) {
                // Flying crows vanish when their life is up or the game leaves PLAYING, but
                // falling crows still finish landing.
                if (b.age >= b.life || game.state != CowboyGame.PLAYING) { it.remove(); continue; }
                // Retargets when the current target has died.
                if (b.target == null || b.target.state == CowboyGame.DEAD) b.target = live(game, b.x, b.z);
                float ty = b.target == null ? 1.4f : b.target.y + CowboyModel.height(b.target.skin) + 0.7f;
                float cx = b.target == null ? b.x : b.target.x, cz = b.target == null ? b.z : b.target.z;
                b.phase += dt * 1.2f;
                // Aims at a point on a 0.48 by 0.4 ellipse around the target, or around the crow
                // itself when there is no target.
                float gx = cx + (float) Math.cos(b.phase) * 0.48f, gz = cz + (float) Math.sin(b.phase) * 0.4f;
                // In the last 2 seconds of life the goal moves 2.5 sideways and 1.8 toward −z, so
                // the crow flies off before it is removed.
                if (b.age > b.life - 2) { gx += Math.signum(Math.cos(b.phase)) * 2.5f; gz -= 1.8f; }
                // Eases a fraction dt × 1.7 (capped at 1) of the gap each frame; at dt 0.016 that
                // is about 2.7%.
                float nx = b.x + (gx - b.x) * Math.min(1, dt * 1.7f), nz = b.z + (gz - b.z) * Math.min(1, dt * 1.7f);
                // Heading in degrees comes from the step just taken, so it is computed before x
                // and z are overwritten.
                b.spin = (float) Math.toDegrees(Math.atan2(nx - b.x, nz - b.z));
                b.x = nx; b.z = nz;
                // Eases toward the higher of target head height and surface + 0.35, with a 0.09
                // bob at twice the orbit rate.
                b.y += (Math.max(ty, game.room.surface(b.x, b.z, game.sofa.ground) + 0.35f) + (float) Math.sin(b.phase * 2) * 0.09f - b.y) * Math.min(1, dt * 2);
                continue;
            }
            if (b.state != FALLING) continue;
            // Gravity of 3.7 per second squared builds up in vy, which is subtracted from y.
            float oldY = b.y; b.fallTime += dt; b.vy += 3.7f * dt; b.y -= b.vy * dt;
            float follow = Math.min(1, dt * 3.4f); b.x += (b.tx - b.x) * follow; b.z += (b.tz - b.z) * follow;
            b.spin += 210 * dt;
            float floor = game.sofa.ground, surface = game.room.surface(b.x, b.z, floor);
            // An enemy within 0.22 raises the landing surface to 82% of its height, so the crow
            // lands on its head.
            for (CowboyGame.Enemy enemy : game.enemies) if (enemy.state != CowboyGame.DEAD && Math.hypot(enemy.x - b.x, enemy.z - b.z) < 0.22f)
                surface = Math.max(surface, enemy.y + CowboyModel.height(enemy.skin) * 0.82f);
            // A landing needs y to reach surface + 0.17 this frame while the previous y was not
            // more than 0.05 under the surface. Any fall longer than 3 seconds explodes anyway.
            if ((b.y <= surface + 0.17f && oldY >= surface - 0.05f) || b.fallTime > 3) {
                // Clamping keeps the blast from appearing below the surface.
                b.y = Math.max(surface + 0.17f, b.y); blasts.add(new Blast(b.x, b.y, b.z));
                explosions++; game.explode(b.x, b.y, b.z, 1.05f); it.remove();
            }
        }
    }
}
