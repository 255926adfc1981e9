/*
 * Draws a filled triangle with the paint inherited from BaseView and places it from the state set
 * through setState(); the path is rebuilt on every draw.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Small upward triangle under a row of two tabs. The state is the pager position plus its scroll
 * offset, so 0 puts the triangle under the first tab, 1 under the second, and values between slide
 * it across.
 */
public class VriangleView extends BaseView {
    private static final int TAB_COUNT = 2;

    private float state = 0f;
    private Path trianglePath = new Path();

    public VriangleView(Context context) {
        super(context);
    }

    public VriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setState(float state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float tabWidth = measuredWidth / TAB_COUNT;
        // Example: in a 400 px wide view each tab is 200 px, so state 0 centres the triangle at
        // 100, 1 at 300, and 0.5 at 200.
        float centerX = tabWidth * (state + 0.5f);
        // Right-to-left layouts put the first tab on the right.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            centerX = measuredWidth - centerX;
        }
        // The triangle fills the view's height and is twice as wide as high.
        float halfBase = measuredHeight;
        // Half the base equals the height; e.g. a 10 px high view gives a 20 px base with its apex
        // at the top.
        trianglePath.reset();
        trianglePath.moveTo(centerX - halfBase, measuredHeight);
        trianglePath.lineTo(centerX, 0);
        trianglePath.lineTo(centerX + halfBase, measuredHeight);
        trianglePath.close();
        canvas.drawPath(trianglePath, paint);
    }
}
