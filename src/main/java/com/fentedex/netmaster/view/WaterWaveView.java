/*
 * Runs one looping ValueAnimator while the view is attached and draws its value as several evenly
 * offset rings. onAttachedToWindow() creates and starts the animator, whose updates store fraction
 * and redraw. onDetachedFromWindow() cancels and drops it, so a later attach makes a fresh one.
 * onDraw() derives each ring's radius and alpha from fraction and then paints the source circle.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * Filled source circle in the middle that sends out rings, like drops on water. Three rings spread
 * from the source to the edge of the view and fade, each cycle lasting 3 s, for as long as the view
 * is attached.
 */
public class WaterWaveView extends BaseView {
    private static final int WAVE_COUNT = 3;

    private int waveColor = Color.WHITE;
    /**
     * The default radius is 24 dp in pixels; the rings start at this radius.
     */
    private float sourceRadius;
    private float fraction = 0f;
    private ValueAnimator waveAnimator;

    public WaterWaveView(Context context) {
        super(context);
        initPaint();
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        sourceRadius = 24 * density;
        paint.setStrokeWidth(2 * density);
    }

    public void setWaveColor(int color) {
        waveColor = color;
        invalidate();
    }

    /**
     * Radius in pixels of the filled circle the waves start from.
     */
    public void setFillWaveSourceShapeRadius(float radius) {
        sourceRadius = radius;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        waveAnimator = ValueAnimator.ofFloat(0f, 1f);
        waveAnimator.setDuration(3000);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        waveAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = measuredWidth / 2f;
        float centerY = measuredHeight / 2f;
        float maxRadius = Math.min(measuredWidth, measuredHeight) / 2f;

        paint.setColor(waveColor);
        paint.setStyle(Paint.Style.STROKE);
        // Example at fraction 0.5: ring 0 is at 0.5, ring 1 at 0.83 and ring 2 at 0.17, so the
        // rings always stay evenly spaced.
        for (int i = 0; i < WAVE_COUNT; i++) {
            // The rings are a third of a cycle apart and wrap round to the source.
            float f = (fraction + (float) i / WAVE_COUNT) % 1f;
            // The fade scales the colour's own alpha, so a half-transparent colour fades from
            // half-transparent to clear.
            paint.setAlpha((int) (Color.alpha(waveColor) * (1 - f)));
            // The radius runs linearly from sourceRadius at f 0 to maxRadius, half the shorter
            // side, at f 1.
            canvas.drawCircle(centerX, centerY, sourceRadius + (maxRadius - sourceRadius) * f, paint);
        }

        // The source circle is drawn last so it covers the inner parts of newly started rings.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(Color.alpha(waveColor));
        canvas.drawCircle(centerX, centerY, sourceRadius, paint);
    }
}
