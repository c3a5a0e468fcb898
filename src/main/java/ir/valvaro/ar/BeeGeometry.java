/*
 * Builds triangle lists for an insect model as flat float arrays. body() fills one Mesh with a
 * segmented abdomen surface, ellipsoids, tubes and thousands of two-triangle hairs, while
 * wingMembrane and wingVeins build one wing mirrored by a side sign. Every primitive helper
 * appends vertices through Mesh.vertex, which packs eleven floats per vertex. done() trims the
 * buffer to what was written. All randomness uses fixed seeds, so repeated calls give the same
 * mesh, and the lite flag shrinks grid resolutions and hair counts.
 */
package ir.valvaro.ar;

import java.util.Arrays;
import java.util.Random;

/** Procedural honey bee meshes. Each vertex is position, normal, RGB colour, alpha and material id. */
public final class BeeGeometry {
    /**
     * Material ids are written as the last float of each vertex; ellipsoid shades FUZZ colours
     * specially, and every other id passes through unchanged.
     */
    private static final int SHELL=10,FUZZ=11,EYE=12,MEMBRANE=13,LEG=14,VEIN=15,HAIR=16;
    /**
     * Wing outlines as (x, z) pairs, with x running outward from the root at 0. FORE spans z from
     * .027 to -.038 and HIND from -.010 to -.070, so the hind wing lies further toward -z;
     * membrane and wingVeins treat each list as a closed polygon.
     */
    private static final float[][]FORE={{0.000f,0.000f},{.026f,.018f},{.069f,.027f},{.105f,.024f},{.128f,.012f},{.141f,-.005f},{.137f,-.022f},{.118f,-.034f},{.084f,-.038f},{.048f,-.030f},{.014f,-.011f}};
    private static final float[][]HIND={{0.000f,-.010f},{.023f,-.012f},{.057f,-.025f},{.089f,-.043f},{.096f,-.059f},{.084f,-.070f},{.060f,-.067f},{.031f,-.047f},{.012f,-.023f}};
    private static float sin(double a){return (float)Math.sin(a);} private static float cos(double a){return(float)Math.cos(a);}
    /**
     * Blends two 0xRRGGBB colours channel by channel with t clamped to [0,1], and the result has
     * no alpha byte. Example: color(0x000000,0x0000ff,.5) gives blue (int)127.5 = 127, so
     * 0x00007f.
     */
    private static int color(int a,int b,float t){float x=Math.max(0,Math.min(1,t));return((int)(((a&255)*(1-x)+(b&255)*x)))|((int)(((a>>8&255)*(1-x)+(b>>8&255)*x))<<8)|((int)(((a>>16&255)*(1-x)+(b>>16&255)*x))<<16);}

