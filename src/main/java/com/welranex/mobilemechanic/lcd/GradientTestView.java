/*
 * A plain view whose background is the gradient drawable resource, so it fills its whole area with
 * that gradient.
 */
package com.welranex.mobilemechanic.lcd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.welranex.mobilemechanic.R;

public class GradientTestView extends View {

    private Drawable gradient;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GradientTestView(Context context){
        super(context);
        // The two-argument getDrawable that takes a theme exists from API 21, which is why the
        // constructor requires Lollipop.
        gradient = getResources().getDrawable(R.drawable.gradient, null);
        this.setBackground(gradient);
    }

    protected void onDraw(Canvas canvas) {
        this.setWillNotDraw(false);
    }
}
