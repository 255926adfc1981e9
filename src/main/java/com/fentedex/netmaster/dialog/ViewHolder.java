/*
 * Wraps a content view and caches child lookups by id through weak references, with setters that
 * silently do nothing when an id is not found. Either construct it with a layout id to inflate
 * one, or use the empty constructor and call setContentView before any getView or setter.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

class ViewHolder {
	private View contentView = null;
	private SparseArray<WeakReference<View>> viewCache = new SparseArray<>();

	public ViewHolder() {
	}

	/**
	 * Inflates with a null parent, so layout parameters in the root of the layout are not applied.
	 */
	public ViewHolder(Context context, int layoutId) {
		this();
		this.contentView = LayoutInflater.from(context).inflate(layoutId, null);
	}

	public void setContentView(View view) {
		this.contentView = view;
	}

	public View getContentView() {
		return contentView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = null;
		// A cached entry whose view has been collected returns null from get, which triggers a
		// fresh findViewById and a re-cache; ids not found are not cached and are looked up again
		// on each call.
		WeakReference<View> weakRef = viewCache.get(viewId);
		if (weakRef != null) {
			view = weakRef.get();
		}
		if (view == null) {
			view = contentView.findViewById(viewId);
			if (view != null) {
				viewCache.put(viewId, new WeakReference<>(view));
			}
		}
		// The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
		// where the result is assigned, not here.
		return (T) view;
	}

	public void setText(int viewId, CharSequence text) {
		TextView textView = getView(viewId);
		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setText(int viewId, int textId) {
		TextView textView = getView(viewId);
		if (textView != null) {
			textView.setText(textId);
		}
	}

	public void setTextSize(int viewId, int size) {
		TextView textView = getView(viewId);
		if (textView != null) {
			textView.setTextSize(size);
		}
	}

	public void setTextColor(int viewId, int textColor) {
		TextView textView = getView(viewId);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	public void setImage(int viewId, int resId) {
		ImageView imageView = getView(viewId);
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}

	public void setOnClickListener(int viewId, View.OnClickListener clickListener) {
		View view = getView(viewId);
		if (view != null) {
			view.setOnClickListener(clickListener);
		}
	}
}
