/*
 * Runs a VpnService that builds one VPN interface covering all IPv4 and IPv6 routes and records
 * its state in settings. Each start command spawns a thread that calls run, which establishes the
 * interface through setupVpn unless one exists, and for an "enable" action reports the outcome by
 * broadcast and to FirewallPolicyManager. EventVpnFirewall events arriving on the default EventBus
 * close the interface through closeVpn, and mode 4 also stops the service. The setting
 * nm_vpn_is_running is set true after setup and false on close and on destroy.
 */
package com.fentedex.netmaster.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.eventbus.message.EventVpnFirewall;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallSaveFlowManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.utils.LogUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VpnFirewallService extends VpnService implements Runnable {

    public static boolean running = false;
    /**
     * Extra "actiontype" from the latest start intent, or empty; only "enable" makes run report
     * its result.
     */
    private String       actionType;
    /**
     * Established VPN descriptor; null means no interface, and run builds one only when it is
     * null. closeVpn and a failed setup both reset it to null.
     */
    private ParcelFileDescriptor vpnInterface = null;
    private Thread                        vpnThread;
    private TcpConnectionManager  appManager;
    private FirewallPolicyManager vpnManager;
    private SettingManager        settingsManager;

    /**
     * Set by onDestroy and closeVpn, cleared when run begins a fresh setup.
     */
    private boolean stopping = false;

    @Override
    public void onCreate() {
        super.onCreate();

        settingsManager = SettingManager.getSettingInstance(this);
        this.vpnManager = FirewallPolicyManager.getInstance(getApplicationContext());
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.fentedex.netmaster.closevpnfirewall");
        running = false;
        this.appManager = TcpConnectionManager.getInstance(getApplicationContext());

        // Checked first so this instance is never registered with the bus twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        LogUtils.d("nmlogs", "vpn service onCreate.");
    }

    @Override
    public void onStart(Intent paramIntent, int paramInt) {
        super.onStart(paramIntent, paramInt);
        startForeground(0, new Notification(R.drawable.icon_arrow, "Foreground Service Started.", System.currentTimeMillis()));
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        LogUtils.d("nmlogs", "vpn service onStartCommand.");
        // The previous worker is interrupted before a new one starts; run is synchronized on the
        // service, so the new thread waits until any earlier run returns.
        if (this.vpnThread != null) {
            this.vpnThread.interrupt();
        }
        this.actionType = "";
        if (paramIntent != null) {
            this.actionType = paramIntent.getStringExtra("actiontype");
        }
        this.vpnThread = new Thread(this, "NMVpnThread");
        this.vpnThread.start();
        // 1 is START_STICKY: the system may recreate the service after killing it and call this
        // with a null intent, which leaves actionType empty so nothing is reported.
        return 1;
    }

    public void onEvent(EventVpnFirewall event) {
        if(event != null){
            // Mode 2 closes the VPN; mode 4 also resets the saved-flow totals and stops the service.
            switch (event.mode){
                case 2:
                    break;
                case 4:
                    FirewallSaveFlowManager.getInstance().resetFirewallTotalSaveFlow();
                    break;
                // Any other mode is ignored and the VPN stays up.
                default:
                    return;
            }
            // The event is passed on so closeVpn can recognize mode 4 and stop the service after
            // the interface is closed.
            closeVpn(event);
        }
    }

    public void onDestroy() {
        // Interrupting the worker and closing the descriptor release the interface; a failure
        // there is printed and teardown still goes on to unregistering and clearing the running
        // flag.
        this.stopping = true;
        try {
            if (this.vpnThread != null) {
                this.vpnThread.interrupt();
            }
            if (this.vpnInterface != null) {
                this.vpnInterface.close();
            }
            LogUtils.d("nmlogs", "vpnservice ondestory.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        settingsManager.setBoolean("nm_vpn_is_running", false);
        super.onDestroy();
    }

    public synchronized void run() {
        boolean isSetup = true;
        try {
            LogUtils.d("nmlogs", "setup vpn.");
            // An existing interface is reused, so a repeated start command only refreshes the
            // running flag and the enable report.
            if (this.vpnInterface == null) {
                stopping = false;
                setupVpn();
                // establish returns null when the app has not been prepared as the VPN app, so
                // that case is turned into an exception and handled as a failed setup.
                if (this.vpnInterface == null) {
                    throw new IllegalStateException("VPN interface was not established.");
                }
                LogUtils.d("nmlogs", "setupVPN is success.");
            } else {
                LogUtils.d("nmlogs", "vpn is already setup.");
            }

            settingsManager.setBoolean("nm_vpn_is_running", true);
        } catch (Exception localException) {
            // On failure any half-made interface is closed and the field cleared, so the next
            // start command tries setup again.
            try {
                if (this.vpnInterface != null) {
                    this.vpnInterface.close();
                }
            } catch (Exception ex) {
                // ignored
            }
            vpnInterface = null;

            LogUtils.d("nmlogs", "setupVPN exception: " + localException.getMessage());
            isSetup = false;
        }

        // Only an "enable" start reports: the broadcast carries is_start_success,
        // FirewallPolicyManager is switched to match, and nm_vpn_support records the outcome.
        if (!TextUtils.isEmpty(this.actionType) && this.actionType.equals("enable")) {
            broadcastStartResult(isSetup);

            if (isSetup) {
                this.vpnManager.enableNMVPN();
            } else {
                this.vpnManager.disableNMVPN();
            }
            SettingManager.getSettingInstance(this).setBoolean("nm_vpn_support", isSetup);
        }
    }

    @SuppressLint("NewApi")
    private void setupVpn() {
        if (this.vpnInterface != null) {
            LogUtils.d("nmlogs", "Using the previous interface");
            return;
        }
        Builder builder = new Builder();
        // A /32 IPv4 address and a /128 IPv6 address with default routes for both families send
        // all traffic of the admitted apps into this interface.
        builder.addAddress("10.1.10.1", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);
        builder.addRoute("0:0:0:0:0:0:0:0", 0);

        String str = "8.8.8.8";
        LogUtils.d("nmlogs", "setupVpn dns: " + str);
        builder.addDnsServer(str);
        builder.addDnsServer("61.139.2.69");
        builder.setMtu(10000);
        // Each package in the blocked list is admitted with addAllowedApplication, so only those
        // apps use the VPN; a name the builder rejects is logged and skipped. With an empty list
        // no app is named, and the builder then applies the VPN to all apps.
        List localList = this.vpnManager.getBlockedPkgList();
        if ((localList != null) && (localList.size() > 0)) {
            Iterator localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                String pkg = (String)localIterator.next();
                try{
                    builder.addAllowedApplication(pkg);
                }catch (Exception e ){
                    LogUtils.e("nmlogs", "setupVpn isAllowAdd exception: " + e.getMessage());
                }
            }
        }

        builder.setSession("NetMaster");

        try {
            this.vpnInterface.close();
        } catch (Exception ex) {
            // ignored
        }
        // May yield null, which run checks right after setupVpn returns.
        this.vpnInterface = builder.establish();
    }

    /**
     * Closes the VPN interface on a background thread.
     */
    private void closeVpn(final EventVpnFirewall event) {
        this.stopping = true;
        new Thread(new Runnable() {
            public void run() {
                LogUtils.d("nmlogs", "vpnservice closeVPN:");

                try {
                    // The interface is closed before the worker is interrupted; the finally block
                    // closes it again if still set and nulls it, so the next start command
                    // rebuilds it through setupVpn.
                    if (VpnFirewallService.this.vpnInterface != null) {
                        try {
                            VpnFirewallService.this.vpnInterface.close();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    if (VpnFirewallService.this.vpnThread != null)
                        VpnFirewallService.this.vpnThread.interrupt();
                } catch (Exception localException) {
                    localException.printStackTrace();
                    LogUtils.e("nmlogs", "vpnservice closeVPN exception: " + localException.getMessage());
                } finally {
                    if (VpnFirewallService.this.vpnInterface != null) {
                        try {
                            VpnFirewallService.this.vpnInterface.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    VpnFirewallService.this.vpnInterface = null;

                    // Mode 4 stops the service, which then runs onDestroy.
                    if (event != null && event.mode == 4) {
                        VpnFirewallService.this.stopping = true;
                        VpnFirewallService.this.stopSelf();
                        LogUtils.d("nmlogs", "disable and stop vpn");
                    }

                    LogUtils.d("nmlogs", "closeVPN Exiting");
                    settingsManager.setBoolean("nm_vpn_is_running", false);
                }
            }
        }).start();
    }

    /**
     * Reports the setup outcome to receivers of com.fentedex.netmaster.startvpnfirewall through
     * the boolean extra is_start_success.
     */
    private void broadcastStartResult(boolean isStart) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.fentedex.netmaster.startvpnfirewall");
        localIntent.putExtra("is_start_success",isStart);
        sendBroadcast(localIntent);
    }
}
