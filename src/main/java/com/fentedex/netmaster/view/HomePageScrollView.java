/*
 * Extends ScrollView with three hooks for its listener. It forwards every scroll position, raises
 * onPullToLoad when a touch drag overscrolls past the bottom, and calls showAd when loadADEnds
 * reports a load. The loading flag ties the pull to the load: a pull sets it and only loadADEnds
 * clears it, so until loadADEnds is called no further pull is raised.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Home page scroll container. Dragging on past the bottom asks the listener to load an ad, once
 * until the load ends; a load that succeeds is shown through the listener. It can also be told to
 * fling once as soon as it is laid out.
 */
public class HomePageScrollView extends ScrollView {

    public interface ScrollViewListener {
        public void onScrollChanged(int x, int y);

        public void onPullToLoad();

        public void showAd(int type);
    }

    private ScrollViewListener scrollViewListener;
    private boolean loading = false;
    /**
     * True from a down or move until an up or cancel, so an overscroll from a fling that carries
     * on after the finger lifts does not count as a pull.
     */
    private boolean dragging = false;
    private boolean first = false;

    public HomePageScrollView(Context context) {
        super(context);
    }

    public HomePageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    /**
     * Ends the load started by a pull. type tells the listener which ad network loaded.
     */
    public void loadADEnds(boolean loaded, int type) {
        // Cleared even when the load failed, so the next pull can try again.
        loading = false;
        if (loaded && scrollViewListener != null) {
            scrollViewListener.showAd(type);
        }
    }

    /**
     * With true, the next layout runs fling(1), for a fling asked for before the view was ready.
     */
    public void setFirst(boolean first) {
        this.first = first;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cleared before flinging so that a later layout does not fling again.
        if (first) {
            first = false;
            fling(1);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // These cases only track whether a finger is down; the super call below keeps ScrollView's
        // own scrolling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY with a positive scrollY means the drag went past the bottom, not the top.
        if (dragging && clampedY && scrollY > 0 && !loading && scrollViewListener != null) {
            loading = true;
            scrollViewListener.onPullToLoad();
        }
    }
}
