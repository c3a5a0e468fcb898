/*
 * Draws the game relative to the cake's model matrix: a flattened shadow disc, the plate, the
 * cake, then each bug with its wings. The cake mesh is rebuilt from engine.missing only when
 * engine.revision differs from the last one seen. create sets up the other meshes and must run
 * before draw; it also clears the cake so the next draw builds it.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;
import android.opengl.Matrix;

/** Draws the cake, plate, shadow and bugs into the AR scene. */
final class GameScene {
    private final GlScene gl;
    private GlScene.Mesh cake;
    private GlScene.Mesh plate;
    private GlScene.Mesh shadow;
    /**
     * Per-type meshes indexed by bug.type, which must lie between 0 and 3.
     */
    private final GlScene.Mesh[] bodies = new GlScene.Mesh[4];
    private final GlScene.Mesh[] left = new GlScene.Mesh[4];
    private final GlScene.Mesh[] right = new GlScene.Mesh[4];
    private GlScene.Mesh leftVeins;
    private GlScene.Mesh rightVeins;
    private int revision = -1;
    private final float[] modelMatrix = new float[16];
    private final float[] bugMatrix = new float[16];
    private final float[] wingMatrix = new float[16];

    GameScene(GlScene gl) {
        this.gl = gl;
    }

    void create() {
        revision = -1;
        cake = null;
        plate = new GlScene.Mesh(GameGeometry.plate());
        shadow = new GlScene.Mesh(Geometry.disc(false));
        for (int i = 0; i < 4; i++) {
            bodies[i] = new GlScene.Mesh(GameGeometry.insect(i));
            left[i] = new GlScene.Mesh(GameGeometry.wing(-1, i));
            right[i] = new GlScene.Mesh(GameGeometry.wing(1, i));
        }
        leftVeins = new GlScene.Mesh(BeeGeometry.wingVeins(-1));
        rightVeins = new GlScene.Mesh(BeeGeometry.wingVeins(1));
    }

    void draw(GameEngine engine, float[] root) {
        if (revision != engine.revision) {
            // The previous cake mesh is dropped before replacement; it is null on the first draw
            // after create.
            gl.drop(cake);
            cake = new GlScene.Mesh(GameGeometry.cake(engine.missing));
            revision = engine.revision;
        }
        System.arraycopy(root, 0, modelMatrix, 0, 16);
        // The shadow is lifted 2 mm and shrunk to 76% horizontally. It writes no depth, so the
        // plate and cake drawn after it are not hidden.
        Matrix.translateM(modelMatrix, 0, 0f, .002f, 0f);
        Matrix.scaleM(modelMatrix, 0, .76f, 1f, .76f);
        GLES20.glDepthMask(false);
        gl.draw(shadow, modelMatrix, true);
        GLES20.glDepthMask(true);
        gl.draw(plate, root, false);
        gl.draw(cake, root, false);
        for (GameEngine.Bug bug : engine.bugs) {
            System.arraycopy(root, 0, bugMatrix, 0, 16);
            // Flying bugs bob by up to 0.008 above and below their position.
            float hover = bug.state == GameEngine.FLYING ?
                    (float) Math.sin(bug.age * 10f) * .008f : 0f;
            Matrix.translateM(bugMatrix, 0, bug.x, bug.y + hover, bug.z);
            Matrix.rotateM(bugMatrix, 0, bug.yaw, 0f, 1f, 0f);
            float scale = bug.type == 2 ? .66f : .78f;
            if (bug.state == GameEngine.DEAD) {
                // Dead bugs tumble 320 degrees per unit of death and shrink to nothing once death
                // reaches about 0.56, where 1.8 times death equals 1.
                scale *= Math.max(0f, 1f - bug.death * 1.8f);
                Matrix.rotateM(bugMatrix, 0, 320f * bug.death, 1f, 0f, 1f);
            }
            Matrix.scaleM(bugMatrix, 0, scale, scale, scale);
            gl.draw(bodies[bug.type], bugMatrix, false);
            // Dead bugs get no wings, and type 3 shows wings only while flying.
            if (bug.state == GameEngine.DEAD || (bug.type == 3 &&
                    bug.state != GameEngine.FLYING)) continue;
            for (int side : new int[]{-1, 1}) {
                System.arraycopy(bugMatrix, 0, wingMatrix, 0, 16);
                Matrix.translateM(wingMatrix, 0, side * .025f, .024f, .023f);
                // Flying wings swing 18 plus or minus 38 degrees, from -20 to 56; otherwise they
                // rest at 4 degrees. The side sign mirrors them.
                float flap = bug.state == GameEngine.FLYING ?
                        18f + (float) Math.sin(bug.age * 88f) * 38f : 4f;
                Matrix.rotateM(wingMatrix, 0, side * flap, 0f, 0f, 1f);
                GLES20.glDepthMask(false);
                gl.draw(side < 0 ? left[bug.type] : right[bug.type], wingMatrix, false);
                // Only type 2 adds vein meshes over its wings.
                if (bug.type == 2) {
                    gl.draw(side < 0 ? leftVeins : rightVeins, wingMatrix, false);
                }
                GLES20.glDepthMask(true);
            }
        }
    }
}
