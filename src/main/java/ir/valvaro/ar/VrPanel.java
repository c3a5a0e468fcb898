/*
 * Draws a flat interface of rounded boxes and centred right-to-left text onto an ARGB bitmap with
 * a Canvas, copies it into a GL texture and renders it on a unit quad placed in the 3D scene by a
 * model matrix. create must run first on the GL thread, since it makes the bitmap, canvas, shader
 * program, texture and quad buffer. A frame then goes clear, drawing calls, upload, then draw. The
 * drawing calls change only the bitmap until upload copies it into the texture.
 */
package ir.valvaro.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.nio.FloatBuffer;

final class VrPanel {
    final int width,height; private Bitmap bitmap; private Canvas canvas; private int texture,program; private FloatBuffer vertices;
    /**
     * The two matrices are reused by every draw call instead of being allocated each frame.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);private final float[]mvp=new float[16],temp=new float[16];
    VrPanel(int width,int height){this.width=width;this.height=height;}
    /**
     * A previous bitmap is recycled first, so create can run again. The quad holds four vertices
     * of x, y, z, u, v from -0.5 to 0.5 with v flipped: the bottom-left corner gets uv (0,1)
     * because bitmap row 0 is its top row.
     */
    void create(){if(bitmap!=null)bitmap.recycle();bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);canvas=new Canvas(bitmap);program=GlScene.program(VS,FS);int[]t=new int[1];GLES20.glGenTextures(1,t,0);texture=t[0];GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);vertices=GlScene.floats(new float[]{-.5f,-.5f,0,0,1,.5f,-.5f,0,1,1,-.5f,.5f,0,0,0,.5f,.5f,0,1,0});}
    /**
     * CLEAR mode sets every pixel to zero alpha, so untouched areas are discarded by the fragment
     * shader.
     */
    void clear(){canvas.drawColor(0,PorterDuff.Mode.CLEAR);} void box(float x,float y,float w,float h,int c,float r){paint.setColor(c);canvas.drawRoundRect(x,y,x+w,y+h,r,r,paint);}
    /**
     * text leaves a 24 px margin on each side. textAt wraps at wide pixels, centres each line and
     * lays it out right to left; save/restore keeps the translation from affecting later drawing.
     */
    void text(String s,int y,int size,int c){textAt(s,24,y,width-48,size,c);} void textAt(String s,int x,int y,int wide,int size,int c){TextPaint tp=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);tp.setColor(c);tp.setTextSize(size);tp.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));StaticLayout layout=StaticLayout.Builder.obtain(s,0,s.length(),tp,wide).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(TextDirectionHeuristics.RTL).setIncludePad(false).build();canvas.save();canvas.translate(x,y);layout.draw(canvas);canvas.restore();}
    /**
     * Slot i takes a 240 px column, e.g. i = 2 gives a box from x 488 to 712. The active colour
     * beats the selected one. The progress strip is p times 216 px, capped at full width when p ≥
     * 1.
     */
    void smallButton(String s,int i,boolean selected,boolean active,float p){int x=i*240;box(x+8,8,224,height-16,active?0xff3d8f73:selected?0xff985c31:0xeb284c42,18);textAt(s,x+12,46,216,30,0xffffffff);if(active){box(x+12,height-15,Math.min(1f,p)*216,5,0xffffcf85,2);}}
    /**
     * The label is centred using a 38 px line height, e.g. h = 100 puts its top at y + 31. upload
     * binds the texture first because texImage2D writes to the bound texture.
     */
    void button(String s,int y,int h,boolean active,float p){box(36,y,width-72,h,active?0xff3d8f73:0xff426754,20);if(active)box(36,y+h-7,Math.min(1f,p)*(width-72),7,0xffffca7e,3);text(s,y+(h-38)/2,31,0xffffffff);} void upload(){GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,bitmap,0);}
    /**
     * mvp = projection × view × model. ONE, ONE_MINUS_SRC_ALPHA matches the premultiplied colours
     * of Android bitmaps. Culling is off so the quad shows from both sides. The array buffer is
     * unbound because the attributes read the client-side FloatBuffer: stride 20 bytes (5 floats),
     * with uv starting at float 3. The blend function is reset afterwards, and blending stays
     * enabled.
     */
    void draw(float[]view,float[]projection,float[]model){Matrix.multiplyMM(temp,0,view,0,model,0);Matrix.multiplyMM(mvp,0,projection,0,temp,0);GLES20.glUseProgram(program);GLES20.glEnable(GLES20.GL_BLEND);GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);GLES20.glDisable(GLES20.GL_CULL_FACE);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"uTexture"),0);GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,"uMvp"),1,false,mvp,0);GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);int position=GLES20.glGetAttribLocation(program,"aPosition"),uv=GLES20.glGetAttribLocation(program,"aUv");vertices.position(0);GLES20.glVertexAttribPointer(position,3,GLES20.GL_FLOAT,false,20,vertices);vertices.position(3);GLES20.glVertexAttribPointer(uv,2,GLES20.GL_FLOAT,false,20,vertices);GLES20.glEnableVertexAttribArray(position);GLES20.glEnableVertexAttribArray(uv);GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);GLES20.glDisableVertexAttribArray(position);GLES20.glDisableVertexAttribArray(uv);GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);}
    static final String VS="attribute vec3 aPosition;attribute vec2 aUv;uniform mat4 uMvp;varying vec2 vUv;void main(){vUv=aUv;gl_Position=uMvp*vec4(aPosition,1.0);}";
    /**
     * Texels with alpha below 0.01 are discarded, so the transparent parts of the panel write no
     * depth and do not hide what lies behind them.
     */
    static final String FS="precision mediump float;uniform sampler2D uTexture;varying vec2 vUv;void main(){vec4 c=texture2D(uTexture,vUv);if(c.a<0.01)discard;gl_FragColor=c;}";
}
