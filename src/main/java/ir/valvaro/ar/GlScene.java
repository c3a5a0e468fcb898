/*
 * Draws the ARCore camera image and 11-float triangle meshes in one GL context, using two
 * programs: an external-texture one for the background and the BeeShaders one for meshes. create
 * must run first on the GL thread to build both programs, the camera texture and the meshes. In a
 * frame, camera paints the background with depth and blending off, begin stores P·V and turns
 * depth and blending back on, then draw, reticle and model issue meshes against that stored P·V.
 * The scratch matrix m is shared by begin and model, which is fine because begin has already sent
 * the camera position before model overwrites it.
 */
package ir.valvaro.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws the camera image and 11-float meshes with the BeeShaders program. Every call but the constructor needs the GL context. */
final class GlScene {
    /** A triangle list uploaded to a vertex buffer. */
    static final class Mesh {
        /**
         * count is vertices.length / 11, the number of vertices glDrawArrays gets; the buffer is
         * left unbound so later client-array pointers are not read as buffer offsets.
         */
        final int buffer, count;

        Mesh(float[] vertices) {
            int[] name = new int[1];
            GLES20.glGenBuffers(1, name, 0);
            buffer = name[0];
            count = vertices.length / 11;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, floats(vertices), GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Positions come in already in normalised device coordinates, so the quad covers the view with
     * no matrix.
     */
    private static final String CAMERA_VS = "attribute vec2 aPosition;attribute vec2 aUv;varying vec2 vUv;void main(){vUv=aUv;gl_Position=vec4(aPosition,0.0,1.0);}";
    /**
     * The #extension directive needs its own line, hence the newline; samplerExternalOES reads the
     * camera stream.
     */
    private static final String CAMERA_FS = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES uImage;varying vec2 vUv;void main(){gl_FragColor=texture2D(uImage,vUv);}";
    /**
     * Scratch arrays reused on every call; corners holds the zoomed quad before ARCore maps it to
     * texture space.
     */
    private final float[] vp = new float[16], mvp = new float[16], m = new float[16], wing = new float[16], corners = new float[8];
    /**
     * quad is the full-view triangle strip (-1,-1), (1,-1), (-1,1), (1,1); uv gets its matching
     * texture coordinates on the first camera call.
     */
    private final FloatBuffer quad = floats(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}), uv = floats(new float[8]);
    /** aPosition, aNormal, aColor and aPattern: their sizes and byte offsets in the 44-byte vertex. */
    private static final String[] ATTRIBUTES = {"aPosition", "aNormal", "aColor", "aPattern"};
    /**
     * Position takes 3 floats at byte 0, normal 3 at 12, colour 4 at 24 and pattern 1 at 40, which
     * makes the 44-byte stride of 11 floats.
     */
    private static final int[] SIZES = {3, 3, 4, 1}, OFFSETS = {0, 12, 24, 40};
    private final int[] attributes = new int[4];
    private int program, background, texture, uMvp, uModel, uUnlit, uOpacity, uLight, uCamera;
    private int cameraPosition, cameraUv;
    /**
     * Opacity starts at 1, so draws are unchanged until opacity is called.
     */
    private float opacity = 1, zoom;
    private Mesh ring, body, person;
    private final Mesh[] wings = new Mesh[2], veins = new Mesh[2];

    /**
     * Builds the bee and person meshes as well as the ring.
     */
    void create() { create(true); }

