/*
 * Shows a dialog-style prompt whose button asks FirewallVpnManager to start the firewall VPN, then
 * closes once both an open result and a minimum display period have arrived. The listener set in
 * initFirewall drives everything. A VPN consent request is launched for result and its outcome is
 * handed back through onActivityResult. The animation callback hides the prompt, shows a loading
 * dialog and starts a 2000 ms timer. The success and failure callbacks set the flags that
 * finishIfReady checks. The receiver registered at creation is unregistered in onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.dialog.LoadingDialog;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallVpnManager;

public class FirewllRemindDialogActivity extends Activity implements View.OnClickListener {

    private Button openButton;
    private FirewallVpnManager firewallManager;
    private LoadingDialog loadingDialog;
    private View rootView;
    private Handler handler;
    /**
     * Marks the minimum display time as over and retries finishing; kept as one instance so it can
     * be removed before being posted again.
     */
    Runnable animationEndTask;
    private boolean animationDone;
    /**
     * Set by both the success and failure callbacks, so it means a result arrived, not that
     * opening worked; openFailed decides which message is shown.
     */
    private boolean firewallOpened;
    private boolean openFailed;

    /**
     * The handler is built when the activity is instantiated, so the delayed task runs on the main
     * thread, where activities are constructed.
     */
    public FirewllRemindDialogActivity() {
        handler = new Handler();
        animationEndTask = new Runnable() {
            @Override
            public void run() {
                animationDone = true;
                finishIfReady();
            }
        };
        animationDone = false;
        firewallOpened = false;
    }

    @Override
    protected void onCreate(final Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_firewall_remind_dialog);
        initViews();
        initReserved();
        setupListeners();
        initFirewall();
        FlurryAgent.logEvent("防火墙桌面弹窗--对话框弹出");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused instance only logs the popup event again; nothing is reinitialized.
        super.onNewIntent(intent);
        FlurryAgent.logEvent("防火墙桌面弹窗--对话框弹出");
    }

    private void initViews() {
        openButton = (Button) findViewById(R.id.open_firewall);
        rootView = findViewById(R.id.root);
    }

    private void initReserved() {

    }

    private void setupListeners() {
        openButton.setOnClickListener(this);
    }

    /**
     * The loading dialog is created once and reused, and shown only if not already visible, so
     * repeated animation callbacks do not stack dialogs.
     */
    private void showLoadingDialog() {
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);

        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Called from both the timer and the result callbacks in either order, and finishes only when
     * both have fired and the loading dialog is still up. Example: a result at 500 ms returns
     * early, and the timer at 2000 ms then finishes. Without an animation callback the dialog
     * never shows, so this never finishes.
     */
    private void finishIfReady() {
        if (null != loadingDialog && loadingDialog.isShowing() && animationDone && firewallOpened) {
            loadingDialog.dismiss();
            // Only the success message is shown here; the failure message was already shown by the
            // failure callback.
            if (!openFailed) {
                Toast.makeText(this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
            }

            finish();

        }
    }

    private void initFirewall() {
        firewallManager = FirewallVpnManager.initInstance(this);
        if (firewallManager != null) {
            firewallManager.registerFirewallReceiver();
        }

        firewallManager.setFirewallListener(new FirewallVpnManager.FirewallListener() {

            @Override
            public void openFirewallSuccess() {
                // Other components are told the firewall data changed before the flags are set and
                // finishing is attempted.
                StickyEventMessage.postRemote(new EventFirewallUpdataData(0, false), false);
                openFailed = false;
                firewallOpened = true;
                finishIfReady();
                FlurryAgent.logEvent("防火墙桌面弹窗--防火墙开启成功");
            }

            @Override
            public void openFirewalllFailed() {
                Toast.makeText(FirewllRemindDialogActivity.this, R.string.save_result_ad_firewall_open_fail, Toast.LENGTH_SHORT).show();

                openFailed = true;
                firewallOpened = true;
                finishIfReady();

            }

            @Override
            public void closeFirewalllSuccess() {

            }

            @Override
            public void authorizationVpn(Intent intent) {
                // Opens the system VPN consent screen with request code 0 and hides the prompt
                // while it is up; the answer comes back through onActivityResult.
                startActivityForResult(intent, 0);
                rootView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void authorizationSuccess() {

            }

            @Override
            public void authorizationFailed() {
                finish();

            }

            @Override
            public void openFirewallAnimation() {
                rootView.setVisibility(View.INVISIBLE);
                // Removing any pending task restarts the 2000 ms window, so a repeated animation
                // callback extends the wait instead of ending it early.
                handler.removeCallbacks(animationEndTask);
                animationDone = false;
                handler.postDelayed(animationEndTask, 2000);
                showLoadingDialog();
            }

            @Override
            public void closeFirewallAnimation() {

            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_firewall:
                firewallManager.openFirewallVpn();
                FlurryAgent.logEvent("防火墙桌面弹窗--点击开启防火墙");
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (firewallManager != null) {
            // Passes the consent outcome to the manager, which continues by calling the listener's
            // success or failure methods.
            firewallManager.getVpnResult(requestCode, resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firewallManager != null) {
            firewallManager.unregisterFirewallReceiver();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Disables the exit transition so the prompt disappears without animating.
        this.overridePendingTransition(0, 0);
    }
}
