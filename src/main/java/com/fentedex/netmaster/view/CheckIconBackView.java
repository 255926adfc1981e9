/*
 * Draws a connector segment and a circle for one step in a horizontal chain of icons, and setState
 * picks which sides get a segment and redraws. The segments run to the view's edges, so views
 * placed flush side by side form one continuous line.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Round backing of one icon in a row of check icons, with the line that links it to its
 * neighbours. State -1 is the first icon (line to the right), 0 a middle one (line both ways) and 1
 * the last (line to the left).
 */
public class CheckIconBackView extends BaseView {
    private int state = 0;

    public CheckIconBackView(Context context) {
        super(context);
        initPaint();
    }

    public CheckIconBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CheckIconBackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(0x33ffffff);
        paint.setStrokeWidth(2 * density);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = measuredWidth / 2f;
        float centerY = measuredHeight / 2f;
        // The radius is half the smaller side, so in a 60 x 40 view it is 20 and the segments span
        // 0 to 10 and 50 to 60; in a square view the segments have no length.
        float radius = Math.min(measuredWidth, measuredHeight) / 2f;

        // The line stops at the circle, so the translucent paint does not overlap itself.
        if (state >= 0) {
            canvas.drawLine(0, centerY, centerX - radius, centerY, paint);
        }
        if (state <= 0) {
            canvas.drawLine(centerX + radius, centerY, measuredWidth, centerY, paint);
        }
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
