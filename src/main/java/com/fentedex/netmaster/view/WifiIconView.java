/*
 * Draws a signal-strength icon entirely in onDraw from three inputs: level, style and an optional
 * width. Each setter clamps or converts its value and calls invalidate, so the next draw uses it.
 * The fan is a filled wedge plus three stroked arcs that share one centre, and the lock is drawn
 * last over the lower right. Size, density and paint come from BaseView. The single paint is
 * reconfigured before every shape, because its style and stroke width carry over between calls.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.aza2.netmaster.R;

/**
 * Wi-Fi signal fan: a wedge and three arcs opening upwards from the bottom centre. The signal level
 * in percent lights a share of them, counted from the centre. Style 3, a secured network whose
 * password is not known, adds a lock at the lower right.
 */
public class WifiIconView extends BaseView {
    /**
     * The wedge counts as one of the four steps; changing this changes both the ring spacing and
     * how many percent each step lights.
     */
    private static final int ARC_COUNT = 4;

    private int level = 0;
    private int style = 1;
    /**
     * Icon width in pixels, or 0 to fit the view.
     */
    private float iconWidth = 0f;
    private int litColor;
    private int dimColor;
    private RectF arcRect = new RectF();
    private RectF lockRect = new RectF();

    public WifiIconView(Context context) {
        super(context);
        initColors();
    }

    public WifiIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public WifiIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    private void initColors() {
        litColor = getResources().getColor(R.color.button_green_color);
        dimColor = getResources().getColor(R.color.gray);
    }

    /**
     * Signal level from 0 to 100.
     */
    public void setLevel(int level) {
        // Out-of-range input is clamped, so 120 draws as 100 and -5 draws as 0.
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    /**
     * 1 saved network, 2 open network, 3 secured network without a known password.
     */
    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    /**
     * Width of the drawn icon in dp; the icon stays centred in the view.
     */
    public void setWidth(int width) {
        // Stored in pixels; onDraw still shrinks the icon to the view's smaller side when the view
        // is smaller than this width.
        iconWidth = width * density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(measuredWidth, measuredHeight);
        if (iconWidth > 0) {
            size = Math.min(size, iconWidth);
        }
        float centerX = measuredWidth / 2f;
        // The fan's centre sits at the bottom of a square of the icon size, centred in the view.
        float centerY = (measuredHeight + size) / 2f;
        float step = size / ARC_COUNT;
        // 1% to 25% lights the wedge only, 76% and more lights everything.
        int litCount = (int) Math.ceil(level * ARC_COUNT / 100f);

        for (int i = 0; i < ARC_COUNT; i++) {
            float radius = step * (i + 1);
            paint.setColor(i < litCount ? litColor : dimColor);
            if (i == 0) {
                paint.setStyle(Paint.Style.FILL);
                arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                // Angles run clockwise from the right, so 225 to 315 degrees is the upward
                // quarter; useCenter true closes it into a wedge.
                canvas.drawArc(arcRect, 225, 90, true, paint);
            } else {
                // Each arc is drawn in the outer half of its ring, leaving a gap inside it.
                float strokeWidth = step / 2;
                // Example with step 25: the second ring has radius 50, stroke 12.5 and path radius
                // 43.75, so the line covers 37.5 to 50.
                float arcRadius = radius - strokeWidth / 2;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                arcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
                canvas.drawArc(arcRect, 225, 90, false, paint);
            }
        }

        if (style == 3) {
            // The lock's lower right corner sits at the fan's bottom right, and the lock is a
            // third of the icon size.
            drawLock(canvas, centerX + size / 2, centerY, size / 3);
        }
    }

    /**
     * A lock of the given size with its lower right corner at (right, bottom).
     */
    private void drawLock(Canvas canvas, float right, float bottom, float lockSize) {
        float bodyHeight = lockSize * 0.55f;
        // The lock is always drawn in the dim colour, whatever the level.
        paint.setColor(dimColor);
        paint.setStyle(Paint.Style.FILL);
        lockRect.set(right - lockSize, bottom - bodyHeight, right, bottom);
        canvas.drawRect(lockRect, paint);

        float shackleWidth = lockSize * 0.6f;
        float shackleLeft = right - lockSize + (lockSize - shackleWidth) / 2;
        float strokeWidth = lockSize * 0.12f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The shackle is the top half of an oval centred on the body's top edge.
        float bodyTop = bottom - bodyHeight;
        float shackleTop = bottom - lockSize + strokeWidth / 2;
        // Example with lockSize 30: the body is 16.5 high, the stroke 3.6, and the shackle 18 wide
        // and inset 6 from the body's left. Its oval runs from 28.2 to 4.8 above the bottom,
        // symmetric about the body's top at 16.5.
        lockRect.set(shackleLeft, shackleTop, shackleLeft + shackleWidth, 2 * bodyTop - shackleTop);
        canvas.drawArc(lockRect, 180, 180, false, paint);
    }
}
