/*
 * SwipeRefreshLayout whose own touch handling can be switched off. With refreshEnabled false,
 * onTouchEvent returns false without reaching SwipeRefreshLayout.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean refreshEnabled = true;

	public DisableSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(refreshEnabled){
			return super.onTouchEvent(ev);
		}
		return false;
	}


    public void setRefreshAble(boolean b) {
        this.refreshEnabled = b;
    }
}
