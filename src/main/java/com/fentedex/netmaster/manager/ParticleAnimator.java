/*
 * A ValueAnimator that paints an array of fading circular particles onto a Canvas. Each draw call
 * advances every particle by the current animated value and paints the visible ones. It then
 * invalidates the view, so drawing repeats every frame while the animator is started.
 */
package com.fentedex.netmaster.manager;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

@SuppressLint("NewApi")
public class ParticleAnimator extends ValueAnimator {
    private Paint paint;
    private Random random;
    private Rect bounds;
    private View view;

    public static long duration = 2304;

    private static final Interpolator interpolator = new AccelerateInterpolator(0.6f);

    private static final float minRadius = DisplayUtils.dp2Px(5);
    private static final float maxRadius = DisplayUtils.dp2Px(20);
    private static final float gravity = DisplayUtils.dp2Px(2);
    private static final float speed = DisplayUtils.dp2Px(1);

    private Particle[] particles;

    private class Particle {
        int color;
        float x, y, radius, alpha, speed;

        float startThreshold, endThreshold;

        ParticleAnimator owner = ParticleAnimator.this;

        /**
         * Maps the animated value onto this particle's own visible window. Example: with both
         * thresholds at 0.1 and value 1.19, t is 0.85 and progress is (0.85 − 0.1) / 0.8 ≈ 0.94,
         * so alpha is about 0.2. Position and radius changes add up across calls, so each frame's
         * drift builds on the last.
         */
        public void advance(float value) {
            float t = value / 1.4f;
            if (t < startThreshold || t > 1f - endThreshold) {
                alpha = 0f;
            } else {
                float progress = (t - startThreshold) / (1f - startThreshold - endThreshold);

                float scaled = progress * 1.4f;
                // fades out during the last 30% of the particle's lifetime
                alpha = 1f - (progress < 0.7f ? 0.0f : (progress - 0.7f) / 0.3f);

                float distance = (float) speed * scaled;
                // nextInt rejects a bound of zero or less, so bounds must be at least 1 pixel wide
                // and 3 pixels high.
                x += owner.random.nextInt(owner.bounds.width()) * value * (owner.random.nextFloat() - 0.5f);
                y += owner.random.nextInt(owner.bounds.height() / 3) * value;

                radius -= owner.random.nextInt(2) * value;
            }
        }
    }

    public boolean draw(Canvas canvas) {
        // Returns false when the animator has not started, telling the caller nothing was drawn.
        if (!isStarted()) return false;

        float t = (Float) getAnimatedValue();

        for (Particle p : particles) {
            p.advance(t);
            if (p.alpha > 0) {
                paint.setColor(p.color);
                // Scales the color's own alpha: a fully opaque color at particle alpha 0.5 is
                // painted at 127.
                paint.setAlpha((int) (Color.alpha(p.color) * p.alpha));
                canvas.drawCircle(p.x, p.y, p.radius, paint);
            }
        }

        view.invalidate();
        return true;
    }

    @Override
    public void start() {
        super.start();
        // Invalidating the particle bounds triggers the first draw after the animation starts.
        view.invalidate(bounds);
    }
}
