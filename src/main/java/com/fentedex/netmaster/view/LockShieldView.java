/*
 * Animates a shield icon with rings around it in a repeating cycle. The icon grows in, rings build
 * up and ripple outward, then the rings fade while the icon shrinks, and after a pause the cycle
 * starts again. Three lazily built animators run in a fixed order, each starting the next from its
 * end listener, and the last posts a delayed restart on the icon. They share the phase field,
 * which WaveView2 reads on every redraw to choose what to draw. Ring sizes scale with shieldSize,
 * which is set during the first measurement that has a non-zero size.
 */
package com.fentedex.netmaster.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aza2.netmaster.R;

public class LockShieldView extends BaseLayout {
    private boolean            needsLayout = true;
    private ValueAnimator      showAnimator;
    private ValueAnimator      pulseAnimator;
    private ValueAnimator      fadeAnimator;
    private ImageView          shieldIcon;
    private WaveView2          waveView;
    /**
     * phase runs from 0 to 3: below 1 the rings build up, from 1 to 2 they hold while ripples
     * spread, and from 2 to 3 they fade away.
     */
    private float              phase       = 0.0f;
    /**
     * The smaller of width and height; every ring radius is a fraction of it, written as n/500.
     */
    private int                shieldSize;
    private Runnable           restartRunnable;

    public LockShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waveView = new WaveView2(context);
        // Added first, so the shield icon is drawn over the rings.
        addView(waveView);
        shieldIcon = new ImageView(context);
        shieldIcon.setImageResource(R.drawable.big_shield);
        addView(shieldIcon);

