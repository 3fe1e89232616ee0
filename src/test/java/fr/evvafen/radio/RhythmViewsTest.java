package fr.evvafen.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The two drawing views, shown on a screen as the README's example adds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RhythmViewsTest {
    private static final int RED = Color.rgb(0xe3, 0x0a, 0x17);

    private static Bitmap show(View view) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the draw just made scheduled the next frame after the given delay. */
    private static boolean nextFrameIn(long delay) {
        shadowOf(getMainLooper()).idle();
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() == SystemClock.uptimeMillis() + delay;
    }

    @Test public void flagShowsTheCrescentOverBarsAndMovesWhilePlaying() {
        FlagRhythmView flag = new FlagRhythmView(RuntimeEnvironment.getApplication());
        Bitmap still = show(flag);
        // The red disc of radius 77.4 is centred on (200, 103.5); on that line the crescent is white
        // from x 141 to 165, and the inner red disc covers the centre.
        assertEquals(RED, still.getPixel(200, 40));
        assertEquals(Color.WHITE, still.getPixel(150, 103));
        assertEquals(RED, still.getPixel(200, 103));
        // Bars of 14.4 px every 30.7 px from x 24 stand on y 277.5, the lowest 13.5 px high.
        assertEquals(RED, still.getPixel(31, 270));
        assertEquals(Color.WHITE, still.getPixel(123, 270));
        assertEquals(false, nextFrameIn(65));
        flag.setPlaying(true);
        flag.draw(new Canvas(still));
        assertEquals(true, nextFrameIn(65));
    }

    @Test public void barsMoveOnlyWhilePlayingInTheForeground() {
        RhythmBarsView bars = new RhythmBarsView(RuntimeEnvironment.getApplication());
        bars.setPlaying(true);
        Bitmap still = show(bars);
        assertEquals(false, nextFrameIn(75));
        // Bars of 20 px every 32 px from x 14 stand on y 279, the lowest 46.7 px high.
        assertEquals(RED, still.getPixel(24, 270));
        assertEquals(Color.WHITE, still.getPixel(120, 270));
        bars.setForegroundActive(true);
        bars.draw(new Canvas(still));
        assertEquals(true, nextFrameIn(75));
    }
}
