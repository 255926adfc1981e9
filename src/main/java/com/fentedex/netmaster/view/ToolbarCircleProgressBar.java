/*
 * Draws a circular gauge: a 270-degree track at half alpha with the progress arc at full alpha on
 * top. Both arcs start at 135 degrees, so the gap sits at the bottom. setProgress turns a value
 * into a sweep and a colour. onMeasure sets the stroke and the arc bounds from the measured size
 * inherited from BaseView.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.aza2.netmaster.R;

public class ToolbarCircleProgressBar extends BaseView {

    /**
     * 最大进度
     */
    private float maxProgress = 100;
    private float diameter;
    private float strokeWidth;
    private float sweep = 0f;
    private int progressColor;
    RectF arcBounds;
    private int defaultColor = getResources().getColor(R.color.toolbar_icon_green);

    public ToolbarCircleProgressBar(Context c, AttributeSet attrs) {
        super(c, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float v) {
        // The sweep is proportional to 270 degrees, e.g. 50 of 100 gives 135. The colour switches
        // at 60% and at 90% of the maximum, so 75 takes the second colour.
        sweep = v / maxProgress * 270f;
        if (v < 0.6 * maxProgress) {
            progressColor = defaultColor;
        } else if (v < 0.9 * maxProgress) {
            progressColor = 0xfff5a623;
        } else {
            progressColor = 0xfff55223;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        diameter = measuredHeight > measuredWidth ? measuredWidth : measuredHeight;
        diameter -= strokeWidth;
        strokeWidth = measuredWidth / 12f;
        paint.setStrokeWidth(strokeWidth);
        // The bounds are a square with side diameter, centred in the view. For example, a 120x100
        // view with diameter 100 spans x 10..110 and y 0..100.
        arcBounds = new RectF((measuredWidth - diameter) / 2f, (measuredHeight - diameter) / 2f, (measuredWidth + diameter) / 2f, (measuredHeight + diameter) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(progressColor);
        // setAlpha replaces the alpha of the colour set just before it, so the track is a
        // half-transparent copy of the progress colour.
        paint.setAlpha(128);
        canvas.drawArc(arcBounds, 135, 270, false, paint);
        paint.setAlpha(255);
        canvas.drawArc(arcBounds, 135, sweep, false, paint);
    }

}
