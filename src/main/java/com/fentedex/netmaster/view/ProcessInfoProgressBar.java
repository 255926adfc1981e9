/*
 * Draws a vertical meter of rounded horizontal bars stacked from the bottom edge up. It lights as
 * many bars as the last speed passed to setCurrentSpeed covers of maxSpeed. The constructor fixes
 * the bar count, gap and full-scale speed and builds the two paints, and setCurrentSpeed stores
 * the value and invalidates. onDraw derives each bar's geometry from the measured height and
 * width, so the bars scale with the view, and it gathers lit and unlit bars into two paths that
 * are each painted once.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;

public class ProcessInfoProgressBar extends View {
    /**
     * Full-scale speed; currentSpeed is read in the same unit.
     */
    private long maxSpeed;
    private int segmentCount;
    /**
     * Height of each gap as a fraction of one bar's thickness.
     */
    private float gapRatio;

    private Paint fillPaint;
    private Paint emptyPaint;

    /**
     * Last value from setCurrentSpeed; it starts at zero, so every bar is unlit until that method
     * is called.
     */
    private long currentSpeed;

    public ProcessInfoProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Five segments with gaps a quarter segment high; the bar is full at 1 MB/s. The empty
     * segments take the processInfo_bgColor attribute.
     */
    public ProcessInfoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxSpeed = 1024 * 1024;
        segmentCount = 5;
        gapRatio = 0.25f;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ProcessInfoProgressBar);
        int bgColor = typedArray.getColor(ResourceIds.Styleable.ProcessInfoProgressBar_processInfo_bgColor,
                getResources().getColor(R.color.progress_bg_default_color));
        // The color is read before recycling, because the TypedArray must not be used after this
        // call.
        typedArray.recycle();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(getResources().getColor(R.color.process_info_green));
        emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setColor(bgColor);
    }

    public void setCurrentSpeed(long speed) {
        currentSpeed = speed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path fillPath = new Path();
        Path emptyPath = new Path();

        // Despite its name this is each bar's thickness: the height holds segmentCount bars plus
        // segmentCount - 1 gaps, so height 120 with 5 bars and ratio 0.25 gives 120 / 6 = 20,
        // making bars 20 px with 5 px gaps.
        float segmentWidth = getMeasuredHeight() / (segmentCount + (segmentCount - 1) * gapRatio);
        // The cast truncates, so 512 KB/s against 1 MB/s gives 0.5 * 5 = 2.5 and 2 lit bars; any
        // speed at or above maxSpeed lights every bar.
        int fillCount = (int) ((currentSpeed * 1.0f / maxSpeed) * segmentCount);

        for (int i = 0; i < segmentCount; i++) {
            if (i < fillCount) {
                // Bar i sits i * (1 + gapRatio) * segmentWidth above the bottom, so i = 0 is the
                // lowest bar; the rectangle is inset by half a thickness on each side to leave
                // room for the half-circle caps.
                fillPath.moveTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                fillPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                fillPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth);
                fillPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth);
                fillPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                // The two arcs add semicircular end caps, 90 to 270 degrees on the left square and
                // -90 to 90 on the right, and forceMoveTo starts each arc as its own contour.
                fillPath.arcTo(new RectF(0, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth, segmentWidth, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth), 90, 180, true);
                fillPath.arcTo(new RectF(getMeasuredWidth() - segmentWidth, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth, getMeasuredWidth(), getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth), -90, 180, true);
            } else {
                emptyPath.moveTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                emptyPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                emptyPath.lineTo(getMeasuredWidth() - segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth);
                emptyPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth);
                emptyPath.lineTo(segmentWidth / 2, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth);
                emptyPath.arcTo(new RectF(0, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth, segmentWidth, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth), 90, 180, true);
                emptyPath.arcTo(new RectF(getMeasuredWidth() - segmentWidth, getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth - segmentWidth, getMeasuredWidth(), getMeasuredHeight() - i * (1 + gapRatio) * segmentWidth), -90, 180, true);
            }
        }
        fillPath.close();
        // The two paths cover different bars, so the order of these draws does not change which
        // color a bar gets.
        canvas.drawPath(fillPath, fillPaint);
        emptyPath.close();
        canvas.drawPath(emptyPath, emptyPaint);
    }
}
