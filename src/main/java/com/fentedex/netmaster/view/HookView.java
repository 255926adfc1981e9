/*
 * Draws a status badge in three layers: an optional faint back circle, a filled inner circle, and
 * a white stroked hook or cross. Attributes are read once in initAttributes, and each setter
 * changes one field and invalidates. onDraw rebuilds the mark path every time from the measured
 * size, so every dimension scales with the view.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;

/**
 * Result mark: a hook (state true) or a cross (state false) in white on a filled circle. A faint
 * back circle of the full size lies behind it until hideCircle() or the goneBack attribute hides
 * it. The filled circle's radius is innerCircleRatio of the full radius.
 */
public class HookView extends BaseView {
    private boolean hookState = true;
    private boolean showBack = true;
    private float innerCircleRatio = 0.8f;
    private int circleColor;
    private Path markPath = new Path();

    public HookView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public HookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public HookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Set before the attributes, which have no colour entry, so every view starts with this
        // colour until setCircleColor is called.
        circleColor = getResources().getColor(R.color.button_green_color);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.HookView, 0, 0);
            try {
                // The attribute is inverted: goneBack true hides the back circle, and an absent
                // attribute leaves it shown.
                showBack = !typedArray.getBoolean(ResourceIds.Styleable.HookView_goneBack, false);
                innerCircleRatio = typedArray.getFloat(ResourceIds.Styleable.HookView_innerCircleRatio, innerCircleRatio);
                hookState = typedArray.getBoolean(ResourceIds.Styleable.HookView_hookState, true);
            } finally {
                typedArray.recycle();
            }
        }
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setState(boolean hook) {
        hookState = hook;
        invalidate();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void hideCircle() {
        showBack = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = measuredWidth / 2f;
        float centerY = measuredHeight / 2f;
        float radius = Math.min(measuredWidth, measuredHeight) / 2f;
        float innerRadius = radius * innerCircleRatio;

        paint.setStyle(Paint.Style.FILL);
        if (showBack) {
            paint.setColor(circleColor);
            paint.setAlpha(0x40);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
        // setColor also resets the alpha to the colour's own, undoing the 0x40 set for the back
        // circle.
        paint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);

        // The mark is laid out in units of the inner radius around the centre.
        markPath.reset();
        // With innerRadius 40, the hook runs from 18 px left of centre down to 4 px left and 14 px
        // below, then up to 20 px right and 12 px above.
        if (hookState) {
            markPath.moveTo(centerX - innerRadius * 0.45f, centerY);
            markPath.lineTo(centerX - innerRadius * 0.1f, centerY + innerRadius * 0.35f);
            markPath.lineTo(centerX + innerRadius * 0.5f, centerY - innerRadius * 0.3f);
        } else {
            // The cross is two separate strokes between the corners of a square 28 px wide at
            // innerRadius 40.
            float arm = innerRadius * 0.35f;
            markPath.moveTo(centerX - arm, centerY - arm);
            markPath.lineTo(centerX + arm, centerY + arm);
            markPath.moveTo(centerX + arm, centerY - arm);
            markPath.lineTo(centerX - arm, centerY + arm);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width scales too, 4.8 px at innerRadius 40, and the round caps and joins set
        // in initAttributes round off its ends.
        paint.setStrokeWidth(innerRadius * 0.12f);
        paint.setColor(Color.WHITE);
        canvas.drawPath(markPath, paint);
    }
}
