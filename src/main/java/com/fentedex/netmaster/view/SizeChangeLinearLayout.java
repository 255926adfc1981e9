/*
 * Reports its width and height to an optional listener after layout passes.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 
 * 监听宽高变化
 *
 */
public class SizeChangeLinearLayout extends LinearLayout {
	public interface OnSizeChangeListener { 
		void onSizeChange(float width, float height);
	}

	private OnSizeChangeListener sizeListener;

	public SizeChangeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnsizeChangeListener(OnSizeChangeListener listener) {
		this.sizeListener = listener;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int mHeightPx;
		// Fires after every layout pass, whether or not changed is set, and skips passes where the
		// height is still 0.
		if (sizeListener != null) {
			mHeightPx = getHeight();
			if (mHeightPx != 0){
				sizeListener.onSizeChange(getWidth(), b - t);
			}
		}
	}
}
