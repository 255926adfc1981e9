/*
 * Finds a parent's child views by id and caches them in a SparseArray kept in the parent's keyed
 * tag, so later calls for the same id skip findViewById.
 */
package com.fentedex.netmaster.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {

	public static <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag(0x7F000000);
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>(5);
			view.setTag(0x7F000000, viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}

		return (T) childView;
	}

}
