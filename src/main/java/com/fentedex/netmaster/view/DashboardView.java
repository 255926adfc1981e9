/*
 * Draws a dial made of a needle triangle and hub at a fixed center, tick labels around an arc, an
 * opaque arc up to the current reading, and a translucent arc for the rest. Angles are canvas
 * degrees, clockwise from the positive x axis, and the dial spans maxDegree centered on 270
 * (straight up); the default 270 runs from 135 to 405. setProgrsee maps a byte count to the needle
 * angle degree, and setDegree and setMaxDegree set it directly. duang runs a background thread
 * that shrinks three offsets step by step, growing hub, needle, then labels and arc, with
 * postInvalidate after each step.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.fentedex.netmaster.utils.NumberFormatUtils;

public class DashboardView extends View {
	/**
	 * Number of tick intervals; tick i is labelled maxSize >> (sliceCount - i), so each tick
	 * doubles the one before it, except tick 0, which shows 0.
	 */
	int sliceCount = 9;
	private float viewWidth;
	int centerX;
	int centerY;
	private int maxDegree = 270;
	/**
	 * Needle angle; with the defaults it starts at the dial start, 135.
	 */
	private float degree = (270 - (maxDegree / 2));
	private long progressBytes;
	private long maxSize = 1024 * 1024 * 50;

	/**
	 * Degrees of arc and labels still hidden by the duang animation; it starts at the full sweep
	 * and counts down.
	 */
	private float sweepOffset = maxDegree;
	/**
	 * The needle tip radius is 50dp minus this offset and the base radius is 4dp minus
	 * innerArcOffset, so both start small and grow as duang reduces the offsets; the hub likewise
	 * starts at radius 0.
	 */
	private float outerArcOffset;
	private float innerArcOffset;
	
	RectF arcBounds;
	private Paint paint = new Paint();
	private boolean visible = true;
	private Context context;
	private float density;
	private float dialSize;
	private float centerCircleOffset;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		dialSize = 230 * density;
		this.context = context;

		outerArcOffset = 50 * density;
		centerCircleOffset = 7 * density;
		innerArcOffset = 3 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		centerX = (int) (viewWidth / 2);
		// centerY is half the fixed 230dp dialSize rather than the measured height, placing the
		// center 115dp from the top.
		centerY = (int) (dialSize / 2);
		// A 192dp square from 19dp to 211dp, centered on (centerX, 115dp) to match the needle
		// center.
		arcBounds = new RectF(viewWidth / 2 - 96 * density, 19*density, viewWidth / 2 + 96 * density, 211 * density);
	}



	/**
	 * Each quadrant branch reduces the angle to an acute one and applies signs, giving the same
	 * result as (centerX + cos·r, centerY + sin·r). Angles of 270 and above, including those past
	 * 360, take the last branch: 405 gives arcAngle -45°, so the point is (cx + 0.707r, cy +
	 * 0.707r), the same as 45°.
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

	public void setMaxSize(long size) {
		maxSize = size;
		// postInvalidate, which may be called from any thread, is used if invalidate throws.
		try
		{
			invalidate();
		}
		catch (Exception e)
		{
			postInvalidate();
		}
	}

	public void setMaxDegree(int degree) {
		maxDegree = degree;
		this.degree = (270 - (maxDegree / 2));
		try
		{
			invalidate();
		}
		catch (Exception e)
		{
			postInvalidate();
		}
	}

	/**
	 * With T = maxSize >> (sliceCount - 1) (204800 for the defaults), a value 8·progress up to T
	 * moves the needle linearly through the first slice, and above T each doubling moves it one
	 * more slice on a log scale. The two formulas meet at 8·progress = T with fraction 1 /
	 * sliceCount (default 135 + 30 = 165, the first tick), and 8·progress = maxSize gives fraction
	 * 1.
	 */
	public void setProgrsee(long progress) {
		this.progressBytes = progress;
		if(progress * 8>maxSize>>(sliceCount-1)){
			degree = (float) ((Math.log(progress * 8) - Math.log((maxSize >> sliceCount))) / (Math.log(maxSize) - Math.log((maxSize >> sliceCount))));
				degree = degree * maxDegree + 270 - (maxDegree / 2);
		}else{
			degree = (progress * 8f / (maxSize>>(sliceCount-1)) / sliceCount);
			degree = degree * maxDegree + 270 - (maxDegree / 2);
		}

		postInvalidate();
	}
	public void setDegree(float degree) {
		// The argument is measured from the dial start; 0 puts the needle at 135 by default.
		this.degree = 270 + degree - (maxDegree / 2);
		postInvalidate();
	}
	public void setSliceCount(int sliceCount) {
		this.sliceCount = sliceCount;
		postInvalidate();
	}

    /**
     * The phases run in order: hub offset drops 2px every 10ms, then the needle tip offset drops
     * 5px (base 1px) every 20ms, then sweepOffset drops 5° every 15ms.
     */
    public void duang() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                    while (centerCircleOffset > 0) {
                        centerCircleOffset -= 2;
                        sleep(10);
                        postInvalidate();

                    }
                    while (outerArcOffset > 0) {
                        outerArcOffset -= 5;
                        if (innerArcOffset > 0) {
                            innerArcOffset--;
                        }
                        sleep(20);
                        postInvalidate();
                    }
                    while (sweepOffset > 0) {
                        sweepOffset -= 5;
                        sleep(15);
                        postInvalidate();
                    }
                    // 270 / 5 leaves sweepOffset at exactly 0, and the last label shows only when
                    // sweepOffset < 0, so this small step reveals it.
                    sweepOffset -= 0.0001;
                    sleep(15);
                    postInvalidate();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
		if (visible) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			// Integer division: 270 / 9 = 30° per slice.
			int angle = maxDegree / sliceCount;
			paint.setTextSize(16 * density);

			if (progressBytes > 0) {
				canvas.drawText(NumberFormatUtils.formatSpeed(progressBytes), centerX, 200 * density, paint);
			}

			Path path = new Path();

			// The needle is a triangle with its tip at degree and its base corners 90° to either
			// side.
			float[] point = getCoordinatePoint((int) (4 * density - innerArcOffset), degree + 90);
			path.moveTo(point[0], point[1]);
			point = getCoordinatePoint((int) (50 * density - outerArcOffset), (float) degree);
			path.lineTo(point[0], point[1]);
			point = getCoordinatePoint((int) (4 * density - innerArcOffset), degree - 90);
			path.lineTo(point[0], point[1]);
			path.close();
			canvas.drawPath(path, paint);
			canvas.drawCircle(centerX, centerY, 7 * density-centerCircleOffset, paint);
			paint.setStrokeWidth(2 * density);
			paint.setStyle(Style.FILL);
			paint.setTextSize(8 * density);
			float step = maxDegree / sliceCount;

			for (int i = 0; i <= sliceCount; i++) {
				// Label i appears once sweepOffset drops below the sweep remaining after tick i,
				// so labels reveal from the dial start forward.
				if(sweepOffset<step*(sliceCount-i)){
					float degree = 270 + (i) * angle - (maxDegree / 2);
					float[] pos = getCoordinatePoint((int) (80 * density), degree);
					canvas.drawText(NumberFormatUtils.formatFileSize(i == 0?0:maxSize>>(sliceCount-i)), (float) pos[0], (float) pos[1], paint);
				}
			}

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(6 * density);
			// The opaque arc runs from the dial start to the needle.
			canvas.drawArc(arcBounds, 270 - (maxDegree / 2), (float) (degree - 270 + (maxDegree / 2)), false, paint);
			paint.setColor(0x80FFFFFF);
			// The translucent arc runs from the needle to the dial end, shortened by sweepOffset,
			// so it grows during duang.
			canvas.drawArc(arcBounds, (float) degree, (float) ((maxDegree / 2) - degree + 270 - sweepOffset), false, paint);


		}
	}
}
