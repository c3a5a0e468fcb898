/*
 * Keeps the GLSL ES source for one vertex and one fragment shader as string constants, which the
 * caller compiles and links as a pair. The vertex stage rotates each normal by the upper 3x3 of
 * uModel and forwards the world position, the untouched model-space position, the colour and the
 * pattern id. The fragment stage normalizes the normal again and picks its lighting from the
 * pattern id. The attribute and uniform names in both strings are the contract that the caller's
 * binding code must match.
 */
package ir.valvaro.ar;

/**
 * Beyond the material table, in the 20–25 family pattern 20 adds a warm tint where the surface
 * turns away from the key light, and pattern 21 scales the colour between 0.96 and 1.0 in a fine
 * sine ripple over local x and y. On the simple path, ids 1 to 8 swap to a fixed dark colour when
 * sin((round(id) − 2) × 11) is positive. Id 5 gives sin 33 ≈ 1.0 and turns dark, id 3 gives sin 11
 * ≈ −1.0 and keeps the vertex colour, id 2 gives sin 0 = 0 and keeps it, and id 0 is never
 * swapped.
 */
public final class BeeShaders {
    /**
     * vLocal carries the raw model-space position because the fragment patterns sample it: the
     * ripple at 900 and the facet grid at 1650 per unit. Those patterns therefore stay fixed to
     * the mesh however uModel moves it. gl_Position uses uMvp alone, so uMvp must already include
     * uModel for vWorld and the drawn surface to agree.
     */
    public static final String VS = "attribute vec3 aPosition;\n"
            + "attribute vec3 aNormal;\n"
            + "attribute vec4 aColor;\n"
            + "attribute float aPattern;\n"
            + "uniform mat4 uMvp;\n"
            + "uniform mat4 uModel;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec4 vColor;\n"
            + "varying float vPattern;\n"
            + "varying vec3 vWorld;\n"
            + "varying vec3 vLocal;\n"
            + "void main(){\n"
            + " vNormal=mat3(uModel)*aNormal; vColor=aColor; vPattern=aPattern;\n"
            + " vWorld=(uModel*vec4(aPosition,1.0)).xyz; vLocal=aPosition;\n"
            + " gl_Position=uMvp*vec4(aPosition,1.0);\n"
            + "}\n";

