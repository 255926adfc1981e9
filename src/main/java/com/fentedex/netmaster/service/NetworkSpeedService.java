/*
 * Runs one endless sampling loop on the IntentService worker thread, ending only after onDestroy
 * clears running. Static flags set by other code gate each stage of a pass. The stages compute
 * network throughput from TrafficStats deltas, sample CPU usage at most every five seconds and
 * read the Wi-Fi signal. Each stage posts its result through StickyEventMessage.postRemoteAndLoal.
 * Passes normally run two seconds apart.
 */
package com.fentedex.netmaster.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.CpuInfoMapBean;
import com.fentedex.netmaster.eventbus.message.EventCpu;
import com.fentedex.netmaster.eventbus.message.EventNetworkSpeed;
import com.fentedex.netmaster.eventbus.message.EventWifiSignals;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SystemStatsManager;

public class NetworkSpeedService extends IntentService {
    private long lastCpuTime = 0;
    private long lastRxBytes, lastTxBytes;
    private long lastSampleTime;
    /**
     * When set, the current pass reports zero rates, and the loop waits only 20 ms before clearing
     * it, so the next pass measures over a short, fresh interval.
     */
    private static boolean skipRateCalculation;
    /**
     * Cleared by onDestroy; the loop notices only after its current wait ends.
     */
    private boolean running = true;
    /**
     * Static so the setters can toggle sampling without a reference to the running instance.
     */
    private static boolean refreshNetworkSpeed = false;
    private static boolean refreshCpu = false;
    private static boolean refreshWifiSignals = false;
    private final WifiManager wifiManager;

    public NetworkSpeedService() {
        super("NetworkSpeedService");
        this.wifiManager = (WifiManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static void setIsRefreshNetworkSpeed(boolean isRefresh) {
        refreshNetworkSpeed = isRefresh;
    }

    public static void setIsRefreshCPU(boolean isRefresh) {
        refreshCpu = isRefresh;
    }

    public static void setIsRefreshWifiSignals(boolean isRefresh) {
        refreshWifiSignals = isRefresh;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        while (running) {
            if (refreshNetworkSpeed) {


                final long txBytes = TrafficStats.getTotalTxBytes();
                final long rxBytes = TrafficStats.getTotalRxBytes();
                long txRate = 0;
                long rxRate = 0;
                if (!skipRateCalculation) {
                    // Rates are bytes per second; for example, 500,000 more received bytes over a
                    // delta of 2,000 ms gives 500000*1000/2000 = 250,000.
                    long delta = System.currentTimeMillis() - lastSampleTime;

                    // A zero interval would divide by zero, so both rates stay 0 then.
                    if (delta != 0) {
                        rxRate = ((rxBytes - lastRxBytes) * 1000 / delta);
                        txRate = ((txBytes - lastTxBytes) * 1000 / delta);
                    }
                }

                // The baseline is updated even on skipped passes, so the next delta is measured
                // from this sample.
                lastSampleTime = System.currentTimeMillis();
                lastRxBytes = rxBytes;
                lastTxBytes = txBytes;
                StickyEventMessage.postRemoteAndLoal(new EventNetworkSpeed(rxRate, txRate),false);

            }
            // lastCpuTime throttles CPU sampling to once per 5,000 ms, even though the loop itself
            // runs every 2,000 ms.
            if (refreshCpu && System.currentTimeMillis() - lastCpuTime > 5000) {
                final CpuInfoMapBean bean = SystemStatsManager.getInstance().getCpuInfo(true);
                int cpuValue;
                // A null bean or a zero total falls back to readCpuAverageRatio.
                if(bean!=null && bean.getTotalCpuPercent()!=0) {
                    cpuValue = bean.getTotalCpuPercent();
                } else {
                    cpuValue = SystemStatsManager.readCpuAverageRatio(true);
                }
                lastCpuTime = System.currentTimeMillis();
                StickyEventMessage.postRemoteAndLoal(new EventCpu(cpuValue),false);

            }
            if (refreshWifiSignals) {

                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The percentage is derived from both the RSSI and the BSSID, while the raw
                    // RSSI is also sent as the dBm value.
                    int signalPercent = NumberFormatUtils.levelPercentAndSingleImprove(ApplicationEx.getInstance()
                                    .getApplicationContext(), wifiInfo.getRssi(),
                            wifiInfo.getBSSID());
                    int signalDbm = wifiInfo.getRssi();
                    StickyEventMessage.postRemoteAndLoal(new EventWifiSignals(signalPercent,signalDbm),false);

                }

            }
            // wait requires holding this object's monitor; its timeout sets the pause between
            // passes.
            synchronized (this) {
                try {
                    if (skipRateCalculation) {
                        skipRateCalculation = false;
                        wait(20);
                    } else {
                        wait(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
