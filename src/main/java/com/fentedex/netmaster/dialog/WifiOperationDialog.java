/*
 * Shows a bottom sheet of operations for one Wi-Fi network and forwards any tapped operation, with
 * the network, to a listener before closing. The constructor inflates the layout, wires the ten
 * click targets and the three tip icons, then calls setData, which recolours the forget icon and
 * shows or hides three layout groups from the network's encryption mode, type and title flag.
 * Views are looked up in the inflated content view, so they can be found in the constructor before
 * the dialog is shown. setData can be called again to reuse the sheet for another network.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.WifiInfo2;
import com.fentedex.netmaster.view.RedTipFontIconView;

public class WifiOperationDialog extends BaseDialog implements View.OnClickListener {

    public interface OnOperateClickListener {
        void onOperateClick(View v, WifiInfo2 info);
    }

    WifiInfo2 networkInfo;
    View contentView;
    private RedTipFontIconView rubnetIcon;
    private RedTipFontIconView signalImproveIcon;
    private RedTipFontIconView speedTestIcon;
    private OnOperateClickListener operateListener;

    private TextView ssidView;
    private LinearLayout needPasswordLayout;
    private LinearLayout savePasswordLayout;
    private LinearLayout connectedLayout;

    public WifiOperationDialog(Context context, final WifiInfo2 networkInfo, OnOperateClickListener listener) {
        super(context, R.style.CustomProgressDialog);
        operateListener = listener;
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.operation_list_style);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_operating_list, null);
        setContentView(contentView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        // Listeners are attached before setData on purpose: setOnClickListener makes a view
        // clickable, so setData's setClickable(false) must come after it to take effect.
        findViewById(R.id.wifi_todo_connect).setOnClickListener(this);
        findViewById(R.id.wifi_todo_remove_password).setOnClickListener(this);
        findViewById(R.id.wifi_todo_modify_password).setOnClickListener(this);
        findViewById(R.id.wifi_todo_safe_check).setOnClickListener(this);
        findViewById(R.id.wifi_todo_single_improve).setOnClickListener(this);
        findViewById(R.id.wifi_todo_speed_test).setOnClickListener(this);
        findViewById(R.id.wifi_todo_rubnet_check).setOnClickListener(this);
        findViewById(R.id.wifi_todo_remove_password2).setOnClickListener(this);
        findViewById(R.id.wifi_todo_disconnect).setOnClickListener(this);
        findViewById(R.id.button10).setOnClickListener(this);

        rubnetIcon = (RedTipFontIconView) findViewById(R.id.text_rubnet);
        signalImproveIcon = (RedTipFontIconView) findViewById(R.id.signal_improve_icon);
        speedTestIcon = (RedTipFontIconView) findViewById(R.id.speed_test_icon);

        rubnetIcon.setShowRedTip(false);
        signalImproveIcon.setShowRedTip(false);
        speedTestIcon.setShowRedTip(false);

        ssidView = (TextView) findViewById(R.id.name);
        needPasswordLayout = (LinearLayout) findViewById(R.id.need_password);
        savePasswordLayout = (LinearLayout) findViewById(R.id.save_password);
        connectedLayout = (LinearLayout) findViewById(R.id.connected);

        this.networkInfo = networkInfo;
        // With a null network the constructor dismisses and returns before setData, so the layouts
        // keep their visibility from the layout file and the listener would later receive null.
        if (networkInfo == null) {
            dismiss();
            return;
        }
        setData(context, networkInfo);
    }

    public void setData(Context context, final WifiInfo2 networkInfo) {
        this.networkInfo = networkInfo;

        // Encryption mode 1 greys the forget icon and makes the second remove-password row
        // unclickable; any other mode gives a green icon and a clickable row.
        if (networkInfo.getEncryptionMode() == 1) {
            ((TextView) findViewById(R.id.forget_icon)).setTextColor(0xff8791a0);
            (findViewById(R.id.wifi_todo_remove_password2)).setClickable(false);
        } else {
            ((TextView) findViewById(R.id.forget_icon)).setTextColor(0xff80bc20);
            (findViewById(R.id.wifi_todo_remove_password2)).setClickable(true);
        }


        // All three groups are made visible first so that calling setData again for another
        // network does not keep groups hidden by the previous call.
        needPasswordLayout.setVisibility(View.VISIBLE);
        savePasswordLayout.setVisibility(View.VISIBLE);
        connectedLayout.setVisibility(View.VISIBLE);

        // A title entry keeps only the connected group.
        if (networkInfo.isTitle()) {
            needPasswordLayout.setVisibility(View.GONE);
            savePasswordLayout.setVisibility(View.GONE);
        } else {
            // Types 1 and 2 both keep only the save-password group, type 3 keeps only the
            // need-password group, and any other type leaves all three visible.
            switch (networkInfo.getType()) {
                case 1:
                    connectedLayout.setVisibility(View.GONE);
                    needPasswordLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    connectedLayout.setVisibility(View.GONE);
                    needPasswordLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    connectedLayout.setVisibility(View.GONE);
                    savePasswordLayout.setVisibility(View.GONE);
                    break;
            }
        }
        ssidView.setText(networkInfo.getSsid());
    }

    // Views are looked up in the inflated content view
    @Override
    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        // The listener receives the tapped view and tells operations apart by its id; it must be
        // non-null since it is called without a check, and the dialog closes after every tap.
        operateListener.onOperateClick(v, networkInfo);
        dismiss();
    }
}
