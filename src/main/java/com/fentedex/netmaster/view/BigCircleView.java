/*
 * Draws a progress ring. setProgress stores a clamped fraction and invalidates, onMeasure fits the
 * ring bounds to the view, and onDraw paints a faint full track and then a full-opacity arc over
 * it. Paint, density and the measured size come from BaseView, and onDraw draws into ringBounds as
 * onMeasure last set them.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Ring that fills clockwise from 12 o'clock with the progress, 0 to 1, over a faint full track.
 */
public class BigCircleView extends BaseView {
    private float progress = 0f;
    private float strokeWidth;
    private RectF ringBounds = new RectF();

    public BigCircleView(Context context) {
        super(context);
        initPaint();
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        strokeWidth = 4 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Values outside 0 to 1 are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The ring is the largest circle that fits, inset by half the stroke so it is not clipped.
        float diameter = Math.min(measuredWidth, measuredHeight) - strokeWidth;
        // For a 200 x 150 view with an 8 px stroke, the diameter is 142 and the bounds are 29, 4,
        // 171, 146, so the stroke's outer edge touches the top and the bottom.
        ringBounds.set((measuredWidth - diameter) / 2f, (measuredHeight - diameter) / 2f,
                (measuredWidth + diameter) / 2f, (measuredHeight + diameter) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAlpha(0x40);
        canvas.drawArc(ringBounds, 0, 360, false, paint);
        // The alpha must be restored on every draw because the track lowered it on the shared
        // paint; progress 0.25 sweeps 90 degrees, from 12 to 3 o'clock.
        paint.setAlpha(0xff);
        canvas.drawArc(ringBounds, -90, 360 * progress, false, paint);
    }
}
