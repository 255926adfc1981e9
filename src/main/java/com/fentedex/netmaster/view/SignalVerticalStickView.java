/*
 * Draws a filled vertical bar with semicircular ends, in a color read from the layout attributes
 * and white by default. onDraw rebuilds the shape from the current size on every draw. It paints a
 * top half-disc, then a rectangle between the cap centres, then a bottom half-disc.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fentedex.netmaster.ResourceIds;

/**
 * 两端为半圆的竖条控件
 */
public class SignalVerticalStickView extends View {

    private float viewSize;
    private float viewHeight;
    private int color = Color.WHITE;
    Paint paint = new Paint();

    public SignalVerticalStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleable.SignalVerticalStickView, 0, 0);
            try {
                color = a.getColor(0, Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        }
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewSize = getWidth();
        // The width is rounded down to an even value so both caps share one centre line: width 7
        // gives padding 3 and diameter 6.
        int padding = (int) (viewSize / 2f);
        viewSize = padding * 2;
        viewHeight = getHeight();
        // A height below the diameter would make the caps overlap, so the height is raised to at
        // least one full circle.
        if (viewHeight < viewSize) {
            viewHeight = viewSize;
        }
        int rectHeight = (int) (viewHeight - viewSize);

        RectF oval = new RectF();
        oval.set(0, 0, viewSize, viewSize);
        canvas.drawArc(oval, 180, 180, true, paint);

        if (rectHeight > 0) {
            // For example, width 10 and height 40 give caps in rows 0–10 and 30–40, with the
            // rectangle from 5 to 35 covering their flat sides.
            Rect rect = new Rect(0, padding, (int) viewSize, (int) (viewHeight - padding));
            canvas.drawRect(rect, paint);
        }

        oval.set(0, viewHeight - viewSize, viewSize, viewHeight);
        canvas.drawArc(oval, 0, 180, true, paint);
    }
}
