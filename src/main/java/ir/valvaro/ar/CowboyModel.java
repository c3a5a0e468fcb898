package ir.valvaro.ar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One character from a .cwb file, little-endian: float scale, then for each of the 22 parts an int
 * vertex count (a multiple of 3) and that many 11-float vertices. Nothing may follow.
 */
public final class CowboyModel {
    final float[][] vertices = new float[22][];
    /** Min x, y, z then max x, y, z of each part in its own frame; zeros for an empty part. */
    final float[][] bounds = new float[22][6];
    /** Model units to metres. */
    float scale;

    CowboyModel(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream(); byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
        ByteBuffer data = ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 4 || !((scale = data.getFloat()) > 0) || Float.isInfinite(scale)) throw new IOException("bad scale");
        for (int part = 0; part < 22; part++) {
            int count = data.remaining() < 4 ? -1 : data.getInt();
            if (count < 0 || count % 3 != 0 || count > data.remaining() / 44) throw new IOException("bad part " + part);
            float[] v = vertices[part] = new float[count * 11], b = bounds[part];
            data.asFloatBuffer().get(v); data.position(data.position() + v.length * 4);
            for (int i = 0; i < v.length; i += 11) for (int axis = 0; axis < 3; axis++) {
                b[axis] = i == 0 ? v[axis] : Math.min(b[axis], v[i + axis]);
                b[axis + 3] = i == 0 ? v[axis] : Math.max(b[axis + 3], v[i + axis]);
            }
        }
        if (data.hasRemaining()) throw new IOException("trailing bytes");
    }

    /** Standing height in metres; any kind wraps into 0..3. */
    static float height(int kind) { return new float[]{1.75f, 1.68f, 1.86f, 1.72f}[Math.floorMod(kind, 4)]; }
}
