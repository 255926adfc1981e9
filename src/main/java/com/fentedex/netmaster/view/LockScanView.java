/*
 * Shows a radar-style scan with concentric grid circles, a pulsing ring with twinkling particles,
 * and a rotating sweep on top. An app icon and speed label animate in and out whenever setAppData
 * is called. duang starts one looping 3-second animator whose per-frame evaluator rotates the
 * radar view and redraws the particle view; the attach and detach callbacks restart or cancel it.
 * The drawing children and the particles read the inherited size, density and paint fields, so
 * their geometry is only meaningful after measurement. The icon and label come from the layout by
 * id, and their show-hide sequence chains four 600 ms steps around a 2-second pause.
 */
package com.fentedex.netmaster.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.RealTimeProtectAppBean;
import com.fentedex.netmaster.utils.AnimationUtil;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

public class LockScanView extends BaseLayout {
    private ImageView     appIcon;
    private TextView      speedText;
    private View          appLayout;
    private LinearLayout  textLayout;
    private ParticleView  pulseView;
    private GridView2     gridView;
    private RadarView     radarView;
    private Particle[]    particles;
    private ValueAnimator animator;
    /**
     * progress drives the expanding pulse ring: it is 0 at the start of each scan cycle and 1 once
     * the first third has passed.
     */
    private float         progress;

    public LockScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radarView = new RadarView(context);
        gridView = new GridView2(context);
        pulseView = new ParticleView(context);
        // Children are drawn in the order they are added, so the rotating radar sits above the
        // particles and the grid.
        addView(gridView);
        addView(pulseView);
        addView(radarView);

