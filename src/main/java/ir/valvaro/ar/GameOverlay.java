/*
 * Draws a 2D layer in view pixels: a reticle at the aim point, an animated spray stream and a
 * swatter swing. Callers set the flags and aim fractions and call effect on game events. onDraw
 * uses the event time to tint the reticle and keeps requesting frames only while an animation is
 * still running.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/** Reticle, spray and swatter effects layer. */
final class GameOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * aimX and aimY are fractions of the view's width and height, so 0.5 is the centre.
     */
    boolean enabled, spraying, remote; float aimX = .5f, aimY = .5f;
    /**
     * Starting at -1000 ms makes both timers already expired on the first draw.
     */
    private long swatAt = -1000, eventAt = -1000; private int event;

    GameOverlay(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    void effect(int type, boolean swat) { event = type; eventAt = SystemClock.uptimeMillis(); if (swat) swatAt = eventAt; invalidate(); }

    private void stroke(Canvas c, float x0, float y0, float x1, float y1, int color, float width) {
        paint.setColor(color); paint.setStrokeWidth(width); paint.setStyle(Paint.Style.STROKE);
        // Resets the style to fill, which the drawing after each stroke relies on.
        c.drawLine(x0, y0, x1, y1, paint); paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Returning here also skips the re-invalidation at the end, so animation stops until
        // something invalidates the view again.
        if (!enabled || remote) return;
        float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
        float cx = w * aimX, cy = h * aimY; long now = SystemClock.uptimeMillis();
        // After effect is called, a penalty tints the reticle red and a kill tints it green for
        // 250 ms.
        int highlight = event == GameEngine.PENALTY && now - eventAt < 250 ? 0xFFF07073 : event == GameEngine.KILL && now - eventAt < 250 ? 0xFF8CF0BC : 0xFFFDFCF4;

        paint.setColor(0x80502736); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4 * d);
        c.drawCircle(cx, cy, 15 * d, paint); paint.setColor(highlight); paint.setStrokeWidth(1.6f * d);
        c.drawCircle(cx, cy, 15 * d, paint); paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy, 2 * d, paint);
        for (int side : new int[]{-1, 1}) {
            stroke(c, cx + side * 19 * d, cy, cx + side * 24 * d, cy, highlight, 1.6f * d);
            stroke(c, cx, cy + side * 19 * d, cx, cy + side * 24 * d, highlight, 1.6f * d);
        }

        if (spraying) {
            for (int i = 0; i < 28; i++) {
                // Each of the 28 particles has a phase u that cycles every 700 ms, offset by i/28.
                // As u rises, the particle moves from the nozzle at (0.82w, 0.95h) toward the aim
                // point, fades from alpha 70 and grows from 4 to 13 dp. At u = 0.5 it is halfway,
                // with alpha 35 and radius 8.5 dp.
                float u = ((now % 700) / 700f + i / 28f) % 1f;
                float wave = (float) Math.sin(i * 8.4 + now * .009) * 32f * d * u;
                paint.setColor(Color.argb((int) (70 * (1 - u)), 205, 244, 224));
                float sx = w * .82f, sy = h * .95f;
                c.drawCircle(sx + (cx - sx) * u + wave, sy + (cy - sy) * u + (float) Math.cos(i * 4.1) * 24 * d * u,
                        (4 + u * 9) * d, paint);
            }
            paint.setColor(0xFF388776); c.drawRoundRect(w * .80f, h - 72 * d, w * .94f, h + 12 * d, 12 * d, 12 * d, paint);
            paint.setColor(0xFFE6F1D9); c.drawRoundRect(w * .81f, h - 59 * d, w * .93f, h - 19 * d, 6 * d, 6 * d, paint);
            paint.setColor(0xFF244E49); c.drawRect(w * .82f, h - 83 * d, w * .88f, h - 71 * d, paint);
        }

        // p runs from 0 to 1 over 380 ms. At p = 0.5, arc = sin(πp) peaks: the head reaches the
        // aim point, rotated +25 degrees, and then swings back.
        float p = (now - swatAt) / 380f;
        if (p >= 0 && p < 1) {
            float arc = (float) Math.sin(p * Math.PI);
            float sx = w * .10f, sy = h + 10 * d;
            float hx = w * .17f, ex = hx + (cx - hx) * arc, ey = h + 30 * d + (cy - h - 30 * d) * arc;
            stroke(c, sx, sy, ex, ey, 0xFFDE986B, 8 * d);
            c.save(); c.translate(ex, ey); c.rotate(-25 + arc * 50); paint.setColor(0xA6FFB5C5);
            c.drawRoundRect(-29 * d, -39 * d, 29 * d, 27 * d, 14 * d, 14 * d, paint);
            paint.setColor(0xFFB65576); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3 * d);
            c.drawRoundRect(-29 * d, -39 * d, 29 * d, 27 * d, 14 * d, 14 * d, paint); paint.setStyle(Paint.Style.FILL);
            for (int i = -2; i <= 2; i++) {
                stroke(c, i * 9 * d, -32 * d, i * 9 * d, 20 * d, 0xAAAF536E, d);
                stroke(c, -23 * d, (i * 9 - 26) * d, 23 * d, (i * 9 - 26) * d, 0xAAAF536E, d);
            }
            c.restore();
        }
        // The 300 ms window outlasts the 250 ms tint, so one more frame redraws the reticle in its
        // normal colour.
        if (spraying || p < 1 || now - eventAt < 300) postInvalidateOnAnimation();
    }
}
