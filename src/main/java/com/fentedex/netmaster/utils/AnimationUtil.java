/*
 * Builds ValueAnimators that run a caller's evaluator from 0 to 1 over a given time, optionally
 * with a callback when the run ends. The evaluator does the work on each frame.
 */
package com.fentedex.netmaster.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

public class AnimationUtil {

    public interface AnimatorEndListener {
        void onAnimatorEnd();
    }

    /**
     * The evaluator is driven with the fraction of a 0..1 run; callers apply their changes in it.
     * The animator is returned unstarted.
     */
    public static ValueAnimator newValueAnimator(int duration, TypeEvaluator evaluator) {
        // The evaluator's evaluate is called each frame with the eased fraction and the bounds 0f
        // and 1f.
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, 0f, 1f);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Same animator plus an end callback. A null listener is allowed and does nothing.
     */
    public static ValueAnimator newValueAnimator(int duration, TypeEvaluator evaluator, final AnimatorEndListener listener) {
        ValueAnimator animator = newValueAnimator(duration, evaluator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorEnd();
                }
            }
        });
        return animator;
    }
}
