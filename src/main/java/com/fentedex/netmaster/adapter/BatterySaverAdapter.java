/*
 * Shows a list of app traffic entries as a single list row that holds an expandable grid. The
 * outer adapter always reports one row and passes the whole list to a nested
 * BatterySaverGridAdapter, which is built on the first getView and then reused.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.view.ExpandGridView;

import java.util.List;

public class BatterySaverAdapter extends BaseAdapter {
	private List<AppTrafficBean> items;
	private BatterySaverGridAdapter mAdapter=null;
	private Context context;
	public BatterySaverAdapter( Context context,List<AppTrafficBean> items) {
		super();
		this.items = items;
		this.context=context;
	}

	@Override
	public int getCount() {
		// There is only one row, and every item is drawn inside that row's grid, so the list
		// length does not depend on items.size().
		return 1;
	}

	@Override
	public AppTrafficBean getItem(int position) {
		
		if (items != null && position < items.size())
		{
			return items.get(position);
		}
		else
		{
			return null;
		}
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View mView, ViewGroup parent) {
		getItem(position);
		
		if (mView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = inflater.inflate(R.layout.battery_saver_item, null);
		}
		mView.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.content_layout).setVisibility(View.GONE);
		
		ExpandGridView mGridView=(ExpandGridView) mView.findViewById(R.id.grid_view);
		mGridView.setVisibility(View.VISIBLE);
		
		// The grid adapter is created lazily once and kept, so later redraws rebind the same grid
		// adapter instead of building a new one.
		if (mAdapter == null)
			mAdapter = new BatterySaverGridAdapter(context, items);
		mGridView.setAdapter(mAdapter);
		
		
		mView.findViewById(R.id.first_item_margin_view).setVisibility(View.GONE);
		mView.findViewById(R.id.item_margin_view).setVisibility(View.VISIBLE);
		
		
		return mView;
		
	}

	public void recycle()
	{
		// Empties the caller's list in place; the field keeps pointing at that same list object.
		if (items != null)
		{
			items.clear();
		}
	}
	
}
