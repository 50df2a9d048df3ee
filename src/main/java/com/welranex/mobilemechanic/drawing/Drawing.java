/*
 * Shows a FreeDrawView page full screen inside a ViewFlipper that is added to the layout's
 * container when the activity is created. onCreate looks up the container first.
 * switchToFullScreen then builds the flipper, attaches the tap handler, adds the flipper to that
 * container and hides the system bars. Only after that, and only on Lollipop or newer, does
 * addDisplayPatterns put the single page into the flipper. The container lookup must stay ahead of
 * switchToFullScreen, which adds the flipper to it.
 */
package com.welranex.mobilemechanic.drawing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welranex.mobilemechanic.R;

public class Drawing extends AppCompatActivity {

    private ViewFlipper mViewFlipper;
    LinearLayout mContainer;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        mContainer = findViewById(R.id.mContainer);
        switchToFullScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addDisplayPatterns();
        }
    }

    @SuppressLint("ClickableViewAccessibility") @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void switchToFullScreen() {

        mViewFlipper = new ViewFlipper(this);
        FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        mViewFlipper.setLayoutParams(flLayoutParams);
        mViewFlipper.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ViewFlipper flipper = (ViewFlipper) v;
                //Touch to Move to next pattern and past last pattern Exit the test activity
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A tap on the last page ends the activity. Here there is one page, index 0 of
                    // a count of 1, so the first tap finishes.
                    if(flipper.getDisplayedChild()==flipper.getChildCount()-1)
                        Drawing.this.finish();

                    flipper.showNext();
                }
                // Returning true consumes every touch, so the flipper's own touch handling never
                // runs and only ACTION_DOWN advances.
                return true;
            }
        });
        mContainer.addView(mViewFlipper);
        // The flags hide the status and navigation bars. IMMERSIVE_STICKY is a KitKat flag, which
        // the TargetApi annotation covers.
        mViewFlipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void addDisplayPatterns() {
        mViewFlipper.addView(new FreeDrawView(this));
    }

}
