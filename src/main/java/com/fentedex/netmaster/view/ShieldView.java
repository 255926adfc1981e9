/*
 * Animates a shield shape with two chained ValueAnimators on one view. onMeasure() builds the
 * path, and duang() starts the pop-in that drives scale. The pop-in's end listener starts the
 * looping scan that drives scanFraction, and onDraw() scales the canvas and draws the fill, the
 * outline and the clipped scan line. stop() cancels both animators and clears the scan, and
 * detaching from the window calls it.
 */
package com.fentedex.netmaster.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Shield outline in the middle of the view. duang() pops it in (500 ms), then a scan line sweeps
 * down through it every 1.5 s until stop(). Nothing is drawn while not visible.
 */
public class ShieldView extends BaseView {
    private Path shieldPath = new Path();
    private float shieldTop;
    private float shieldHeight;
    /**
     * The canvas is scaled about the view centre; scale is 1 until duang() runs, so the shield
     * shows at full size before any animation.
     */
    private float scale = 1f;
    /**
     * Scan line position from 0 (top) to 1 (bottom), or below 0 when no scan runs.
     */
    private float scanFraction = -1f;
    private boolean visible = true;
    private ValueAnimator showAnimator;
    private ValueAnimator scanAnimator;

    public ShieldView(Context context) {
        super(context);
    }

    public ShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    public void duang() {
        // Cancelling first keeps an older pop-in or scan from running alongside the new one.
        stop();
        showAnimator = ValueAnimator.ofFloat(0f, 1f);
        showAnimator.setDuration(500);
        // The overshoot carries scale past 1 before it settles back at 1, which produces the pop.
        showAnimator.setInterpolator(new OvershootInterpolator());
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        showAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an Animator also calls onAnimationEnd, so this flag stops a cancelled
            // pop-in, for example from stop() or a second duang(), from starting the scan. Each
            // call makes a new listener with a fresh flag.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    startScan();
                }
            }
        });
        showAnimator.start();
    }

    private void startScan() {
        scanAnimator = ValueAnimator.ofFloat(0f, 1f);
        scanAnimator.setDuration(1500);
        // The scan repeats until it is cancelled, which happens in stop() and
        // onDetachedFromWindow().
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scanFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        scanAnimator.start();
    }

    /**
     * Stops the animation; the shield stays at its current size without the scan line.
     */
    public void stop() {
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
        // onDraw() tests for a negative fraction to leave the scan line out.
        scanFraction = -1f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the infinite scan would keep running and invalidating a view that is no
        // longer shown.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The shield is half the shorter side wide and 1.2 times as high, centred.
        float shieldWidth = Math.min(measuredWidth, measuredHeight) / 2f;
        // Example for a 200 by 300 px view: the shield is 100 px wide and 120 px high, with its
        // top at 90 and its sides 50 px either side of x 100.
        shieldHeight = shieldWidth * 1.2f;
        shieldTop = (measuredHeight - shieldHeight) / 2f;
        float centerX = measuredWidth / 2f;
        float half = shieldWidth / 2f;

        shieldPath.reset();
        // From the top point, the outline goes to the right shoulder at 15% of the height, down
        // the side to 50%, curves to the bottom tip, and mirrors that on the left.
        shieldPath.moveTo(centerX, shieldTop);
        shieldPath.lineTo(centerX + half, shieldTop + shieldHeight * 0.15f);
        shieldPath.lineTo(centerX + half, shieldTop + shieldHeight * 0.5f);
        shieldPath.quadTo(centerX + half, shieldTop + shieldHeight * 0.85f, centerX, shieldTop + shieldHeight);
        shieldPath.quadTo(centerX - half, shieldTop + shieldHeight * 0.85f, centerX - half, shieldTop + shieldHeight * 0.5f);
        shieldPath.lineTo(centerX - half, shieldTop + shieldHeight * 0.15f);
        shieldPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!visible) {
            return;
        }
        int saveCount = canvas.save();
        // Scaling about the view centre grows the shield from its middle and applies to the scan
        // line too.
        canvas.scale(scale, scale, measuredWidth / 2f, measuredHeight / 2f);

        // The paint's colour comes from the base class; only alpha and style change here, first
        // for a faint fill and then for a solid outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0x33);
        canvas.drawPath(shieldPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setAlpha(0xff);
        canvas.drawPath(shieldPath, paint);

        if (scanFraction >= 0) {
            // The clip, undone by restoreToCount below, trims the full-width line to the inside of
            // the shield.
            canvas.clipPath(shieldPath);
            float y = shieldTop + shieldHeight * scanFraction;
            paint.setAlpha(0x99);
            canvas.drawLine(0, y, measuredWidth, y, paint);
            paint.setAlpha(0xff);
        }
        canvas.restoreToCount(saveCount);
    }
}
