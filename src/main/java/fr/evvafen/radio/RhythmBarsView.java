/*
 * Draws twelve rounded bars that move like an equalizer while playing and in the foreground, and
 * hold a fixed stepped shape otherwise. setPlaying and setForegroundActive set the two flags
 * onDraw reads; onDraw reposts itself every 75 ms while both hold and the window is visible, so
 * animation stops once either clears.
 */
package fr.evvafen.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class RhythmBarsView extends View {
    private static final int COUNT = 12;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean playing = false;
    private boolean inForeground = false;

    public RhythmBarsView(Context context) {
        super(context);
        setContentDescription("Hareketli TürkVox ritim çubukları, 3 kırmızı 1 beyaz");
    }

    public void setPlaying(boolean value) {
        if (playing != value) {
            playing = value;
            invalidate();
        }
    }

    public void setForegroundActive(boolean value) {
        inForeground = value;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        // Skips views too small for the spacing math, where the gap would turn negative.
        if (width <= 8f || height <= 8f) return;
        float usableWidth = width * 0.93f;
        // Width 400: usable 372, bar 372/18.6 = 20, gap (372 - 240)/11 = 12, left margin 14.
        float barWidth = Math.max(3f, usableWidth / (COUNT * 1.55f));
        float gap = (usableWidth - COUNT * barWidth) / (COUNT - 1);
        float left = (width - usableWidth) * 0.5f;
        float baseline = height * 0.93f;
        float maxHeight = height * 0.82f;
        // The phase advances one radian per 260 ms, shared by all bars.
        double t = SystemClock.uptimeMillis() / 260d;
        for (int index = 0; index < COUNT; index++) {
            float motion;
            if (playing && inForeground) {
                // Two sines weighted 0.64 and 0.36 stay within 0 to 1, so motion spans 0.20 to
                // 0.98.
                double wave = Math.abs(Math.sin(t + index * 0.81d)) * 0.64d
                        + Math.abs(Math.sin(t * 0.49d + index * 1.37d)) * 0.36d;
                motion = 0.20f + 0.78f * (float) wave;
            } else {
                // Repeats every four bars: 0.19, 0.285, 0.38, 0.475.
                motion = 0.19f + (index % 4) * 0.095f;
            }
            float barHeight = Math.max(5f, maxHeight * motion);
            float x = left + index * (barWidth + gap);
            rect.set(x, baseline - barHeight, x + barWidth, baseline);
            pen.setStyle(Paint.Style.FILL);
            // Indices 3, 7 and 11 are white, the tallest static step.
            pen.setColor(index % 4 == 3 ? Color.WHITE : Color.rgb(227, 10, 23));
            canvas.drawRoundRect(rect, barWidth * 0.5f, barWidth * 0.5f, pen);
        }
        if (playing && inForeground && getWindowVisibility() == View.VISIBLE) {
            // Roughly 13 frames a second; the loop ends by not reposting.
            postInvalidateDelayed(75L);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Clears the flag so a detached view stops reposting frames.
        inForeground = false;
        super.onDetachedFromWindow();
    }
}
