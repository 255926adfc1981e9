/*
 * Shows a bottom-anchored, full-width dialog whose open button starts the given intent for a
 * result, with request code 0, through the passed Fragment, then dismisses itself. The Activity
 * argument only supplies the dialog's context and the layout inflater, so the result arrives in
 * the fragment's onActivityResult.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;

public class VpnAccessDialog extends BaseDialog {

    private View view;

    public VpnAccessDialog(final Activity context, final Fragment context2, final Intent intent) {
        super(context, R.style.CustomProgressDialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.operation_list_style);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_vpn_access, null);
        setContentView(view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the width is changed; the height keeps the window's existing value.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        view.findViewById(R.id.open_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        context2.startActivityForResult(intent, 0);

                        VpnAccessDialog.this.dismiss();

                    }
                }
        );

    }
}
