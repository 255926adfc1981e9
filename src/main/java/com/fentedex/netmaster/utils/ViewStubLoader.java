/*
 * Wraps a ViewStub so its layout is inflated at most once: the first enable call inflates it and
 * keeps the view, and later calls do nothing.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

public class ViewStubLoader {
	private View view;
	final ViewStub viewStub;
	final Activity activity;

	public ViewStubLoader(Activity activity, ViewStub viewStub) {
		this.activity = activity;
		this.viewStub = viewStub;
	}

	public void enable() {
		if (this.view == null) {
			this.view = this.viewStub.inflate();
		}
	}

}