    /** models builds ArRenderer's bee and seated person too. */
    void create(boolean models) {
        program = program(BeeShaders.VS, BeeShaders.FS);
        for (int i = 0; i < 4; i++) attributes[i] = GLES20.glGetAttribLocation(program, ATTRIBUTES[i]);
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uModel = GLES20.glGetUniformLocation(program, "uModel");
        uUnlit = GLES20.glGetUniformLocation(program, "uUnlit");
        uOpacity = GLES20.glGetUniformLocation(program, "uOpacity");
        uLight = GLES20.glGetUniformLocation(program, "uLight");
        uCamera = GLES20.glGetUniformLocation(program, "uCamera");
        background = program(CAMERA_VS, CAMERA_FS);
        cameraPosition = GLES20.glGetAttribLocation(background, "aPosition");
        cameraUv = GLES20.glGetAttribLocation(background, "aUv");
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        texture = name[0];
        // External textures allow only clamp-to-edge wrapping and no mipmaps, so linear filtering
        // is used on both min and mag.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // A new context needs the texture coordinates worked out again on the first camera frame.
        zoom = 0;
        // A flat white ring of radius 8.5 to 11 cm, 3 mm above the plane.
        float[] vertices = new float[48 * 6 * 11];
        // Each of 48 slices is a quad: corners k 0 and 1 lie on the 8.5 cm inner edge, k 2 and 3
        // on the 11 cm outer edge, and k 1 and 2 take the next slice's angle, so j = 0 spans 0 to
        // 7.5 degrees. Normals point up, alpha is .9 and material is 0.
        for (int j = 0, at = 0; j < 48; j++) for (int k : new int[]{0, 1, 2, 0, 2, 3}) {
            double a = Math.PI * 2 * (j + (k == 1 || k == 2 ? 1 : 0)) / 48;
            float r = k > 1 ? .11f : .085f;
            System.arraycopy(new float[]{r * (float) Math.cos(a), .003f, r * (float) Math.sin(a), 0, 1, 0, 1, 1, 1, .9f, 0}, 0, vertices, at, 11);
            at += 11;
        }
        ring = new Mesh(vertices);
        // Without models, body, wings, veins and person stay unset, so model needs create(true).
        if (!models) return;
        body = new Mesh(BeeGeometry.body());
        for (int side = 0; side < 2; side++) {
            // side * 2 - 1 gives -1 for side 0 and +1 for side 1, mirroring each wing.
            wings[side] = new Mesh(BeeGeometry.wingMembrane(side * 2 - 1));
            veins[side] = new Mesh(BeeGeometry.wingVeins(side * 2 - 1));
        }
        // A single unrotated box with half height .64 centred at y .64, so it spans y 0 to 1.28
        // and stands on the plane; rings and segments do not matter for a box.
        person = new Mesh(Geometry.merged(new Geometry.Part[]{new Geometry.Part(1, 0, .64f, 0, .23f, .64f, .28f, 0, 0, 1, 0, 0x8a7fc7, 1)}, 1, 1));
    }

    /**
     * Name of the external texture the camera image is drawn from.
     */
    int texture() { return texture; }

    void camera(Frame frame) { camera(frame, 1f); }

    /** Fills the view with the camera image, magnified zoom times about the centre like CameraZoom. */
    void camera(Frame frame, float zoom) {
        // Texture coordinates are recomputed only when the display geometry or the zoom changes.
        // Dividing the NDC corners by zoom narrows the sampled window: at zoom 2 the corners are
        // ±0.5, so the middle half of the image fills the view.
        if (frame.hasDisplayGeometryChanged() || zoom != this.zoom) {
            this.zoom = zoom;
            for (int i = 0; i < 8; i++) corners[i] = quad.get(i) / zoom;
            float[] out = new float[8];
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, corners, Coordinates2d.TEXTURE_NORMALIZED, out);
            uv.put(out).position(0);
        }
        // The background goes under everything, so it neither tests nor writes depth and ignores
        // blending.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(background);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // With no buffer bound, the pointers below read the client-side FloatBuffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glVertexAttribPointer(cameraPosition, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(cameraUv, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(cameraPosition);
        GLES20.glEnableVertexAttribArray(cameraUv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(cameraPosition);
        GLES20.glDisableVertexAttribArray(cameraUv);
        // Depth writes are restored for later mesh draws and for depth clears, which obey the
        // mask.
        GLES20.glDepthMask(true);
    }

