/*
 * Button subclass that adds no behaviour; its single constructor passes context and attributes
 * straight to Button.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    private static Typeface typeface = null;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
