/*
 * A plain view whose whole area is filled by the one color passed to its constructor, set as its
 * background.
 */
package com.welranex.mobilemechanic.lcd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class FullColorTestView extends View {
    private int mColor;

    public FullColorTestView(Context context, int color) {
        super(context);
        this.mColor = color;
        this.setBackgroundColor(this.mColor);
    }

    protected void onDraw(Canvas canvas) {
        this.setWillNotDraw(false);
    }
}
