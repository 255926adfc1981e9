/*
 * Shows an update prompt with a title, a description and two buttons, and forwards each button tap
 * to one UpdateListener. The constructor inflates the layout and wires the clicks, so setTitle and
 * setDescription can be called as soon as the dialog exists, and a tap with no listener set does
 * nothing.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aza2.netmaster.R;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    private UpdateListener listener;
    private TextView title;
    private TextView description;
    private Button cancel;
    private Button ok;

    public UpdateDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        initViews();
        bindListeners();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        title = (TextView) findViewById(R.id.update_titile);
        description = (TextView) findViewById(R.id.update_content);
        cancel = (Button) findViewById(R.id.update_cancel);
        ok = (Button) findViewById(R.id.update_ok);
    }

    private void bindListeners() {
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id. This handler does not
        // dismiss the dialog, so closing it is left to the listener or the caller.
        switch (v.getId()) {
            case R.id.update_cancel:
                if (listener != null) {
                    listener.CancleupdateApp();
                }
                break;
            case R.id.update_ok:
                if (listener != null) {
                    listener.updateApp();
                }
                break;
            default:
                break;
        }
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setDescription(String description) {
        this.description.setText(description);
    }
    public void setOnUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * updateApp answers the confirm button and CancleupdateApp answers the cancel button.
     */
    public interface UpdateListener {
        void updateApp();

        void CancleupdateApp();
    }
}
