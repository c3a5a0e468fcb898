package ir.valvaro.ar;

import java.io.IOException;
import java.io.InputStream;

// SKELETON (issue 6).
public final class CowboyModel {
    final float[][] vertices = new float[22][0];
    final float[][] bounds = new float[22][6];
    float scale = 1f;
    CowboyModel(InputStream in) throws IOException {}
    static float height(int kind) { return 1.75f; }
}
