/*
 * Pins a section header over a ListView by drawing a header view that lives outside the view tree
 * on top of the children. Every scroll runs onScroll(), which maps the first visible row to a
 * section, asks the SectionAdapter for that section's header view, measures it and works out how
 * far the next header pushes it. dispatchDraw() then paints the header at that offset. The list is
 * its own scroll listener, so a listener set from outside is only stored and is called first on
 * each event, and setting any adapter clears the pinned state.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentedex.netmaster.adapter.SectionAdapter;

/**
 * ListView for a SectionAdapter that keeps the header of the topmost section drawn at the top of
 * the list. The next section's header pushes it up as it arrives. Added header views of the list
 * itself are skipped.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    public interface SubViewClickListener {
        public void onSubViewClick(View view, int section, int position);
    }

    private SectionAdapter sectionAdapter;
    private OnScrollListener outerScrollListener;
    private View pinnedHeader;
    private int pinnedSection = -1;
    private float headerOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
        // Calls super because this class's own setOnScrollListener only stores an outside listener
        // and would never install the list itself.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter that isn't a SectionAdapter turns pinning off, because onScroll() then clears
        // the header on every call.
        sectionAdapter = adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
        pinnedHeader = null;
        pinnedSection = -1;
        super.setAdapter(adapter);
    }

    /**
     * The list listens to its own scrolling; an outside listener is called from there.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        outerScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (outerScrollListener != null) {
            outerScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (outerScrollListener != null) {
            outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Rows from addHeaderView() come first; subtracting them gives the adapter position, which
        // is negative while those rows are at the top. Positions at or beyond the adapter count,
        // such as footers, also clear the header.
        int position = firstVisibleItem - getHeaderViewsCount();
        if (sectionAdapter == null || position < 0 || position >= sectionAdapter.getCount()) {
            pinnedHeader = null;
            pinnedSection = -1;
            return;
        }

        int section = sectionAdapter.getSectionForPosition(position);
        // The old header view is passed back so the adapter can reuse it when the section changes;
        // while the section stays the same, the same view is kept.
        if (section != pinnedSection || pinnedHeader == null) {
            pinnedHeader = sectionAdapter.getSectionHeaderView(section, pinnedHeader, this);
            pinnedSection = section;
        }
        // The header is measured on every scroll so it follows the list's current width.
        measureHeader();

        // When the header of the following section is within reach, the pinned one moves up with
        // it by the overlap.
        headerOffset = 0;
        for (int i = 1; i < visibleItemCount; i++) {
            // Child i of the list is the row at firstVisibleItem + i, so getChildAt(i) below is
            // the row at adapter position next.
            int next = position + i;
            if (next >= sectionAdapter.getCount()) {
                break;
            }
            if (sectionAdapter.isSectionHeader(next)) {
                View nextHeader = getChildAt(i);
                if (nextHeader != null && nextHeader.getTop() < pinnedHeader.getMeasuredHeight()) {
                    // Example: a 40 px pinned header with the next header's top at 25 px gives an
                    // offset of -15, so the pinned one is drawn 15 px higher; only the first
                    // header found counts.
                    headerOffset = nextHeader.getTop() - pinnedHeader.getMeasuredHeight();
                }
                break;
            }
        }
        invalidate();
    }

    private void measureHeader() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec;
        // A fixed positive height in the layout params is used exactly; wrap and match values are
        // negative, so the header is measured at its natural height.
        if (pinnedHeader.getLayoutParams() != null && pinnedHeader.getLayoutParams().height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(pinnedHeader.getLayoutParams().height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        pinnedHeader.measure(widthSpec, heightSpec);
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the pinned header on top of the row beneath it.
        super.dispatchDraw(canvas);
        if (pinnedHeader != null) {
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft(), headerOffset);
            // After the shift by the left padding, the clip keeps the header inside its measured
            // box.
            canvas.clipRect(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
            pinnedHeader.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}
