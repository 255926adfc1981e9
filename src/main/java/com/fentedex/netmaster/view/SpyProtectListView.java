/*
 * A ListView that acts as its own scroll listener and calls OnLoadListener.onLoadMore when the
 * user stops twice at the end of the list without the last row moving. The first idle stop with
 * the final item visible records its position and on-screen y. A later idle stop with the same
 * position and y fires the load. Any other idle stop clears the record, so the two-step check
 * starts over.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class SpyProtectListView extends ListView implements AbsListView.OnScrollListener {

    private int lastPosition = 0;
    private int lastY = 0;
    private OnLoadListener loadListener;

    public interface OnLoadListener {

        public abstract void onLoadMore();

    }

    public SpyProtectListView(Context context) {
        super(context);
        registerScrollListener();
    }

    public SpyProtectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerScrollListener();

    }

    public SpyProtectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerScrollListener();
    }

    public void setLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    private void registerScrollListener() {
        // This goes through super so the list is registered as its own listener. A later
        // setOnScrollListener call from outside replaces it and stops the loading check.
        super.setOnScrollListener(this);
    }

    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

            if (getLastVisiblePosition() == getCount() - 1) {
                final View lastElement = getChildAt(getChildCount() - 1);
                final int pointPosition[] = new int[2];
                // The screen y of the last child tells whether the final row has moved since the
                // previous stop.
                lastElement.getLocationOnScreen(pointPosition);
                final int positionY = pointPosition[1];
                // Both the position and the y must differ from the stored values for the stop to
                // count as a first stop. After a reset the stored values are (0, 0), so this
                // branch is taken unless the last item is row 0 or lies at y 0.
                if (getLastVisiblePosition() != lastPosition && lastY != positionY) {
                    lastPosition = getLastVisiblePosition();
                    lastY = positionY;
                    return;
                } else if (getLastVisiblePosition() == lastPosition && lastY == positionY) {
                    if (loadListener != null)
                        loadListener.onLoadMore();
                }
            }
            // This is reached after a load, after a mismatch, or when the list is not at its end,
            // so the next stop at the bottom must be recorded again first.
            lastPosition = 0;
            lastY = 0;

        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

    }

}