    // Grid cells are emitted as two triangles each (corners 00,11,10 and 00,01,11).
    private static void ellipsoid(Mesh m,float cx,float cy,float cz,float rx,float ry,float rz,float yaw,int c,int mat,int nu,int nv){if(m.lite){nu=Math.max(6,nu/2);nv=Math.max(8,nv/2);}float cr=cos(Math.toRadians(yaw)),sr=sin(Math.toRadians(yaw));for(int iu=0;iu<nu;iu++)for(int iv=0;iv<nv;iv++)for(int tri=0;tri<6;tri++){int eu=tri==0||tri==3||tri==4?0:1,ev=tri==0||tri==2||tri==3?0:1;double u=Math.PI*(iu+eu)/nu,v=Math.PI*2.0*(iv+ev)/nv;float sx=sin(u)*cos(v),sy=cos(u),sz=sin(u)*sin(v),x=sx*rx,z=sz*rz;float nx=sx/rx,ny=sy/ry,nz=sz/rz;float wx=cx+cr*x+sr*z,wy=cy+sy*ry,wz=cz-sr*x+cr*z;int cc=mat==FUZZ?color(0x463320,c,.48f+.33f*sy+.16f*sin(9*v+12*u)):c;m.vertex(wx,wy,wz,cr*nx+sr*nz,ny,-sr*nx+cr*nz,cc,1,mat);}}
    /**
     * Open frustum from a (radius ra) to b (radius rb) with seg sides and no caps; zero-length
     * input emits nothing. The ring frame is p = (-dz,0,dx), falling back to +x when the axis is
     * nearly vertical, and q = d×p. Adding taper along d tilts normals toward b for a narrowing
     * tube: ra=.003, rb=.0015, len .01 gives taper .15.
     */
    private static void tube(Mesh m,float[]a,float[]b,float ra,float rb,int c,int mat,int seg){float dx=b[0]-a[0],dy=b[1]-a[1],dz=b[2]-a[2],len=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);if(len<1e-7)return;dx/=len;dy/=len;dz/=len;float px=-dz,py=0,pz=dx,pl=(float)Math.sqrt(px*px+pz*pz);if(pl<.01f){px=1;pz=0;}else{px/=pl;pz/=pl;}float qx=dy*pz-dz*py,qy=dz*px-dx*pz,qz=dx*py-dy*px;for(int s=0;s<seg;s++)for(int tri=0;tri<6;tri++){int ring=tri==0||tri==3||tri==4?0:1,j=tri==0||tri==2||tri==3?0:1;double ang=Math.PI*2.0*(s+j)/seg;float u=ring,r=u==0?ra:rb,c0=cos(ang),s0=sin(ang),nx=c0*px+s0*qx,ny=c0*py+s0*qy,nz=c0*pz+s0*qz;float x=a[0]+(b[0]-a[0])*u+r*nx,y=a[1]+(b[1]-a[1])*u+r*ny,z=a[2]+(b[2]-a[2])*u+r*nz;float taper=(ra-rb)/len;m.vertex(x,y,z,nx+taper*dx,ny+taper*dy,nz+taper*dz,c,1,mat);}}
    private static float[]point(float x,float y,float z){return new float[]{x,y,z};}

    /**
     * Radius for t from 0 at the front to 1 at the tip. At t=0 it is about .0173+.007=.0243, and
     * near t=.40 it peaks at about .036. At t=1 both terms are 0, so the surface closes to a
     * point.
     */
    private static float abdRadius(float t){return .031f*(float)Math.pow(Math.max(0,sin(Math.PI*(.16+.84*t))),.80)+.007f*(float)Math.sqrt(Math.max(0,1-t));}
    /**
     * frac(6.2t) splits the length into 6.2 bands, and the Gaussian near frac .96 cuts the radius
     * by up to 4.5 % as a groove near each band end. The section is squashed to .81 in y and
     * lowered by .004, while z runs from -.025 at t=0 to -.150 at t=1.
     */
    private static float[]abdomenPoint(float t,float angle){float ring=1-.045f*(float)Math.exp(-Math.pow(23*(6.2f*t-(float)Math.floor(6.2f*t)-.96f),2));float r=abdRadius(t)*ring;return point(r*cos(angle),-.004f+r*.81f*sin(angle),-.025f-.125f*t);}
    /**
     * The normal ignores the groove. Its y part undoes the .81 squash, and its z part is the
     * radius slope per unit length: a central difference over ±.001 in t, divided by the .125
     * length scale. The first 36 % of each band is tan and the rest dark, with extra darkening
     * past t=.79 and a pale strip past band .91. Finally the underside (sin(angle)<=0) stays at
     * the .73 blend toward c, while the top reaches full c.
     */
    private static void abdomenVertex(Mesh m,float t,float angle){float[]p=abdomenPoint(t,angle);float lo=Math.max(0,t-.001f),hi=Math.min(1,t+.001f),dr=(abdRadius(hi)-abdRadius(lo))/((hi-lo)*.125f);float band=6.2f*t%1;int c=band<.36f?color(0x987037,0xad8249,.5f+.5f*sin(7*t)):color(0x241a14,0x57402a,.5f+.5f*sin(angle));if(t>.79f)c=color(c,0x33251c,(t-.79f)*3);c=color(0x191612,band>.91f?color(c,0xc7ad7d,.70f):c,.73f+.27f*Math.max(0,sin(angle)));m.vertex(p[0],p[1],p[2],cos(angle),sin(angle)/.81f,dr,c,1,SHELL);}
    /**
     * nt steps along t by np around, with two triangles per cell in the same corner order as
     * ellipsoid; the last row reaches exactly t=1.
     */
    private static void abdomen(Mesh m){int nt=m.lite?56:112,np=m.lite?24:64;for(int iu=0;iu<nt;iu++)for(int iv=0;iv<np;iv++)for(int tri=0;tri<6;tri++){int eu=tri==0||tri==3||tri==4?0:1,ev=tri==0||tri==2||tri==3?0:1;abdomenVertex(m,(iu+eu)/(float)nt,(float)(Math.PI*2*(iv+ev)/np));}}

    /**
     * Two crossed triangles share one tip, with bases 2*width wide along a and along b = n×a, both
     * perpendicular to the normalized n. The tip shifts by a random wave along a (up to ±30 % of
     * length, one draw from r) and back by .4*length toward -z, where the abdomen lies. All six
     * vertices use n as normal.
     */
    private static void hair(Mesh m,float ox,float oy,float oz,float nx,float ny,float nz,float length,float width,int base,int tip,Random r){float l=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);nx/=l;ny/=l;nz/=l;float ax=-nz,ay=0,az=nx,al=(float)Math.sqrt(ax*ax+az*az);if(al<.01f){ax=1;az=0;}else{ax/=al;az/=al;}float bx=ny*az,by=nz*ax-nx*az,bz=-ny*ax,wave=(r.nextFloat()-.5f)*length*.60f,fx=ox+nx*length+ax*wave,fy=oy+ny*length+wave*ay,fz=oz+nz*length+wave*az-.4f*length;for(int q=0;q<2;q++){float px=(q==0?ax:bx)*width,py=(q==0?0:by)*width,pz=(q==0?az:bz)*width;m.vertex(ox-px,oy-py,oz-pz,nx,ny,nz,base,1,HAIR);m.vertex(ox+px,oy+py,oz+pz,nx,ny,nz,base,1,HAIR);m.vertex(fx,fy,fz,nx,ny,nz,tip,1,HAIR);}}
    /**
     * Samples n uniform points on the unit sphere (uniform height z plus uniform angle) and maps
     * sphere z to world y and sphere y to world z. The hair direction is the ellipsoid gradient
     * there, and hairs below z=-.25 are 35 % shorter. Lite divides n by 6 with integer division,
     * so 6500 becomes 1083.
     */
    private static void fur(Mesh m,float cx,float cy,float cz,float rx,float ry,float rz,int n,float len,int base,int tip,long seed){if(m.lite)n/=6;Random r=new Random(seed);for(int i=0;i<n;i++){float z=r.nextFloat()*2-1,a=r.nextFloat()*(float)Math.PI*2,s=(float)Math.sqrt(1-z*z),x=cos(a)*s,y=sin(a)*s,l=len*(.45f+.55f*r.nextFloat());if(z<-.25f)l*=.65f;hair(m,cx+rx*x,cy+ry*z,cz+rz*y,x/rx,z/ry,y/rz,l,7.5e-5f+r.nextFloat()*6.5e-5f,color(base,tip,r.nextFloat()*.35f),color(base,tip,.58f+.42f*r.nextFloat()),r);}}

    public static float[]body(){return body(false);}
    public static float[]body(boolean lite){
        // The abdomen lies at -z; the ellipsoids follow at increasing z, with +z as the front,
        // where the EYE parts sit.
        Mesh m=new Mesh();m.lite=lite;abdomen(m);
        ellipsoid(m,0,0,.014f,.032f,.034f,.041f,0,0xab884d,FUZZ,28,44);
        ellipsoid(m,0,.002f,.048f,.023f,.027f,.013f,0,0x7d6337,FUZZ,18,32);
        ellipsoid(m,0,-.001f,.072f,.025f,.027f,.020f,0,0x3e3021,FUZZ,28,44);
        // Per side, this adds a large EYE ellipsoid at x=±.0205 yawed ±26 degrees and a small one
        // high at y=.024; the next call adds a third small one on the midline.
        int[]sides={-1,1};for(int s:sides){ellipsoid(m,.0205f*s,.0015f,.076f,.0106f,.0224f,.0160f,26*s,0x1c1916,EYE,32,44);ellipsoid(m,.006f*s,.024f,.072f,.0031f,.0025f,.003f,0,0x14120f,EYE,12,20);}
        ellipsoid(m,0,.022f,.080f,.003f,.0026f,.003f,0,0x17140f,EYE,12,20);
        ellipsoid(m,0,-.011f,.090f,.009f,.010f,.0045f,0,0x463521,SHELL,16,24);
        // A tube rises from (±.0075,.013,.089) to b, with a ball at b. Nine chained segments then
        // continue .015 outward, .008 up and .032 forward, with alternating colours and the radius
        // falling to 45 %. Segments join because each t2 equals the next t, and two short tapering
        // tubes below follow via femur and knee.
        for(int s:sides){float p=s;float[]a=point(.0075f*p,.013f,.089f),b=point(.018f*p,.042f,.096f);tube(m,a,b,.0018f,.00125f,0x34271c,LEG,9);ellipsoid(m,b[0],b[1],b[2],.0017f,.0017f,.0017f,0,0x302319,LEG,8,12);for(int i=0;i<9;i++){float t=i/9f,t2=(i+1)/9f;tube(m,point(b[0]+.015f*p*t,b[1]+.008f*t,b[2]+.032f*t),point(b[0]+.015f*p*t2,b[1]+.008f*t2,b[2]+.032f*t2),.0013f*(1-.55f*t),.00122f*(1-.55f*t2),i%2==0?0x443122:0x2b2119,LEG,8);}float[]femur=point(.009f*p,-.019f,.086f);float[]knee=point(.007f*p,-.029f,.096f);tube(m,femur,knee,.003f,.0015f,0x372a1d,LEG,9);tube(m,knee,point(.002f*p,-.030f,.098f),.0015f,.0004f,0x241a12,LEG,8);
            // Three legs per side at z=.040, .016 and -.008; i==0 has its own joint positions and
            // i==2 is thicker. Past tibia, five segments each step .0012 outward, .004 down and
            // .0045 back, ending in two fine tubes spread ±.002 in x.
            for(int i=0;i<3;i++){float z=.040f-.024f*i;float[]coxa=point(.023f*p,-.016f,z);float[]trochanter=point((i==0?.049f:.054f)*p,-.039f,z+(i==0?.011f:-.005f));float[]tibia=point((i==0?.044f:.064f)*p,-.070f,z-.020f-.014f*i);tube(m,coxa,trochanter,i==2?.0038f:.0031f,.0025f,0x594027,LEG,10);ellipsoid(m,trochanter[0],trochanter[1],trochanter[2],.0030f,.0030f,.0030f,0,0x46321e,LEG,10,16);tube(m,trochanter,tibia,i==2?.0040f:.0026f,.0019f,0x715131,LEG,10);float[]cur=tibia;for(int j=0;j<5;j++){float[]nxt=point(cur[0]+.0012f*p,cur[1]-.0040f,cur[2]-.0045f);tube(m,cur,nxt,(1-.14f*j)*.0017f,(1-.13f*j)*.00135f,0x302318,LEG,7);cur=nxt;}for(int h:sides)tube(m,cur,point(cur[0]+h*.002f,cur[1]+.001f,cur[2]-.004f),.00075f,.00014f,0x251b13,LEG,5);
                // The seed 400+i*17+s gives each of the six legs a distinct fixed sequence. Hairs
                // start at random fractions along trochanter→tibia, offset .0026 around it in xz
                // and pointing outward and slightly down.
                Random lr=new Random(400+i*17+s);for(int hix=0;hix<(m.lite?15:90);hix++){float t=lr.nextFloat(),ang=lr.nextFloat()*6.283f;float ox=trochanter[0]+(tibia[0]-trochanter[0])*t,oy=trochanter[1]+(tibia[1]-trochanter[1])*t,oz=trochanter[2]+(tibia[2]-trochanter[2])*t;hair(m,ox+cos(ang)*.0026f,oy,oz+sin(ang)*.0026f,cos(ang),-.10f,sin(ang),.0014f+lr.nextFloat()*.0010f,7.5e-5f,0x5b422a,0xa48b5e,lr);}
            }
        }
        // The first fur call matches the z=.014 ellipsoid exactly, and the second sits slightly
        // inside the z=.048 one, so roots lie on or just under those surfaces.
        fur(m,0,0,.014f,.032f,.034f,.041f,6500,.0042f,0x79603b,0xcbb17b,7193);fur(m,0,.001f,.049f,.022f,.026f,.011f,650,.0025f,0x554126,0xc9b380,912);
        // r carries on into the abdomen loop below, so changing this loop's count or draws shifts
        // every abdomen hair. Points with |x|>.60 are skipped after their draws, which leaves bare
        // the sides where the eyes sit (±.0205 is .82 of the .025 radius).
        Random r=new Random(1401);for(int i=0;i<(m.lite?125:750);i++){float a=r.nextFloat()*6.283f,z=r.nextFloat()*2-1,s=(float)Math.sqrt(1-z*z),x=cos(a)*s,y=sin(a)*s;if(Math.abs(x)>.60f)continue;hair(m,x*.025f,-.001f+z*.027f,.072f+y*.020f,x/.025f,z/.027f,y/.020f,.0012f+r.nextFloat()*.0013f,9e-5f,0x4b3924,0xbfa776,r);}
        // t stays below .98. Points in the last 20 % of a band are always kept, and the others
        // only when the draw is at least .62, about 38 %. Ring hairs are longer and paler, and the
        // direction gets a +.20 z part before hair() normalizes it.
        for(int i=0;i<(m.lite?370:2200);i++){float t=r.nextFloat()*.98f,a=r.nextFloat()*6.283f;float[]q=abdomenPoint(t,a);boolean ring=(6.2f*t%1)>.80f;if(!ring&&r.nextFloat()<.62f)continue;hair(m,q[0],q[1],q[2],cos(a),sin(a)/.81f,.20f,(ring?.0019f:.0011f)*(.6f+.6f*r.nextFloat()),65e-6f,ring?0x8e774e:0x493221,ring?0xd2be94:0x8e734c,r);}
        return m.done();
    }

    /**
     * Corrugation height made of two sine ripples; every membrane vertex and vein endpoint lies on
     * it.
     */
    private static float wingY(float x,float z){return .003f*sin(21*x)+.002f*sin(34*x+24*z);}
    /**
     * dx and dz are the partial derivatives of wingY, so (-dx, 1, -dz) is the surface normal; side
     * flips both the position x and the normal x.
     */
    private static void wingVertex(Mesh m,float x,float z,int side,int c,float alpha){float dx=.063f*cos(21*x)+.068f*cos(34*x+24*z),dz=.048f*cos(34*x+24*z);m.vertex(side*x,wingY(x,z),z,-side*dx,1,-dz,c,alpha,MEMBRANE);}
    /**
     * Fans the polygon from its vertex average, so every edge must be visible from that point.
     * Each fan triangle is split with div=4 into 16 pieces: 10 upright, plus 6 inverted from the
     * j<div-i-1 check.
     */
    private static void membrane(Mesh m,float[][]poly,int side){float cx=0,cz=0;for(float[]p:poly){cx+=p[0];cz+=p[1];}cx/=poly.length;cz/=poly.length;for(int e=0;e<poly.length;e++){float[]a=poly[e],b=poly[(e+1)%poly.length];int div=4;for(int i=0;i<div;i++)for(int j=0;j<div-i;j++){float u0=i/(float)div,v0=j/(float)div,u1=(i+1)/(float)div,v1=(j+1)/(float)div;membraneTriangle(m,cx,cz,a,b,u0,v0,u1,v0,u0,v1,side);if(j<div-i-1)membraneTriangle(m,cx,cz,a,b,u1,v0,u1,v1,u0,v1,side);}}}
    /**
     * Maps barycentric (u, v) to c+(a-c)u+(b-c)v. Colour runs from brown at the root to pale at
     * x≥.09, and alpha from .18 to .225 at x≥.12.
     */
    private static void membraneTriangle(Mesh m,float cx,float cz,float[]a,float[]b,float u0,float v0,float u1,float v1,float u2,float v2,int side){float[]c={u0,v0,u1,v1,u2,v2};for(int k=0;k<6;k+=2){float u=c[k],v=c[k+1],x=cx+(a[0]-cx)*u+(b[0]-cx)*v,z=cz+(a[1]-cz)*u+(b[1]-cz)*v;int col=color(0xa3906f,0xd6ddd7,Math.min(1,x/.09f));wingVertex(m,x,z,side,col,.18f+Math.min(1,x/.12f)*.045f);}}
    /**
     * pts holds flat x,z pairs, and each consecutive pair becomes a 5-sided tube lifted .00018
     * above the membrane and narrowing to 90 % of w. Four values make one segment, and six points
     * make five.
     */
    private static void vein(Mesh m,int side,float w,float...pts){for(int i=0;i<pts.length-2;i+=2){float x1=pts[i],z1=pts[i+1],x2=pts[i+2],z2=pts[i+3];tube(m,point(side*x1,wingY(x1,z1)+.00018f,z1),point(side*x2,wingY(x2,z2)+.00018f,z2),w,w*.90f,0x756649,VEIN,5);}}
    /**
     * Hind vertices precede fore ones in the output. Lite is never set here, so wings are always
     * full resolution.
     */
    public static float[]wingMembrane(int side){Mesh m=new Mesh();membrane(m,HIND,side);membrane(m,FORE,side);return m.done();}
    /**
     * Traces every outline edge of both polygons, including the closing edge, as .00019 veins,
     * then adds fixed interior paths from .00040 down to .00018 wide.
     */
    public static float[]wingVeins(int side){Mesh m=new Mesh();for(float[][]poly:new float[][][]{FORE,HIND})for(int i=0;i<poly.length;i++){float[]a=poly[i],b=poly[(i+1)%poly.length];vein(m,side,.00019f,a[0],a[1],b[0],b[1]);}vein(m,side,.00040f,0,0,.029f,.013f,.067f,.020f,.105f,.017f,.126f,.006f);vein(m,side,.00030f,.002f,-.002f,.034f,.002f,.067f,.004f,.089f,.001f,.114f,-.009f,.133f,-.016f);vein(m,side,.00024f,.011f,-.004f,.041f,-.008f,.069f,-.011f,.100f,-.021f,.119f,-.031f);vein(m,side,.00024f,.024f,-.017f,.048f,-.018f,.071f,-.027f,.090f,-.035f);vein(m,side,.00023f,.038f,.015f,.041f,-.008f,.048f,-.018f);vein(m,side,.00022f,.062f,.019f,.057f,.003f,.069f,-.011f,.071f,-.027f);vein(m,side,.00021f,.079f,.020f,.075f,.003f,.089f,-.017f,.083f,-.036f);vein(m,side,.00020f,.102f,.018f,.096f,-.003f,.108f,-.016f,.104f,-.036f);vein(m,side,.00025f,.007f,-.014f,.030f,-.024f,.057f,-.042f,.087f,-.058f);vein(m,side,.00021f,.015f,-.019f,.037f,-.039f,.065f,-.054f,.083f,-.067f);vein(m,side,.00018f,.046f,-.036f,.045f,-.045f,.052f,-.061f);vein(m,side,.00018f,.068f,-.048f,.065f,-.054f,.067f,-.067f);return m.done();}

    /**
     * count holds floats written, not vertices. Each vertex is 11 floats: position, unit normal,
     * RGB in [0,1], alpha and material id.
     */
    private static final class Mesh {
        /**
         * The buffer doubles before a vertex would overflow it. Normals shorter than 1e-8 become
         * +y, so normalizing never divides by zero.
         */
        boolean lite; int count; float[]data=new float[65536]; void vertex(float x,float y,float z,float nx,float ny,float nz,int c,float a,int m){if(count+11>data.length)data=Arrays.copyOf(data,data.length*2);float l=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);if(l<1e-8f){nx=0;ny=1;nz=0;l=1;}data[count++]=x;data[count++]=y;data[count++]=z;data[count++]=nx/l;data[count++]=ny/l;data[count++]=nz/l;data[count++]=((c>>16)&255)/255f;data[count++]=((c>>8)&255)/255f;data[count++]=(c&255)/255f;data[count++]=a;data[count++]=m;}
        /**
         * Every emitter writes whole triangles, so the length is a multiple of 33.
         */
        float[]done(){return Arrays.copyOf(data,count);}
    }
    private BeeGeometry(){}
}
