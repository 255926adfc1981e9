/*
 * Fills the view with a repeating diagonal gradient, using the paint, measuredWidth and
 * measuredHeight it takes from BaseView. onMeasure sets the paint's stroke width to a tenth of the
 * measured width.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

public class FlashView extends BaseView {

    public FlashView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        paint.setStrokeWidth(measuredWidth/10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient line runs at 45° from (w/2 - h/2, 0) to (w/2 + h/2, h) and tiles with
        // REPEAT. Its 0xffffff stops are white with zero alpha and 0xffffffff is opaque white, so
        // a single opaque band fades to transparent on either side.
        LinearGradient linearGradient = new LinearGradient(measuredWidth / 2f - measuredHeight / 2f, 0, measuredWidth / 2f + measuredHeight / 2f, measuredHeight, new int[]{0xffffff, 0xffffff, 0xffffffff, 0xffffff, 0xffffff}, null, Shader.TileMode.REPEAT);

        paint.setShader(linearGradient);

        canvas.drawRect(new RectF(0, 0, measuredWidth, measuredHeight), paint);
    }
}
