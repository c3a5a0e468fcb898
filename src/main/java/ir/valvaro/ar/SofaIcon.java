/*
 * Draws a small shaded 3D preview of one sofa preset as a view, using its own SofaVolume set up
 * from the style. onDraw fits a scale to the volume and sorts its boxes back to front. face then
 * projects and fills three visible faces of each box, reusing one Path and Paint.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

final class SofaIcon extends View {
    private final SofaVolume sofa = new SofaVolume();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final int style;

    /**
     * style indexes NAMES directly, although apply clamps it.
     */
    SofaIcon(Context context, int style) { super(context); this.style = style; SofaPreset.apply(sofa, style); setContentDescription(SofaPreset.NAMES[style]); }

    /**
     * Fixed oblique projection: x and z skew into screen x and lower screen y, world y rises
     * upward, and the whole shape shifts left by a quarter of the depth.
     */
    private float[] project(float x, float y, float z, float scale) {
        return new float[] {
            getWidth() * .5f + (x * .83f - z * .55f - sofa.depth * .25f) * scale,
            getHeight() * .79f + (-y + (x * .22f + z * .4f)) * scale
        };
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scale fits the projected extent: width plus part of the depth across, height plus part
        // of the depth down.
        float scale = Math.min(getWidth() / (sofa.width + sofa.depth * .7f + .35f),
            getHeight() / (sofa.height + sofa.depth * .6f + .25f));
        ArrayList<float[]> boxes = new ArrayList<>(Arrays.asList(sofa.boxes()));
        // Painter's order by ascending x0 + z0, so boxes further back draw first and nearer ones
        // cover them.
        boxes.sort((a, b) -> Float.compare(a[2] + a[0], b[2] + b[0]));
        for (float[] b : boxes) {
            // Two side faces, then the top; tops at seat height get their own colour.
            face(canvas, b, scale, new int[] { 2, 3, 7, 6 }, 0xff75614d);
            face(canvas, b, scale, new int[] { 1, 3, 7, 5 }, 0xffa28560);
            face(canvas, b, scale, new int[] { 4, 5, 7, 6 },
                Math.abs(b[4] - SofaPreset.seatY(sofa)) < .01f ? 0xff94c9b7 : 0xffe2c491);
        }
    }

    private void face(Canvas canvas, float[] b, float scale, int[] corners, int fill) {
        path.reset();
        for (int i = 0; i < 4; i++) {
            // Corner bits pick box bounds: bit 0 selects x1, bit 1 z1, bit 2 y1; so {2,3,7,6} is
            // the z1 face and {4,5,7,6} the top.
            int c = corners[i];
            float[] p = project((c & 1) == 0 ? b[0] : b[3], (c & 4) == 0 ? b[1] : b[4],
                (c & 2) == 0 ? b[2] : b[5], scale);
            if (i == 0) path.moveTo(p[0], p[1]); else path.lineTo(p[0], p[1]);
        }
        path.close();
        // Fill and outline share one Paint, so style and colour are set again for each pass.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), .8f));
        paint.setColor(0xff3b5045);
        canvas.drawPath(path, paint);
    }
}
