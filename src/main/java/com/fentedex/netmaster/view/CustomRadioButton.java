/*
 * RadioButton subclass that adds no behaviour; its one constructor hands context and attributes
 * directly to RadioButton.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton {
    private static Typeface typeface = null;

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
