/*
 * Builds vertex data for the shot effects by merging Geometry parts. flame combines two centred
 * parts with five more, and trail is a single part.
 */
package ir.valvaro.ar;

import java.util.ArrayList;

public final class ArShotGeometry {
    public static float[] flame() {
        ArrayList<Geometry.Part> parts = new ArrayList<>();
        parts.add(new Geometry.Part(0, 0, 0, -0.065f,
                0.020f, 0.020f, 0.065f, 0, 0, 1f, 0, 0xff8c25, 0.75f));
        parts.add(new Geometry.Part(0, 0, 0, -0.050f,
                0.010f, 0.010f, 0.048f, 0, 0, 1f, 0, 0xfff4bc, 1.0f));
        for (int i = 0; i < 5; i++) {
            // Angles step by 2.399 radians, so the five extra parts take different positions on a
            // circle of radius 0.019 in their second and third values.
            double a = i * 2.399;
            parts.add(new Geometry.Part(0, (float) Math.cos(a) * 0.019f,
                    (float) Math.sin(a) * 0.019f, -0.045f,
                    0.005f, 0.005f, 0.039f, i * 27, 0, 1f, 0, 0xffd25b, 0.7f));
        }
        return Geometry.merged(parts.toArray(new Geometry.Part[0]), 6, 10);
    }

    public static float[] trail() {
        return Geometry.merged(new Geometry.Part[]{
                new Geometry.Part(0, 0, 0, -0.5f,
                        0.003f, 0.003f, 0.5f, 0, 0, 1f, 0, 0xffdc81, 0.7f)
        }, 5, 8);
    }
}
