/*
 * Draws progress either as a rounded horizontal bar (style 0) or as a 270-degree arc starting at
 * 135 degrees (style 1). Colors, stroke widths and caps come from layout attributes. onMeasure
 * derives the arc square from the measured width. setCurrentProgress clamps the value, picks the
 * color and notifies the listener. onDraw paints the background and then the progress from that
 * cached state, and draws nothing for any other style.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;

public class SmartProgressBar extends View {

	private int bgColor;
	private int progressColor;
	private int fullColor;

	private float bgStrokeWidth;
	private float progressStrokeWidth;

	private float startAngle = 135;
	private float sweepAngle = 270;

	private long maxProgress = 100;
	private long currentProgress = 0;
	private float progress;

	private int currentColor;

	private boolean roundCap;
	private boolean useFullColor;

	private Paint paint;
	private RectF arcBounds;

	private int centerX;
	private int centerY;

	private int style;
	private float radius;

	private float density;
	private float width;
	private float height;

	private OnProgressListener progressListener;

	public interface OnProgressListener {
		public void getState(int state, float progress);
	}

	public SmartProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	/**
	 * 初始化属性，获取xml设置的属性值赋值给global
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SmartProgressBar);
		bgColor = typedArray.getColor(0, getResources().getColor(R.color.progress_bg_default_color));
		progressColor = typedArray.getColor(1, getResources().getColor(R.color.progress_default_color));
		// Replaces the progress color once the bar is full, and only when useFullColor is set.
		fullColor = typedArray.getColor(2, 0xFFFFFF00);

		bgStrokeWidth = typedArray.getDimension(4, 6f);
		progressStrokeWidth = typedArray.getDimension(5, 6f);

		roundCap = typedArray.getBoolean(6, false);
		useFullColor = typedArray.getBoolean(7, false);

		style = typedArray.getInt(8, 0);

		typedArray.recycle();

		// 实例化相关图形和画笔
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		// Style 0 fills shapes and style 1 strokes arcs; any other value leaves the paint at its
		// defaults.
		switch (style) {
		case 0:
			paint.setStyle(Paint.Style.FILL);
			break;
		case 1:
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(bgStrokeWidth);
			break;
		default:
			break;
		}

		if (roundCap) {
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();

		height = getMeasuredHeight();
		centerX = (int) width / 2;
		centerY = (int) width / 2;
		// The arc sits in a square taken from the measured width, inset by half the progress
		// stroke so the line stays inside. For example, width 200 and stroke 6 give centre 100,
		// radius 97 and bounds 3 to 197.
		radius = (int) (width - progressStrokeWidth) / 2;
		arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF rect;
		switch (style) {
		case 0:
			// 默认圆角样式
			paint.setColor(bgColor);
			rect = new RectF(0, 0, width, height);
			canvas.drawRoundRect(rect, height / 4, height / 4, paint);
			// Very short fills become a strip between a quarter and three quarters of the height.
			// For example, width 300, height 40 and progress 1 of 100 give a 3 px fill, under 4,
			// so it spans y 10 to 30.
			if (width * currentProgress / maxProgress < height / 10) {
				rect = new RectF(0, height / 4, width * currentProgress / maxProgress, height / 4 * 3);
			} else {
				rect = new RectF(0, 0, width * currentProgress / maxProgress, height);
			}
			paint.setColor(currentColor);
			canvas.drawRoundRect(rect, height / 4, height / 4, paint);
			break;
		case 1:
			// 背景弧
			paint.setColor(bgColor);
			paint.setStrokeWidth(bgStrokeWidth);
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
			// 进度
			paint.setColor(currentColor);
			paint.setStrokeWidth(progressStrokeWidth);
			// The sweep is the stored fraction times 270, so half progress draws 135 degrees.
			canvas.drawArc(arcBounds, startAngle, progress * sweepAngle, false, paint);
			break;
		default:
			break;
		}
	}

	/**
	 * 同时调用setCurrentProgress(long cur)方法使进度条发生改变
	 *
	 * @param max 最大值
	 */
	public void setMaxProgress(long max) {
		this.maxProgress = max;
		// Only the style-0 bar reflects a new maximum at once, since onDraw divides
		// currentProgress by maxProgress; the arc keeps the fraction from the last
		// setCurrentProgress.
		invalidate();
	}

	/**
	 * 设置当前进度值
	 */
	public void setCurrentProgress(long curProgress) {
		long drawProgress = 0;
		// Only the upper bound is clamped: 150 against a maximum of 100 stores 100 and a fraction
		// of 1.0.
		drawProgress = curProgress > maxProgress ? maxProgress : curProgress;
		currentProgress = drawProgress;
		progress = (float) drawProgress / maxProgress;

		if (useFullColor) {
			if (progress < 1) {
				currentColor = progressColor;
			} else {
				currentColor = fullColor;
			}
		} else {
			currentColor = progressColor;
		}

		if (progressListener != null) {
			// The listener receives the chosen color as its state argument, along with the
			// fraction.
			progressListener.getState(currentColor, progress);
		}
		invalidate();
	}
}
