/*
 * Holds three parallel lists, of values, weekday labels and today flags, which setTrafficData
 * rebuilds in display order and onDraw reads by index. onDraw scales every bar against the largest
 * value, reserves a strip at the bottom for the labels and picks each bar's alpha from its today
 * flag.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.fentedex.netmaster.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bar chart of daily traffic. Bar heights are relative to the largest value and each bar is
 * labelled with its weekday underneath. Today's bar is drawn solid, the others faint.
 */
public class HistogramView extends BaseView {
    private List<Long> values = new ArrayList<Long>();
    private List<String> labels = new ArrayList<String>();
    private List<Boolean> todayFlags = new ArrayList<Boolean>();
    private RectF barRect = new RectF();

    public HistogramView(Context context) {
        super(context);
        initPaint();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10 * density);
    }

    /**
     * values[i] is the traffic of the day days[i] days ago, newest first. The bars run oldest to
     * newest from left to right.
     */
    public void setTrafficData(List<Long> values, List<Integer> days) {
        this.values.clear();
        labels.clear();
        todayFlags.clear();
        // A null list leaves the chart empty, and lists of unequal length are cut to the shorter
        // one.
        if (values != null && days != null) {
            SimpleDateFormat weekFormat = new SimpleDateFormat("EEE", LocaleUtils.getLocale(getContext()));
            int count = Math.min(values.size(), days.size());
            // Walking from the last index to the first reverses the newest-first input: values 5,
            // 3, 8 for days 0, 1, 2 are drawn as 8, 3, 5, with today's 5 on the right.
            for (int i = count - 1; i >= 0; i--) {
                // Each label is the weekday of now minus days[i] days, in the locale from
                // LocaleUtils.
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_YEAR, -days.get(i));
                this.values.add(values.get(i));
                labels.add(weekFormat.format(day.getTime()));
                todayFlags.add(days.get(i) == 0);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = values.size();
        if (count == 0) {
            return;
        }
        long maxValue = 0;
        for (Long value : values) {
            maxValue = Math.max(maxValue, value);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float labelHeight = metrics.descent - metrics.ascent;
        // The labels take their font height plus a 4 dp gap at the bottom, and the bars grow up
        // from chartBottom.
        float chartBottom = measuredHeight - labelHeight - 4 * density;
        float slotWidth = measuredWidth / count;
        // Each bar takes half of its slot, centred in it.
        float barWidth = slotWidth / 2;
        float cornerRadius = 2 * density;

        for (int i = 0; i < count; i++) {
            float centerX = slotWidth * i + slotWidth / 2;
            // With values 8, 3, 5 and chartBottom at 100 px, the bars are 100, 37.5 and 62.5 px;
            // the maxValue check avoids dividing by zero on an all-zero chart.
            float barHeight = maxValue == 0 ? 0 : chartBottom * values.get(i) / maxValue;
            // A day without traffic still shows a thin base so the slot is visible.
            barHeight = Math.max(barHeight, density);
            paint.setAlpha(todayFlags.get(i) ? 0xff : 0x80);
            barRect.set(centerX - barWidth / 2, chartBottom - barHeight, centerX + barWidth / 2, chartBottom);
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint);
            // Putting the baseline one descent above the bottom keeps descenders inside the view.
            canvas.drawText(labels.get(i), centerX, measuredHeight - metrics.descent, paint);
        }
        // The alpha is reset so the shared paint leaves onDraw opaque.
        paint.setAlpha(0xff);
    }
}
