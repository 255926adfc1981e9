/*
 * Runs a particle animation of rising seeds, driven by a repeating ValueAnimator whose value is
 * ignored. Every tick calls nextFrame, which moves and culls the seeds by elapsed wall-clock time,
 * may spawn one and invalidates, so onDraw paints the current list. startAnimation and
 * stopAnimation toggle spawning and create or cancel the animator. The animator cancels itself
 * once spawning is off and the list is empty.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Dandelion seeds that rise from the bottom edge, swaying sideways, and leave at the top. A new
 * seed starts every 400 ms, at most 12 in the air at once.
 */
public class FlyDandelionView extends BaseView {
    private static final int MAX_SEEDS = 12;
    private static final long SPAWN_INTERVAL = 400;

    private final List<Seed> seeds = new ArrayList<Seed>();
    private final Random random = new Random();
    private ValueAnimator frameAnimator;
    private boolean spawning = false;
    private long lastFrameTime;
    /**
     * Zero lets the first frame that has a measured width spawn a seed at once.
     */
    private long lastSpawnTime;

    private static class Seed {
        float x;
        float y;
        /**
         * Rise speed in pixels per second.
         */
        float speed;
        float size;
        /**
         * Sway angle in radians, advancing with time.
         */
        float phase;
    }

    public FlyDandelionView(Context context) {
        super(context);
    }

    public FlyDandelionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlyDandelionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startAnimation() {
        spawning = true;
        // If the animator is still running, as after a gentle stop, only spawning is switched back
        // on and the seeds already in the air are kept.
        if (frameAnimator != null && frameAnimator.isRunning()) {
            return;
        }
        seeds.clear();
        lastFrameTime = 0;
        lastSpawnTime = 0;
        // The animator only ticks; each frame moves the seeds by the time since the last one.
        frameAnimator = ValueAnimator.ofFloat(0f, 1f);
        frameAnimator.setDuration(1000);
        frameAnimator.setRepeatCount(ValueAnimator.INFINITE);
        frameAnimator.setInterpolator(new LinearInterpolator());
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                nextFrame();
            }
        });
        frameAnimator.start();
    }

    /**
     * With immediately the seeds vanish at once. Otherwise no new seed starts and the ones in the
     * air fly on until they leave the view.
     */
    public void stopAnimation(boolean immediately) {
        spawning = false;
        if (immediately) {
            if (frameAnimator != null) {
                frameAnimator.cancel();
            }
            seeds.clear();
            invalidate();
        }
    }

    private void nextFrame() {
        long now = System.currentTimeMillis();
        // Movement uses real elapsed time, so a seed at 50 px/s moves 0.8 px on a 16 ms frame
        // whatever the frame rate.
        float seconds = lastFrameTime == 0 ? 0 : (now - lastFrameTime) / 1000f;
        lastFrameTime = now;

        Iterator<Seed> iterator = seeds.iterator();
        while (iterator.hasNext()) {
            Seed seed = iterator.next();
            seed.y -= seed.speed * seconds;
            seed.phase += seconds * 2;
            // A seed is dropped once y + size, the bottom of its stem, is above the top edge.
            if (seed.y < -seed.size) {
                iterator.remove();
            }
        }

        // Spawning waits for a measured width, and is capped at MAX_SEEDS alive and at one seed
        // per SPAWN_INTERVAL ms.
        if (spawning && seeds.size() < MAX_SEEDS && measuredWidth > 0 && now - lastSpawnTime >= SPAWN_INTERVAL) {
            lastSpawnTime = now;
            Seed seed = new Seed();
            // nextInt(n) returns 0 to n - 1, so size is 8 to 16 dp and speed is 30 to 80 dp per
            // second.
            seed.size = (8 + random.nextInt(9)) * density;
            seed.x = random.nextFloat() * measuredWidth;
            // Starting at measuredHeight + size keeps the tuft, which reaches size / 2 above y,
            // below the bottom edge.
            seed.y = measuredHeight + seed.size;
            seed.speed = (30 + random.nextInt(51)) * density;
            seed.phase = random.nextFloat() * (float) Math.PI * 2;
            seeds.add(seed);
        }

        // A gentle stop ends here: the last seed leaving the view cancels the animator.
        if (!spawning && seeds.isEmpty()) {
            frameAnimator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(density);
        for (Seed seed : seeds) {
            float x = seed.x + (float) Math.sin(seed.phase) * 10 * density;
            float top = seed.y;
            float fluffRadius = seed.size / 2;
            // The stem hangs below the tuft and the tuft is a fan of thin rays.
            paint.setAlpha(0xcc);
            canvas.drawLine(x, top, x, top + seed.size, paint);
            canvas.drawCircle(x, top + seed.size, density * 1.5f, paint);
            paint.setAlpha(0x99);
            for (int i = 0; i < 7; i++) {
                // Seven rays at 180 to 360 degrees in 30 degree steps; because y grows downward,
                // the negative sines fan them upward above the stem.
                double angle = Math.PI + Math.PI * i / 6;
                canvas.drawLine(x, top, x + (float) Math.cos(angle) * fluffRadius,
                        top + (float) Math.sin(angle) * fluffRadius, paint);
            }
        }
    }
}
