/*
 * Runs a display test. An instruction panel with a start button shows first. A click hides the
 * panel, reveals the container and builds a full-screen ViewFlipper holding six pages: white,
 * black, red, green and blue fills, then a gradient. Each tap moves to the next page, and a tap
 * while the gradient shows ends the activity. Pages are added only on Lollipop or newer, because
 * GradientTestView requires it.
 */
package com.welranex.mobilemechanic.lcd;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welranex.mobilemechanic.R;

public class LCD extends AppCompatActivity {

    private ViewFlipper mViewFlipper;
    LinearLayout mContainer;
    LinearLayout llLCDInstruction;
    Button btn;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcd);

        llLCDInstruction = findViewById(R.id.llLCDInstruction);
        btn = findViewById(R.id.startLCDTest);
        btn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                llLCDInstruction.setVisibility(View.GONE);
                btnClicked();
            }
        } );
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void btnClicked() {
        // The container is looked up here rather than in onCreate. It must be set before
        // switchToFullScreen adds the flipper to it.
        mContainer = findViewById(R.id.mContainer);
        mContainer.setVisibility(View.VISIBLE);
        // Each call builds a new flipper and adds it to the container.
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
                    // With six pages the last index is 5. Taps one to five walk from white to the
                    // gradient, and the sixth tap, made on the gradient, finishes.
                    if(flipper.getDisplayedChild()==flipper.getChildCount()-1)
                        LCD.this.finish();

                    flipper.showNext();
                }
                // Consuming every touch keeps the flipper's own touch handling out and limits
                // advancing to one page per ACTION_DOWN.
                return true;
            }
        });
        mContainer.addView(mViewFlipper);
        // Hides the status and navigation bars so each test color covers the whole screen. The
        // sticky immersive flag is a KitKat addition.
        mViewFlipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void addDisplayPatterns() {
        // Pages show in the order they are added: index 0 is white and index 5 is the gradient.
        mViewFlipper.addView(new FullColorTestView(this, Color.WHITE));
        mViewFlipper.addView(new FullColorTestView(this, Color.BLACK));
        mViewFlipper.addView(new FullColorTestView(this, Color.RED));
        mViewFlipper.addView(new FullColorTestView(this, Color.GREEN));
        mViewFlipper.addView(new FullColorTestView(this, Color.BLUE));
        mViewFlipper.addView(new GradientTestView(this));

    }
}
