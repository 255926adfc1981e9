/*
 * A LinearLayout with press feedback. On touch down it drops to half alpha and shrinks to 90%. On
 * up, on cancel, or when a move leaves its bounds, it restores full alpha and scale. onMeasure
 * caches the measured size for that bounds test. Every event is still passed to LinearLayout's own
 * handling, so click listeners keep working.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout {

    /**
     * Holds the alpha this class last set, so onUp restores the view only once per press.
     */
    float currentAlpha;

    public void setOnClickListener(final View.OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    float width;
    float height;

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getMeasuredWidth() and getMeasuredHeight() come from this measure pass, so they are set
        // before the first layout.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    protected TouchLinearLayout() {
        super(null);
    }

    public TouchLinearLayout(final Context context) {
        super(context);
    }

    public TouchLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void onDown() {
        currentAlpha = 0.5f;
        setAlpha(currentAlpha);
        setScaleX(0.9f);
        setScaleY(0.9f);
    }

    public void onUp() {
        if (currentAlpha != 1.0f) {
            currentAlpha = 1.0f;
            setAlpha(currentAlpha);
            setScaleX(1f);
            setScaleY(1f);
        }

    }

    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onDown();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            onUp();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float x = event.getX();
            float y = event.getY();
            // Coordinates are relative to this view, so a point exactly on an edge, at 0 or at the
            // full width or height, also counts as leaving.
            if (x <= 0 || x >= width || y <= 0 || y >= height) {
                onUp();
            }
        }

        // Passing every event on lets LinearLayout's normal click handling run after the visual
        // change.
        return super.onTouchEvent(event);
    }

}
