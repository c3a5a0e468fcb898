/*
 * Stands in for GLES20 under Robolectric so tests can check what the GL code asks for without a
 * real GPU. Shader, program and buffer ids come from one counter, and attaching a shader appends
 * its source to the program's source. Attribute and uniform lookups are logged per program and
 * answered with a location derived from the name. Client arrays are kept by that location, and
 * each draw is logged with the last matrix sent to uModel. Tests call reset before a run to clear
 * the logs and any compile error.
 */
package ir.valvaro.ar;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test shadow of GLES20: records shader sources, looked-up names (each name its hash as location), client arrays by location and each draw with its uModel matrix. */
@Implements(GLES20.class)
public class GlCalls {
    /**
     * One glDrawArrays call: its primitive mode, vertex count and the uModel matrix in effect at
     * that moment.
     */
    static final class Draw {
        final int mode, count;
        final float[] model;
        Draw(int mode, int count, float[] model) { this.mode = mode; this.count = count; this.model = model; }
    }
    static final Map<Integer, String> sources = new HashMap<>();
    static final Map<Integer, Set<String>> names = new HashMap<>();
    static final List<Draw> draws = new ArrayList<>();
    static final Map<Integer, java.nio.Buffer> arrays = new HashMap<>();
    /**
     * When non-null, every shader reports a failed compile and this text is its info log.
     */
    static String compileError;
    /**
     * Shared by shaders, programs and buffers, so no two ids collide; reset leaves it running.
     */
    private static int next;
    /**
     * The last matrix uploaded to location 1000; draws store this reference, so consecutive draws
     * with no new upload share one array.
     */
    private static float[] model;

    static void reset() { sources.clear(); names.clear(); draws.clear(); arrays.clear(); compileError = null; }

    /** The draws of meshes with this many vertices. */
    static List<float[]> models(int count) {
        List<float[]> found = new ArrayList<>();
        // Only GL_TRIANGLES draws are matched, so the camera's triangle-strip quad is never
        // returned.
        for (Draw draw : draws) if (draw.mode == GLES20.GL_TRIANGLES && draw.count == count) found.add(draw.model);
        return found;
    }

    @Implementation protected static int glCreateShader(int type) { return ++next; }
    @Implementation protected static int glCreateProgram() { return ++next; }
    @Implementation protected static void glGenBuffers(int n, int[] out, int offset) { out[offset] = ++next; }
    @Implementation protected static void glShaderSource(int shader, String source) { sources.put(shader, source); }
    /**
     * merge appends each attached shader's source to the program's, giving vertex plus fragment
     * source in attach order.
     */
    @Implementation protected static void glAttachShader(int program, int shader) { sources.merge(program, sources.get(shader), String::concat); }
    @Implementation protected static void glGetShaderiv(int shader, int name, int[] out, int offset) { out[offset] = compileError == null ? 1 : 0; }
    @Implementation protected static String glGetShaderInfoLog(int shader) { return compileError; }
    @Implementation protected static void glGetProgramiv(int program, int name, int[] out, int offset) { out[offset] = 1; }
    @Implementation protected static int glGetAttribLocation(int program, String name) { return look(program, name); }
    @Implementation protected static int glGetUniformLocation(int program, String name) { return look(program, name); }
    @Implementation protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // Only uploads to uModel's location are kept, and cloning guards a logged matrix against
        // later writes to the caller's array.
        if (location == 1000) model = value.clone();
    }
    @Implementation protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, java.nio.Buffer values) {
        arrays.put(index, values);
    }
    @Implementation protected static void glDrawArrays(int mode, int first, int count) { draws.add(new Draw(mode, count, model)); }

    private static int look(int program, String name) {
        names.computeIfAbsent(program, p -> new HashSet<>()).add(name);
        // uModel gets the fixed location 1000 that glUniformMatrix4fv watches, and every other
        // name gets its hashCode, which tests use to fetch arrays.
        return name.equals("uModel") ? 1000 : name.hashCode();
    }
}
