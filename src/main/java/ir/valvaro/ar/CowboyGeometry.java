/*
 * Builds vertex arrays for a small cowboy figure and related props by collecting box and ellipsoid
 * parts and merging them with Geometry.merged. body picks one of three colour sets from the
 * variant and adds the torso, head, hat, badge and holster parts. leg and arm build limb pieces,
 * and only the right arm gets the extra parts. box and bullet each merge one part with their own
 * merge arguments. wire draws the twelve edges of every box of a SofaVolume as thin bars and gives
 * boxes whose top is at the seat height a different colour.
 */
package ir.valvaro.ar;

import java.util.ArrayList;
import java.util.List;

public final class CowboyGeometry {
    /**
     * box passes kind 1 and ellipsoid passes kind 0; the remaining fixed arguments are the same
     * for both helpers.
     */
    private static void box(List<Geometry.Part> p, float x, float y, float z, float sx, float sy, float sz, int c) {
        p.add(new Geometry.Part(1, x, y, z, sx, sy, sz, 0, 0, 1, 0, c, 1));
    }
    private static void ellipsoid(List<Geometry.Part> p, float x, float y, float z, float rx, float ry, float rz, int c) {
        p.add(new Geometry.Part(0, x, y, z, rx, ry, rz, 0, 0, 1, 0, c, 1));
    }
    private static float[] mesh(List<Geometry.Part> p) {
        // Every composite mesh merges with the same 9 and 14 arguments, while box and bullet pass
        // their own values.
        return Geometry.merged(p.toArray(new Geometry.Part[0]), 9, 14);
    }

    public static float[] body(int variant) {
        ArrayList<Geometry.Part> p = new ArrayList<>();
        int[] shirts = {0xd79245, 0x73908b, 0xc1786d};
        int[] vests = {0x67472f, 0x354958, 0x4e4941};
        int[] hats = {0x875a32, 0xcec29a, 0x4f3f35};
        // variant must be non-negative. For example, 4 selects index 1, while -1 gives index -1
        // and throws.
        int v = variant % 3;
        int shirt = shirts[v], vest = vests[v], hat = hats[v];
        int skin = 0xdca178, hatBand = 0x392b25;
        // Torso, vest panels and belt.
        ellipsoid(p, 0, 0.211f, 0, 0.054f, 0.064f, 0.034f, shirt);
        box(p, -0.028f, 0.218f, 0.030f, 0.020f, 0.045f, 0.009f, vest);
        box(p, 0.028f, 0.218f, 0.030f, 0.020f, 0.045f, 0.009f, vest);
        box(p, 0, 0.157f, 0, 0.056f, 0.010f, 0.036f, 0x513d2e);
        box(p, 0, 0.157f, 0.040f, 0.015f, 0.009f, 0.005f, 0xe7bd65);

        // Head and face.
        ellipsoid(p, 0, 0.285f, 0, 0.031f, 0.038f, 0.030f, skin);
        ellipsoid(p, 0, 0.275f, 0.031f, 0.027f, 0.014f, 0.005f, 0x654632);
        ellipsoid(p, 0, 0.285f, 0.035f, 0.008f, 0.009f, 0.006f, 0xc98a63);
        // Eyes and ears are mirrored pairs at x multiplied by -1 and 1.
        for (float side : new float[]{-1,1}) {
            ellipsoid(p, side*0.013f, 0.298f, 0.027f, 0.004f, 0.005f, 0.003f, 0x222526);
            ellipsoid(p, side*0.034f, 0.283f, 0, 0.009f, 0.013f, 0.008f, 0xd49a70);
        }
        ellipsoid(p, 0, 0.255f, 0.024f, 0.040f, 0.012f, 0.018f, 0xb74739);
        box(p, 0.018f, 0.239f, 0.040f, 0.012f, 0.018f, 0.004f, 0xb74739);

        // Hat brim, crown and band.
        ellipsoid(p, 0, 0.330f, 0, 0.082f, 0.008f, 0.063f, hat);
        ellipsoid(p, 0, 0.347f, -0.006f, 0.047f, 0.026f, 0.041f, hat);
        ellipsoid(p, 0, 0.335f, -0.006f, 0.049f, 0.006f, 0.043f, hatBand);
        // Five-point badge.
        for (int i=0;i<5;i++) {
            // Five small ellipsoids are spaced 72 degrees apart on a circle of radius 0.007
            // centred at (-0.025, 0.235).
            double a = i*Math.PI*2/5;
            ellipsoid(p, -0.025f + (float)Math.sin(a)*0.007f, 0.235f+(float)Math.cos(a)*0.007f, 0.042f, 0.004f,0.004f,0.003f,0xe8bf65);
        }
        box(p, 0.057f, 0.162f, 0, 0.012f, 0.023f, 0.016f, 0x805333);
        return mesh(p);
    }

