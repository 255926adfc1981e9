/*
 * Shows an informational dialog that spans the full width, closes on its one button, and logs a
 * Flurry event each time it is built. findViewById is overridden to search the inflated view, so
 * the button can be wired before the view is set as the content.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;

public class RealTimeProtectDialog2 extends BaseDialog implements View.OnClickListener {

    View dialogView;
    public RealTimeProtectDialog2(Context context) {
        super(context, R.style.CustomProgressDialog);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setWindowAnimations(R.style.operation_list_style);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_real_time_protect, null);
        // This works before setContentView only because of the findViewById override below.
        findViewById(R.id.button).setOnClickListener(this);
        setContentView(dialogView);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Setting MATCH_PARENT on the window attributes stretches the dialog across the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        FlurryAgent.logEvent("实时保护——FAQ对话框展示");
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public View findViewById(int res) {
        return dialogView.findViewById(res);
    }
}
