/*
 * Draws an animated loading spinner made of a wide translucent ring, a 270-degree track arc around
 * it, and a smaller arc that rotates and brightens toward its end. onMeasure fixes the centre and
 * the two arc bounds from the view size and screen density. onDraw reads those rectangles, so it
 * depends on a measure pass having run first. Each onDraw advances the rotation by 8 degrees and
 * requests another frame, so the spinner keeps moving for as long as the view is drawn.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class LoadingProgress extends View {
    private int       measuredWidth;
    private float     measuredHeight;
    private float     density;

    /**
     * startAngle is the inner arc's start in degrees and stays between 0 and 360 as it advances
     * each frame; sweepAngle is the arc's fixed length.
     */
    int startAngle = 0, sweepAngle = 270;

    private Paint     trackPaint, arcPaint;
    private RectF     outerRect, innerRect;

    private float     centerX, centerY;

    private SweepGradient sweepShader;
    private float         gradientOffset;
    private int           gradientColor;

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }
    private void initPaints(Context context, AttributeSet attrs) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        // Radii and stroke widths below are given in dp and multiplied by this scale factor, so 78
        // dp becomes 234 px at density 3.
        density = displaymetrics.density;

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        centerX = measuredWidth / 2;
        centerY = measuredHeight / 2;
        // Outer bounds have a radius of 78 dp and hold the track arc; inner bounds have a radius
        // of 40 dp and hold the spinning arc.
        outerRect = new RectF(centerX - 78
                * density, centerY - 78 * density, centerX + 78 * density, centerY + 78 * density);
        innerRect = new RectF(centerX - 40
                * density, centerY - 40 * density, centerX + 40 * density, centerY + 40 * density);
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        trackPaint.setColor(0x20FFFFFF);
        trackPaint.setStrokeWidth(40
                * density);
        // A 40 dp stroke centred on a 60 dp radius covers the band from 40 to 80 dp, reaching from
        // the inner arc to just past the outer track.
        canvas.drawCircle(centerX, centerY, 60
                * density, trackPaint);

        trackPaint.setStrokeWidth(4
                * density);
        trackPaint.setColor(0x20FFFFFF);
        // Angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 ends at 45
        // degrees and leaves the 90-degree gap at the bottom.
        canvas.drawArc(outerRect, 135, 270, false, trackPaint);

        gradientOffset = (float) startAngle / 360.0f;
        // The offset maps the start angle to a 0..1 gradient position; for example, startAngle 90
        // gives offset 0.25 and an edge colour alpha of 191.
        gradientColor = Color.argb((int) (255 * (1 - gradientOffset)), 255, 255, 255);
        // Going clockwise from the start angle, alpha jumps to 0 and then rises by 255 per full
        // turn, so the arc is invisible at its start and brightest at its end. The edge colour at
        // 0/360 degrees is chosen to keep that ramp continuous across the seam.
        sweepShader = new SweepGradient(
                measuredWidth / 2, measuredHeight / 2.0f,
                new int[] {gradientColor, 0xffffffff, 0xffffff, gradientColor },
                new float[] {0, gradientOffset, gradientOffset, 1});

        arcPaint.setShader(sweepShader);
        arcPaint.setStrokeWidth(2
                * density);
        canvas.drawArc(innerRect, startAngle, sweepAngle, false, arcPaint);
        // Each frame moves the arc 8 degrees; values above 360 wrap around, so 360 is kept but 368
        // becomes 8.
        startAngle += 8;
        if (startAngle > 360)
            startAngle = startAngle - 360;

        // Requesting a redraw from inside onDraw keeps the animation running without a timer.
        postInvalidate();
    }
}
