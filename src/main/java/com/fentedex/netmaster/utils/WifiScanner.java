/*
 * Runs an mDNS browse on the device's Wi-Fi IPv4 address through jmDNS. startScan and stopScan set
 * a running flag and queue open or close on one worker thread, so these steps run in call order
 * and off the caller's thread. Once open, the type listener attaches the service listener to each
 * announced service type; that listener asks for each service's details and stores every resolved
 * event in a map guarded by its own lock. getCurrentServiceEvents hands callers a copy of that
 * map. A Wi-Fi multicast lock is held only while jmDNS is open, because Android may otherwise drop
 * incoming multicast packets.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Browses the Wi-Fi network for mDNS services and keeps every service it could resolve, so the
 * device list can name devices by the host names they announce.
 */
public class WifiScanner {
    private Context context;
    private JmDNS jmDNS;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Written on the caller's thread and read by open on the worker, so volatile makes the latest
     * start or stop visible there.
     */
    private volatile boolean running = false;
    /** Resolved services by type and name, so a service answering twice is kept once. */
    private final Map<String, ServiceEvent> serviceEvents = new LinkedHashMap<>();
    /**
     * Opening and closing jmDNS does network work, so it runs off the caller's thread, one step at
     * a time and in call order. The thread ends when idle.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * jmDNS calls these listeners on its own threads, which is why every access to serviceEvents
     * is synchronized on the map.
     */
    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            // A short timeout only starts the resolution; serviceResolved reports its result.
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            synchronized (serviceEvents) {
                // Type plus name is the key, so a later resolution of the same service replaces
                // the stored event but keeps its place in insertion order.
                serviceEvents.put(event.getType() + event.getName(), event);
            }
        }
    };

    private final ServiceTypeListener serviceTypeListener = new ServiceTypeListener() {
        @Override
        public void serviceTypeAdded(ServiceEvent event) {
            // Every newly seen type gets the same listener, so services of all types end up in one
            // map.
            event.getDNS().addServiceListener(event.getType(), serviceListener);
        }

        @Override
        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }
    };

    public WifiScanner(Context context) {
        // The application context keeps the scanner from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Drops the services of the last scan and starts browsing on the Wi-Fi address. Without a
     * Wi-Fi address nothing is started.
     */
    public void startScan() {
        synchronized (serviceEvents) {
            serviceEvents.clear();
        }
        running = true;
        // If jmDNS is already open, open returns at once, so a repeated startScan only clears the
        // results and leaves the same browse running.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    /**
     * The services found so far stay available until the next startScan.
     */
    public void stopScan() {
        running = false;
        // running is cleared before close is queued, so a start followed at once by a stop opens
        // nothing: the queued open sees running false and returns.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public List<ServiceEvent> getCurrentServiceEvents() {
        synchronized (serviceEvents) {
            // The copy is taken under the lock, so a caller can iterate it while listeners keep
            // adding.
            return new ArrayList<>(serviceEvents.values());
        }
    }

    private void open() {
        // Runs on the worker thread: it returns when a stop came after the start, or when a browse
        // is already open.
        if (!running || jmDNS != null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo keeps the address with its first byte lowest.
        int ip = wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return;
        }
        try {
            // Example: an ip value of 0x0201A8C0 gives the bytes C0 A8 01 02, that is 192.168.1.2.
            byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            multicastLock = wifiManager.createMulticastLock("WifiScanner");
            // Without reference counting, one release undoes any number of acquires.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            jmDNS = JmDNS.create(InetAddress.getByAddress(address));
            jmDNS.addServiceTypeListener(serviceTypeListener);
        } catch (Exception e) {
            LogUtils.e("WifiScanner", "mDNS start failed: " + e.getMessage());
            // close releases whatever was set up before the failure, such as a multicast lock
            // acquired before JmDNS.create threw.
            close();
        }
    }

    private void close() {
        if (jmDNS != null) {
            try {
                // A failure while closing is ignored, and jmDNS is still set to null so a later
                // open can start afresh.
                jmDNS.close();
            } catch (IOException e) {
            }
            jmDNS = null;
        }
        if (multicastLock != null) {
            // Releases the lock only when it is still held.
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }
}
