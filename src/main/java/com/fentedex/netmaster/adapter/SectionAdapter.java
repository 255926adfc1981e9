/*
 * Maps the flat positions a ListView asks for onto (section, row) pairs by walking the sections
 * from the start and adding each section's item count plus one for its header. Every lookup
 * repeats that walk, so each call costs time in proportion to the number of sections. getView uses
 * the mapping to pick the header or item view and to hook the optional sub-view click listener.
 * Headers have their own view type and are disabled, so they are never recycled as items or
 * clicked.
 */
package com.fentedex.netmaster.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.fentedex.netmaster.view.PinnedHeaderListView;

/**
 * Adapter of a list split into sections. Each section is one header row followed by its item rows,
 * so with sections of 2 and 3 items the flat positions are: 0 header 0, 1-2 items, 3 header 1, 4-6
 * items. Subclasses work with (section, position in section) only.
 */
public abstract class SectionAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * Id of the view inside each item row whose clicks go to getOnSubViewClickListener(), or 0 for
     * none.
     */
    public abstract int getClickSubViewResId();

    public abstract PinnedHeaderListView.SubViewClickListener getOnSubViewClickListener();

    @Override
    public int getCount() {
        // No sections gives a count of 0.
        int count = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (isSectionHeader(position)) {
            return null;
        }
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Headers report INVALID_ROW_ID, the list's value for rows that have no id.
        if (isSectionHeader(position)) {
            return AdapterView.INVALID_ROW_ID;
        }
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle header views only into headers and item views only into
        // items.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Headers are not clickable list items.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        final int row = getPositionInSectionForPosition(position);
        View view = getItemView(section, row, convertView, parent);
        // The listener is set on every bind and replaces the one a recycled row carried, so a
        // click reports the section and row this row shows now.
        final PinnedHeaderListView.SubViewClickListener listener = getOnSubViewClickListener();
        int subViewId = getClickSubViewResId();
        if (listener != null && subViewId != 0) {
            View subView = view.findViewById(subViewId);
            if (subView != null) {
                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSubViewClick(v, section, row);
                    }
                });
            }
        }
        return view;
    }

    public boolean isSectionHeader(int position) {
        // With sections of 2 and 3 items the starts are 0 and 3, so position 3 is a header and 4
        // is not. Position 4 passes both starts and ends the loop, giving false; past the last
        // section nothing is a header.
        int sectionStart = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            if (position == sectionStart) {
                return true;
            } else if (position < sectionStart) {
                return false;
            }
            sectionStart += getCountForSection(i) + 1;
        }
        return false;
    }

    /**
     * The section that the flat position falls in, header included. Positions past the end give
     * the last section.
     */
    public int getSectionForPosition(int position) {
        int sectionStart = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            int sectionEnd = sectionStart + getCountForSection(i) + 1;
            if (position < sectionEnd) {
                return i;
            }
            sectionStart = sectionEnd;
        }
        // With no sections this gives -1.
        return sectionCount - 1;
    }

    /**
     * The item index inside its section, or -1 for the header row itself.
     */
    public int getPositionInSectionForPosition(int position) {
        int sectionStart = 0;
        int sectionCount = getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
            int sectionEnd = sectionStart + getCountForSection(i) + 1;
            if (position < sectionEnd) {
                // For position 4 with sections of 2 and 3: section 0 ends at 3, and section 1
                // starts at 3 and ends at 7, so the result is 4 - 3 - 1 = 0, its first item.
                return position - sectionStart - 1;
            }
            sectionStart = sectionEnd;
        }
        return -1;
    }
}
