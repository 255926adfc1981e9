/*
 * Shows its text turned by 90 degrees. onMeasure swaps the width and height specs and then swaps
 * the result back, setFrame swaps the frame's extents, and draw rotates the canvas before the
 * normal text drawing. A bottom vertical gravity from XML selects counter-clockwise rotation and
 * is rewritten to top. Any other gravity turns the text clockwise.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;

public class VerticalTextView extends CustomTextView {

    /**
     * 文字旋转的方向
     */
    boolean rotateClockwise;

    public VerticalTextView(final Context context) {
        super(context);
    }

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The text is measured as if laid out horizontally in the swapped space, and then its size
        // is reported swapped. For example, text measuring 200x40 is reported as 40 wide and 200
        // tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // 交换right和bottom的位置，因为Text View要被旋转
        return super.setFrame(l, t, b - t + l, r - l + t);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (rotateClockwise) {
            // The translate comes before the rotate so the rotated content lands back inside the
            // view's bounds.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        // The clip is set in the rotated coordinates. REPLACE discards any earlier clip on the
        // canvas.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }

}
