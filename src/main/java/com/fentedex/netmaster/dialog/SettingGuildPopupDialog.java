/*
 * Shows a guide dialog whose OK button calls PopupListener.openPopupWindow and whose cancel button
 * only closes it. The layout and clicks are set in onCreate, and the listener may be attached any
 * time before a tap.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;

public class SettingGuildPopupDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Null until setListener is called. OK then just closes the dialog.
	 */
	private PopupListener listener = null;

	public SettingGuildPopupDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_guild_popup);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.ok_button)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			dismiss();
			break;
		case R.id.ok_button:
			// The callback runs before dismiss, while the dialog is still showing.
			if (listener != null) {
				listener.openPopupWindow();
			}
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public void setListener(PopupListener listener) {
		this.listener = listener;
	}
	public interface PopupListener {
		public void openPopupWindow();
	}
}
