/*
 * Draws a crescent-and-star emblem above a row of twelve rounded bars and, while playing, animates
 * the bar heights by redrawing itself every 65 ms. setPlaying flips the one piece of state, and
 * onDraw both paints a frame and schedules the next one, so the loop runs only while playing is
 * true and the window is visible. Every shape shares one Paint, Path and RectF that are reused on
 * each frame, and color() resets the paint before each fill.
 */
package fr.evvafen.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class FlagRhythmView extends View {
    private static final int BARS = 12;
    private static final int RED = Color.rgb(0xe3, 0x0a, 0x17);
    private static final int WHITE = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final RectF rect = new RectF();
    private boolean playing;

    public FlagRhythmView(Context context) {
        super(context);
        setContentDescription("Türk bayrağı ay yıldızı ve hareketli ritim çubukları");
    }

    public void setPlaying(boolean value) {
        // Returning early on an unchanged value avoids a redundant redraw, and invalidate() on a
        // change is what starts or ends the frame loop in onDraw.
        if (playing == value) return;
        playing = value;
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    private void color(int value) {
        // reset() clears any earlier style, so each fill starts from anti-aliased solid colour and
        // no setting leaks between shapes.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(value);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawStar(Canvas canvas, float cx, float cy, float outerRadius) {
        star.reset();
        float innerRadius = outerRadius * 0.38f;
        // Ten vertices 36° apart alternate between the outer and inner radius (inner = 0.38 ×
        // outer), which makes five points, the first pointing right along angle 0.
        for (int i = 0; i < 10; i++) {
            double angle = Math.toRadians(i * 36.0);
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        color(WHITE);
        canvas.drawPath(star, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A view under 4 px in either dimension draws nothing and so schedules no further frames.
        if (width < 4f || height < 4f) return;

        float centerX = width * 0.5f;
        float baseEmblemY = height * 0.345f;
        // The emblem radius is the smaller of 43.5% of the width and 25.8% of the height, but
        // never less than 8 px.
        float emblemRadius = Math.max(8f, Math.min(width * 0.435f, height * 0.258f));
        color(RED);
        canvas.drawCircle(centerX, baseEmblemY, emblemRadius, paint);

        float crescentOffset = emblemRadius * 0.225f;
        float crescentCx = centerX - crescentOffset;
        color(WHITE);
        // The crescent is a white disc shifted left by 0.225r and then partly covered by a smaller
        // red disc centred back on centerX, which leaves a white crescent that opens to the right,
        // where the star sits.
        canvas.drawCircle(crescentCx, baseEmblemY, emblemRadius * 0.540f, paint);
        color(RED);
        canvas.drawCircle(crescentCx + crescentOffset, baseEmblemY, emblemRadius * 0.445f, paint);
        drawStar(canvas, centerX + emblemRadius * 0.455f, baseEmblemY, emblemRadius * 0.210f);

        float barsWidth = width * 0.880f;
        // Worked example for a width of 500: barsWidth = 440, barWidth = 440 / 19.56 × 0.8 ≈ 18.0,
        // gap = (440 − 216) / 11 ≈ 20.4, and startX = 30, so the row is centred.
        float barWidth = Math.max(2f, (barsWidth / 19.56f) * 0.8f);
        float gap = (barsWidth - barWidth * BARS) / (BARS - 1f);
        float startX = (width - barsWidth) * 0.5f;
        float baseY = height * 0.925f;
        float minBarHeight = 6f;
        float emblemBottom = baseEmblemY + emblemRadius;
        // Bars may rise no higher than 26.5% of the height, and they also stop short of the
        // emblem's bottom by a 4.5% margin, but they are always at least 8 px tall.
        float maxBarHeight = Math.max(minBarHeight + 2f, Math.min(height * 0.265f, baseY - emblemBottom - height * 0.045f));
        double phase = playing ? SystemClock.uptimeMillis() / 225.0 : 0.0;

        for (int i = 0; i < BARS; i++) {
            float norm;
            if (playing) {
                // The two sine terms give a value from 0 to 1.25; clamping it to 1 keeps norm
                // between 0.20 and 0.98, and the bar index shifts the phase so neighbouring bars
                // move differently.
                double mixed = Math.abs(Math.sin(i * 0.8 + phase)) * 0.70 + Math.abs(Math.sin(phase * 0.51 + i * 1.41)) * 0.55;
                norm = (float) (0.20 + Math.min(1.0, mixed) * 0.78);
            } else {
                // The idle pattern repeats every five bars: 0.17, 0.25, 0.33, 0.41, 0.49.
                norm = 0.17f + ((i % 5) * 0.08f);
            }
            float barHeight = Math.max(minBarHeight, maxBarHeight * norm);
            float x = startX + i * (barWidth + gap);
            rect.set(x, baseY - barHeight, x + barWidth, baseY);
            // Bars 3, 7 and 11 are white and the rest are red.
            color((i % 4 == 3) ? WHITE : RED);
            canvas.drawRoundRect(rect, barWidth * 0.5f, barWidth * 0.5f, paint);
        }

        // Only this call keeps the animation going: it stops once playing is false or the window
        // is hidden, and another setPlaying(true) or invalidate() is then needed to restart it.
        if (playing && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(65L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag stops the frame loop, so after reattaching the view shows the idle
        // bars until setPlaying(true) is called again.
        playing = false;
        super.onDetachedFromWindow();
    }
}
