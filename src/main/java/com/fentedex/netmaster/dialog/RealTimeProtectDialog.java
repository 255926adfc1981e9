/*
 * Shows a full-width, top-anchored prompt that cannot be cancelled with the back key and offers to
 * turn on real-time protection. Every click on its three targets closes it; only the main button
 * logs an analytics event, turns the setting on through SettingManager and calls onOpen. The
 * dismiss override calls onCancel on every close, so after the main button the listener receives
 * onOpen and then onCancel. show logs an analytics event each time the dialog is displayed.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.manager.SettingManager;

public class RealTimeProtectDialog extends BaseDialog implements View.OnClickListener {
    View contentView;

    private RealTimeProtectListener listener;

    public interface RealTimeProtectListener {
        void onOpen();

        void onCancel();
    }

    public RealTimeProtectDialog(Context context, RealTimeProtectListener l) {
        super(context, R.style.CustomProgressDialog);
        getWindow().setGravity(Gravity.TOP);
        getWindow().setWindowAnimations(R.style.open_real_time_protect_dialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_open_real_time, null);
        setContentView(contentView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        // With cancelable off, the only way out is one of the three click targets.
        setCancelable(false);

        listener = l;
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.up_arrow).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        FlurryAgent.logEvent("\u5b9e\u65f6\u4fdd\u62a4\u2014\u2014\u5f15\u5bfc\u5f00\u542f\u5bf9\u8bdd\u6846(\u65b0)\u2014\u2014\u5c55\u793a");
    }

    // Views are looked up in the inflated content view
    @Override
    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        // The back and up_arrow targets fall to the default case and only dismiss.
        switch (v.getId()) {
            case R.id.button:
                FlurryAgent.logEvent("\u5b9e\u65f6\u4fdd\u62a4\u2014\u2014\u5f15\u5bfc\u5f00\u542f\u5bf9\u8bdd\u6846(\u65b0)\u2014\u2014\u70b9\u51fb\u5f00\u542f");
                SettingManager.getSettingInstance(getContext()).setRealTimeProtect(true);
                if (listener != null) {
                    listener.onOpen();
                }
                break;
            default:
                break;
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs for every dismissal, including the one after onOpen, so listeners must treat
        // onCancel as "closed" and not only as "declined".
        if (listener != null) {
            listener.onCancel();
        }
    }
}
