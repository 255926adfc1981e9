/*
 * Runs background jobs one at a time on a single-thread pool. It also supplies a job that takes a
 * MAC-keyed device map, skips each device DeviceDatabase reports as recently queried, and passes
 * every other device to a WifiDeviceScanner2 through addQuery, together with the network's SSID
 * and BSSID.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private ExecutorService executor;

    public TaskExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * A pool closed by shutdown is replaced with a fresh single-thread pool, so jobs submitted
     * after shutdown still run, one at a time in submission order.
     */
    public void submit(Runnable run) {
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }

        executor.submit(run);
    }




    public static class DeviceQueryTask implements Runnable {
        HashMap<String,DeviceInfo> deviceMap;
        WifiDeviceScanner2 queue;
        String ssid;
        String bssid;
        Context context;

        public DeviceQueryTask(HashMap<String,DeviceInfo>deviceMap, WifiDeviceScanner2 queue, String ssid,
                               String bssid, Context context) {
            this.deviceMap = deviceMap;
            this.queue = queue;
            this.ssid = ssid;
            this.bssid = bssid;
            this.context = context;
        }

        @Override
        public void run() {
            if (queue == null ||deviceMap == null) {
                return;
            }

            DeviceDatabase database = DeviceDatabase.getInstance(context);
            // Map keys are MACs. Any key the database returns here is skipped in the loop below,
            // so only the remaining devices get a query.
            List<String> device = database.getRecentlyQueriedDeviceMac(deviceMap.keySet());
            for (String key : deviceMap.keySet()) {
                if (!device.contains(key)) {
                    queue.addQuery(deviceMap.get(key), ssid, bssid);
                }
            }
        }
    }
}
