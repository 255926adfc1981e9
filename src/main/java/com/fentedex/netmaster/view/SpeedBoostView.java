/*
 * Draws a gauge made of a faint wide ring, a white hub, a triangular pointer and a 270-degree
 * track split into white, green and faint segments. setDegrees stores two target sweeps.
 * initAnimation then raises firstSweep and secondSweep by 5 degrees every 15 ms on a worker thread
 * and requests redraws through postInvalidate. The centre and arc bounds come from onMeasure and
 * are read by onDraw and getCoordinatePoint. While idle is true the pointer follows the end of the
 * white segment.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;

public class SpeedBoostView extends View {

    private int centerX;
    private int centerY;
    private RectF arcBounds;
    private Paint paint;
    private float density;
    private float viewWidth;
    private float viewHeight;
    private boolean idle = true;
    private float firstSweep;
    private float currentSweep;
    private float secondSweep;
    private int totalSweep = 270;
    /**
     * 270 - 135 = 135, so the track starts at lower left and runs clockwise over the top to 405,
     * which is lower right. This leaves a 90-degree gap at the bottom.
     */
    private float startAngle = (270 - totalSweep / 2);
    /**
     * This value is in dp and is multiplied by density wherever it is used, both for the arc
     * radius and for the pointer tip.
     */
    private float pointerRadius = 78f;
    private float firstTarget;
    private float secondTarget;

    /**
     * Maps an angle in degrees to a point at radius from the centre. It uses Android's convention:
     * 0 at three o'clock, growing clockwise because y points down. Each quadrant reflects the
     * angle and applies explicit signs, which gives the same point as centre plus (cos, sin) times
     * radius. Angles of 360 or more fall to the last branch, e.g. 405 gives -45, so x = cx +
     * 0.707r and y = cy + 0.707r, which is the 45-degree point.
     */
    public float[] getCoordinatePoint(int radius, float angle) {

        float[] point = new float[2];

        double arcAngle = Math.toRadians(angle);
        if (angle < 90) {
            point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
        } else if (angle == 90) {
            point[0] = centerX;
            point[1] = centerY + radius;
        } else if (angle > 90 && angle < 180) {
            arcAngle = Math.PI * (180 - angle) / 180.0;
            point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
        } else if (angle == 180) {
            point[0] = centerX - radius;
            point[1] = centerY;
        } else if (angle > 180 && angle < 270) {
            arcAngle = Math.PI * (angle - 180) / 180.0;
            point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
        } else if (angle == 270) {
            point[0] = centerX;
            point[1] = centerY - radius;
        } else {
            arcAngle = Math.PI * (360 - angle) / 180.0;
            point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
        }

        return point;
    }

    public SpeedBoostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metric);
        // Density scales every dp constant used in drawing.
        density = metric.density;
        viewWidth = manager.getDefaultDisplay().getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The centre is truncated to whole pixels. The arc bounds are then a square with side 2 x
        // 78 dp around it.
        centerX = (int) viewWidth / 2;
        centerY = (int) viewHeight / 2;
        arcBounds = new RectF(centerX - pointerRadius * density, centerY
                - pointerRadius * density, centerX + pointerRadius
                * density, centerY + pointerRadius * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x20ffffff);
        paint.setStrokeWidth(40 * density);
        // A 40-dp stroke on radius 60 covers 40 to 80 dp, so it lies beneath the 78-dp track.
        canvas.drawCircle(centerX, centerY, 60 * density, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawCircle(centerX, centerY, 7 * density, paint);

        if (idle) {
            currentSweep = firstSweep;
        }

        // The pointer is a thin triangle. Its two base points lie 4 dp from the centre, 90 degrees
        // to either side of the pointer direction, and its tip lies 78 dp out at startAngle +
        // currentSweep. For example, sweep 0 aims at 135 degrees, with base points at 225 and 45.
        Path pointerPath = new Path();
        float[] startAxis = getCoordinatePoint((int) (4f * density), startAngle + 90f
                + currentSweep);
        pointerPath.moveTo(startAxis[0], startAxis[1]);
        float[] endAxis = getCoordinatePoint((int) (pointerRadius * density),
                currentSweep + startAngle);
        pointerPath.lineTo(endAxis[0], endAxis[1]);
        startAxis = getCoordinatePoint((int) (4f * density), startAngle - 90f
                + currentSweep);
        pointerPath.lineTo(startAxis[0], startAxis[1]);
        pointerPath.close();

        canvas.drawPath(pointerPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f * density);
        paint.setColor(0xffffffff);
        // The three arcs tile the 270-degree track: white for firstSweep, green from where white
        // ends, and faint for the rest. For example, sweeps of 100 and 50 leave 120 degrees faint.
        canvas.drawArc(arcBounds, startAngle, firstSweep, false, paint);

        paint.setColor(getResources().getColor(R.color.process_info_green));
        canvas.drawArc(arcBounds, startAngle + firstSweep, secondSweep, false,
                paint);

        paint.setColor(0x20ffffff);
        canvas.drawArc(arcBounds, startAngle + firstSweep + secondSweep,
                totalSweep - firstSweep - secondSweep, false, paint);
    }

    /**
     * This only records the targets. Nothing moves until initAnimation is called.
     */
    public void setDegrees(float firstDegree, float secondDegree) {
        this.firstTarget = firstDegree;
        this.secondTarget= secondDegree;


    }

    /**
     * Each call starts a new thread that adds onto the current sweeps, because nothing resets them
     * here.
     */
    public void initAnimation() {
        new Thread() {
            public void run() {
                animateSweep();
            }
        }.start();
    }

    private void animateSweep() {
        try {
            // The loop runs ceil(target/5) steps, e.g. a target of 92 runs i = 0..18, which is 19
            // steps, and ends at 95. The second loop starts at i = 1, so a target of 50 gives 9
            // steps, ending at 45.
            for (int i = 0; i < firstTarget / 5; i++) {
                Thread.sleep(15);
                firstSweep = firstSweep + 5;
                postInvalidate();
            }
            for (int i = 1; i < secondTarget / 5; i++) {
                Thread.sleep(15);
                secondSweep = secondSweep + 5;
                postInvalidate();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
