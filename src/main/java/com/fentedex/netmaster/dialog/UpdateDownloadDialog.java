/*
 * Shows a download progress bar on a 0 to 100 scale with a cancel button, and cannot be closed by
 * touching outside it. Callers push progress through setProgress. Cancel only notifies the
 * DownloadListener. The dialog does not dismiss itself.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.view.BatteryProgressBar;

public class UpdateDownloadDialog extends BaseDialog implements View.OnClickListener{

	private DownloadListener listener;
	private BatteryProgressBar progressBar;
	private Button cancelButton;

	public UpdateDownloadDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		init();
	}

	private void init() {
		setupViews();
		bindListeners();
	}

	private void setupViews() {
		// Runs before setContentView, since Android rejects feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		
		setContentView(R.layout.dialog_update_download);
		progressBar = (BatteryProgressBar) findViewById(R.id.update_download_progress);
		// With the maximum at 100, the value given to setProgress reads as a percentage, so 45
		// fills 45% of the bar.
		progressBar.setMaxProgress(100.0f);
		
		cancelButton = (Button) findViewById(R.id.update_cancle_dowanload);
	}
	
	private void bindListeners() {
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Must not be called before construction finishes, because progressBar is assigned in
	 * setupViews.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update_cancle_dowanload:
				// With no listener set, the cancel tap has no effect and the dialog stays open.
				if (listener != null) {
					listener.cancleDoenload();
				}
				break;
			default:
				break;
		}
	}
	
	public void setOnUpdateDownloadListener(DownloadListener listener){
		this.listener = listener;
	}
	
	public interface DownloadListener {
		public void cancleDoenload();
	}
}
