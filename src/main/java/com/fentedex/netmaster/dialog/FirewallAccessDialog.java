/*
 * Shows a full-width dialog anchored to the bottom of the screen whose single button opens the
 * system usage-access settings and then closes the dialog. Everything is set up in the
 * constructor, which needs an Activity to launch the settings screen.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.service.PowerAccessibilityService;

public class FirewallAccessDialog extends BaseDialog {

    private View contentView;

    public FirewallAccessDialog(final Activity activity) {
        super(activity, R.style.CustomProgressDialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.operation_list_style);
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_fire_wall_system_access, null);
        setContentView(contentView);
        // Setting the width through the window attributes after setContentView makes the sheet
        // fill the screen width instead of wrapping its content.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        contentView.findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PowerAccessibilityService.showUsageAccessSettings(activity);

                dismiss();
            }
        });
    }
}
