/*
 * Adds an optional badge to the icon drawn by FontIconView: a red dot, with a slightly larger
 * white circle under it that shows as a 1 dp ring. The setShowRedTip overloads choose which
 * circles show and where, then invalidate, and onDraw paints the badge after the icon.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class RedTipFontIconView extends FontIconView {
    private boolean showRedTip = false;
    private boolean showWhiteTip;
    Paint paint;
    /**
     * Offsets are in dp from the right and top edges, and they persist across calls that don't
     * pass them.
     */
    int tipOffsetX = 10;
    int tipOffsetY = 15;

    private float density;

    public RedTipFontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics output = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(output);
        // onDraw multiplies by this density to turn the dp offsets and radii into pixels.
        density = output.density;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showWhiteTip) {
            paint.setColor(Color.WHITE);
            // With density 2, width 100 and the default offsets, the center is (80, 30) and the
            // radii are 10 and 8 px; white is drawn first so the red dot covers its middle.
            canvas.drawCircle(getWidth() - tipOffsetX * density, tipOffsetY * density, 5 * density, paint);
        }
        if (showRedTip) {
            paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() - tipOffsetX * density, tipOffsetY * density, 4 * density, paint);
        }

    }

    /**
     * Leaves showWhiteTip and the offsets as they were.
     */
    public void setShowRedTip(boolean show) {
        showRedTip = show;
        invalidate();
    }

    public void setShowRedTip(boolean showRed, boolean showWhite) {
        this.showRedTip = showRed;
        this.showWhiteTip = showWhite;
        invalidate();
    }

    public void setShowRedTip(boolean showRed, int offsetX, int offsetY) {
        this.tipOffsetX = offsetX;
        this.tipOffsetY = offsetY;
        this.showRedTip = showRed;
        invalidate();
    }

    public void setShowRedTip(boolean showRed, boolean showWhite, int offsetX, int offsetY) {
        this.tipOffsetX = offsetX;
        this.tipOffsetY = offsetY;
        this.showRedTip = showRed;
        this.showWhiteTip = showWhite;
        invalidate();
    }

}