    /** Holds P·V and the light for the frame's draws and sets the state they expect. */
    void begin(float[] view, float[] projection, float light) {
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        // The inverse view is camera-to-world; its translation, elements 12 to 14, is the camera
        // position sent as uCamera.
        Matrix.invertM(m, 0, view, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Triangles are drawn whatever their winding.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(uLight, light);
        GLES20.glUniform3f(uCamera, m[12], m[13], m[14]);
    }

    /** model is the world model matrix; unlit draws the vertex colours as they are. */
    void draw(Mesh mesh, float[] model, boolean unlit) {
        // mvp uses the vp from begin, so begin must run earlier in the frame.
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        // The program is selected again because camera may have switched to the background program
        // since begin.
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0);
        GLES20.glUniform1f(uUnlit, unlit ? 1 : 0);
        GLES20.glUniform1f(uOpacity, opacity);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.buffer);
        for (int i = 0; i < 4; i++) {
            GLES20.glVertexAttribPointer(attributes[i], SIZES[i], GLES20.GL_FLOAT, false, 44, OFFSETS[i]);
            GLES20.glEnableVertexAttribArray(attributes[i]);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.count);
        // Arrays are disabled and the buffer unbound so the camera pass, which uses client arrays,
        // starts from clean attribute state.
        for (int attribute : attributes) GLES20.glDisableVertexAttribArray(attribute);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** Multiplies every later draw's alpha until set again. */
    void opacity(float value) { opacity = value; }

    /**
     * Frees only the GL buffer; a null mesh is ignored.
     */
    void drop(Mesh mesh) { if (mesh != null) GLES20.glDeleteBuffers(1, new int[]{mesh.buffer}, 0); }

    void reticle(float[] pose) { draw(ring, pose, true); }

    /** ArRenderer's object on the floor pose: model 0 the bee flying hover metres up, 1 the seated person. */
    void model(int model, float[] pose, float scale, float yaw, float hover, float seconds) {
        // Copies the pose into m; begin has already used m for the camera position.
        System.arraycopy(pose, 0, m, 0, 16);
        if (model == 1) {
            Matrix.rotateM(m, 0, yaw, 0, 1, 0);
            Matrix.scaleM(m, 0, scale, scale, scale);
            draw(person, m, false);
            return;
        }
        // The lift happens in the pose frame before the scale, so hover is in metres; the ±8 mm
        // bob at 10 rad/s repeats about every 0.63 s.
        Matrix.translateM(m, 0, 0, hover + (float) Math.sin(seconds * 10) * .008f, 0);
        Matrix.rotateM(m, 0, yaw, 0, 1, 0);
        Matrix.scaleM(m, 0, scale, scale, scale);
        draw(body, m, false);
        // The wings flap as GameScene's bugs do and write no depth.
        GLES20.glDepthMask(false);
        for (int side = 0; side < 2; side++) {
            System.arraycopy(m, 0, wing, 0, 16);
            // Hinge offset in scaled model units: .025 to each side, mirrored by side, .024 up and
            // .023 along +Z.
            Matrix.translateM(wing, 0, (side * 2 - 1) * .025f, .024f, .023f);
            // Flap angle about Z is 18 ± 38 degrees, so -20 to 56, mirrored per side; 88 rad/s is
            // about 14 flaps a second.
            Matrix.rotateM(wing, 0, (side * 2 - 1) * (18 + (float) Math.sin(seconds * 88) * 38), 0, 0, 1);
            draw(wings[side], wing, false);
            draw(veins[side], wing, false);
        }
        GLES20.glDepthMask(true);
    }

    /** Compiles and links; throws with the shader log on failure. */
    static int program(String vertex, String fragment) {
        // Shaders are deleted right after linking; GL keeps them while they are attached to the
        // program.
        int program = GLES20.glCreateProgram(), v = shader(GLES20.GL_VERTEX_SHADER, vertex), f = shader(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(program, v);
        GLES20.glAttachShader(program, f);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(v);
        GLES20.glDeleteShader(f);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        // On a failed link the program is deleted before throwing with its info log.
        if (ok[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link: " + log);
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        // On a failed compile the shader is deleted and its info log is thrown.
        if (ok[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile: " + log);
        }
        return shader;
    }

    /** A direct buffer in native order holding the values. */
    static FloatBuffer floats(float[] values) {
        // glVertexAttribPointer with client arrays needs a direct buffer in native order; position
        // 0 makes GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
