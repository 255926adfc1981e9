/*
 * Shows the details of one Wi-Fi network and turns button taps into calls to the abstract
 * onclick(wifi, password, type), which subclasses implement. onCreate sets the layout, binds the
 * views, fills them from the WifiInfo2 passed to the constructor and then attaches the four button
 * listeners. The password field's watcher and the show-password box change the connect button and
 * the field's display in place. Connect passes type 3 with the typed password; discard passes 1
 * and revise passes 2, both with a null password.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.WifiInfo2;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.WifiIconView;

public abstract class WifiDetailDialog extends BaseDialog implements View.OnClickListener {

    private WifiInfo2 wifiInfo;
    /**
     * Set from wifiInfo in onCreate, so both point to the same object. The click handlers and the
     * icon-level call read this field.
     */
    private WifiInfo2 wifi;

    private Button connectButton;
    private TextView titleText;
    private TextView stateText;
    private TextView capabilitiesText;
    private TextView levelText;
    private TextView frequencyText;
    private TextView speedText;
    private View discardButton;
    private View reviseButton;
    private Button giveupButton;
    private WifiIconView wifiIconView;
    private Context context;

    private CheckBox showPasswordBox;

    private EditText passwordEdit;
    private LinearLayout passwordLayout;

    public WifiDetailDialog(Context context, WifiInfo2 wifiInfo) {
        super(context, R.style.CustomProgressDialog);
        this.wifiInfo = wifiInfo;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_wifi_detail);

        // bindViews must run before fillData and bindListeners, because both dereference the bound
        // views.
        wifi = wifiInfo;
        bindViews();
        fillData(wifiInfo);
        bindListeners();
    }

    private void fillData(WifiInfo2 wifiInfo) {
        // A null network dismisses the dialog immediately; onCreate still goes on to attach
        // listeners to the bound views.
        if (wifiInfo == null) {
            dismiss();
        } else {
            String capabilities = "";
            wifiIconView.setWidth(40);
            // The icon level is computed by NumberFormatUtils from the raw signal level and the
            // BSSID, not taken directly from the level.
            wifiIconView.setLevel(NumberFormatUtils.levelPercentAndSingleImprove(context, wifiInfo.getLevel(), wifi.getBssid()));
            wifiIconView.setStyle(wifiInfo.getType());
            if (wifiInfo.getEncryptionMode() == 1) {
                //不需要密码
                passwordLayout.setVisibility(View.GONE);
                discardButton.setVisibility(View.GONE);
                reviseButton.setVisibility(View.GONE);
            } else {
                // For a saved password, the capabilities text starts with the saved label and a
                // comma, and connect stays enabled. Otherwise connect starts disabled and gray
                // until the watcher sees at least 8 characters.
                if (wifiInfo.isSavePassword()) {
                    capabilities = context.getResources().getString(R.string.wifi_state_save) + ",";
                    discardButton.setVisibility(View.VISIBLE);
                    reviseButton.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                } else {
                    connectButton.setEnabled(false);
                    connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
                    discardButton.setVisibility(View.GONE);
                    reviseButton.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }
            }
            connectButton.setText(R.string.connect);
            titleText.setText(wifiInfo.getSsid());

            // Mode 1 sets the capabilities text outright and restyles connect with a yellow
            // background and the still-connect label. Modes 2 and 3 append their label to any
            // saved prefix, giving for example the saved label, a comma, then the WPA label. Any
            // other mode leaves only the prefix or an empty string.
            switch (wifiInfo.getEncryptionMode()) {
                case 1: {
                    capabilities = connectButton.getResources().getString(R.string.dangerous_connection);
                    capabilitiesText.setTextColor(getContext().getResources().getColor(R.color.wifi_text_red_color));

                    connectButton.setBackgroundResource(R.drawable.shape_yellow_bg);
                    connectButton.setText(R.string.still_connect);

                    break;
                }
                case 2: {
                    capabilities += connectButton.getResources().getString(R.string.capabilities_wep);
                    break;
                }
                case 3: {
                    capabilities += connectButton.getResources().getString(R.string.capabilities_wpa);
                    break;
                }
            }

            capabilitiesText.setText(capabilities);

            // The wifi_level format string is filled with the level text from formatLelel first,
            // then the frequency string.
            String level = String.format(connectButton.getResources().getString(R.string.wifi_level),
                    NumberFormatUtils.formatLelel(context, wifiInfo.getLevel()),
                    wifiInfo.getFrequency()

            );
            levelText.setText(level);

            // More than 100 connections shows the used-hotspot note and exactly 0 shows
            // never-connected; any count from 1 to 100 hides the line.
            if (wifiInfo.getConnectTimes() > 100) {
                frequencyText
                        .setText(R.string.used_hotspot);
                frequencyText.setVisibility(View.VISIBLE);
            } else if (wifiInfo.getConnectTimes() == 0) {
                frequencyText.setText(R.string.never_connect);
                frequencyText.setVisibility(View.VISIBLE);
            } else {
                frequencyText.setVisibility(View.GONE);
            }

            speedText.setVisibility(View.GONE);
            showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The length is read before the transformation changes so that the cursor can
                    // be placed after the last character afterward.
                    String password = passwordEdit.getText() + "";
                    if (isChecked) {
                        //显示密码
                        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                    } else {
                        //隐藏密码
                        passwordEdit.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                    }
                    // 光标所在位置
                    passwordEdit.setSelection(password.length());
                }
            });
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Re-evaluated after every edit: fewer than 8 characters disables connect with
                    // the gray background, and 8 or more enables it with green. For example, a
                    // 7-character entry stays gray, and typing an eighth turns it green.
                    if (passwordEdit.getText().length() < 8) {
                        connectButton.setEnabled(false);
                        connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
                    } else {
                        connectButton.setEnabled(true);
                        connectButton.setBackgroundResource(R.drawable.shape_green_bg);
                    }
                }
            });

            // On API 23 and later, the discard and revise buttons are hidden for every network,
            // overriding the visibility set above.
            if (Build.VERSION.SDK_INT >= 23) {
                discardButton.setVisibility(View.GONE);
                reviseButton.setVisibility(View.GONE);
            }
        }

    }

    private void bindListeners() {
        discardButton.setOnClickListener(this);
        reviseButton.setOnClickListener(this);
        giveupButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
    }

    /**
     * Subclasses receive the chosen action here; the give-up button never reaches it.
     */
    public abstract void onclick(WifiInfo2 wifiInfo, String pwd, int type);

    private void bindViews() {
        showPasswordBox = (CheckBox) findViewById(R.id.show_password);
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordLayout = (LinearLayout) findViewById(R.id.password_linearLayout);

        titleText = (TextView) findViewById(R.id.title_textview);
        stateText = (TextView) findViewById(R.id.wifi_state);
        capabilitiesText = (TextView) findViewById(R.id.capabilities);
        levelText = (TextView) findViewById(R.id.level);
        frequencyText = (TextView) findViewById(R.id.frequency);
        speedText = (TextView) findViewById(R.id.network_speed);
        discardButton = findViewById(R.id.discard);
        reviseButton = findViewById(R.id.revise_password);
        giveupButton = (Button) findViewById(R.id.giveup);
        connectButton = (Button) findViewById(R.id.connect);
        wifiIconView = (WifiIconView) findViewById(R.id.wifi_icon_view);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; any id other than the four buttons does nothing.
        switch (v.getId()) {
            case R.id.giveup: {
                dismiss();
                break;
            }
            case R.id.connect: {
                dismiss();
                // Connect dismisses before reading the field, while discard and revise call
                // onclick first and dismiss afterward. Concatenating with an empty string turns an
                // empty field into an empty string rather than null.
                String pwd = passwordEdit.getText() + "";
                WifiInfo2 wifiInfo = wifi;
                onclick(wifiInfo, pwd, 3);
                break;
            }
            case R.id.discard: {
                WifiInfo2 wifiInfo = wifi;
                onclick(wifiInfo, null, 1);
                dismiss();
                break;
            }
            case R.id.revise_password: {
                WifiInfo2 wifiInfo = wifi;
                onclick(wifiInfo, null, 2);
                dismiss();
                break;
            }
        }
    }

}
