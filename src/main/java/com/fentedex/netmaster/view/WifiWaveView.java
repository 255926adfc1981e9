/*
 * Wi-Fi scanning animation: a circle whose stroke is painted by a sweep gradient, above four
 * pulsing wedges placed below the center. Two child views draw from this layout's fields,
 * CircleView the gradient circle and RingView the wedges. duang starts two chains that share no
 * state. One is a 3 s sweep that grows the bright arc to a full circle and then hands over to an
 * endless rotation. The other is a 700 ms opening of the wedges that hands over to an endless
 * one-second pulse; stop cancels both chains.
 */
package com.fentedex.netmaster.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class WifiWaveView  extends BaseLayout {

    /**
     * Sizes in pixels, read from the layout attributes; without attributes they stay 0.
     */
    private float circleRadius, strokeWidth, ringSize;

    private RectF[] ringRects;

    private Paint[] ringPaints;

    /**
     * Opening angle of every wedge in degrees, grown from 0 to 80 by the opening animator.
     */
    private float sweepAngle = 0f;

    /**
     * Only gates RingView drawing; changing it does not request a redraw.
     */
    private boolean visible = true;

    private int ringColor = 0xffffffff;

    /**
     * Components of ringColor; each wedge recombines them with its own alpha.
     */
    private int red = 0xff;

    private int green = 0xff;

    private int blue = 0xff;

    private CircleView circleView;

    private RingView ringView;

    private Shader shader;

    private Paint shaderPaint;

    private ValueAnimator sweepAnimator;

    private ValueAnimator radiusAnimator;

    private RotateAnimation scanAnimation;

    private ValueAnimator pulseAnimator;

    public WifiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringRects = new RectF[4];
        ringPaints = new Paint[ringRects.length];
        for (int i = 0; i < ringPaints.length; i++) {
            ringPaints[i] = new Paint();
            ringPaints[i].setAntiAlias(true);
            ringPaints[i].setStyle(Paint.Style.FILL);
            ringPaints[i].setColor(0x20ffffff);
        }
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, com.fentedex.netmaster.ResourceIds.Styleable.WifiWaveView, 0, 0);
            ringColor = ta.getColor(0, 0xffffffff);
            // Shifts bind tighter than &, so each component is (ringColor >> n) & 0xff, and the
            // attribute's alpha is dropped.
            red = ringColor >> 16 & 0xff;
            green = ringColor >> 8 & 0xff;
            blue = ringColor & 0xff;

            // Defaults are 96, 60 and 6 times density for the circle radius, the ring size and the
            // stroke width.
            circleRadius = ta.getDimension(2, 96 * density);
            ringSize = ta.getDimension(1, 60 * density);
            strokeWidth = ta.getDimension(3, 6 * density);
        }

        shaderPaint = new Paint();
        shaderPaint.setAntiAlias(true);
        shaderPaint.setStyle(Paint.Style.STROKE);
        shaderPaint.setStrokeWidth(strokeWidth);

        ringView = new RingView(context, attrs);
        circleView = new CircleView(context, attrs);
        // Added in this order, so the circle is drawn above the wedges.
        addView(ringView);
        addView(circleView);
    }

    public void setVisible(boolean b) {
        this.visible = b;
    }

    public void setCircleRadius(int r){
        this.circleRadius = r;
        this.circleView.invalidate();
    }

    /**
     * 多个动画：
     * 从半径0～ringSize，画圆环，旋转
     * 透明渐变
     */
    // 旋转、扇形由小变大、颜色渐变、透明渐变
    public void duang(){
        // rotate
        if(sweepAnimator == null || !sweepAnimator.isRunning()){
            // A running rotation is stopped so the circle sweeps again from a still position.
            if(scanAnimation != null)
                scanAnimation.cancel();
            // The ValueAnimator serves only as a timer: it has a single dummy value, the
            // evaluator's side effects draw each frame, and its null result is ignored.
            sweepAnimator = new ValueAnimator();
            sweepAnimator.setDuration(3000);
            sweepAnimator.setInterpolator(new LinearInterpolator());
            sweepAnimator.setObjectValues("");
            sweepAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // The gradient stops scale with fraction, so the bright part grows from
                    // nothing to a full turn: at 0.5 the stops are 0.125, 0.25, 0.375, 0.5, 0.5
                    // and 1, which fades from transparent through half white to white by 0.5, then
                    // cuts to transparent for the rest.
                    shader = new SweepGradient(measuredWidth /2f, measuredHeight/2f, new int[]{
                                    Color.WHITE & 0x00FFFFFF, Color.WHITE & 0x80FFFFFF,
                                    Color.WHITE, Color.WHITE,
                                    Color.WHITE & 0x00FFFFFF,
                                    Color.WHITE & 0x00FFFFFF},
                            new float[]{fraction / 4, fraction / 2, fraction * 3 / 4, fraction, fraction, 1f});
                    shaderPaint.setShader(shader);
                    circleView.invalidate();
                    return null;
                }
            });
            sweepAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the sweep completes, the circle rotates forever at one turn per 3000
                    // ms.
                    startScanAnimation(3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            sweepAnimator.start();
        }

        // ringView
        if ((radiusAnimator == null || !radiusAnimator.isRunning()) && (pulseAnimator == null || !pulseAnimator.isRunning())){
            // Runs only when neither the opening nor the pulse is running, so calling duang again
            // during the pulse leaves the wedges alone. Wedge i is a square of half-size space*i
            // centered ringSize/2 below the view center, with alpha 255*(ringSize -
            // space*i)/ringSize: for ringSize 60, space is 15, so wedge 0 has size 0 and full
            // alpha, and wedge 3 has half-size 45 and alpha 63.
            sweepAngle = 0;
            // init
            int space = (int) (ringSize / 4);
            for (int i = 0; i< ringRects.length;i++){
                int alpha = (int) (0xff * (ringSize - ( space * i + 0))/ringSize);
                ringPaints[i].setColor(Color.argb(alpha,red,green,blue));
                ringRects[i] = new RectF(measuredWidth/2f - (space * i + 0), measuredHeight / 2f + ringSize / 2 - (space * i + 0),
                        measuredWidth/2f + (space * i + 0), measuredHeight / 2f + ringSize / 2 + (space * i + 0));
            }
            radiusAnimator = new ValueAnimator();
            radiusAnimator.setDuration(700);
            radiusAnimator.setObjectValues("");
            radiusAnimator.setEvaluator(new TypeEvaluator(){
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // Opens each wedge from 0 to 80 degrees over 700 ms; the end of this animator
                    // starts the pulse.
                    sweepAngle = fraction * 80f;
                    ringView.invalidate();
                    return null;
                }
            });
            radiusAnimator.addListener(new Animator.AnimatorListener() {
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
            radiusAnimator.start();
        }
    }

    private void startPulse(){
        final float space = ringSize / 4f;
        pulseAnimator = new ValueAnimator();
        pulseAnimator.setObjectValues("");
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setDuration(1000);
        pulseAnimator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {

                // offset runs from one space down to 0 each second, so each wedge shrinks to the
                // next one's size and grows more opaque. With space 15, wedge 3 goes from
                // half-size 60 and alpha 0 to 45 and alpha 63, then the repeat jumps it back, so
                // the rings appear to flow inward.
                int offset = (int) ((1 - fraction) * space);
                for (int i = 0; i< ringRects.length;i++){
                    int alpha = (int) (0xff * (ringSize - ( space * i + offset))/ringSize);
                    ringPaints[i].setColor(Color.argb(alpha,red,green,blue));
                    ringRects[i] = new RectF(measuredWidth/2f - (space * i + offset), measuredHeight / 2f + ringSize / 2 - (space * i + offset),
                            measuredWidth/2f + (space * i + offset), measuredHeight / 2f + ringSize / 2 + (space * i + offset));
                }
                ringView.invalidate();
                return null;
            }
        });
        pulseAnimator.start();
    }

    /**
     * Animations are cancelled, but the shader and ring rects are kept, so the last frame stays on
     * screen. The opening animators lose their listeners first, as a cancel also ends them and
     * their end would start the endless pulse and rotation.
     */
    public void stop(){
        if(scanAnimation != null)
            scanAnimation.cancel();
        // The pulse and the rotation have no listeners, so cancelling them starts nothing further.
        if(pulseAnimator != null)
            pulseAnimator.cancel();
        if(radiusAnimator != null) {
            radiusAnimator.removeAllListeners();
            radiusAnimator.cancel();
        }
        if(sweepAnimator != null) {
            sweepAnimator.removeAllListeners();
            sweepAnimator.cancel();
        }
    }

    public void startScanAnimation(final int duration) {
        // The pivot is the center of this layout's measured size in pixels, which is also where
        // CircleView draws the circle.
        scanAnimation = new RotateAnimation(0, 360, measuredWidth / 2f, measuredHeight / 2f);
        scanAnimation.setInterpolator(new LinearInterpolator());

        scanAnimation.setRepeatCount(RotateAnimation.INFINITE);
        scanAnimation.setDuration(duration);
        circleView.startAnimation(scanAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // The children are redrawn so they use the new measured center.
        ringView.invalidate();
        circleView.invalidate();
    }

    private class CircleView extends View {

        public CircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until duang has built the first gradient.
            if (shader != null) {
                canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, circleRadius, shaderPaint);
            }
        }
    }

    private class RingView extends View {

        public RingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!visible) {
                return;
            }
            for (int i = 0; i < ringRects.length; i++) {
                // Rects are null until duang first lays out the wedges.
                if (ringRects[i] == null) {
                    continue;
                }
                // Each wedge is centered straight up, starting at 270 - sweep/2: at sweep 80 it
                // spans 230 to 310 degrees as a filled sector to the rect center.
                canvas.drawArc(ringRects[i], (270 - sweepAngle / 2), sweepAngle, true, ringPaints[i]);
            }
        }
    }
}
