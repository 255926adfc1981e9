/*
 * Shows a battery level as two progress bars from an inflated layout plus a percentage label. All
 * three constructors run initView, which finds the bars, appends a spacer and the label, and loads
 * the suffix and locale. It then draws the initial full level through setBattry. setBattry splits
 * a 0–1 level across the bars: above 20 percent it fills the main bar and spills anything past 90
 * into the second bar; at 20 or below it shows the level as the main bar's secondary progress.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.LocaleUtils;

import java.util.Locale;

public class ScreenBattryView extends LinearLayout {
    private ProgressBar primaryProgress;
    private ProgressBar secondaryProgress;
    private TextView percentText;
    private String percentSuffix;
    private Locale locale;
    /**
     * Level as a fraction; 1.0 means 100 percent, which is what the view shows until setBattry is
     * called.
     */
    private float batteryLevel = 1.0f;

    public ScreenBattryView(Context context) {
        super(context);
        initView(context);
    }

    public ScreenBattryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScreenBattryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    // init layout
    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_battry, this);

        primaryProgress = (ProgressBar) findViewById(R.id.progressbar);
        secondaryProgress = (ProgressBar) findViewById(R.id.progressbar_second);

        // spacer & percentage text
        addView(new View(context), new LayoutParams(DisplayUtils.dp2Px(4), 0));
        percentText = new CustomTextView(context);
        boolean isSmallScreen = context.getResources().getDisplayMetrics().densityDpi < 320;
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isSmallScreen ? 12 : 14);
        percentText.setTextColor(Color.WHITE);
        percentText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); //sans-serif-light
        percentText.setGravity(Gravity.CENTER_VERTICAL);
        addView(percentText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        percentSuffix = context.getString(R.string.percent);

        locale = LocaleUtils.getLocale(getContext());
        // Must run last, because setBattry reads percentText, locale and percentSuffix, all set
        // above.
        setBattry(batteryLevel);
    }

    public void setBattry(float batteryLevel) {
        this.batteryLevel = batteryLevel;

        int percentage = (int) (batteryLevel * 100);
        // The label uses the unclamped value, so a level of 1.2 reads 120 followed by the suffix;
        // the clamping below only affects the bars.
        percentText.setText(String.format(locale, "%d", percentage) + percentSuffix);

        if (percentage > 100) {
            percentage = 100;
        }

        if (percentage < 0) {
            percentage = 0;
        }

        // When battery level is not greater than 20, show it as secondary progress
        int secondaryProgress = 0;
        if (percentage > 20) {
            // When battery level is greater than 90, set secondary progress to other part
            if (percentage > 90) {
                // For example, a level of 0.95 gives 95: the main bar shows 95 and the second bar
                // shows 5.
                secondaryProgress = percentage - 90;
            }
            this.primaryProgress.setSecondaryProgress(0);
            this.primaryProgress.setProgress(percentage);
            this.secondaryProgress.setProgress(secondaryProgress);
        } else {
            // For example, a level of 0.15 gives 15, drawn as secondary progress on the main bar
            // while its main progress is cleared.
            this.primaryProgress.setSecondaryProgress(percentage);
            this.primaryProgress.setProgress(0);
            this.secondaryProgress.setProgress(secondaryProgress);
        }
    }
}
