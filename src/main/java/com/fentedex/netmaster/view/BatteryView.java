/*
 * Draws a battery icon centred in the view: a filled level shape under a white outline of a body
 * 1.2*size wide and 2*size tall, with a cap half as wide that rises 0.2*size above the body. The
 * fill colour is chosen by the thresholds 10 and 30 percent. The fill stays inside the body below
 * 80 percent and reaches into the cap from 80 upward.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class BatteryView extends BaseView {
	private int percent;
	private int iconSize;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// iconSize is half the height minus one dp. For example, 100 px at density 2 gives 48.
		iconSize = (int) (measuredHeight / 2 - density);
	}

	public void setPercent(int percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Up to 10 percent gets the first colour, 11 to 30 the second, and everything above that
		// the third.
		if (percent <= 10) {
			paint.setColor(0xFFF55223);
		} else if (percent <= 30) {
			paint.setColor(0xFFF5A623);
		} else {
			paint.setColor(0xFF7ED321);
		}
		paint.setStyle(Paint.Style.FILL);
		int size = iconSize;
		// Body-only fill whose height is 2*size*percent/100 in integer arithmetic. For size 48 and
		// percent 79, that is 7584/100 = 75 px from the bottom.
		if (percent < 80) {
			Path p2 = new Path();
			p2.moveTo(measuredWidth / 2 - size * 0.6F, measuredHeight / 2 + size);
			p2.lineTo(measuredWidth / 2 + size * 0.6F, measuredHeight / 2 + size);
			p2.lineTo(measuredWidth / 2 + size * 0.6F, measuredHeight / 2 + size - 2 * size * percent / 100);
			p2.lineTo(measuredWidth / 2 - size * 0.6F, measuredHeight / 2 + size - 2 * size * percent / 100);
			p2.close();
			canvas.drawPath(p2, paint);
		} else {
			Path p2 = new Path();
			p2.moveTo(measuredWidth / 2 - size * 0.6F, measuredHeight / 2 + size);
			p2.lineTo(measuredWidth / 2 + size * 0.6F, measuredHeight / 2 + size);
			p2.lineTo(measuredWidth / 2 + size * 0.6F, measuredHeight / 2 - size * 4 / 5);
			p2.lineTo(measuredWidth / 2 + size * 0.6F / 2, measuredHeight / 2 - size * 4 / 5);
			p2.lineTo(measuredWidth / 2 + size * 0.6F / 2, measuredHeight / 2 - size + (1 - percent / 100F) * size);
			p2.lineTo(measuredWidth / 2 - size * 0.6F / 2, measuredHeight / 2 - size + (1 - percent / 100F) * size);
			p2.lineTo(measuredWidth / 2 - size * 0.6F / 2, measuredHeight / 2 - size * 4 / 5);
			p2.lineTo(measuredWidth / 2 - size * 0.6F, measuredHeight / 2 - size * 4 / 5);
			p2.close();
			canvas.drawPath(p2, paint);
		}

		// White outline one dp wide, drawn over the fill.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(density);

		Path p = new Path();
		p.moveTo(measuredWidth / 2 - iconSize * 0.6F, measuredHeight / 2 + iconSize);
		p.lineTo(measuredWidth / 2 + iconSize * 0.6F, measuredHeight / 2 + iconSize);
		p.lineTo(measuredWidth / 2 + iconSize * 0.6F, measuredHeight / 2 - iconSize * 4 / 5);
		p.lineTo(measuredWidth / 2 + iconSize * 0.6F / 2, measuredHeight / 2 - iconSize * 4 / 5);
		p.lineTo(measuredWidth / 2 + iconSize * 0.6F / 2, measuredHeight / 2 - iconSize);
		p.lineTo(measuredWidth / 2 - iconSize * 0.6F / 2, measuredHeight / 2 - iconSize);
		p.lineTo(measuredWidth / 2 - iconSize * 0.6F / 2, measuredHeight / 2 - iconSize * 4 / 5);
		p.lineTo(measuredWidth / 2 - iconSize * 0.6F, measuredHeight / 2 - iconSize * 4 / 5);
		p.close();
		canvas.drawPath(p, paint);
	}

	/**
	 * The only constructor, so the view is built from XML or with an AttributeSet.
	 */
	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
