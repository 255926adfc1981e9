/*
 * FrameLayout base that stores, for subclasses, the screen density and a white anti-aliased paint
 * at construction time, and the measured width and height after each measure pass.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BaseLayout extends FrameLayout {
    protected float measuredWidth;
    protected float measuredHeight;
    protected float density;
    protected Paint paint;

    public BaseLayout(Context context) {
        super(context);
        initDisplay(context);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisplay(context);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDisplay(context);
    }

    /**
     * density comes from the default display metrics, for example 2.0 on a 320 dpi screen.
     * Subclasses multiply dp values by it.
     */
    private void initDisplay(Context context) {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stored as floats after every measure pass. They are 0 until the first pass.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }
}
