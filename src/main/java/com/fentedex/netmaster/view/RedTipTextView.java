/*
 * Paints a red dot in the top-right corner, over the text drawn by CustomTextView, after
 * setShowRedTip(true) has been called.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class RedTipTextView extends CustomTextView {
    private boolean showRedTip = false;
    Paint paint;

    private float density;

    public RedTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics output = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(output);
        // Screen density converts the dp sizes used in onDraw into pixels.
        density = output.density;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setShowRedTip(boolean show) {

        showRedTip = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showRedTip) {
            paint.setColor(Color.RED);
            // The center sits 5 dp in from the right and top edges with a 4 dp radius; with
            // density 3 on a view 90 px wide, that is (75, 15) with a 12 px radius.
            canvas.drawCircle(getWidth() - 5 * density, 5 * density, 4 * density, paint);
        }
    }
}
