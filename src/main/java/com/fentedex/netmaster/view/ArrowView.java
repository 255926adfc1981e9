/*
 * Draws two stacked downward chevrons, centred and stroked. onMeasure sizes the chevrons from the
 * smaller usable side and rebuilds both paths, and onDraw only strokes the paths built there.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ArrowView extends View {
	Path chevronTop;
	Path chevronBottom;
	private float viewWidth;
	private float viewHeight;
	float arrowSize;
	private Paint paintTop;
	private Paint paintBottom;

	/**
	 * The only constructor. Both paints stroke and keep the Paint default colour.
	 */
	public ArrowView(Context context) {
		super(context);
		paintTop = new Paint();
		paintTop.setStyle(Paint.Style.STROKE);
		paintBottom = new Paint();
		paintBottom.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// arrowSize is 17/20 of the limiting side. A 100×200 view gives 142 < 200, so the size is
		// 100/20*17 = 85. A 100×100 view gives 142 > 100, so the height is used, again giving 85.
		if (viewWidth * 1.42f > viewHeight) {
			arrowSize = viewHeight / 20 * 17;
		} else {
			arrowSize = viewWidth / 20 * 17;
		}

		// The stroke is a tenth of the arrow size, for example 8.5 px for 85.
		paintTop.setStrokeWidth(arrowSize / 10);
		paintBottom.setStrokeWidth(arrowSize / 10);

		chevronTop = new Path();
		// The top chevron's tip sits at the centre, with its arms rising arrowSize/2. The bottom
		// chevron's arms start at centre height and its tip is arrowSize/2 below.
		chevronTop.moveTo(viewWidth / 2 - arrowSize / 2, viewHeight / 2 - arrowSize / 2);
		chevronTop.lineTo(viewWidth / 2, viewHeight / 2);
		chevronTop.lineTo(viewWidth / 2 + arrowSize / 2, viewHeight / 2 - arrowSize / 2);

		chevronBottom = new Path();
		chevronBottom.moveTo(viewWidth / 2 - arrowSize / 2, viewHeight / 2);
		chevronBottom.lineTo(viewWidth / 2, viewHeight / 2 + arrowSize / 2);
		chevronBottom.lineTo(viewWidth / 2 + arrowSize / 2, viewHeight / 2);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// The paths exist only after a measure pass.
		canvas.drawPath(chevronTop, paintTop);
		canvas.drawPath(chevronBottom, paintBottom);
	}
}
