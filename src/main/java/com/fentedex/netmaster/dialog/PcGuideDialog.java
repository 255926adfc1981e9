/*
 * Shows a guide overlay on a transparent window that closes when its click area is tapped or the
 * back key is pressed. The arrow image is mirrored for right-to-left layouts, and show ignores any
 * exception raised while opening the window.
 */
package com.fentedex.netmaster.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.LocaleUtils;

public class PcGuideDialog extends AlertDialog implements View.OnClickListener {
    public PcGuideDialog(Context context) {
        super(context, R.style.Transparent);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_pc_guid);
        this.findViewById(R.id.click_layout).setOnClickListener(this);
        // Rotating 180 degrees around the Y axis flips the arrow horizontally so it points the
        // right way in a reversed layout.
        if(LocaleUtils.isLayoutReverse(getContext())){
            findViewById(R.id.iv_arrow).setRotationY(180);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.click_layout:
                dismiss();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
    @Override
    public void show() {
        // Any exception from super.show() is swallowed, so a failed show just leaves the dialog
        // closed with no error reported.
        try {
            super.show();
        }catch (Exception e){

        }
    }
}
