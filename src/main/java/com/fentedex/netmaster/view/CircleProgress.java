/*
 * Draws a plain stroked circle centred in the view. The constructors differ only in whether layout
 * attributes can override the stroke width, which initAttributes reads once and applies to the
 * shared paint.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fentedex.netmaster.ResourceIds;

/**
 * Ring whose stroke width comes from the circleProgressWidth attribute, 4 dp when not set.
 */
public class CircleProgress extends BaseView {
    private float strokeWidth;

    public CircleProgress(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The default is set first so it holds both when attrs is null and when the layout leaves
        // the attribute out, since getDimension returns it as the fallback.
        strokeWidth = 4 * density;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CircleProgress, 0, 0);
            try {
                strokeWidth = typedArray.getDimension(ResourceIds.Styleable.CircleProgress_circleProgressWidth, strokeWidth);
            } finally {
                // Recycling in finally releases the typed array even if reading the dimension
                // throws.
                typedArray.recycle();
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so the ring stays inside the view.
        float radius = (Math.min(measuredWidth, measuredHeight) - strokeWidth) / 2f;
        // For a 100 px square view with an 8 px stroke, the radius is 46, so the stroke spans 42
        // to 50 px from the centre.
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, radius, paint);
    }
}
