/*
 * Base for result screens that can offer to switch on the firewall VPN. initFirewallFunc must run
 * before onClickFirewallOpen, which does nothing while firewallManager is null. When the manager
 * reports the opening animation, a loading dialog appears and a 3000 ms timer starts. The dialog
 * closes only after both the timer and a success or failure callback have arrived, and then the
 * changeFirewallAdEnable or changeFirewallAdFailed hook runs for subclasses. VPN permission
 * requests go out through startActivityForResult and their results return to the manager through
 * onActivityResult.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.dialog.LoadingDialog;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallVpnManager;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.ToastUtils;
import com.fentedex.netmaster.view.FlipAnimation;
import com.fentedex.netmaster.view.MarkToast;

public abstract class SaveResultBaseActivity extends BaseActivity {

    /**
     * Filled in onCreate from the default display's metrics, in pixels.
     */
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Taken from the start_from extra in onCreate, with a default of 1 when it is missing.
     */
    public int startFrom = -1;

    protected boolean resumed = false;

    protected FirewallVpnManager firewallManager;
    protected Handler handler = new Handler();
    private LoadingDialog loadingDialog;
    /**
     * Created by initFirewallFunc and shared with the listener; it stays null until that call.
     */
    Runnable timeoutRunnable = null;
    /**
     * This flag and resultReady both gate the dialog's dismissal, and openFirewallAnimation resets
     * both for each attempt.
     */
    private boolean timeoutReached = false;
    private boolean resultReady = false;
    public boolean firewallOpenSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFunctionGuide.setIsReturnFormSaveResult(true);

        startFrom = getIntent().getIntExtra("start_from", 1);
        initScreenSize();
    }

    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stay time is measured from resumeTime, which BaseActivity.onResume sets.
        StatsReporter.statisticsStayTime("SaveResultBaseActivity", resumeTime);
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Null when initFirewallFunc never ran; the receiver is unregistered before the base
        // teardown.
        if (firewallManager != null) {
            firewallManager.unregisterFirewallReceiver();
        }
        super.onDestroy();
    }

    /**
     * Sleeps 2500 ms on a background thread, then shows the MarkToast on the UI thread with the
     * application context.
     */
    public void markDialog(final Context context) {

        new Thread() {
            public void run() {

                try {
                    Thread.sleep(2500);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MarkToast.makeText(context.getApplicationContext(), "123", 10000).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the request and result codes of the VPN permission request, which
        // authorizationVpn starts with request code 0; the data intent is ignored.
        if (firewallManager != null) {
            firewallManager.getVpnResult(requestCode, resultCode);
        }
    }

    protected void initFirewallFunc() {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timeoutReached = true;
                dismissLoadingIfReady();
            }
        };

        // Only the first call creates the manager and listener, while every call rebuilds
        // timeoutRunnable.
        if (firewallManager == null) {
            firewallManager = FirewallVpnManager.initInstance(this);
            if (firewallManager != null) {
                firewallManager.registerFirewallReceiver();
            }
            firewallManager.setFirewallListener(new FirewallVpnManager.FirewallListener() {

                @Override
                public void openFirewallSuccess() {
                    StickyEventMessage.postRemote(new EventFirewallUpdataData(0, false), false);

                    // Example: a result arriving at 1200 ms keeps the dialog up until the timer
                    // fires at 3000 ms, but a result at 4000 ms dismisses it at once.
                    resultReady = true;
                    firewallOpenSuccess = true;
                    dismissLoadingIfReady();
                    FlurryAgent.logEvent("结果页-防火墙开启成功");
                }

                @Override
                public void openFirewalllFailed() {
                    Toast.makeText(SaveResultBaseActivity.this, R.string.save_result_ad_firewall_open_fail,
                            Toast.LENGTH_SHORT).show();

                    resultReady = true;
                    firewallOpenSuccess = false;
                    dismissLoadingIfReady();
                }

                @Override
                public void closeFirewalllSuccess() {
                }

                @Override
                public void authorizationVpn(Intent intent) {
                    startActivityForResult(intent, 0);
                }

                @Override
                public void authorizationSuccess() {
                }

                @Override
                public void authorizationFailed() {
                    // This failure path bypasses the loading dialog and calls the failure hook
                    // directly unless the activity is finishing.
                    ToastUtils.showToast(SaveResultBaseActivity.this, R.string.save_result_ad_firewall_open_fail);
                    if (!isFinishing()) {
                        changeFirewallAdFailed();
                    }
                }

                @Override
                public void openFirewallAnimation() {
                    // Cancels any pending timer and clears both flags, so a result from an earlier
                    // attempt cannot dismiss the new dialog too early.
                    handler.removeCallbacks(timeoutRunnable);
                    timeoutReached = false;
                    resultReady = false;
                    handler.postDelayed(timeoutRunnable, 3000);
                    showLoadingDialog();
                }

                @Override
                public void closeFirewallAnimation() {
                }
            });
        }
    }

    protected void onClickFirewallOpen() {
        if (firewallManager != null) {
            FlurryAgent.logEvent("结果页-点击防火墙");

            firewallManager.openFirewallVpn();
            // Records the VPN access day only when the manager exists and opening was requested.
            FirewallPolicyManager.getInstance(this).updateVpnAccessDay();
        }
    }

    private void showLoadingDialog() {
        // The dialog is created once and then reused across attempts.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    /**
     * Empty by default; called after a successful open once the dialog is dismissed.
     */
    protected void changeFirewallAdEnable() {

    }

    protected void changeFirewallAdFailed() {

    }

    // Dismisses the loading dialog only once both the minimum display time and the firewall result are in
    private void dismissLoadingIfReady() {
        // The isFinishing check avoids touching the dialog or calling hooks on an activity that is
        // closing.
        if (loadingDialog != null && loadingDialog.isShowing() && timeoutReached && resultReady && !isFinishing()) {
            loadingDialog.dismiss();
            if (firewallOpenSuccess) {
                changeFirewallAdEnable();
                Toast.makeText(SaveResultBaseActivity.this, R.string.save_result_ad_firewall_open_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                changeFirewallAdFailed();
            }
        }
    }

    /**
     * Plays a 700 ms FlipAnimation on the given view.
     */
    protected void rotateYAnimation(final View view) {
        FlipAnimation flipAnimation = new FlipAnimation();
        flipAnimation.setDuration(700);
        view.startAnimation(flipAnimation);
    }

}