        paint.setColor(0x15ffffff);
    }

    public void startAnimator() {
        // The icon is reset to the state startFade leaves it in, 0.5 alpha and 0.8 scale, so every
        // cycle starts from the same look.
        shieldIcon.setAlpha(0.5f);
        shieldIcon.setScaleX(0.8f);
        shieldIcon.setScaleY(0.8f);
        // Each animator is built once and reused, so repeated cycles do not add further listeners.
        if (showAnimator == null) {
            showAnimator = new ValueAnimator();
            showAnimator.setDuration(300);
            showAnimator.setObjectValues("");
            showAnimator.setInterpolator(new LinearInterpolator());
            showAnimator.setEvaluator(new TypeEvaluator() {

                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // Over 300 ms, alpha rises from 0.5 to 1 and scale from 0.8 to 1; halfway
                    // through, the icon is at alpha 0.75 and scale 0.9.
                    shieldIcon.setAlpha(0.5f + fraction / 2.0f);
                    shieldIcon.setScaleX((float) (0.8f + fraction / 5.0f));
                    shieldIcon.setScaleY((float) (0.8f + fraction / 5.0f));
                    return null;
                }
            });

            showAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startPulse();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        showAnimator.start();
    }

    private void startPulse() {
        if (pulseAnimator == null) {
            pulseAnimator = new ValueAnimator();
            pulseAnimator.setObjectValues("");
            pulseAnimator.setDuration(5000);
            pulseAnimator.setInterpolator(new LinearInterpolator());
            pulseAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // The first 0.2 of the 5000 ms run (1 s) takes phase from 0 to 1, and the
                    // remaining 4 s run phase from 1 to 2 twice, 2 s each. Fraction 0.5 leaves a
                    // remainder of 0.3, giving phase 1.75; fraction 0.7 leaves 0.1, giving 1.25.
                    if (fraction <= 0.2f) {
                        phase = 5 * fraction;
                    } else {
                        phase = 1.0f + ((fraction - 0.2f) % 0.4f) * 2.5f;
                    }

                    waveView.invalidate();
                    return null;
                }
            });
            pulseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startFade();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        pulseAnimator.start();
    }

    private void startFade() {
        if (fadeAnimator == null) {
            fadeAnimator = new ValueAnimator();
            fadeAnimator.setDuration(500);
            fadeAnimator.setObjectValues("");
            fadeAnimator.setInterpolator(new LinearInterpolator());
            fadeAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // phase goes from 2 to 3 over 500 ms. The icon fades to 0.5 alpha and shrinks
                    // to 0.8 scale during the first half, then holds; at fraction 0.25, alpha is
                    // 0.75 and scale is 0.9. The held values equal the ramp's end values, so there
                    // is no jump at 0.5.
                    phase = 2.0f + fraction;
                    float alpha = (fraction < 0.5f) ? 1.0f - fraction : 0.5f;
                    shieldIcon.setAlpha(alpha);
                    float scale = (fraction < 0.5f) ? 1.0f - 0.4f * fraction : 0.8f;
                    shieldIcon.setScaleX(scale);
                    shieldIcon.setScaleY(scale);
                    waveView.invalidate();
                    return null;
                }
            });

            fadeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A single Runnable instance is kept so stopAnimator can remove the same
                    // object that was posted.
                    if (restartRunnable == null) {
                        restartRunnable = new Runnable() {

                            @Override
                            public void run() {
                                startAnimator();
                            }
                        };
                    }

                    // Waits 1.5 s before the next cycle, making one full cycle about 7.3 s (300 +
                    // 5000 + 500 + 1500 ms).
                    shieldIcon.postDelayed(restartRunnable, 1500);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        fadeAnimator.start();
    }

    /**
     * Cancels whichever animators have been created and removes a pending restart from the icon's
     * queue.
     */
    public void stopAnimator() {
        if (showAnimator != null) {
            showAnimator.cancel();
        }

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }

        if (restartRunnable != null) {
            shieldIcon.removeCallbacks(restartRunnable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only on the first measurement with a non-zero size; later size changes keep the
        // first shieldSize.
        if (needsLayout && 0 != measuredWidth && 0 != measuredHeight) {
            needsLayout = false;
            shieldSize = (int) (measuredWidth > measuredHeight ? measuredHeight : measuredWidth);
            // The stroke width only affects the ripple circles, which switch the shared paint to
            // STROKE.
            paint.setStrokeWidth(2 * density);
            // The icon is a centred square of shieldSize / 3.5, for example 200 px when shieldSize
            // is 700.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (shieldSize / 3.5f), (int) (shieldSize / 3.5f));
            params.gravity = Gravity.CENTER;
            shieldIcon.setLayoutParams(params);
        }
    }

    private class WaveView2 extends View {

        public WaveView2(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radii of 112, 154 and 188 out of 500 are 0.224, 0.308 and 0.376 of shieldSize.
            if (phase < 1.0f) {
                // During build-up, the inner disc fades in over phase 0 to 0.3, the middle disc
                // grows from the inner radius to 154 over 0.3 to 0.6, and the outer disc grows
                // from 154 to 188 over 0.6 to 1. At phase 0.8, t1 is 0.5, so the outer disc has
                // alpha 16 and a radius of 171/500 of shieldSize.
                float t1 = (phase < 0.6) ? 0 : (phase - 0.6f) * 2.5f;
                paint.setColor(Color.argb((int) (0x20 * t1), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * (154 + 34 * t1) / 500.0f, paint);
                float t2 = (phase > 0.6f) ? 1 : ((phase < 0.3f) ? 0 : (phase - 0.3f) * 3);
                paint.setColor(Color.argb((int) (0x20 * t2), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * (112 + 42 * t2) / 500.0f, paint);
                float t3 = (phase > 0.3) ? 1 : phase * 3;
                paint.setColor(Color.argb((int) (0x20 * t3), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 112 / 500.0f, paint);
            } else if (phase < 2.0f) {
                // During the hold, all three discs are drawn at full 0x20 alpha, one over another.
                paint.setColor(0x20ffffff);
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 188 / 500.0f, paint);
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 154 / 500.0f, paint);
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 112 / 500.0f, paint);

                paint.setStyle(Paint.Style.STROKE);
                // Two staggered ripples each last 0.5 of phase, starting at the outer disc's edge
                // and growing by 124/500 of shieldSize per unit. Each ends at 250/500, half of
                // shieldSize, just as its alpha reaches 0. At phase 1.5 the first has alpha 38 and
                // the second has alpha 19.
                if (phase > 1.4 && phase < 1.9) {
                    paint.setColor(Color.argb((int) (0x60 * (1.9 - phase)), 255, 255, 255));
                    canvas.drawCircle(measuredWidth / 2, measuredHeight / 2,
                            shieldSize * 188 / 500.0f + (phase - 1.4f) * 124 * shieldSize / 500.0f, paint);
                }
                if (phase > 1.2 && phase < 1.7) {
                    paint.setColor(Color.argb((int) (0x60 * (1.7 - phase)), 255, 255, 255));
                    canvas.drawCircle(measuredWidth / 2, measuredHeight / 2,
                            shieldSize * 188 / 500.0f + (phase - 1.2f) * 124 * shieldSize / 500.0f, paint);
                }
                // Restores FILL so the disc draws on later frames are filled again.
                paint.setStyle(Paint.Style.FILL);
            } else {
                // The fade-out mirrors the build-up in reverse order: the inner disc fades over
                // phase 2.0 to 2.3, the middle over 2.3 to 2.6 and the outer over 2.6 to 3.0, with
                // radii fixed. At phase 2.8 the outer alpha is 0x20 times 0.5, which is 16.
                double t1 = ((phase < 2.6) ? 1 : (3 - phase) * 2.5);
                paint.setColor(Color.argb((int) (0x20 * t1), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 188 / 500.0f, paint);
                double t2 = ((phase > 2.6f) ? 0 : ((phase < 2.3) ? 1 : (2.6 - phase) * 3));
                paint.setColor(Color.argb((int) (0x20 * t2), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 154 / 500.0f, paint);
                double t3 = (phase > 2.3) ? 0 : (2.3 - phase) * 3;
                paint.setColor(Color.argb((int) (0x20 * t3), 255, 255, 255));
                canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, shieldSize * 112 / 500.0f, paint);
            }
        }
    }
}
