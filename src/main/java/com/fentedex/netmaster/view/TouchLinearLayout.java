package com.fentedex.netmaster.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * While pressed, dims to half alpha and shrinks to 90%. It restores on release or when the finger
 * leaves the bounds.
 */
public class TouchLinearLayout extends LinearLayout {

    float currentAlpha;

    public void setOnClickListener(final View.OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    float width;
    float height;

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() and getHeight() come from the last layout, so they read 0 before the first
        // one.
        width = getWidth();
        height = getHeight();
    }

    protected TouchLinearLayout() {
        super(null);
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
        // The guard keeps repeated calls cheap, since every MOVE outside the bounds calls onUp
        // again.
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
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onUp();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float x = event.getX();
            float y = event.getY();
            // The edges themselves count as outside.
            if (x <= 0 || x >= width || y <= 0 || y >= height) {
                onUp();
            }
        }

        // The event always reaches LinearLayout, so click handling still runs.
        return super.onTouchEvent(event);
    }

}
