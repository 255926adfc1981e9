/*
 * Horizontal bar that fills its whole area with a background colour and then draws a progress
 * rectangle from the left edge, sized by currentProgress out of maxProgress. Both colours come
 * from the BatteryProgressBar styleable at construction, with resource colours as defaults.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;

public class BatteryProgressBar extends View {
    /**
     * 最大进度
     */
    private float maxProgress = 10000;

    /**
     * getProgress returns this fixed value, not currentProgress; getCurrentProgress returns the
     * value set by setProgress.
     */
    private float defaultProgress = 500;

    private float currentProgress = 0;
    private boolean showProgress = true;
    private final int backgroundColor;
    private final int progressColor;


    /**
     * Index 0 is the background colour and index 1 the progress colour.
     */
    public BatteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.BatteryProgressBar);
        backgroundColor = typedArray.getColor(0, getResources().getColor(R.color.progress_bg_default_color));
        progressColor = typedArray.getColor(1, getResources().getColor(R.color.progress_default_color));
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        RectF bg_rectF = new RectF(0F, 0F, width, height);
        Paint bg_paint = new Paint();
        bg_paint.setColor(backgroundColor);
        canvas.drawRect(bg_rectF, bg_paint);
        Paint progress_paint = new Paint();
        progress_paint.setColor(progressColor);
        // Example: width 200, progress 2500 and max 10000 give 50 px. Progress is not clamped, so
        // values above max fill the whole bar.
        RectF progress_rectF = new RectF(0F, 0F, width * currentProgress / maxProgress, height);
        canvas.drawRect(progress_rectF, progress_paint);
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * No invalidate here, so a new maximum shows on the next redraw, for example after
     * setProgress.
     */
    public void setMaxProgress(float max_progress) {
        this.maxProgress = max_progress;
    }

    public void setProgress(float progress) {
        this.currentProgress = progress;
        this.invalidate();
    }

    public float getProgress() {
        return defaultProgress;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

}
