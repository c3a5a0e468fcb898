/*
 * Draws one of two fixed cartoon figures, picked by the model number given to the constructor,
 * from hard-coded ellipses and round-capped lines. Model 0 draws the bee and any other value draws
 * the seated figure. onDraw maps a 140x140 design grid onto the largest centred square that fits
 * the view, then paints the shapes back to front so later ones cover earlier ones. One Paint is
 * shared, and each helper sets the colour and style it needs before drawing.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Small vector icon for one of the two character models (0: flying bee,
 * otherwise: sitting man), drawn on a 140x140 grid scaled to fit the view.
 */
public final class ModelIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Fixed for the life of the view, so the content description set in the constructor always
     * matches what onDraw paints.
     */
    private final int model;

    public ModelIcon(Context context, int model) {
        super(context);
        this.model = model;
        setContentDescription(model == 0
            ? "آیکون زنبور پرنده"
            : "آیکون آدم نشسته");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side decides the scale so the square grid fits without distortion. For
        // example, a 280x200 view gives a scale of 200/140 ≈ 1.43.
        float scale = Math.min(getWidth(), getHeight()) / 140f;
        // The save is matched by the restore at the end, so this transform does not leak into any
        // other drawing on the canvas.
        canvas.save();
        // The offset is applied before scaling, so it is in pixels. For the 280x200 view, x shifts
        // by (280−200)/2 = 40 and y by 0.
        canvas.translate((getWidth() - 140f * scale) / 2f, (getHeight() - 140f * scale) / 2f);
        canvas.scale(scale, scale);

        if (model == 0) {
            // A faint, mostly transparent ellipse drawn first serves as the ground shadow under
            // everything else.
            oval(canvas, 72, 119, 38, 6, 0x1B9F8338);
            oval(canvas, 43, 45, 23, 28, 0xD9E2F5FF);
            oval(canvas, 82, 40, 22, 26, 0xD9D8E9FF);
            oval(canvas, 64, 77, 42, 30, 0xFFFFBD43);
            // The clip box (22,47)-(106,107) is the bounding box of the body oval centred at
            // (64,77) with radii 42 and 30. Because of this, the two thick stripes are cut off at
            // the body's edge.
            canvas.save();
            canvas.clipPath(ellipse(22, 47, 106, 107));
            line(canvas, 40, 47, 40, 107, 0xFF403244, 11);
            line(canvas, 65, 47, 65, 107, 0xFF403244, 13);
            // The restore removes the clip, so the head, eyes and legs drawn afterwards are not
            // confined to the body.
            canvas.restore();
            oval(canvas, 97, 74, 24, 25, 0xFFFFCA59);
            oval(canvas, 95, 69, 6, 8, 0xFF302438);
            oval(canvas, 110, 70, 5, 7, 0xFF302438);
            oval(canvas, 96, 67, 2, 2, Color.WHITE);
            oval(canvas, 91, 82, 5, 3, 0xFFF4948F);
            line(canvas, 92, 51, 86, 36, 0xFF403244, 3);
            line(canvas, 105, 51, 109, 35, 0xFF403244, 3);
            oval(canvas, 85, 35, 4, 4, 0xFF403244);
            oval(canvas, 110, 34, 4, 4, 0xFF403244);
            line(canvas, 40, 101, 35, 109, 0xFF403244, 3);
            line(canvas, 62, 105, 60, 113, 0xFF403244, 3);
            line(canvas, 81, 101, 81, 111, 0xFF403244, 3);
        } else {
            // This branch is reached for every model value except 0.
            oval(canvas, 73, 127, 41, 6, 0x18866FA3);
            line(canvas, 35, 77, 35, 122, 0xFFB58772, 6);
            line(canvas, 78, 81, 78, 122, 0xFFB58772, 6);
            line(canvas, 31, 48, 31, 85, 0xFFB58772, 6);
            line(canvas, 32, 85, 81, 85, 0xFFB58772, 9);
            line(canvas, 58, 81, 94, 86, 0xFF3E4D67, 17);
            line(canvas, 94, 86, 92, 115, 0xFF3E4D67, 12);
            line(canvas, 56, 87, 77, 94, 0xFF4F617F, 15);
            line(canvas, 77, 94, 74, 120, 0xFF4F617F, 10);
            line(canvas, 73, 122, 90, 122, 0xFFFAF7F4, 9);
            line(canvas, 91, 116, 109, 116, 0xFFFAF7F4, 10);
            oval(canvas, 58, 64, 19, 25, 0xFF8998DF);
            line(canvas, 53, 54, 66, 80, 0xFF7385CD, 12);
            line(canvas, 66, 80, 85, 82, 0xFFD8A47F, 8);
            line(canvas, 60, 44, 60, 35, 0xFFD8A47F, 9);
            oval(canvas, 61, 26, 15, 18, 0xFFE1B28F);
            oval(canvas, 57, 15, 14, 10, 0xFF443339);
            oval(canvas, 73, 27, 3, 4, 0xFF45333D);
        }
        canvas.restore();
    }

    /**
     * Takes a centre and two radii and turns them into a bounding rectangle. For example,
     * (64,77,42,30) becomes 22,47,106,107. The style is reset to FILL on every call because the
     * Paint is shared.
     */
    private void oval(Canvas canvas, float x, float y, float rx, float ry, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(x - rx, y - ry, x + rx, y + ry), paint);
    }

    /**
     * Canvas.drawLine ignores the Paint style, so whatever FILL style oval left behind does not
     * matter here. Round caps extend each stroke past its ends by half its width, which lets
     * chained segments such as the leg pieces join without gaps.
     */
    private void line(Canvas canvas, float ax, float ay, float bx, float by, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(ax, ay, bx, by, paint);
    }

    /**
     * Wraps an ellipse, given by its bounding box, in a Path. Here it is used only as a clip
     * region.
     */
    private Path ellipse(float l, float t, float r, float b) {
        Path path = new Path();
        path.addOval(new RectF(l, t, r, b), Path.Direction.CW);
        return path;
    }
}