    public static float[] leg() {
        ArrayList<Geometry.Part> p = new ArrayList<>();
        ellipsoid(p, 0, -0.050f, 0, 0.022f, 0.068f, 0.022f, 0x3b5365);
        box(p, 0, -0.120f, 0.010f, 0.023f, 0.020f, 0.035f, 0x4b3529);
        box(p, 0, -0.139f, 0.012f, 0.026f, 0.006f, 0.038f, 0x2d2b28);
        return mesh(p);
    }

    public static float[] arm(boolean right) {
        ArrayList<Geometry.Part> p = new ArrayList<>();
        ellipsoid(p, 0, -0.030f, 0.012f, 0.020f, 0.027f, 0.036f, 0xb78856);
        ellipsoid(p, 0, -0.040f, 0.052f, 0.016f, 0.017f, 0.024f, 0xdca178);
        if (right) {
            box(p, 0, -0.015f, 0.090f, 0.012f, 0.012f, 0.042f, 0x474a4c);
            box(p, 0, -0.031f, 0.064f, 0.010f, 0.023f, 0.012f, 0x654935);
            box(p, 0, -0.015f, 0.128f, 0.012f, 0.011f, 0.005f, 0x1f272b);
        }
        return mesh(p);
    }

    public static float[] box() { return Geometry.merged(new Geometry.Part[]{new Geometry.Part(1,0,0,0,1,1,1,0,0,1,0,0xe2b867,1)}, 2, 3); }
    public static float[] bullet() { return Geometry.merged(new Geometry.Part[]{new Geometry.Part(0,0,0,0,0.012f,0.012f,0.065f,0,0,1,0,0xffcf62,1)}, 6, 8); }

    public static float[] wire(SofaVolume s) {
        ArrayList<Geometry.Part> p = new ArrayList<>(); float[][] boxes=s.boxes();
        // Each b is read as min x, y, z at indices 0 to 2 and max x, y, z at indices 3 to 5. The
        // centre and half-extents are derived from these, and a top within 0.005 of
        // SofaPreset.seatY selects the first colour.
        for (float[] b:boxes) { float cx=(b[0]+b[3])/2, cy=(b[1]+b[4])/2, cz=(b[2]+b[5])/2; float bx=(b[3]-b[0])/2, by=(b[4]-b[1])/2, bz=(b[5]-b[2])/2; int col=Math.abs(b[4]-SofaPreset.seatY(s))<0.005f?0x80e4c8:0xffd17d;
            // Four vertical edges at the corner x and z positions, each spanning the half-height
            // by around cy.
            for (float x:new float[]{b[0],b[3]}) for (float z:new float[]{b[2],b[5]}) box(p,x,cy,z, 0.003f, by,0.003f,col);
            // Four edges along X at the min and max y and z, centred at cx.
            for (float y:new float[]{b[1],b[4]}) for (float z:new float[]{b[2],b[5]}) box(p,cx,y,z, bx,0.003f,0.003f,col);
            // Four edges along Z complete the twelve edges of each box.
            for (float y:new float[]{b[1],b[4]}) for (float x:new float[]{b[0],b[3]}) box(p,x,y,cz, 0.003f,0.003f,bz,col); }
        return mesh(p);
    }
}
