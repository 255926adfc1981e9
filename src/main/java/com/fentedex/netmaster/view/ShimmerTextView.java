/*
 * Sweeps a gradient highlight across the text while animating is on. onSizeChanged builds a
 * horizontal gradient one view-width wide and installs it as the text paint's shader. onDraw then
 * shifts the gradient right by a tenth of the width per frame and schedules the next frame 50 ms
 * later.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

public class ShimmerTextView extends CustomTextView {

    private int width;
    private Paint paint;
    private LinearGradient gradient;
    private Matrix gradientMatrix;
    private int offset;

    private boolean animating;

    public void setmAnimating(boolean mAnimating) {
        this.animating = mAnimating;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs once, the first time a positive measured width is seen; the assignment inside the
        // condition caches that width.
        if (width == 0 && (width = getMeasuredWidth()) > 0) {

            paint = getPaint();
            gradient = new LinearGradient(-width, 0, 0, 0,
                    new int[]{Color.WHITE, 0x33E9C341, Color.WHITE},
                       new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            gradientMatrix = new Matrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating && gradientMatrix != null) {
            offset += width / 10;
            if (offset > width * 2) {
                // This branch posts no redraw, so the sweep restarts only when something else
                // invalidates the view.
                offset = -width;
            } else {
                gradientMatrix.setTranslate(offset, 0);
                gradient.setLocalMatrix(gradientMatrix);

                postInvalidateDelayed(50);
            }
        }

    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
