/*
 * Asks for the password of one Wi-Fi network and hands a built configuration to WifiAdmin. The
 * constructor sets the layout at once, fills the title and signal icon from the WifiInfo2, and
 * wires the listeners. The confirm button stays disabled until the password field holds at least 8
 * characters. The check box switches the field between masked and plain text. Confirming builds a
 * WifiConfiguration from the SSID, the typed password and the network's encryption mode, adds it
 * through WifiAdmin, starts a scan and closes the dialog.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.WifiInfo2;
import com.fentedex.netmaster.firewall.WifiConnectFragment;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.WifiIconView;

public class PasswordDialog extends BaseDialog implements android.view.View.OnClickListener {

    WifiInfo2 network;
    Button giveUpButton;
    Button connectButton;
    EditText passwordEditText;
    CheckBox showPasswordCheckBox;
    TextView titleTextView;
    WifiAdmin wifiManager;
    WifiIconView wifiIconView;
    Context context;
    WifiConnectFragment listener;


    /**
     * requestWindowFeature has to run before setContentView, because Android rejects feature
     * requests once content is added. The layout has to be set before initViews, or findViewById
     * would return null.
     */
    public PasswordDialog(final Context context, WifiInfo2 network, WifiAdmin wifiManager, WifiConnectFragment listener) {
        super(context, R.style.CustomProgressDialog);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password);
        this.wifiManager = wifiManager;
        this.network = network;
        this.context = context;
        initViews(network);
        setListeners();
    }


    private void initViews(WifiInfo2 wifiInfo2) {
        showPasswordCheckBox = (CheckBox) findViewById(R.id.show_password);
        giveUpButton = (Button) findViewById(R.id.giveup);
        connectButton = (Button) findViewById(R.id.connect);
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText(wifiInfo2.getSsid());
        connectButton.setText(R.string.confirmation);
        wifiIconView = (WifiIconView) findViewById(R.id.wifi_icon_view);
        wifiIconView.setWidth(40);
        // The icon level is not the raw level. NumberFormatUtils derives it from the scanned level
        // together with the BSSID.
        wifiIconView.setLevel(NumberFormatUtils.levelPercentAndSingleImprove(context,wifiInfo2.getLevel(), wifiInfo2.getBssid()));
        wifiIconView.setStyle(wifiInfo2.getType());
    }

    private void setListeners() {
        giveUpButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        // The button starts gray and disabled because the field is empty when the dialog is built.
        // afterTextChanged is the only place that turns it on.
        connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
        connectButton.setEnabled(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The text is read before the transformation method is swapped, so its length can
                // be used to place the cursor afterwards.
                String temp = passwordEditText.getText() + "";
                if (isChecked) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor at the end of the text after the swap between masked and plain
                // display.
                passwordEditText.setSelection(temp.length());
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is checked again on every edit. Example: 7 characters leaves the
                // button disabled and gray, and typing an eighth enables it and turns it green.
                // Deleting back to 7 disables it again.
                if (passwordEditText.getText().length() < 8) {
                    connectButton.setEnabled(false);
                    connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
                } else {
                    connectButton.setEnabled(true);
                    connectButton.setBackgroundResource(R.drawable.shape_green_bg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.giveup: {
                dismiss();
                break;
            }
            case R.id.connect: {
                // The configuration is handed over before the dialog closes. The password is read
                // from the field, which still exists after dismiss.
                onConnect();
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    public void onConnect() {
        // Appending "" turns the Editable into a plain String.
        String password = passwordEditText.getText() + "";

        // The SSID and encryption mode come from the scanned network, and only the password comes
        // from the user.
        WifiConfiguration configuration = wifiManager.createWifiInfo(network.getSsid(), password, network.getEncryptionMode());
        wifiManager.addNetWorkNotConnect(configuration);
        wifiManager.startScan();
    }

}
