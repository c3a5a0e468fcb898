/*
 * Maps a style index to furniture dimensions and to the axis-aligned boxes that model its shape.
 * apply copies a SIZE row into a SofaVolume and records the style as preset. The other helpers
 * branch on that preset number to derive back depth, arm width, seat level and front edge, and
 * boxes combines them into solid blocks. Box coordinates are local: x centred on 0, z from -depth
 * to 0, y up from 0.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.List;

public final class SofaPreset {
    /**
     * Display names, one per style, parallel to SIZE; 17 entries.
     */
    public static final String[] NAMES = {
        "\u062a\u06a9\u200c\u0646\u0641\u0631\u0647", "\u062f\u0648\u0646\u0641\u0631\u0647",
        "\u0633\u0647\u200c\u0646\u0641\u0631\u0647", "\u0686\u0647\u0627\u0631\u0646\u0641\u0631\u0647",
        "\u0627\u0644 \u0628\u0627 \u062f\u0631\u0627\u0632\u06a9\u0634 \u0686\u067e",
        "\u0627\u0644 \u0628\u0627 \u062f\u0631\u0627\u0632\u06a9\u0634 \u0631\u0627\u0633\u062a",
        "\u0631\u0627\u062d\u062a\u06cc \u062f\u0633\u062a\u0647\u200c\u067e\u0647\u0646",
        "\u06a9\u0644\u0627\u0633\u06cc\u06a9 \u067e\u0634\u062a\u06cc\u200c\u0628\u0644\u0646\u062f",
        "\u0646\u06cc\u0645\u06a9\u062a \u0628\u062f\u0648\u0646 \u062f\u0633\u062a\u0647",
        "\u067e\u0627\u0641 \u0628\u062f\u0648\u0646 \u067e\u0634\u062a\u06cc", "\u0633\u062a\u0648\u0646",
        "\u0645\u06cc\u0632 \u0646\u0627\u0647\u0627\u0631\u062e\u0648\u0631\u06cc",
        "\u0645\u06cc\u0632 \u062c\u0644\u0648 \u0645\u0628\u0644\u06cc",
        "\u062a\u062e\u062a \u062a\u06a9\u200c\u0646\u0641\u0631\u0647",
        "\u062a\u062e\u062a \u062f\u0648\u0646\u0641\u0631\u0647", "\u06a9\u0645\u062f / \u0642\u0641\u0633\u0647",
        "\u062f\u06cc\u0648\u0627\u0631 \u06a9\u0648\u062a\u0627\u0647 / \u0628\u0627\u06a9\u0633",
    };
    // width, depth, height, seat height
    public static final float[][] SIZE = {
        { .85f, .85f, .90f, .44f }, { 1.55f, .85f, .86f, .43f }, { 2.10f, .90f, .88f, .44f },
        { 2.80f, .95f, .90f, .44f }, { 2.60f, 1.60f, .86f, .43f }, { 2.60f, 1.60f, .86f, .43f },
        { 2.15f, 1.05f, .82f, .42f }, { 1.90f, .80f, 1.15f, .47f }, { 1.50f, .60f, .80f, .43f },
        { .90f, .70f, .42f, .42f }, { .45f, .45f, 2.40f, 2.40f }, { 1.60f, .85f, .78f, .78f },
        { 1.10f, .60f, .43f, .43f }, { 1.00f, 2.00f, .90f, .48f }, { 1.60f, 2.00f, .95f, .50f },
        { 1.20f, .40f, 1.80f, 1.80f }, { 2.00f, .25f, 1.20f, 1.20f },
    };

    public static void apply(SofaVolume sofa, int style) {
        // Out-of-range styles clamp to 0..16 rather than throwing.
        style = Math.max(0, Math.min(NAMES.length - 1, style));
        sofa.preset = style;
        float[] s = SIZE[style];
        sofa.set(s[0], s[1], s[2]);
        sofa.seatHeight = s[3];
    }

    public static boolean canVault(SofaVolume sofa) {
        // True for presets 0–9 and 11–14; false for 10, 15 and 16.
        return sofa.preset < 10 || (sofa.preset >= 11 && sofa.preset <= 14);
    }

    public static float backDepth(SofaVolume sofa) {
        // Takes 23% of the depth, capped at 0.22, or 0.16 for preset 7; e.g. depth 0.80 gives
        // 0.184, capped to 0.16.
        return Math.min(sofa.depth * .23f, sofa.preset == 7 ? .16f : .22f);
    }

    public static float armWidth(SofaVolume sofa) {
        // Presets 8 and up have no arms; the resulting zero-width arm boxes are discarded by add.
        if (sofa.preset >= 8) return 0;
        // Takes 19% of the width, capped at 0.16, or 0.32 for preset 6; e.g. width 2.15 gives
        // 0.41, so 0.32.
        return Math.min(sofa.width * .19f, sofa.preset == 6 ? .32f : .16f);
    }

    /** Front z at x: beside the chaise of an L-shaped sofa the seat ends short of z = 0. */
    public static float front(SofaVolume sofa, float x) {
        // Presets 4 and 5 mirror each other; with width 2.6 and depth 1.6 the cut is at x = ±0.416
        // and the short front at z = -0.688.
        if ((sofa.preset == 4 && x > -sofa.width * .16f)
            || (sofa.preset == 5 && x < sofa.width * .16f)) return -sofa.depth * .43f;
        return 0;
    }

    public static float seatY(SofaVolume sofa) {
        // These presets use the full height as the seat level.
        if (sofa.preset == 9 || sofa.preset == 10 || sofa.preset == 11 || sofa.preset == 12 || sofa.preset >= 15) return sofa.height;
        // Otherwise seatHeight is clamped into [0.20, height - 0.04]; e.g. 0.44 with height 0.90
        // stays 0.44.
        return Math.min(sofa.height - .04f, Math.max(.20f, sofa.seatHeight));
    }

    private static void add(List<float[]> out, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Empty or inverted boxes are dropped, which lets callers pass a zero arm width without a
        // special case.
        if (x1 > x0 && y1 > y0 && z1 > z0) out.add(new float[] { x0, y0, z0, x1, y1, z1 });
    }

    /** Local axis-aligned boxes as {x0, y0, z0, x1, y1, z1}. */
    public static float[][] boxes(SofaVolume sofa) {
        ArrayList<float[]> out = new ArrayList<>();
        float w = sofa.width / 2, d = sofa.depth, h = sofa.height, seat = seatY(sofa), back = backDepth(sofa), arm = armWidth(sofa);
        // Single solid block up to full height.
        if (sofa.preset == 10 || sofa.preset >= 15) {
            add(out, -w, 0, -d, w, h, 0);
            return out.toArray(new float[0][]);
        }
        if (sofa.preset == 11 || sofa.preset == 12) {
            // Table top slab on four legs.
            float top = sofa.preset == 11 ? .065f : .05f;
            float leg = Math.min(.065f, sofa.width * .10f);
            add(out, -w, h - top, -d, w, h, 0);
            for (int side : new int[] { -1, 1 }) for (int row : new int[] { 0, 1 }) {
                // Legs are inset 1.5 leg widths from the edges, row 0 at z = -1.5·leg and row 1 at
                // -d + 1.5·leg; e.g. preset 12 (w .55, leg .065) puts them at x = ±.4525, z =
                // -.0975 and -.5025.
                float x = side * (w - leg * 1.5f), z = -leg * 1.5f - row * (d - 3f * leg);
                // Legs run from the floor to the underside of the top slab.
                add(out, x - leg, 0, z - leg, x + leg, h - top, z + leg);
            }
            return out.toArray(new float[0][]);
        }
        if (sofa.preset == 13 || sofa.preset == 14) {
            // Base up to seat level over the full depth, then a 0.09-deep slab at the back up to
            // full height.
            add(out, -w, 0, -d, w, seat, 0);
            add(out, -w, seat, -d, w, h, -d + .09f);
            return out.toArray(new float[0][]);
        }
        // Solid block up to full height with no back or arms.
        if (sofa.preset == 9) {
            add(out, -w, 0, -d, w, h, 0);
            return out.toArray(new float[0][]);
        }
        // L-shaped presets shorten the main seat to -0.43·depth; the chaise block fills the rest
        // on one side.
        float front = sofa.preset == 4 || sofa.preset == 5 ? -d * .43f : 0f;
        add(out, -w, 0, -d, w, seat, front);
        if (sofa.preset == 4) add(out, -w, 0, front, -sofa.width * .16f, seat, 0); // chaise
        if (sofa.preset == 5) add(out, sofa.width * .16f, 0, front, w, seat, 0);
        // The back slab takes the rearmost back of the depth above the seat.
        float backFront = -d + back;
        add(out, -w, seat, -d, w, h, backFront);
        // The arm top is seat plus 0.17, or 0.18 for preset 6 and 0.24 for preset 7, never above
        // the height.
        float armH = Math.min(h, (sofa.preset == 6 ? .18f : sofa.preset == 7 ? .24f : .17f) + seat);
        // Each arm ends at front(sofa, x) for its own side; for preset 4 the left arm runs to z =
        // 0 beside the chaise while the right arm stops at the short front.
        add(out, -w, seat, backFront, -w + arm, armH, front(sofa, -w));
        add(out, w - arm, seat, backFront, w, armH, front(sofa, w));
        return out.toArray(new float[0][]);
    }
}
