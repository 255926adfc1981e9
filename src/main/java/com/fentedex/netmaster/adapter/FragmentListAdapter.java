/*
 * Serves pages to a pager straight from the list given to the constructor, by index and in list
 * order. The list is kept by reference, so pages are replaced by changing that list and then
 * calling notifyDataSetChanged.
 */
package com.fentedex.netmaster.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import java.util.List;

public class FragmentListAdapter extends android.support.v13.app.FragmentPagerAdapter {
    private List<Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<Fragment> fragments,
                               Context context) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always rebuilt on data change
        return -2;
    }

}
