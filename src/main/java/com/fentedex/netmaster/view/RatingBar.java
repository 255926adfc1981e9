/*
 * Draws a row of star drawables for a float rating and lets touch change it. initAttributes()
 * reads size, spacing, count, drawables, clickability, starting rating and step from XML.
 * onMeasure() sizes the row from those values, and onDraw() picks a filled, half or empty drawable
 * for each slot. onTouchEvent() turns the touch x into a rating, stores it and tells the listener,
 * while setStar() changes the rating from code without the listener.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentedex.netmaster.ResourceIds;

/**
 * Row of starCount star images: filled, half and empty drawables from the layout. When clickable,
 * touching a star sets the rating up to that star, rounded up to a whole or half star by the step
 * size.
 */
public class RatingBar extends View {

    public interface OnRatingChangeListener {
        public void onRatingChange(float ratingCount);
    }

    /**
     * The order matches the stepSize attribute's values: Half is 0 and Full is 1.
     */
    public enum StepSize {
        Half, Full
    }

    private int starCount = 5;
    private float starSize;
    private float starPadding;
    private Drawable starEmpty;
    private Drawable starFill;
    private Drawable starHalf;
    private float star = 0f;
    private StepSize stepSize = StepSize.Full;
    private OnRatingChangeListener onRatingChangeListener;

    public RatingBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // These defaults, 24 dp stars with 4 dp between them, apply when the view is built in code
        // or an attribute is absent.
        float density = getResources().getDisplayMetrics().density;
        starSize = 24 * density;
        starPadding = 4 * density;
        boolean clickable = true;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RatingBar, 0, 0);
            try {
                starSize = typedArray.getDimension(ResourceIds.Styleable.RatingBar_starImageSize, starSize);
                starPadding = typedArray.getDimension(ResourceIds.Styleable.RatingBar_starPadding, starPadding);
                starCount = typedArray.getInteger(ResourceIds.Styleable.RatingBar_starCount, starCount);
                starEmpty = typedArray.getDrawable(ResourceIds.Styleable.RatingBar_starEmpty);
                starFill = typedArray.getDrawable(ResourceIds.Styleable.RatingBar_starFill);
                starHalf = typedArray.getDrawable(ResourceIds.Styleable.RatingBar_starHalf);
                clickable = typedArray.getBoolean(ResourceIds.Styleable.RatingBar_clickable, clickable);
                // The starting rating from XML is taken as is, without the clamping that setStar()
                // applies.
                star = typedArray.getFloat(ResourceIds.Styleable.RatingBar_starStep, star);
                // The stored enum ordinal picks the StepSize, with Full as the default.
                stepSize = StepSize.values()[typedArray.getInt(ResourceIds.Styleable.RatingBar_stepSize, StepSize.Full.ordinal())];
            } finally {
                typedArray.recycle();
            }
        }
        // onTouchEvent() checks this clickable flag, so a bar that isn't clickable only displays
        // the rating.
        setClickable(clickable);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.onRatingChangeListener = listener;
    }

    public void setStepSize(StepSize stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Sets the shown rating, clamped to 0..starCount. The listener is not called.
     */
    public void setStar(float star) {
        this.star = Math.max(0f, Math.min(starCount, star));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 1 with 5 stars and no padding: 5 * 24 + 4 * 4 = 136 px wide and 24 px
        // high; resolveSize lets the parent's spec cap or override these values.
        int width = (int) (starCount * starSize + (starCount - 1) * starPadding) + getPaddingLeft() + getPaddingRight();
        int height = (int) starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = getPaddingTop();
        for (int i = 0; i < starCount; i++) {
            Drawable drawable;
            // With a rating of 2.5, slots 0 and 1 are filled, slot 2 is half and slots 3 and 4 are
            // empty; any fraction, such as 2.2, also shows a half star.
            if (star >= i + 1) {
                drawable = starFill;
            } else if (star > i) {
                drawable = starHalf;
            } else {
                drawable = starEmpty;
            }
            // A drawable not given in the layout leaves its slot blank.
            if (drawable != null) {
                int left = (int) (getPaddingLeft() + i * (starSize + starPadding));
                drawable.setBounds(left, top, (int) (left + starSize), (int) (top + starSize));
                drawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to the parent.
        if (!isClickable()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The part of a star slot covered by the touch, e.g. 1.3 slots is star 2 when
                // stepping by full stars and 1.5 when stepping by halves.
                float slots = (event.getX() - getPaddingLeft()) / (starSize + starPadding);
                // Each slot is one star plus one gap wide, and ceil rounds up, so touching
                // anywhere past the start of a step selects that step; touches left of the first
                // star give 0 or less, which is clamped below.
                float rating = stepSize == StepSize.Half ? (float) Math.ceil(slots * 2) / 2f : (float) Math.ceil(slots);
                rating = Math.max(0f, Math.min(starCount, rating));
                // The listener runs only when the rating actually changes, so a drag calls it once
                // for each new step rather than for every move event.
                if (rating != star) {
                    star = rating;
                    invalidate();
                    if (onRatingChangeListener != null) {
                        onRatingChangeListener.onRatingChange(star);
                    }
                }
                // Consuming down, move and up keeps the rest of the gesture coming to this view,
                // which makes dragging work.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
