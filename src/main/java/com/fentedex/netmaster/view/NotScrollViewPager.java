/*
 * Keeps a ViewPager from reacting to touch unless enabled, turning both touch hooks off with one
 * flag that starts false.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes until setScrollAble(true). Pages still change through
 * setCurrentItem.
 */
public class NotScrollViewPager extends ViewPager {
    private boolean scrollAble = false;

    public NotScrollViewPager(Context context) {
        super(context);
    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollAble(boolean scrollAble) {
        this.scrollAble = scrollAble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips the pager's own interception entirely while disabled, so a drag
        // never begins and the children keep the touch.
        return scrollAble && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here lets unhandled touches go back to the parent.
        return scrollAble && super.onTouchEvent(ev);
    }
}
