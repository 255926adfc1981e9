/*
 * Supplies a ViewPager with pages taken by position from a fixed list of fragments.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class PagerFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private List<Fragment> fragments;

    public PagerFragmentAdapter(FragmentManager fm, List<Fragment> list, Context context) {
        super(fm);
        this.fragments = list;
    }

    @Override
	public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
	public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that every page has changed, so notifyDataSetChanged
        // makes it rebuild the pages from the current list rather than keep the old ones.
        return POSITION_NONE;
    }


}
