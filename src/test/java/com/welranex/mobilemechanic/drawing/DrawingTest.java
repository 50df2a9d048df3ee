/*
 * Verifies that a finger stroke on the drawing screen is painted where it went, and that touching
 * does not close the screen. Touches go to the flipper, as real ones would, and its first child is
 * then rendered into a bitmap whose pixels are sampled on and off the stroke. Native graphics mode
 * is what makes the drawing set real pixels.
 */
package com.welranex.mobilemechanic.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welranex.mobilemechanic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    @Test
    public void strokesPaintAlongTheirPathsAndTheScreenStaysOpen() {
        Drawing activity = Robolectric.setupActivity(Drawing.class);
        // The events go to the flipper rather than to the drawing view, so this checks that the
        // view consumes them before the flipper can act.
        ViewGroup flipper = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mContainer)).getChildAt(0);

        touch(flipper, MotionEvent.ACTION_DOWN, 20, 20);
        touch(flipper, MotionEvent.ACTION_MOVE, 100, 20);
        touch(flipper, MotionEvent.ACTION_MOVE, 100, 100);
        touch(flipper, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(activity.isFinishing());

        View view = flipper.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path runs from (20,20) right to (100,20), then down to (100,100). So (60,20) and
        // (100,60) lie on it, while (60,60) inside the corner and (150,150) beyond it must stay 0.
        assertNotEquals(0, bitmap.getPixel(60, 20));
        assertNotEquals(0, bitmap.getPixel(100, 60));
        assertEquals(0, bitmap.getPixel(60, 60));
        assertEquals(0, bitmap.getPixel(150, 150));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
