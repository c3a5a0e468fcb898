/*
 * Renders the scene once into an offscreen framebuffer, then reprojects it side by side for two
 * eyes into a second framebuffer that the native Cardboard binding distorts onto the screen. begin
 * must come before each frame's drawing: it rebuilds buffers when the view size changes and binds
 * the scene framebuffer. present samples that texture through a per-eye mapping matrix and passes
 * the eyes texture to CardboardNative.present. reset only zeroes the stored names, while release
 * deletes the GL objects first.
 */
package ir.valvaro.ar;

import android.opengl.Matrix;

/** Reprojects the rendered scene into both eyes and hands the result to Cardboard for lens distortion. */
final class CowboyStereo {
    /**
     * Per-eye projections from the native lens setup, filled in configure.
     */
    private final float[][] eyeProj = {new float[16], new float[16]};
    private final float[] inverse = new float[16], mapping = new float[16];
    private final long nativeContext;
    private final byte[] profile;
    /**
     * A zero name means the object has not been created yet.
     */
    private int viewWidth, viewHeight, renderWidth, renderHeight, program, sceneFbo, sceneTex, sceneDepth, eyesFbo, eyesTex, eyesDepth;
    private java.nio.FloatBuffer quad;
    /** Keeps the native context and the lens profile. */
    CowboyStereo(long nativeContext, byte[] profile) { this.nativeContext = nativeContext; this.profile = profile; }
    /** Forgets all GL objects so the next frame configures afresh. */
    void reset() { viewWidth = viewHeight = program = sceneTex = sceneFbo = sceneDepth = eyesTex = eyesFbo = eyesDepth = 0; if (nativeContext != 0) CardboardNative.releaseGl(nativeContext); }
    /**
     * Builds a linear-filtered, edge-clamped RGBA texture and a 16-bit depth renderbuffer,
     * attaches both to a new framebuffer that stays bound, and returns {framebuffer, texture,
     * depth}; an incomplete framebuffer throws.
     */
    private int[] buffer(int width, int height) {
        int[] names = new int[1]; android.opengl.GLES20.glGenTextures(1, names, 0); int texture = names[0];
        android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, texture); android.opengl.GLES20.glTexImage2D(android.opengl.GLES20.GL_TEXTURE_2D, 0, android.opengl.GLES20.GL_RGBA, width, height, 0, android.opengl.GLES20.GL_RGBA, android.opengl.GLES20.GL_UNSIGNED_BYTE, null);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR); android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR); android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE); android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLES20.glGenRenderbuffers(1, names, 0); int depth = names[0]; android.opengl.GLES20.glBindRenderbuffer(android.opengl.GLES20.GL_RENDERBUFFER, depth); android.opengl.GLES20.glRenderbufferStorage(android.opengl.GLES20.GL_RENDERBUFFER, android.opengl.GLES20.GL_DEPTH_COMPONENT16, width, height);
        android.opengl.GLES20.glGenFramebuffers(1, names, 0); int framebuffer = names[0]; android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, framebuffer); android.opengl.GLES20.glFramebufferTexture2D(android.opengl.GLES20.GL_FRAMEBUFFER, android.opengl.GLES20.GL_COLOR_ATTACHMENT0, android.opengl.GLES20.GL_TEXTURE_2D, texture, 0); android.opengl.GLES20.glFramebufferRenderbuffer(android.opengl.GLES20.GL_FRAMEBUFFER, android.opengl.GLES20.GL_DEPTH_ATTACHMENT, android.opengl.GLES20.GL_RENDERBUFFER, depth); if (android.opengl.GLES20.glCheckFramebufferStatus(android.opengl.GLES20.GL_FRAMEBUFFER) != android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Camera framebuffer"); return new int[]{framebuffer, texture, depth};
    }
    private void configure(int width, int height) {
        // Same size returns early; width is capped at 1600 and rounded down to even so both halves
        // match, e.g. 1001×500 renders at 1000×500 and 2400×1080 at 1600×720.
        if (viewWidth == width && viewHeight == height) return; releaseBuffers(); viewWidth = width; viewHeight = height; float scale = Math.min(1, 1600f / viewWidth); renderWidth = Math.max(2, (int) (viewWidth * scale) / 2 * 2); renderHeight = Math.max(2, (int) (viewHeight * scale));
        // Lens setup failure throws, leaving the new size stored.
        if (!CardboardNative.configure(nativeContext, profile, viewWidth, viewHeight)) throw new IllegalStateException("Lens configuration");
        for (int eye = 0; eye < 2; eye++) CardboardNative.projection(nativeContext, eye, eyeProj[eye]);
        // Scene and eye buffers share one size, so the eyes texture is split into two halves of
        // renderWidth/2.
        int[] scene = buffer(renderWidth, renderHeight); sceneFbo = scene[0]; sceneTex = scene[1]; sceneDepth = scene[2]; int[] eyes = buffer(renderWidth, renderHeight); eyesFbo = eyes[0]; eyesTex = eyes[1]; eyesDepth = eyes[2];
        // Each pixel takes its eye NDC on the near plane, maps it into scene clip space and
        // samples the scene; points behind the scene camera or outside its image turn black.
        program = GlScene.program("attribute vec2 position;varying vec2 ndc;void main(){ndc=position;gl_Position=vec4(position,0.0,1.0);}",
            "precision highp float;uniform sampler2D picture;uniform mat4 mapping;varying vec2 ndc;void main(){vec4 p=mapping*vec4(ndc,-1.0,1.0);vec2 uv=p.xy/p.w*0.5+0.5;if(p.w<=0.0||uv.x<0.0||uv.x>1.0||uv.y<0.0||uv.y>1.0){gl_FragColor=vec4(0,0,0,1);}else{gl_FragColor=texture2D(picture,uv);}}");
        // Four corners of a full-screen triangle strip.
        quad = GlScene.floats(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    }
    /** Binds the scene framebuffer and its viewport. */
    void begin(int width, int height) { configure(width, height); android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, sceneFbo); android.opengl.GLES20.glViewport(0, 0, renderWidth, renderHeight); }
    /** Writes both projected eye images and the final SDK-distorted frame. */
    void present(float[] sceneProjection) {
        // Depth test and blending are off so each eye image fully replaces the target; the quad
        // comes from client memory, so the array buffer is unbound.
        android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, eyesFbo); android.opengl.GLES20.glDisable(android.opengl.GLES20.GL_DEPTH_TEST); android.opengl.GLES20.glDisable(android.opengl.GLES20.GL_BLEND); android.opengl.GLES20.glUseProgram(program); android.opengl.GLES20.glBindBuffer(android.opengl.GLES20.GL_ARRAY_BUFFER, 0); int position = android.opengl.GLES20.glGetAttribLocation(program, "position"); quad.position(0); android.opengl.GLES20.glVertexAttribPointer(position, 2, android.opengl.GLES20.GL_FLOAT, false, 0, quad); android.opengl.GLES20.glEnableVertexAttribArray(position); android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE0); android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, sceneTex); android.opengl.GLES20.glUniform1i(android.opengl.GLES20.glGetUniformLocation(program, "picture"), 0);
        for (int side = 0; side < 2; side++) {
            // mapping = sceneProjection × inverse(eyeProj) takes eye NDC back to view space, then
            // into scene clip space; with renderWidth 1600 the eyes fill x 0..799 and 800..1599.
            Matrix.invertM(inverse, 0, eyeProj[side], 0); Matrix.multiplyMM(mapping, 0, sceneProjection, 0, inverse, 0); android.opengl.GLES20.glUniformMatrix4fv(android.opengl.GLES20.glGetUniformLocation(program, "mapping"), 1, false, mapping, 0); android.opengl.GLES20.glViewport(side * renderWidth / 2, 0, renderWidth / 2, renderHeight); android.opengl.GLES20.glDrawArrays(android.opengl.GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        // Returns to the default framebuffer at full view size, clears it black, lets the native
        // side draw the distorted eyes texture, then restores depth writes.
        android.opengl.GLES20.glDisableVertexAttribArray(position); android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, 0); android.opengl.GLES20.glViewport(0, 0, viewWidth, viewHeight); android.opengl.GLES20.glClearColor(0, 0, 0, 1); android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT); CardboardNative.present(nativeContext, eyesTex, viewWidth, viewHeight); android.opengl.GLES20.glDepthMask(true);
    }
    /**
     * Both framebuffers, textures and renderbuffers are deleted together only when sceneFbo is
     * set; afterwards sceneFbo and program are zero again.
     */
    private void releaseBuffers() { if (sceneFbo != 0) { android.opengl.GLES20.glDeleteFramebuffers(2, new int[]{sceneFbo, eyesFbo}, 0); android.opengl.GLES20.glDeleteTextures(2, new int[]{sceneTex, eyesTex}, 0); android.opengl.GLES20.glDeleteRenderbuffers(2, new int[]{sceneDepth, eyesDepth}, 0); } if (program != 0) android.opengl.GLES20.glDeleteProgram(program); sceneFbo = program = 0; }
    /** Frees stereo rendering and Cardboard SDK resources. */
    void release() { releaseBuffers(); viewWidth = viewHeight = 0; CardboardNative.releaseGl(nativeContext); }
}
