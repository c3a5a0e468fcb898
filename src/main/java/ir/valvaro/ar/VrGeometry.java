/*
 * Builds the float arrays for a furnished room and four small props by listing boxes and
 * ellipsoids as Geometry.Part entries and passing them to Geometry.merged, whose result each
 * public method returns. The two private helpers fix the shape kind (1 for a box, 0 for an
 * ellipsoid) and the shared trailing arguments, so callers give only a centre, three extents and
 * an RGB colour. Each method fills its own new list, so the methods share no state.
 */
package ir.valvaro.ar;

import java.util.ArrayList;

public final class VrGeometry {
    private static void box(ArrayList<Geometry.Part>parts,float x,float y,float z,float sx,float sy,float sz,int c){parts.add(new Geometry.Part(1,x,y,z,sx,sy,sz,0,0,1,0,c,1));}
    private static void ell(ArrayList<Geometry.Part>parts,float x,float y,float z,float rx,float ry,float rz,int c){parts.add(new Geometry.Part(0,x,y,z,rx,ry,rz,0,0,1,0,c,1));}
    public static float[] room(){
        ArrayList<Geometry.Part>parts=new ArrayList<>();
        // Checkered floor tiles.
        for(int x=-4;x<=4;x++)for(int z=-4;z<=5;z++)box(parts,x*.8f,-.865f,z*.8f,.4f,.015f,.4f,(x+z)%2==0?0xe7ddd0:0xc8c8ad);
        int backWall=0xeadbc7,sideWall=0xe3e5cf,frontWall=0xe5dac7,ceiling=0xfff4df;
        // The walls meet without gaps: with half-height 1.85 around y 1 they span y -0.85 to 2.85,
        // which is the ceiling height and the tiles' top (-0.865 + 0.015). The side walls span z
        // 0.4 ± 3.7, which is -3.3 to 4.1, the z of the back and front walls.
        box(parts,0,1f,-3.3f,3.6f,1.85f,.04f,backWall); box(parts,-3.6f,1f,.4f,.04f,1.85f,3.7f,sideWall); box(parts,3.6f,1f,.4f,.04f,1.85f,3.7f,sideWall); box(parts,0,1f,4.1f,3.6f,1.85f,.04f,frontWall);
        box(parts,0,2.85f,.4f,3.6f,.03f,3.7f,ceiling); box(parts,0,1.25f,-3.23f,1.22f,.85f,.03f,0xc9e5d8);
        // The thin cross and the four bars sit at z -3.17, in front of the panel at -3.23 on the
        // line above, so they are not hidden by it; the bars at x ±1.25 and y 1.25 ± 0.88 border
        // its 1.22 by 0.85 half-size.
        box(parts,0,1.25f,-3.17f,.026f,.9f,.04f,0xfff4da); box(parts,0,1.25f,-3.17f,1.27f,.027f,.04f,0xfff4da); for(float s:new float[]{-1,1}){box(parts,s*1.25f,1.25f,-3.17f,.04f,.92f,.06f,0xfdf2d8);box(parts,0,1.25f+s*.88f,-3.17f,1.26f,.04f,.06f,0xfdf2d8);}
        box(parts,0,.3f,-2.95f,1.5f,.04f,.3f,0xa67c5a); box(parts,0,-.25f,-2.99f,1.46f,.5f,.23f,0x80998c);
        // Five fronts, each with a small bar, are spaced 0.57 apart; half-width 0.263 leaves a
        // 0.044 gap between neighbours.
        for(int i=-2;i<=2;i++){box(parts,i*.57f,-.25f,-2.73f,.263f,.44f,.022f,0xacbcaa);box(parts,i*.57f,-.1f,-2.69f,.072f,.017f,.014f,0xd8b37d);}
        // Three ellipsoids are stacked on the vertical axis: a flat disc, a column below it and a
        // base disc whose underside (-0.82 - 0.025) is at -0.845, just above the floor top of
        // -0.85.
        ell(parts,0,-.023f,0,.73f,.025f,.73f,0xb0886a); ell(parts,0,-.42f,0,.15f,.4f,.15f,0x986c50); ell(parts,0,-.82f,0,.38f,.025f,.38f,0x996f53);
        // The loop over s = -1 and 1 mirrors the same pair across x = 0.
        for(float s:new float[]{-1,1}){ell(parts,s*1.09f,.44f,-2.94f,.11f,.12f,.11f,0xbc755f);ell(parts,s*1.09f,.65f,-2.94f,.18f,.2f,.14f,0x648a62);}
        return Geometry.merged(parts.toArray(new Geometry.Part[0]),9,14);}
    public static float[] spray(){ArrayList<Geometry.Part>parts=new ArrayList<>();ell(parts,0,0,0,.042f,.12f,.042f,0x4a9b87);box(parts,0,0,.036f,.03f,.073f,.008f,0xf1e8b9);box(parts,0,.125f,-.012f,.032f,.02f,.048f,0xdce9dd);box(parts,0,.128f,-.066f,.017f,.012f,.014f,0x284e46);return Geometry.merged(parts.toArray(new Geometry.Part[0]),10,16);}
    /**
     * Across the blade, nine thin strips run each way for i = -4..4, spaced 0.021 along x and
     * 0.016 along z.
     */
    public static float[] swatter(){ArrayList<Geometry.Part>parts=new ArrayList<>();box(parts,0,0,0,.012f,.015f,.24f,0xc89a67);box(parts,0,0,-.30f,.10f,.013f,.075f,0xd58298);for(int i=-4;i<=4;i++){box(parts,i*.021f,.015f,-.30f,.002f,.002f,.067f,0xffe1dc);box(parts,0,.015f,-.30f+i*.016f,.09f,.002f,.002f,0xffe1dc);}return Geometry.merged(parts.toArray(new Geometry.Part[0]),6,8);}
    public static float[] dot(){ArrayList<Geometry.Part>parts=new ArrayList<>();ell(parts,0,0,0,1,1,1,0x8affc4);return Geometry.merged(parts.toArray(new Geometry.Part[0]),6,10);}
    /**
     * The Part is built directly because its last argument is .20, while the helpers always pass
     * 1.
     */
    public static float[] mist(){return Geometry.merged(new Geometry.Part[]{new Geometry.Part(0,0,0,0,1,1,1,0,0,1,0,0xd9fff3,.20f)},5,8);}
}
