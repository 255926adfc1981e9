/*
 * Turns a VPN-based firewall on and off for an Activity and reports each stage to one
 * FirewallListener. Opening first asks the system for VPN consent. If consent is needed, the
 * listener gets the consent intent, and the caller must feed the outcome back through getVpnResult
 * with request code 0. If consent is already granted, getVpnResult runs directly. A granted result
 * starts VpnFirewallService on a worker thread. FirewallReceiver turns the later start-result
 * broadcast into a success or failure callback. Several callbacks are made from worker threads,
 * not the main thread.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.service.VpnFirewallService;
import com.fentedex.netmaster.utils.SmartLockUtils;

public class FirewallVpnManager {

    private static FirewallVpnManager instance = null;
    private Activity activity;
    private final FirewallPolicyManager netControlManager;
    private FirewallListener listener;
    private FirewallReceiver receiver;

    /**
     * Later calls return the same instance, rebound to the Activity passed in that call.
     */
    public static FirewallVpnManager initInstance(Activity activity) {
        if (instance != null) {
            instance.activity = activity;
            return instance;
        } else {
            instance = new FirewallVpnManager(activity);
            return instance;
        }
    }

    /**
     * The policy manager is taken from the first Activity and kept; later rebinding through
     * initInstance changes only the Activity.
     */
    public FirewallVpnManager(Activity activity) {
        this.activity = activity;
        netControlManager = FirewallPolicyManager.getInstance(activity);
    }

    public void openFirewallVpn() {
        // With no network connection, a toast is shown and no consent is requested.
        if (activity == null || netControlManager == null || !netControlManager.isNetConnected()) {
            Toast.makeText(activity, activity.getResources().getString(R.string.flighting_mode), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any exception from preparing the VPN is dropped, and the listener hears nothing.
        try {
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                if (listener != null) {
                    listener.authorizationVpn(intent);
                }
            } else {
                // Request code 0 is the only code getVpnResult acts on, so the already-authorized
                // path must use it.
                getVpnResult(0, Activity.RESULT_OK);
            }

        } catch (Exception e) {
        }
    }

    public void closeFirewallVpn() {
        if (listener != null) {
            listener.closeFirewallAnimation();
        }
        // disableNMVPN runs off the calling thread, and closeFirewalllSuccess is invoked on that
        // worker thread.
        new Thread(new Runnable() {
            public void run() {
                netControlManager.disableNMVPN();
                if (listener != null) {
                    listener.closeFirewalllSuccess();
                }
            }
        }).start();
    }

    public void getVpnResult(int requestCode, int resultCode) {
        if (activity == null) {
            return;
        }
        // Other request codes are ignored. For code 0, RESULT_OK starts the service,
        // RESULT_CANCELED reports failure, and any other result code does nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (listener != null) {
                    listener.openFirewallAnimation();
                }
                // authorizationSuccess is called on this worker thread before the service is
                // started and the smart lock flag is set to open.
                new Thread(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.authorizationSuccess();
                        }
                        Intent intent = new Intent(activity, VpnFirewallService.class);
                        intent.putExtra("actiontype", "enable");
                        activity.startService(intent);
                        SmartLockUtils.setSmartlockOpen(activity,true);
                    }
                }).start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (listener != null) {
                    listener.authorizationFailed();
                }
            }
        }
    }

    /**
     * Registered on the application context, so it keeps receiving after the Activity goes away
     * until unregisterFirewallReceiver is called.
     */
    public void registerFirewallReceiver() {
        try {
            receiver = new FirewallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fentedex.netmaster.startvpnfirewall");
            activity.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterFirewallReceiver() {
        try {
            if (receiver != null) {
                activity.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    public void setFirewallListener(FirewallListener listener) {
        this.listener = listener;
    }

    public interface FirewallListener {
        public void openFirewallAnimation(); // 开始开启开关动画

        public void closeFirewallAnimation(); // 开始关闭开关动画

        public void authorizationVpn(Intent intent); // 需要授权VPN

        public void authorizationSuccess(); // NetMaster进程 VPN 授权成功

        public void authorizationFailed(); // 未授权VPN

        public void openFirewallSuccess(); // VPN 开启成功

        public void openFirewalllFailed(); // VPN 开启失败

        public void closeFirewalllSuccess(); // VPN 关闭完成

    }

    class FirewallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A broadcast without the extra counts as a failed start, since the default is
                // false.
                if (intent.getBooleanExtra("is_start_success", false)) {
                    if (listener != null) {
                        listener.openFirewallSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.openFirewalllFailed();
                    }
                }
            }
        }
    }

}
