/*
 * Shows a dialog with one action button whose look and text depend on a protection flag, and on
 * click writes that flag through SmartLockUtils, reports it to an optional listener and closes.
 * The constructor inflates the layout at a clamped width and wires the button, so setData can be
 * called any time after construction to choose the state. The flag defaults to true, so a click
 * with no setData call stores true.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.SmartLockUtils;

public class DeviceProtectDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private OnProtectChangedListener protectListener;
    private boolean protectEnabled = true;
    private Button actionButton;

    public DeviceProtectDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        Resources resources = context.getResources();
        // Width is the dp339 dimension, capped at the screen width minus the dp16 dimension; e.g.
        // a 1017 px dp339 on a 1000 px screen with 48 px padding gives 952 px.
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        int dialogPadding = resources.getDimensionPixelOffset(R.dimen.dp16);
        int maxWidth = resources.getDimensionPixelOffset(R.dimen.dp339);
        maxWidth = maxWidth > displayWidth - dialogPadding ? displayWidth - dialogPadding : maxWidth;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_device_protect, null);
        setContentView(contentView, layoutParams);
        this.context = context;
        initViews();
    }

    public interface OnProtectChangedListener {
        void onProtectChanged(boolean enabled);
    }

    public void setDeviceProtectListener(OnProtectChangedListener listener) {
        protectListener = listener;
    }

    private void initViews() {
        actionButton = (Button) findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
    }

    /**
     * Only changes the button's look and remembers the value; nothing is saved until the button is
     * clicked. True gives the green style and the "open" text, false the orange style and the
     * "close" text.
     */
    public void setData(boolean isEnabled) {
        protectEnabled = isEnabled;
        if (protectEnabled) {
            actionButton.setBackgroundResource(R.drawable.selector_btn_green);
            actionButton.setText(R.string.device_protect_dialog_open);
        } else {
            actionButton.setBackgroundResource(R.drawable.selector_orange_btn);
            actionButton.setText(R.string.device_protect_close);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_action:
            // Stores the value last passed to setData, not its opposite, so the caller decides the
            // new state before showing the dialog.
            SmartLockUtils.setDeviceProtectStatus(context, protectEnabled);
            if (protectListener != null) {
                protectListener.onProtectChanged(protectEnabled);
            }
            dismiss();
            break;
        }
    }
}