    /**
     * vPattern picks the material and is compared against half-integer bounds, so whole-number ids
     * survive float interpolation. Above 19.5 is the 20–25 family, below 8.5 is the simple diffuse
     * path, and everything else uses the roughness path. On that path gloss = max(2, 2/rough² −
     * 2): rough 0.47 gives about 7.05, and rough 0.82 gives about 0.97, clamped to 2. Pattern 13
     * flips back-facing normals toward the camera and caps alpha at 0.48. uUnlit blends toward the
     * unlit colour only in the first two paths.
     */
    public static final String FS = "precision mediump float;\n"
            + "varying vec3 vNormal; varying vec4 vColor; varying float vPattern;\n"
            + "varying vec3 vWorld; varying vec3 vLocal;\n"
            + "uniform float uLight; uniform float uUnlit; uniform vec3 uCamera;\n"
            + "uniform float uOpacity;\n"
            + "void main(){\n"
            + " vec3 n=normalize(vNormal); vec3 l=normalize(vec3(-0.5,1.0,0.65));\n"
            + " float ndl=max(dot(n,l),0.0);\n"
            + " if(vPattern>19.5){\n"
            + "  vec3 v=normalize(uCamera-vWorld),h=normalize(l+v);float nh=max(dot(n,h),0.0),nv=max(dot(n,v),0.0);\n"
            + "  float gloss=24.0,strength=0.10;vec3 c=vColor.rgb;\n"
            + "  if(vPattern<20.5){gloss=36.0;strength=0.14;}\n"
            + "  else if(vPattern<21.5){gloss=8.0;strength=0.025;c*=0.98+0.02*sin(vLocal.x*900.0)*sin(vLocal.y*900.0);}\n"
            + "  else if(vPattern<22.5){gloss=28.0;strength=0.13;}\n"
            + "  else if(vPattern<23.5){gloss=85.0;strength=0.60;}\n"
            + "  else if(vPattern<24.5){gloss=36.0;strength=0.09;}\n"
            + "  else{gloss=95.0;strength=0.42;}\n"
            + "  float fill=max(dot(n,normalize(vec3(0.8,0.35,-0.75))),0.0);\n"
            + "  vec3 lit=c*(0.38+0.06*n.y+0.61*ndl+0.21*fill);\n"
            + "  lit+=vec3(1.0,0.91,0.77)*pow(nh,gloss)*strength;\n"
            + "  lit+=vec3(0.10,0.15,0.19)*pow(1.0-nv,3.0)*max(n.y+0.2,0.0);\n"
            + "  if(vPattern<20.5)lit+=c*vec3(0.13,0.05,0.035)*max(0.0,0.35-dot(n,l));\n"
            + "  gl_FragColor=vec4(mix(lit*uLight,c,uUnlit),vColor.a*uOpacity);return;\n"
            + " }\n"
            + " if(vPattern<8.5){\n"
            + "  vec3 color=vColor.rgb; if(vPattern>0.5 && sin((floor(vPattern+0.5)-2.0)*11.0)>0.0)color=vec3(0.19,0.13,0.22);\n"
            + "  float back=max(dot(n,normalize(vec3(0.7,0.3,-0.7))),0.0);\n"
            + "  float light=(0.55+ndl*0.4+back*0.15)*uLight;\n"
            + "  gl_FragColor=vec4(color*mix(light,1.0,uUnlit),vColor.a*uOpacity);return;\n"
            + " }\n"
            + " vec3 v=normalize(uCamera-vWorld); if(vPattern>12.5 && vPattern<13.5 && dot(n,v)<0.0)n=-n;\n"
            + " vec3 h=normalize(l+v); float nv=max(dot(n,v),0.001); ndl=max(dot(n,l),0.0);\n"
            + " float nh=max(dot(n,h),0.0); float fres=pow(1.0-nv,5.0);\n"
            + " float rough=0.47; float specular=0.11; vec3 color=vColor.rgb; float alpha=vColor.a;\n"
            + " if(vPattern>11.5 && vPattern<12.5){\n"
            + "  rough=0.22;specular=0.38;\n"
            + "  vec2 g=vec2(vLocal.z+vLocal.x*0.5,vLocal.y)*1650.0;\n"
            + "  g.x+=mod(floor(g.y),2.0)*0.5;vec2 f=abs(fract(g)-0.5);\n"
            + "  float facet=smoothstep(0.28,0.48,max(f.y,f.x*0.866+f.y*0.5));\n"
            + "  color*=0.88+facet*0.12;specular*=0.86+facet*0.14;\n"
            + " }else if(vPattern>12.5 && vPattern<13.5){\n"
            + "  rough=0.31;specular=0.24;\n"
            + "  color=mix(color,vec3(0.76,0.82,0.83),0.32);\n"
            + "  float interference=sin(nv*19.0+vLocal.x*30.0)*0.5+0.5;\n"
            + "  color+=mix(vec3(0.025,0.035,0.06),vec3(0.055,0.025,0.015),interference)*(1.0-nv);\n"
            + "  alpha=min(0.48,alpha+0.16*pow(1.0-nv,2.0));\n"
            + " }else if(vPattern>13.5 && vPattern<14.5){rough=0.35;specular=0.13;}\n"
            + " else if(vPattern>14.5 && vPattern<15.5){rough=0.6;specular=0.04;}\n"
            + " else if(vPattern>15.5 || (vPattern>10.5 && vPattern<11.5)){rough=0.82;specular=0.018;}\n"
            + " float gloss=max(2.0,2.0/(rough*rough)-2.0);\n"
            + " float spec=pow(nh,gloss)*specular*(0.8+fres*0.7);\n"
            + " float fill=max(dot(n,normalize(vec3(0.75,0.25,-0.5))),0.0);\n"
            + " float ambient=0.46+0.08*n.y;\n"
            + " vec3 lit=color*(ambient+ndl*0.53+fill*0.15);\n"
            + " lit+=vec3(1.0,0.93,0.78)*spec;\n"
            + " if(vPattern>15.5)lit+=color*0.16*pow(1.0-nv,2.0);\n"
            + " if(vPattern>11.5 && vPattern<12.5)lit+=vec3(0.14,0.17,0.18)*fres;\n"
            + " gl_FragColor=vec4(lit*uLight,alpha*uOpacity);\n"
            + "}\n";

    /**
     * Private, so the class only serves as a holder of its static shader strings.
     */
    private BeeShaders() {
    }
}
