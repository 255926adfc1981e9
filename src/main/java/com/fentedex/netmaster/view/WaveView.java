/*
 * Plays a fixed number of ripple rounds driven by one ValueAnimator. startWave() replaces any
 * running animator and stores the colour and disc count. The animator's updates store fraction,
 * and its end listener sets fraction back below 0. onDraw() turns fraction into each disc's radius
 * and alpha and draws nothing while it is negative, and stopWave() cancels early into the same
 * idle state.
 */
package com.fentedex.netmaster.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * Ripple around a centre circle: discs grow from the inner radius to the edge of the view while
 * fading out.
 */
public class WaveView extends BaseView {
    private float innerRadius = 0f;
    private int waveColor = Color.WHITE;
    private int waveCount = 1;
    /**
     * Progress of the current round from 0 to 1, or below 0 while no wave runs.
     */
    private float fraction = -1f;
    private ValueAnimator waveAnimator;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Radius in dp where the waves start, normally that of the circle drawn over the centre.
     */
    public void setInnerRadius(int radius) {
        // The radius is converted to pixels once here, and onDraw() uses the pixel value.
        innerRadius = radius * density;
        invalidate();
    }

    /**
     * Plays times rounds of duration ms each. In a round, waveCount discs of the colour start one
     * after another, spread evenly over the round. A running wave is replaced.
     */
    public void startWave(int duration, int waveCount, int color, int times) {
        stopWave();
        // Keeping at least one disc also keeps the division by waveCount in onDraw() away from
        // zero.
        this.waveCount = Math.max(1, waveCount);
        this.waveColor = color;
        waveAnimator = ValueAnimator.ofFloat(0f, 1f);
        waveAnimator.setDuration(duration);
        // The first run counts as one round: times 3 gives 2 repeats, and times 0 or less still
        // plays one round.
        waveAnimator.setRepeatCount(Math.max(0, times - 1));
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        waveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs after cancel(), so stopWave() and a new startWave() leave nothing
                // drawn until the next update sets fraction again.
                fraction = -1f;
                invalidate();
            }
        });
        waveAnimator.start();
    }

    public void stopWave() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
        fraction = -1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fraction < 0) {
            return;
        }
        float maxRadius = Math.min(measuredWidth, measuredHeight) / 2f;
        int baseAlpha = Color.alpha(waveColor);
        paint.setColor(waveColor);
        for (int i = 0; i < waveCount; i++) {
            // Disc i starts i / waveCount of a round after the first one.
            float f = (fraction - (float) i / waveCount) * waveCount / (waveCount - i);
            // Disc i reaches the edge at fraction 1 like the first one, so later discs grow
            // faster; e.g. with 3 discs at fraction 0.5, disc 0 is at 0.5, disc 1 at 0.25, and
            // disc 2 is negative and not drawn yet.
            if (f < 0) {
                continue;
            }
            // Alpha scales the colour's own alpha, from full at the inner radius to clear at the
            // edge.
            paint.setAlpha((int) (baseAlpha * (1 - f)));
            canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, innerRadius + (maxRadius - innerRadius) * f, paint);
        }
    }
}
