/*
 * Walks the LCD screen from its instructions to the end. The start button hides the instructions
 * and shows the container, whose flipper child then shows one solid colour per touch. Each touch
 * down advances the flipper, and the screen finishes only on the touch that lands on the final
 * gradient view.
 */
package com.welranex.mobilemechanic.lcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.welranex.mobilemechanic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LCDTest {

    @Test
    public void startShowsEachPatternPerTouchAndTheLastTouchFinishes() {
        LCD activity = Robolectric.setupActivity(LCD.class);
        activity.findViewById(R.id.startLCDTest).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.llLCDInstruction).getVisibility());
        ViewGroup container = activity.findViewById(R.id.mContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        ViewFlipper flipper = (ViewFlipper) container.getChildAt(0);

        // Each pass reads the current child's ColorDrawable before touching, so the flipper must
        // hold these five solid views in this order ahead of the gradient.
        int[] colors = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            View shown = flipper.getCurrentView();
            assertEquals(color, ((ColorDrawable) shown.getBackground()).getColor());
            touchDown(flipper);
            assertFalse(activity.isFinishing());
        }
        assertTrue(flipper.getCurrentView() instanceof GradientTestView);
        touchDown(flipper);
        assertTrue(activity.isFinishing());
    }

    private static void touchDown(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