        // Two particles are used; onMeasure and ParticleView both loop over the same fixed count
        // of 2.
        int count = 2;
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Particles created in the constructor see a zero size and keep x and y at 0. Once a width
        // is known, they are re-placed at random positions outside the radar circle.
        if (measuredWidth > 0) {
            for (int i = 0; i < 2; i++) {
                if (particles[i] != null) {
                    particles[i].reset();
                } else {
                    particles[i] = new Particle();
                }
            }
        }
    }

    public void duang() {
        if (animator != null) {
            animator.cancel();
        }

        // The single empty object value gives the animator nothing real to interpolate; the
        // evaluator serves only as a per-frame callback driven by fraction.
        animator = new ValueAnimator();
        animator.setObjectValues("");
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3000);
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // The pulse ring grows over the first third of each 3000 ms cycle, about 1 s, and
                // then stays at 1. For example, fraction 0.2 gives progress 0.6 and a radar
                // rotation of 72 degrees.
                if (fraction < 0.33) {
                    progress = fraction * 3;
                } else {
                    progress = 1.0f;
                }

                radarView.setRotation(360 * fraction);

                pulseView.invalidate();
                return null;
            }
        });

        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a scan that was cancelled on detach, but only if duang has already created one.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void setAppData(RealTimeProtectAppBean appData, Context context) {
        // The icon, label and their containers come from the layout by id, so they are looked up
        // on first use and again while any of the first three is still missing.
        if (appLayout == null || appIcon == null || speedText == null) {
            appIcon = (ImageView) findViewById(R.id.app_icon);
            speedText = (TextView) findViewById(R.id.speed_text);
            appLayout = findViewById(R.id.app_layout);
            textLayout = ((LinearLayout) findViewById(R.id.text_layout));
        }

        // All four views and the data must be present; otherwise the call does nothing.
        if (appLayout != null && appIcon != null && speedText != null && textLayout != null && appData != null) {
            long downSpeed = appData.getDownSpeedLong();
            if (downSpeed == 0) {
                // A zero speed is replaced by a random value from 1 to 5120, so the label never
                // shows zero.
                downSpeed = (long) (Math.random() * 5 * 1024 + 1);
            }

            // Below 102400 the label is white and the app block jumps to a random spot that keeps
            // it fully inside the view. Higher speeds get the highlight colour and keep their
            // current position.
            if (downSpeed < 100 * 1024) {
                speedText.setTextColor(context.getResources().getColor(R.color.white));
                appLayout.setY((float) (Math.random() * (measuredHeight - appLayout.getMeasuredHeight())));
                appLayout.setX((float) (Math.random() * (measuredWidth - appLayout.getMeasuredWidth())));
            } else {
                speedText.setTextColor(0xfff55223);
            }

            speedText.setText(FileSizeUtils.formatFileSize(context, downSpeed) + "/s");

            AppIconLoader.setImage(appData.getPackageName(), context.getPackageManager(), appIcon);
            // Starts the chain: icon in, label in, a 2 s hold, label out, then icon out, about 4.4
            // s in all.
            animateIconIn();
        }
    }

    private void animateIconIn() {
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Size and opacity both follow fraction, so at the halfway point the icon is at
                // half scale and half opacity.
                appIcon.setScaleX(fraction);
                appIcon.setScaleY(fraction);
                appIcon.setAlpha(fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                animateTextIn();
            }
        }).start();
    }

    private void animateTextIn() {
        // animateTextOut leaves the label transparent, so it is made visible again before it
        // slides in.
        speedText.setAlpha(1);
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // The label starts one text-layout height below its place and rises to y 0; with a
                // 40 px layout, fraction 0.25 puts it at 30 px.
                speedText.setY(textLayout.getHeight() * (1 - fraction));
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                // Keeps the label on screen for 2 s before sliding it out.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateTextOut();
                    }
                }, 2000);
            }
        }).start();
    }

    private void animateTextOut() {
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                speedText.setY(textLayout.getHeight() * fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                // Hiding the moved-out label keeps it invisible until the next animateTextIn makes
                // it opaque again.
                speedText.setAlpha(0);
                animateIconOut();
            }
        }).start();
    }

    private void animateIconOut() {
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                appIcon.setScaleX(1 - fraction);
                appIcon.setScaleY(1 - fraction);
                appIcon.setAlpha(1 - fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                // Pins the final alpha to 0 regardless of the last fraction the evaluator
                // received.
                appIcon.setAlpha(0);
            }
        }).start();
    }

    /**
     * Static backdrop of four concentric circles at 1, 2, 3 and 5 sixteenths of the width; a width
     * of 320 gives radii of 20, 40, 60 and 100.
     */
    private class GridView2 extends View {
        public GridView2(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Uses the shared inherited paint, so its colour, width and style are set again on
            // every draw.
            paint.setColor(0x20ffffff);
            paint.setStrokeWidth(density);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, measuredWidth / 16, paint);
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, measuredWidth * 2 / 16, paint);
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, measuredWidth * 3 / 16, paint);
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, measuredWidth * 5 / 16, paint);
        }
    }

    /**
     * Draws the sweep: a centre dot, a radius line pointing to 3 o'clock, and a ring and disc
     * shaded by sweep gradients. duang rotates this whole view, so the drawing itself stays fixed.
     */
    private class RadarView extends View {
        public RadarView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The radius is 72 dp unless that disc would be taller than the view, in which case it
            // is half the height; at density 3, a 400 px tall view gives 200 instead of 216.
            int radius = (int) (72 * density * 2 > measuredHeight ? measuredHeight / 2 : 72 * density);
            paint.setShader(null);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, 5 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 2);
            canvas.drawLine(measuredWidth / 2, measuredHeight / 2, radius + measuredWidth / 2, measuredHeight / 2, paint);

            // Gradient positions count clockwise from the line at 0 degrees. The first quarter
            // turn is transparent and opacity builds toward the end of the turn, so the bright
            // trail sits just behind the line as the view turns clockwise.
            paint.setShader(new SweepGradient(measuredWidth / 2, measuredHeight / 2,
                    new int[] {0xffffff, 0x80ffffff, 0xffffffff, 0xffffffff, 0xffffff, 0xffffff },
                    new float[] {0.25f, 0.5f, 0.75f, 1.0f, 1.0f, 1.0f }));
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, radius - density, paint);

            paint.setStyle(Paint.Style.FILL);
            // The fill is drawn after the ring and on top of it, and it reaches only 0x80 alpha at
            // the line, so the sweep stays translucent.
            paint.setShader(new SweepGradient(measuredWidth / 2, measuredHeight / 2,
                    new int[] {0xffffff, 0x20ffffff, 0x60ffffff, 0x80ffffff, 0xffffff, 0xffffff },
                    new float[] {0.25f, 0.5f, 0.75f, 1.0f, 1.0f, 1.0f }));
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, radius, paint);
        }
    }

    /**
     * Draws the particles and the expanding pulse ring; the scan animator redraws it every frame,
     * so each particle ages one step per frame.
     */
    private class ParticleView extends View {
        public ParticleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 2; i++) {
                if (particles[i] != null) {
                    // A particle with an age of 0 or below is still waiting out its start delay
                    // and is not drawn.
                    if (particles[i].age > 0) {
                        paint.setColor(particles[i].color);
                        canvas.drawCircle(particles[i].x, particles[i].y, particles[i].radius, paint);
                    }
                } else {
                    particles[i] = new Particle();
                }

                // update runs after drawing, so each frame shows the colour and radius computed on
                // the previous frame.
                particles[i].update();
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            // As progress goes from 0 to 1, the ring grows from 72 dp to 144 dp and fades from
            // alpha 112 to 0; at progress 0.5 it is 108 dp with alpha 56.
            paint.setColor(Color.argb((int) (112 * (1 - progress)), 255, 255, 255));
            canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, 72
                    * density + 72 * density * progress, paint);
        }
    }

    /**
     * One twinkling dot driven by an age counter: a negative waiting period, then 80 frames in
     * which it grows and fades.
     */
    private class Particle {
        private int age       = 0;
        public int  color;
        public int  radius    = 0;
        public int  x;
        public int  y;

        public Particle() {
            reset();
        }

        // Picks a random delay and a random position outside the central radar circle.
        private void reset() {
            // An age between -80 and 0 makes each particle wait up to 80 frames before appearing,
            // which staggers the two.
            age = (int) (-80.0 * Math.random());
            if (measuredWidth != 0 && measuredHeight != 0) {
                x = (int) (measuredWidth * Math.random());
                y = (int) (measuredHeight * Math.random());
                // Compares squared distances to avoid a square root; a point within 72 dp of the
                // centre would lie under the radar, so reset runs again.
                if ((x - measuredWidth / 2.0f) * (x - measuredWidth / 2.0f) + (y - measuredHeight / 2.0f) * (y - measuredHeight / 2.0f) < 72 * density * 72 * density) {
                    reset();
                }
            }
        }

        public void update() {
            if (age > 0) {
                // Alpha rises linearly to 1 at age 40 and falls back to 0 at age 80; age 20 gives
                // 0.5, a colour alpha of 127 and a radius of 3 dp.
                float alpha = 1.0f - Math.abs(2.0f * age / 80 - 1.0f);
                color = Color.argb((int) (255 * alpha), 255, 255, 255);
                radius = (int) (6 * alpha * density);
            }

            age++;
            // After 80 frames the particle starts over with a new delay and position.
            if (age > 80) {
                reset();
            }
        }
    }
}
