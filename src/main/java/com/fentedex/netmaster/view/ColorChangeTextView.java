/*
 * Shows a formatted number and recolours it on every setNumberText by comparing the raw number
 * with two thresholds. typeColor holds the colour for the lowest band and starts as the text
 * colour the view has once its constructor has run.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fentedex.netmaster.utils.NumberFormatUtils;

/**
 * Shows a percentage number whose colour follows its level: the type colour below 60, orange from
 * 60 and red from 90, as the process ring next to it does.
 */
public class ColorChangeTextView extends TextView {
    private int typeColor;

    public ColorChangeTextView(Context context) {
        super(context);
        typeColor = getCurrentTextColor();
    }

    public ColorChangeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        typeColor = getCurrentTextColor();
    }

    public ColorChangeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        typeColor = getCurrentTextColor();
    }

    /**
     * The colour for normal levels. It defaults to the text colour from the layout.
     */
    public void setTypeColor(int color) {
        // Only stored: the text already shown keeps its colour until the next setNumberText.
        typeColor = color;
    }

    public void setNumberText(int number) {
        setText(NumberFormatUtils.formatNumber(getContext(), number));
        // The thresholds apply to the unformatted number: 59 uses typeColor, 60 to 89 orange, and
        // 90 and above red.
        if (number < 60) {
            setTextColor(typeColor);
        } else if (number < 90) {
            setTextColor(0xfff5a623);
        } else {
            setTextColor(0xfff55223);
        }
    }
}
