/*
 * Paints a fixed backdrop of three concentric translucent white rings centred in the view. Every
 * stroke width and radius is multiplied by screen density, so the rings keep the same physical
 * size on any display. The single paint is built in the constructor and recoloured and re-stroked
 * before each ring.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpeedBoostBackGroundView extends View {

    private Paint paint;
    private float width, height, scale;

    public SpeedBoostBackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
        super.onDraw(canvas);
        // The stroke is centred on the radius, so this 32-unit band spans 80 to 112 (times
        // density). The 2-unit line at 80 and the 24-unit band from 56 to 80 that follow sit
        // inside it.
        paint.setStrokeWidth(32 * scale);
        paint.setColor(0x15ffffff);
        canvas.drawCircle((width) / 2, (height) / 2, 48 * 2 * scale,
                paint);
        paint.setStrokeWidth(2 * scale);
        paint.setColor(0x60ffffff);
        canvas.drawCircle((width) / 2, (height) / 2, 40 * 2 * scale,
                paint);
        paint.setStrokeWidth(24 * scale);
        paint.setColor(0x40ffffff);
        canvas.drawCircle((width) / 2, (height) / 2, 34 * 2 * scale,
                paint);
    }

}
