/*
 * Animates a number counting up inside a text view. Callers set the target with withNumber and the
 * time with setDuration, register an optional OnEndListener with setOnEnd, and then call start,
 * which picks the integer or float path from floatMode and marks the view as running. Each path
 * builds a ValueAnimator whose update listener rewrites the text on every frame. On the final
 * frame it clears the running state and notifies the listener. The float path can chain a second
 * animation over the alt range when repeatHalving is set.
 */
package com.fentedex.netmaster.powerApp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import com.fentedex.netmaster.view.CustomTextView;

public class RiseNumberTextView extends CustomTextView {

    public interface OnEndListener {
        void onEndFinish();
    }

    /**
     * Holds 1 while an animation runs and 0 otherwise. start uses it to refuse a second launch,
     * and the update listeners reset it on the last frame.
     */
    private int animationState = 0;
    /**
     * In milliseconds. The float path halves this field itself before a chained leg, so the
     * shorter value also applies to later starts.
     */
    private long duration = 1500;
    private OnEndListener endListener = null;

    private String suffix = "M";
    private String altSuffix;
    private boolean floatMode = false;
    private boolean repeatHalving;
    private String formatPattern = "%.1f";

    private float startFloat;
    private float endFloat;
    private float startAltFloat;
    private float endAltFloat;

    private int startValue;
    private int endValue;

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunning() {
        return this.animationState == 1;
    }

    private void startIntAnimation() {
        // The text always ends in the fixed "MB", not in suffix. For example, withNumber(300)
        // shows "1MB" rising to "300MB".
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                RiseNumberTextView.this.setText(animation.getAnimatedValue().toString() + "MB");

                // The fraction reaches 1 only on the final frame, so completion is handled here
                // rather than in a separate end listener.
                if (animation.getAnimatedFraction() >= 1) {
                    RiseNumberTextView.this.animationState = 0;

                    if ((null != endListener)) {
                        endListener.onEndFinish();
                    }
                }
            }
        });
        animator.start();
    }

    private void startFloatAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(startFloat, endFloat);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a Float. With the default "%.1f" pattern, 12f is shown as
                // "12.0" before the suffix is appended.
                String valueStr = String.format(formatPattern, Float.parseFloat(animation.getAnimatedValue().toString()));
                RiseNumberTextView.this.setText(valueStr + suffix);

                if (animation.getAnimatedFraction() >= 1) {
                    RiseNumberTextView.this.animationState = 0;

                    if ((null != endListener)) {
                        endListener.onEndFinish();
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // When repeatHalving is set, a second animation over the alt range follows at half
                // the time, for example 1500 ms and then 750 ms. The end listener has already run
                // for the first leg and runs again when this one finishes.
                if (RiseNumberTextView.this.repeatHalving) {
                    duration = duration / 2l;
                    startAltFloatAnimation();
                }
            }
        });
        animator.start();
    }

    private void startAltFloatAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(startAltFloat, endAltFloat);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                String valueStr = String.format(formatPattern, Float.parseFloat(animation.getAnimatedValue().toString()));
                RiseNumberTextView.this.setText(valueStr + altSuffix);

                if (animation.getAnimatedFraction() >= 1) {
                    RiseNumberTextView.this.animationState = 0;

                    if ((null != endListener)) {
                        endListener.onEndFinish();
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * A call made while an animation is running does nothing.
     */
    public void start() {
        if (this.floatMode) {
            if (!isRunning()) {
                this.animationState = 1;
                startFloatAnimation();
            }
        } else {
            if (!isRunning()) {
                this.animationState = 1;
                startIntAnimation();
            }
        }
    }

    public RiseNumberTextView withNumber(int number) {
        this.endValue = number;
        // Any nonzero number counts up from 1 (number / number), so 250 animates from 1 to 250. A
        // value of 0 keeps both ends at 0.
        this.startValue = number == 0 ? 0 : number / number;

        return this;
    }

    public RiseNumberTextView setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void setOnEnd(OnEndListener callback) {
        this.endListener = callback;
    }
}
