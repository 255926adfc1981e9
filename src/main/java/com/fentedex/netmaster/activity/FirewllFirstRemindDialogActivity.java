/*
 * Dialog-style prompt to open the VPN-based firewall. The open button stays disabled for a
 * 3-second countdown, and a click asks FirewallVpnManager to open the VPN. The manager's callbacks
 * then drive the flow: authorizationVpn starts the consent intent for a result, and
 * onActivityResult passes that result back to the manager. openFirewallAnimation shows a loading
 * dialog and starts a 3-second minimum timer. The activity finishes once the timer has elapsed, a
 * success or failure result has arrived and the dialog is showing; whichever comes last triggers
 * it.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.dialog.LoadingDialog;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallVpnManager;

public class FirewllFirstRemindDialogActivity extends Activity implements View.OnClickListener{

    private Button openButton;
    private LoadingDialog loadingDialog;
    private FirewallVpnManager firewallManager;
    private View rootView;
    /**
     * Created while the activity is constructed on the main thread, so the timeout runs on the
     * main thread too.
     */
    private Handler handler = new Handler();

    /**
     * Marks the minimum loading time as over and lets tryFinishOpening close the screen if the
     * result is already in.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutElapsed = true;
            tryFinishOpening();
        }
    };

    private boolean timeoutElapsed = false;
    private boolean firewallResultReceived = false;
    /**
     * Chooses whether the success toast is shown when the screen closes.
     */
    private boolean firewallOpenSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_first_remind_dialog);
        initViews();
        startCountdown();
        initListeners();
        initFirewallManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        openButton = (Button) findViewById(R.id.open_firewall);
        rootView = findViewById(R.id.root);
    }

    private void startCountdown() {
        openButton.setEnabled(false);
        openButton.setBackgroundResource(R.drawable.shape_gray_bg);
        // Ticks every 500 ms for 3000 ms; the label shows whole seconds by integer division, so
        // 2500 ms left reads "(2s)".
        new CountDownTimer(3000,500){

            @Override
            public void onTick(long millisUntilFinished) {
                openButton.setText(getResources().getString(R.string.firewall_first_remind_dialog_btn) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                openButton.setText(getResources().getString(R.string.firewall_first_remind_dialog_btn));
                openButton.setEnabled(true);
                openButton.setBackgroundResource(R.drawable.shape_green_bg);
            }
        }.start();
    }

    private void initListeners() {
        openButton.setOnClickListener(this);
    }


    private void showLoadingDialog() {
        // Created once and reused; shown only if it is not already visible.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    // closes only after both the minimum delay and the firewall result have arrived
    private void tryFinishOpening() {
        // Example: a result at 1 s after the animation starts only sets the flags; at 3 s the
        // timeout calls this again and the screen closes. A result after 3 s closes it at once.
        if (loadingDialog != null && loadingDialog.isShowing() && timeoutElapsed && firewallResultReceived) {
            loadingDialog.dismiss();
            if (firewallOpenSucceeded) {
                Toast.makeText(FirewllFirstRemindDialogActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    private void initFirewallManager() {
        firewallManager = FirewallVpnManager.initInstance(this);
        // Only receiver registration is guarded; setFirewallListener below is called on the
        // returned manager either way.
        if (firewallManager != null) {
            firewallManager.registerFirewallReceiver();
        }
        firewallManager.setFirewallListener(new FirewallVpnManager.FirewallListener() {
            @Override
            public void openFirewallSuccess() {
                // Posts the update event before the flags are set, so it goes out even if the
                // dialog is not yet showing.
                StickyEventMessage.postRemote(new EventFirewallUpdataData(0,false),false);
                firewallOpenSucceeded = true;
                firewallResultReceived = true;
                tryFinishOpening();
            }

            @Override
            public void closeFirewalllSuccess() {

            }

            @Override
            public void openFirewalllFailed() {
                // The failure toast appears at once, but the loading dialog stays until the timer
                // has also elapsed.
                Toast.makeText(FirewllFirstRemindDialogActivity.this, R.string.save_result_ad_firewall_open_fail, Toast.LENGTH_SHORT).show();
                firewallOpenSucceeded = false;
                firewallResultReceived = true;
                tryFinishOpening();
            }

            @Override
            public void authorizationVpn(Intent intent) {
                startActivityForResult(intent,0);
                // Hides the prompt while the consent screen is shown over it.
                rootView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void authorizationSuccess() {

            }

            @Override
            public void authorizationFailed() {
                // A refused authorization closes the prompt at once without the loading stage.
                finish();
            }

            @Override
            public void openFirewallAnimation() {
                rootView.setVisibility(View.INVISIBLE);
                // Cancelling and resetting restarts the full 3-second window if the animation
                // callback fires again.
                handler.removeCallbacks(timeoutRunnable);
                timeoutElapsed = false;
                handler.postDelayed(timeoutRunnable,3000);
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
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (firewallManager != null) {
            // Hands every request and result code to the manager, which decides whether it belongs
            // to its VPN request.
            firewallManager.getVpnResult(requestCode,resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firewallManager != null) {
            // Pairs with the registerFirewallReceiver call made during onCreate.
            firewallManager.unregisterFirewallReceiver();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including tryFinishOpening and authorizationFailed, closes without an
        // exit animation.
        overridePendingTransition(0, 0);
    }
}
