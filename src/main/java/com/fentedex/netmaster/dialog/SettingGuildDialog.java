/*
 * Shows a guide dialog whose OK button calls GuildListener.opensystemsting and whose cancel button
 * only closes it. Views are wired in onCreate, so the listener can be set at any time before the
 * user taps.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;

public class SettingGuildDialog extends BaseDialog implements View.OnClickListener {

	private Context context = null;
	/**
	 * Stays null until setListener is called. OK then only dismisses the dialog.
	 */
	private GuildListener listener = null;

	public SettingGuildDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_guild);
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
			// The callback runs before dismiss, so the dialog is still showing while it executes.
			if (listener != null) {
				listener.opensystemsting();
			}
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public void setListener(GuildListener listener) {
		this.listener = listener;
	}
	public interface GuildListener {
		public void opensystemsting();
	}
}
