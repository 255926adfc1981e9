/*
 * Draws a Wi-Fi signal icon as arcCount nested arcs inside a square as wide as the view, the
 * innermost being a filled wedge. Both onMeasure and onDraw rebuild the arc rectangles from the
 * width. onDraw then colors arcs from the wedge outward in fillColor according to level, and the
 * rest in backColor. The color and level setters redraw the view.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class WifiView extends View {
    private final int baseSize = 80;
    private int level = 0;
    private int arcCount = 4;
    private int backColor = Color.GRAY;
    private int fillColor = Color.GREEN;
    /**
     * Bounding rects of the arcs, with index 0 outermost; the last index is the smallest and holds
     * the wedge.
     */
    RectF[] arcs;
    Paint paint = new Paint();
    private float width, height;

    public WifiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setAntiAlias(true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        arcs = new RectF[arcCount];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth can still be 0 during the first measure; width then stays 0 and onDraw tries
        // again.
        if (width == 0)
            width = getWidth();
        height = width;
        for (int i = 0; i < arcCount; i++) {
            if (i != arcCount - 1) {
                // Each rect is inset by width*i/(2*arcCount) on every side, plus a further
                // width/arcCount/8 for stroked arcs. With width 80 and 4 arcs, arc 0 spans 2.5 to
                // 77.5, arc 1 spans 12.5 to 67.5, and the last wedge spans 30 to 50.
                arcs[i] = new RectF((width * i) / ((float)arcCount*2+0) + width/arcCount/8
                        , (height*i) / ((float)arcCount*2+0) +  width/arcCount/8
                        , (width*(arcCount*2-i)) / ((float) (arcCount*2+0)) -  width/arcCount/8
                        ,(height* (arcCount*2-i)) / ((float) (arcCount*2+0)) -  width/arcCount/8);
            } else {
                arcs[i] = new RectF((width * i) / ((float)arcCount*2+0)
                        , (height*i) / ((float)arcCount*2+0)
                        , (width*(arcCount*2-i)) / ((float) (arcCount*2+0))
                        ,(height* (arcCount*2-i)) / ((float) (arcCount*2+0)));
            }
            // The stroke is a quarter of one arc step: 80/4/4 = 5 in the example.
            paint.setStrokeWidth(width/arcCount/4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width == 0)
            width = getWidth();
        height = width;
        for (int j = 0; j < arcCount; j++) {
            if (j != arcCount - 1) {
                arcs[j] = new RectF((width * j) / ((float)arcCount*2+0) + width/arcCount/8
                        , (height*j) / ((float)arcCount*2+0) +  width/arcCount/8
                        , (width*(arcCount*2-j)) / ((float) (arcCount*2+0)) -  width/arcCount/8
                        ,(height* (arcCount*2-j)) / ((float) (arcCount*2+0)) -  width/arcCount/8);
            } else {
                arcs[j] = new RectF((width * j) / ((float)arcCount*2+0)
                        , (height*j) / ((float)arcCount*2+0)
                        , (width*(arcCount*2-j)) / ((float) (arcCount*2+0))
                        ,(height* (arcCount*2-j)) / ((float) (arcCount*2+0)));
            }
            paint.setStrokeWidth(width/arcCount/4);
        }
        // The outer loop only matches when level is from 0 to arcCount; any other level draws
        // nothing.
        for (int i = 0; i <= arcCount; i++) {
            if (i == level) {
                for (int k = 0; k < arcCount; k++) {
                    boolean isFull = false;
                    if(k != arcCount -1){
                        paint.setStyle(Paint.Style.STROKE);
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        isFull = true;
                    }

                    // Arc k takes fillColor when k > arcCount - level - 1, counting from the wedge
                    // outward: with 4 arcs and level 2, arcs 2 and 3 are filled and arcs 0 and 1
                    // use backColor; level 0 fills none and level 4 fills all.
                    if (k > arcCount - i - 1) {
                        paint.setColor(fillColor);
                    } else {
                        paint.setColor(backColor);
                    }
                    // Angles run clockwise from 3 o'clock, so 230 to 310 degrees is an 80-degree
                    // slice centered straight up; the wedge passes true to draw a filled sector to
                    // the center.
                    canvas.drawArc(arcs[k], 230.0F, 80.0F, isFull, paint);
                }
            }
        }
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setBackColor(int color) {
        backColor = color;
        invalidate();
    }

    /**
     * The new count takes effect at the next measure or draw, since no redraw is requested here.
     */
    public void setNUMBER(int number) {
        arcCount = number;
        // the arc array must hold one rect per arc
        if (number > arcs.length) {
            arcs = new RectF[number];
        }
    }

    public void setState(int level) {
        this.level = level;
        invalidate();
    }
}
