/*
 * Shows the current time above the current date as two white text views stacked vertically. Every
 * constructor funnels into initAttributes. It reads the style attributes, builds the formatters,
 * adds both views, sizes them by screen density and fills them once via updateTime. The text does
 * not refresh on its own: callers call updateTime to show the current clock, and setScale to
 * resize relative to the base sizes.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;
import com.fentedex.netmaster.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenDateView extends LinearLayout {
    private TextView timeText;
    private TextView dateText;
    private int dateStyle = 0;
    private int datePadding = 0;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public ScreenDateView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ScreenDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScreenDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScreenDateView);
        try {
            // Index 0 selects the date pattern (0 means the full pattern, any other value the
            // short one); index 1 is a left padding in pixels for the date line.
            dateStyle = typedArray.getInt(0, 0);
            datePadding = typedArray.getDimensionPixelSize(1, 0);
        } finally {
            typedArray.recycle();
        }

        // Has to follow the attribute read, because initFormats picks the date pattern from
        // dateStyle.
        initFormats(context);

        setOrientation(LinearLayout.VERTICAL);
        timeText = new CustomTextView(context);
        timeText.setTextColor(Color.WHITE);
        addView(timeText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        dateText = new CustomTextView(context);
        dateText.setTextColor(Color.WHITE);
        dateText.setPadding(datePadding, 0, 0, 0);
        addView(dateText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dateText.getLayoutParams();
        // The negative margin pulls the date line up by dp6 so it sits close under the large time
        // text.
        lp.topMargin = -context.getResources().getDimensionPixelSize(R.dimen.dp6);

        boolean isSmallScreen = context.getResources().getDisplayMetrics().densityDpi < 320;
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isSmallScreen ? 64 : 72);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isSmallScreen ? 13 : 14);

        updateTime();
    }

    /**
     * Rescales from the base sizes rather than the current ones, so repeated calls don't compound.
     * For example, scale 0.5 on a screen of 320 dpi or more gives 36 dip time text, 7 dip date
     * text and half the negative margin.
     */
    public void setScale(float scale) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dateText.getLayoutParams();
        Resources resources = getResources();
        lp.topMargin = (int) (-resources.getDimensionPixelSize(R.dimen.dp6) * scale);

        boolean isSmallScreen = resources.getDisplayMetrics().densityDpi < 320;
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (isSmallScreen ? 64 : 72) * scale);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (isSmallScreen ? 13 : 14) * scale);
    }

    public void updateTime() {
        Date date = new Date(System.currentTimeMillis());
        timeText.setText(timeFormat.format(date));
        dateText.setText(dateFormat.format(date));
    }

    private void initFormats(Context context) {
        Locale locale = LocaleUtils.getLocale(context);
        // Hours and minutes on a 24-hour clock, formatted with the locale from LocaleUtils.
        timeFormat = new SimpleDateFormat("HH:mm", locale);
        dateFormat = new SimpleDateFormat(context.getString(dateStyle == 0 ? R.string.screenlock_date : R.string.screenlock_date_short), locale);
    }
}
