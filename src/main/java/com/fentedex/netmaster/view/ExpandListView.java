/*
 * ListView that measures itself tall enough for every item, using an AT_MOST height spec with the
 * largest size a MeasureSpec can hold.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandListView extends ListView {

	public ExpandListView(Context context)
	{
		super(context);
	}

	public ExpandListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExpandListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
/**
 * Measures with the largest AT_MOST height so that all items are laid out.
 */
@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
    // size the remaining bits can hold.
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
            MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
}
}
