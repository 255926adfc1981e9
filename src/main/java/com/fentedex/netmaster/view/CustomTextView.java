/*
 * TextView subclass that adds no behaviour; each of its three constructors forwards its arguments
 * unchanged to the matching TextView constructor, covering plain code creation, XML inflation and
 * a style.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
	private static Typeface typeface = null;

	public CustomTextView(Context context) {
		super(context);
	}

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
