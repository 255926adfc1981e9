/*
 * Draws a ring gauge with the paint and density inherited from BaseView. onMeasure() fits a square
 * arc box inside the view, while setProgess() and setTypeColor() store their values and redraw.
 * onDraw() paints the full track first and then the coloured progress arc over it.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.aza2.netmaster.R;

/**
 * CPU or memory ring. The progress, 0 to 100, sweeps clockwise from 12 o'clock over a faint track.
 * The arc has the type colour below 60, orange from 60 and red from 90.
 */
public class ProcessInfoCircleProgressBar extends BaseView {
    private static final float MAX_PROGRESS = 100f;

    private float progress = 0f;
    private int typeColor;
    private float strokeWidth;
    private RectF arcBounds = new RectF();

    public ProcessInfoCircleProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public ProcessInfoCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ProcessInfoCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        typeColor = getResources().getColor(R.color.process_info_green);
        // The stroke width is 4 dp in pixels; onMeasure() also uses it to shrink the ring.
        strokeWidth = 4 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setTypeColor(int color) {
        typeColor = color;
        invalidate();
    }

    /**
     * Values outside 0 to 100 are clamped.
     */
    public void setProgess(float progress) {
        this.progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke is centred on the arc, so the diameter loses one stroke width to stay inside
        // the view; e.g. 100 by 80 px with an 8 px stroke gives a 72 px circle in the box 14,4 to
        // 86,76.
        float diameter = Math.min(measuredWidth, measuredHeight) - strokeWidth;
        arcBounds.set((measuredWidth - diameter) / 2f, (measuredHeight - diameter) / 2f,
                (measuredWidth + diameter) / 2f, (measuredHeight + diameter) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0x33ffffff);
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        if (progress < 0.6f * MAX_PROGRESS) {
            paint.setColor(typeColor);
        } else if (progress < 0.9f * MAX_PROGRESS) {
            paint.setColor(0xfff5a623);
        } else {
            paint.setColor(0xfff55223);
        }
        // -90 degrees is the top of the ring; e.g. progress 45 sweeps 162 degrees, and 100 closes
        // the ring.
        canvas.drawArc(arcBounds, -90, progress / MAX_PROGRESS * 360f, false, paint);
    }
}
