/*
 * CheckBox subclass that adds no behaviour; its one constructor hands context and attributes
 * directly to CheckBox.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomCheckBox extends CheckBox {
    private static Typeface typeface = null;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
