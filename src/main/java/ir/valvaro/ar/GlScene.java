package ir.valvaro.ar;

import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

// SKELETON (issue 5).
final class GlScene {
    static final class Mesh {
        Mesh(float[] vertices) {}
    }
    void create() {}
    void create(boolean reticle) {}
    int texture() { return 0; }
    void camera(Frame frame) {}
    void camera(Frame frame, float zoom) {}
    void begin(float[] view, float[] projection, float light) {}
    void draw(Mesh mesh, float[] model, boolean unlit) {}
    void opacity(float value) {}
    void drop(Mesh mesh) {}
    void reticle(float[] pose) {}
    void model(int model, float[] pose, float scale, float yaw, float hover, float seconds) {}
    static int program(String vertex, String fragment) { return 0; }
    static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
