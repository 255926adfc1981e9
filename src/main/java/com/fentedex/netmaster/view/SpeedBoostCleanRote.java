/*
 * Draws one stroked circle shaded by a white sweep gradient, and spins the whole view about its
 * pivot once a second for as long as the animation runs. The gradient and stroke width are rebuilt
 * on every measure pass from the measured size inherited from BaseView. duang starts the endless
 * spin and stop cancels it.
 */
package com.fentedex.netmaster.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class SpeedBoostCleanRote extends BaseView {
    private Shader shader;
    private ValueAnimator animator;

    public SpeedBoostCleanRote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With null positions the five colours are spaced evenly round the centre. The first
        // quarter turn stays transparent, then the stroke brightens to opaque white at the full
        // turn.
        shader = new SweepGradient(measuredWidth / 2, measuredHeight / 2, new int[]{0x00ffffff, 0x00ffffff, 0x40ffffff, 0x80ffffff, 0xffffffff}, null);
        paint.setShader(shader);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke width follows the view size, e.g. a 400-pixel-wide view gets a 10-pixel
        // stroke.
        paint.setStrokeWidth(measuredWidth / 40f);
        invalidate();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }

    }

    public void duang() {
        // Each call builds a new animator and stores it here, so stop only reaches the most recent
        // one.
        animator = new ValueAnimator();
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000);
        // The animated value is only a frame tick. A dummy object value makes the custom evaluator
        // run on every frame, and the evaluator turns the fraction into a rotation, e.g. fraction
        // 0.25 gives 90 degrees. The null it returns is never read.
        animator.setObjectValues("");
        animator.setInterpolator(new LinearInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                setRotation(fraction * 360);
                return null;
            }
        });
        animator.start();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // The radius is a fixed 62 density-scaled units, whatever the measured size.
        canvas.drawCircle(measuredWidth / 2, measuredWidth / 2, 62 * density, paint);
    }
}
