/*
 * Renders the cowboy game's 3D content through one shared GlScene: create uploads every mesh once,
 * and the draw methods then build model matrices by copying a parent or view matrix into scratch
 * arrays and translating, rotating and scaling them. The scratch matrices m, bird, part, shot and
 * couch are fields reused across calls and inside a call, so draws must not overlap. actors poses
 * each enemy through the single CowboyPose, then draws crows and bullets. sofa either writes
 * collision boxes into depth alone or draws cached wireframes. orient gives the shared aiming
 * transform for bullets, the gun, flashes and the aim ray.
 */
package ir.valvaro.ar;

import android.opengl.Matrix;

import java.io.IOException;

/** Draws cowboy enemies, floor props, crows, bullets and the player's gun. */
final class CowboyScene {
    /**
     * One model per enemy kind 0..3; after create only its non-vertex data such as bounds and
     * scale is still used.
     */
    final CowboyModel[] models = new CowboyModel[4];
    private final GlScene gl;
    /**
     * Indexed [kind][part]; an entry stays null when that part had no vertices, and every draw
     * loop checks for this.
     */
    private final GlScene.Mesh[][] characters = new GlScene.Mesh[4][22];
    private final CowboyPose pose = new CowboyPose();
    private GlScene.Mesh barrel, tree, crow, leftWing, rightWing, blast, box;
    private final GlScene.Mesh[] bullets = new GlScene.Mesh[4];
    private GlScene.Mesh flash, trail, dot, shadow;
    /**
     * Parallel to wireKeys and indexed like game.room.sofas; an empty key means no wireframe has
     * been built for that slot.
     */
    private final java.util.ArrayList<GlScene.Mesh> wires = new java.util.ArrayList<>();
    private final java.util.ArrayList<String> wireKeys = new java.util.ArrayList<>();
    private final float[] m = new float[16], bird = new float[16], part = new float[16], shot = new float[16], couch = new float[16];
    /** Keeps the renderer used for all draws. */
    CowboyScene(GlScene gl) { this.gl = gl; }
    /** Loads the cowboy models and uploads all meshes. */
    void create(android.content.Context context) throws IOException {
        for (int character = 0; character < 4; character++) {
            // Loads from asset path cowboys/<n>.cwb; try-with-resources closes the stream even if
            // parsing throws.
            try (java.io.InputStream in = context.getAssets().open("cowboys/" + character + ".cwb")) { models[character] = new CowboyModel(in); }
            for (int part = 0; part < 22; part++) {
                float[] vertices = models[character].vertices[part];
                if (vertices.length > 0) characters[character][part] = new GlScene.Mesh(vertices);
                // Drops the model's reference to the vertex array once it has been handed to the
                // mesh.
                models[character].vertices[part] = null;
            }
        }
        barrel = new GlScene.Mesh(FrontierGeometry.barrel()); tree = new GlScene.Mesh(FrontierGeometry.tree());
        crow = new GlScene.Mesh(FrontierGeometry.crow()); leftWing = new GlScene.Mesh(FrontierGeometry.wing(-1));
        rightWing = new GlScene.Mesh(FrontierGeometry.wing(1)); blast = new GlScene.Mesh(FrontierGeometry.blast());
        box = new GlScene.Mesh(CowboyGeometry.box());
        for (int style = 0; style < 4; style++) {
            // A fresh array per style, because the colour is written into it in place.
            float[] geometry = CowboyGeometry.bullet();
            int colour = new int[]{0xffd060, 0xff9c61, 0x9df0dc, 0x9dcfff}[style];
            // Vertices are 11 floats apart with RGB at offsets 6..8; e.g. 0xff9c61 gives 1.0,
            // 156/255≈0.612 and 97/255≈0.380.
            for (int i = 0; i < geometry.length; i += 11) {
                geometry[i + 6] = ((colour >> 16) & 0xff) / 255f;
                geometry[i + 7] = ((colour >> 8) & 0xff) / 255f;
                geometry[i + 8] = (colour & 0xff) / 255f;
            }
            bullets[style] = new GlScene.Mesh(geometry);
        }
        flash = new GlScene.Mesh(ArShotGeometry.flame()); trail = new GlScene.Mesh(ArShotGeometry.trail());
        dot = new GlScene.Mesh(VrGeometry.dot()); shadow = new GlScene.Mesh(Geometry.disc(false));
        // Emptying both lists makes sofa() add slots with empty keys, so every wireframe is
        // rebuilt on the next draw.
        wires.clear(); wireKeys.clear();
    }
    /** Draws sofa collision boxes into depth only, or the sofa wireframes with the selected one highlighted. */
    void sofa(CowboyGame game, float[] view, boolean wireframe, int selected) {
        // Grows the cache lists to the sofa count; they never shrink.
        while (wires.size() < game.room.sofas.size()) { wires.add(null); wireKeys.add(""); }
        for (int i = 0; i < game.room.sofas.size(); i++) {
            SofaVolume sofa = game.room.sofas.get(i);
            if (!sofa.placed) continue;
            // couch holds the sofa's world transform and m becomes view × couch.
            CowboyPose.transform(couch, sofa.x, sofa.floor, sofa.z, sofa.pitch, sofa.yaw, sofa.roll);
            Matrix.multiplyMM(m, 0, view, 0, couch, 0);
            if (!wireframe) {
                // Depth only, no colour: the couch hides whatever stands behind it.
                android.opengl.GLES20.glColorMask(false, false, false, false);
                android.opengl.GLES20.glDepthMask(true);
                // Each volume is min x, y, z then max x, y, z; translating to the centre and
                // scaling by half extents fits a box spanning -1..1, e.g. {0,0,0,2,1,4} gives
                // centre (1,.5,2) and scale (1,.5,2).
                for (float[] volume : sofa.boxes()) {
                    // Starts from the sofa matrix each time because translateM and scaleM change
                    // part in place.
                    System.arraycopy(m, 0, part, 0, 16);
                    Matrix.translateM(part, 0, (volume[0] + volume[3]) / 2f, (volume[1] + volume[4]) / 2f,
                            (volume[2] + volume[5]) / 2f);
                    Matrix.scaleM(part, 0, (volume[3] - volume[0]) / 2f, (volume[4] - volume[1]) / 2f,
                            (volume[5] - volume[2]) / 2f);
                    gl.draw(box, part, true);
                }
                // Restores colour writes; depth writes stay on.
                android.opengl.GLES20.glColorMask(true, true, true, true);
            } else {
                // Position and rotation live in the matrix, so only preset or size changes rebuild
                // the wireframe mesh.
                String identity = sofa.preset + ":" + sofa.width + ":" + sofa.depth + ":" + sofa.height + ":" + sofa.seatHeight;
                if (!identity.equals(wireKeys.get(i))) { gl.drop(wires.get(i)); wires.set(i, new GlScene.Mesh(CowboyGeometry.wire(sofa))); wireKeys.set(i, identity); }
                // The selected sofa is drawn opaque and others at 0.38; opacity is reset so later
                // draws are not faded.
                gl.opacity(i == selected ? 1f : 0.38f); gl.draw(wires.get(i), m, true); gl.opacity(1f);
            }
        }
    }
    /** Draws collidable floor props under one parent frame. */
    void props(CowboyGame game, float[] parent) {
        for (CoverProp prop : game.room.props) {
            // Props are placed only by x, ground and z, with no rotation.
            System.arraycopy(parent, 0, m, 0, 16); Matrix.translateM(m, 0, prop.x, prop.ground, prop.z);
            // Type 0 draws a barrel; any other type draws a tree.
            gl.draw(prop.type == 0 ? barrel : tree, m, false);
        }
    }
    /** Draws crows with flapping wings, then their particle blasts. */
    private void birds(CowboyGame game, float[] parent) {
        for (CrowDirector.Crow crow : game.crows.birds) {
            System.arraycopy(parent, 0, bird, 0, 16); Matrix.translateM(bird, 0, crow.x, crow.y, crow.z);
            Matrix.rotateM(bird, 0, crow.spin, 0, 1, 0);
            // A falling crow tumbles about its local Z by 330° per unit of fallTime.
            if (crow.state == CrowDirector.FALLING) Matrix.rotateM(bird, 0, crow.fallTime * 330f, 0, 0, 1);
            gl.draw(this.crow, bird, false);
            // Falling crows hold their wings at 65°; others flap ±42° with a period of 2π/15 ≈
            // 0.42 age units.
            float wing = crow.state == CrowDirector.FALLING ? 65f : (float) Math.sin(crow.age * 15f) * 42f;
            for (int s : new int[]{-1, 1}) {
                // s mirrors both the wing offset and its rotation for the left and right wing.
                System.arraycopy(bird, 0, part, 0, 16); Matrix.translateM(part, 0, s * .048f, .015f, -.02f);
                Matrix.rotateM(part, 0, s * wing, 0, 0, 1); gl.draw(s < 0 ? leftWing : rightWing, part, false);
            }
        }
        // Depth writes are off so the translucent puffs do not hide each other.
        android.opengl.GLES20.glDepthMask(false);
        for (CrowDirector.Blast pop : game.crows.blasts) {
            // rise runs from 0 to 1 as age reaches 1.1, and drives size, spread and fade; opacity
            // (1 - rise) × 0.8 hits zero then.
            float rise = pop.age / 1.1f;
            for (int i = 0; i < 7; i++) {
                // 2.399 rad is close to the golden angle, spreading the seven puffs evenly; puff 0
                // is twice the size of the rest, e.g. at rise 0.5 it scales by 0.403 and the
                // others by 0.2015.
                double angle = i * 2.399; float scale = (.05f + rise * .52f) * (i == 0 ? 1.3f : .65f);
                System.arraycopy(parent, 0, part, 0, 16);
                Matrix.translateM(part, 0, pop.x + (float) Math.cos(angle) * rise * .5f, pop.y + rise * .3f + (float) Math.sin(angle * 3) * rise * .25f, pop.z + (float) Math.sin(angle) * rise * .5f);
                Matrix.scaleM(part, 0, scale, scale, scale); gl.opacity((1f - rise) * .8f); gl.draw(blast, part, true);
            }
        }
        gl.opacity(1f); android.opengl.GLES20.glDepthMask(true);
    }

    /** Draws the posed enemies with their shadows, then the crows and the bullets. */
    void actors(CowboyGame game, float[] parent, float[] eye) {
        for (CowboyGame.Enemy enemy : game.enemies) {
            // floorMod keeps a negative skin inside 0..3.
            int kind = Math.floorMod(enemy.skin, 4); CowboyModel model = models[kind];
            System.arraycopy(parent, 0, m, 0, 16);
            Matrix.translateM(m, 0, enemy.x, enemy.y, enemy.z); Matrix.rotateM(m, 0, enemy.yaw, 0, 1, 0);
            // Pitch from 66% of the model's height up to the eye; an eye 1 above that point and 1
            // away horizontally gives 45°.
            float shootPitch = (float) Math.toDegrees(Math.atan2(eye[1] - enemy.y - CowboyModel.height(kind) * .66f, Math.hypot(eye[0] - enemy.x, eye[2] - enemy.z)));
            // As dodge falls from .75 to 0, sin over 0..π rises to 1 at dodge .375 and returns to
            // 0, signed by dodgeSign.
            float dodge = enemy.dodge > 0 ? (float) Math.sin((1f - enemy.dodge / .75f) * Math.PI) * enemy.dodgeSign : 0f;
            pose.update(model, enemy.age, enemy.walk, enemy.air, Math.max(enemy.landing / .45f, enemy.crouch), enemy.aim, shootPitch, enemy.flash / .13f, enemy.state == CowboyGame.DEAD ? enemy.death : 0f, dodge, enemy.talking);
            if (enemy.state == CowboyGame.DEAD) {
                // fall reaches 1 at death .6, turning the body through 0..90°; across and vertical
                // are the sine and cosine of that angle.
                float fall = Math.min(1f, enemy.death / .6f); double radians = (float) Math.PI * fall / 2f; float across = (float) Math.sin(radians), vertical = (float) Math.cos(radians); float drop = 0f;
                // Lowest point of the posed part boxes along the falling body's up axis, so the
                // fallen body rests on the ground instead of sinking or floating.
                for (int part = 0; part < 22; part++) {
                    if (characters[kind][part] == null) continue; float[] bounds = model.bounds[part]; float[] transform = pose.matrices[part];
                    for (int corner = 0; corner < 8; corner++) {
                        // All eight corners of the part's box.
                        float x = bounds[(corner & 1) == 0 ? 0 : 3], y = bounds[(corner & 2) == 0 ? 1 : 4], z = bounds[(corner & 4) == 0 ? 2 : 5];
                        // Projects the corner, moved by the part's pose matrix, onto the tilted up
                        // axis (x·sin + y·cos); drop starts at 0, so only corners below the origin
                        // count.
                        float end = (transform[0] * x + transform[4] * y + transform[8] * z + transform[12]) * across + (transform[1] * x + transform[5] * y + transform[9] * z + transform[13]) * vertical;
                        drop = Math.min(drop, end);
                    }
                }
                // Bounds are in model units, so the offset is scaled to match the scale applied
                // below.
                drop *= model.scale;
                // Lifts by the lowest point, then rotates about Z; at fall 1 the lowest posed x
                // becomes the resting height.
                Matrix.translateM(m, 0, 0, -drop, 0); Matrix.rotateM(m, 0, fall * 90f, 0, 0, 1);
            }
            Matrix.scaleM(m, 0, model.scale, model.scale, model.scale); gl.opacity(enemy.alpha());
            // Each part is drawn with the enemy matrix times that part's pose matrix.
            for (int part = 0; part < 22; part++) if (characters[kind][part] != null) {
                Matrix.multiplyMM(this.part, 0, m, 0, pose.matrices[part], 0); gl.draw(characters[kind][part], this.part, false);
            }
            if (enemy.state != CowboyGame.DEAD && (enemy.warning > 0 || enemy.flash > 0)) {
                // Warning dot at the gun's muzzle, larger while firing.
                Matrix.multiplyMM(part, 0, m, 0, pose.matrices[18], 0);
                // The muzzle offset along the gun's local Z differs per kind.
                Matrix.translateM(part, 0, 0, 0, new float[]{.128f, .108f, .183f, .098f}[kind]);
                float size = enemy.flash > 0 ? .045f : .015f; Matrix.scaleM(part, 0, size, size, size);
                gl.draw(dot, part, true);
            }
            // Opacity is reset so the shadow is not faded with a dying enemy.
            gl.opacity(1f);
            System.arraycopy(parent, 0, part, 0, 16);
            // Needs at least one sofa, or the modulo throws; the shadow sits at the lower of the
            // enemy height and the sofa surface, lifted .003 to avoid z-fighting.
            Matrix.translateM(part, 0, enemy.x, Math.min(enemy.y, game.room.sofas.get(enemy.couch % game.room.sofas.size()).surface(enemy.x, enemy.z)) + .003f, enemy.z);
            // Flattens the disc; kind 1 gets a wider shadow.
            Matrix.scaleM(part, 0, kind == 1 ? .13f : .1f, 1, .09f);
            android.opengl.GLES20.glDepthMask(false);
            gl.draw(shadow, part, true); android.opengl.GLES20.glDepthMask(true);
        }
        // Crows and bullets come after all enemies and their shadows.
        birds(game, parent);
        for (CowboyGame.Bullet bullet : game.bullets) {
            orient(m, parent, bullet.p, bullet.d);
            // Style 2 is stretched to 1.65 length; style 1 is shortened to .7 and widened to 1.3.
            float stretch = bullet.style == 2 ? 1.65f : bullet.style == 1 ? .7f : 1f;
            Matrix.scaleM(m, 0, bullet.style == 1 ? 1.3f : 1f, bullet.style == 1 ? 1.3f : 1f, stretch);
            gl.draw(bullets[bullet.style % 4], m, true);
        }
    }
    /** Aligns a mesh so its local -Z axis travels along direction. */
    static void orient(float[] out, float[] parent, float[] position, float[] direction) {
        // The position is applied first, so the rotations below turn the mesh about that point.
        System.arraycopy(parent, 0, out, 0, 16);
        Matrix.translateM(out, 0, position[0], position[1], position[2]);
        // Rotating -Z about Y by this yaw points it along the horizontal direction; (0,0,-1) gives
        // 0° and (1,0,0) gives -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction[0], -direction[2]));
        // Assumes a unit direction; clamping keeps rounding past ±1 from making asin return NaN.
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, direction[1]))));
        Matrix.rotateM(out, 0, yaw, 0, 1, 0); Matrix.rotateM(out, 0, pitch, 1, 0, 0);
    }
    /** Draws the player's gun in front of the camera, with flash and tracer while firing. */
    void singleGun(float[] parent, float[] eye, float[] forward, float[] right, float[] up, float aimDistance, float fire) {
        // The player's gun is part 18 of model 3.
        // The muzzle sits ahead, right of and below the eye; the bore points at the aim target.
        float[] mouth = new float[3], target = new float[3];
        // The muzzle is .29 forward, .105 right and .085 down from the eye; the target is
        // aimDistance along forward.
        for (int i = 0; i < 3; i++) { mouth[i] = eye[i] + forward[i] * .29f + right[i] * .105f - up[i] * .085f; target[i] = eye[i] + forward[i] * aimDistance; }
        float[] bore = SofaVolume.normalize(target[0] - mouth[0], target[1] - mouth[1], target[2] - mouth[2]);
        // After orienting, the mesh is turned 180° about Y and scaled to 0.9.
        orient(m, parent, mouth, bore); Matrix.rotateM(m, 0, 180f, 0, 1, 0); Matrix.scaleM(m, 0, .9f, .9f, .9f);
        gl.draw(characters[3][18], m, false);
        if (fire > 0f) {
            // Additive flash at the muzzle and a tracer reaching the target.
            float[] origin = new float[3];
            // Moves .098 along the bore, scaled by the same 0.9 as the gun.
            for (int i = 0; i < 3; i++) origin[i] = mouth[i] + bore[i] * .098f * .9f;
            // Additive blending (GL_ONE) makes the flash brighten what is behind it; depth writes
            // are off so it hides nothing.
            orient(shot, parent, origin, bore); android.opengl.GLES20.glDepthMask(false); android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_SRC_ALPHA, android.opengl.GLES20.GL_ONE);
            gl.draw(flash, shot, true);
            // Stretches the trail along its Z by the distance from muzzle to target; x and y are
            // narrowed to .45.
            System.arraycopy(shot, 0, part, 0, 16); Matrix.scaleM(part, 0, .45f, .45f, (float) Math.sqrt((target[0] - origin[0]) * (target[0] - origin[0]) + (target[1] - origin[1]) * (target[1] - origin[1]) + (target[2] - origin[2]) * (target[2] - origin[2])));
            // Restores normal alpha blending and depth writes.
            gl.draw(trail, part, true); android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_SRC_ALPHA, android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA); android.opengl.GLES20.glDepthMask(true);
        }
    }
    /** Shows a thin aim ray and the crosshair it ends in. */
    void aim(float[] parent, float[] origin, float[] direction, float length, float fire) {
        orient(shot, parent, origin, direction); System.arraycopy(shot, 0, part, 0, 16);
        // A thin ray, 0.2 wide, drawn along the full length without depth writes.
        Matrix.scaleM(part, 0, .2f, .2f, length); android.opengl.GLES20.glDepthMask(false); gl.draw(trail, part, true);
        System.arraycopy(shot, 0, part, 0, 16); Matrix.translateM(part, 0, 0, 0, -length);
        // The crosshair grows with distance but never drops below .008, e.g. .008 at length 1 and
        // .02 at length 5.
        float scale = Math.max(.008f, .004f * length); Matrix.scaleM(part, 0, scale, scale, scale); gl.draw(dot, part, true);
        // While firing, an additive flash and a full-width trail are drawn over the thin ray, and
        // blending is then restored.
        if (fire > 0f) { android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_SRC_ALPHA, android.opengl.GLES20.GL_ONE); gl.draw(flash, shot, true); System.arraycopy(shot, 0, part, 0, 16); Matrix.scaleM(part, 0, 1f, 1f, length); gl.draw(trail, part, true); android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_SRC_ALPHA, android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA); }
        android.opengl.GLES20.glDepthMask(true);
    }
}
