/*
 * Finds devices on the current Wi-Fi subnet by sending a small UDP datagram to each host address
 * and then reading the ARP table file for IP and MAC pairs. Scans run on a dedicated handler
 * thread started in onCreate. EventBus handlers for connectivity, connection-type, rescan and
 * refresh events either queue a scan message or set the shared cancelled flag, which the probe
 * loop checks between hosts. A scan posts sticky progress events per batch of 32 probes and a
 * final event with the whole MAC-keyed device map. When not cancelled, it also stores the SSID and
 * device count and records previously unseen devices in DeviceDatabase.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventDeviceRefresh;
import com.fentedex.netmaster.eventbus.message.EventConnectivityChanged;
import com.fentedex.netmaster.eventbus.message.EventRescanTrigger;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.fentedex.netmaster.eventbus.message.EventSignalValueUpdate;
import com.fentedex.netmaster.eventbus.message.EventWeakerSignal;
import com.fentedex.netmaster.eventbus.message.EventWifiHotspotChanged;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.FileUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiDeviceScanner {
	private WifiManager wifiManager;
	private SettingManager settingsStore;
	private Context context;
	private Handler handler;
	private boolean scanning;
	/**
	 * Set at the start of each scan. EventRescanTrigger requests arriving within 3 seconds of it
	 * are dropped.
	 */
	private long lastScanTime;
    /**
     * BSSID of the access point at the latest scan start, cleared on disconnect. A different BSSID
     * on a connection-type event counts as a hotspot change.
     */
    private String bssid;
    /**
     * Set by the EventBus handlers and read by the scan loop, which stops probing once it is true.
     * Each new scan resets it to false.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Refresh mode of the last scan. After a mode-37 scan, the next non-37 request on Wi-Fi is
     * consumed without scanning and resets this to 0.
     */
    private int lastScanType = 0;
	public void onCreate(Context paramContext) {
        context = paramContext;
		wifiManager = (WifiManager) paramContext.getSystemService(Context.WIFI_SERVICE);
		HandlerThread localHandlerThread = new HandlerThread("WifiConnectionMonitor-DeviceScan");
        localHandlerThread.start();
        // Each message carries the refresh mode in arg1. The empty message sent right after starts
        // an initial scan with mode 0.
        handler = new Handler(localHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (scanning == false) {
                    scanDevices(msg.arg1);
                }
                return true;
            }
        });
        handler.sendEmptyMessage(0);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void scanDevices(int refreshMode) {
        // Mode 37 skips both the Wi-Fi connection check and the skip rule below. Any other mode
        // returns unless the active network is Wi-Fi.
        if (refreshMode != 37) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            EventConnectionTypeChanged connectionTypeChanged = new EventConnectionTypeChanged(connectivityManager.getActiveNetworkInfo());
            if (connectionTypeChanged == null || connectionTypeChanged.isWifi() == false) {
                Log.d("scanDeivce", "scanDeivce fail, cause connect isn't 'WiFi'");
                return;
            }

            if (lastScanType == 37) {
                lastScanType = 0;
                return;
            }
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Without connection or DHCP info no scan starts, so scanning and lastScanTime stay
        // unchanged.
        if (wifiInfo == null || dhcpInfo == null) {
            return;
        }
        scanning = true;
        lastScanTime = System.currentTimeMillis();
        bssid = wifiInfo.getBSSID();
        cancelled.set(false);
        int nCount = 0;
        int gateway = 0;
        short netPrefix = 0;
        // The prefix length is read from the interface holding the DHCP address. Only an interface
        // address with a broadcast address, which in Java means IPv4, is used. Any exception, a
        // missing interface or no such address leaves netPrefix at 0, which selects the DHCP
        // netmask below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                LogUtils.d("scanDeivce",
                        "dhcpInfo.ipAddress = " + WifiAdmin.ipToString(swapBytes(dhcpInfo.ipAddress)));
                // DhcpInfo keeps addresses low byte first; swapBytes puts them in network order
                // for InetAddress.getByAddress.
                byte[] ipInBytes = BigInteger.valueOf(swapBytes(dhcpInfo.ipAddress)).toByteArray();

                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(ipInBytes));
                if (networkInterface != null) {
                    List<InterfaceAddress> interfaceAddress = networkInterface.getInterfaceAddresses();
                    for (InterfaceAddress address : interfaceAddress) {
                        LogUtils.d("scanDeivce", address.toString());
                        if (address.getBroadcast() != null) {
                            netPrefix = address.getNetworkPrefixLength();
                            LogUtils.d("scanDeivce", "netPrefix = " + netPrefix);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e("scanDeivce", e.getMessage());
            }
        }

        // For a /24 prefix, nCount = 2^8 - 2 = 254 hosts, and gateway, which here holds the subnet
        // mask, is ~255 = 0xFFFFFF00. A prefix of 0 or 32 falls back to the DHCP netmask.
        if (netPrefix < 32 && netPrefix > 0) {
            //根据netmask算出subnet的个数
            nCount = (1 << (32 - netPrefix)) - 2;
            //计算出subnet
            gateway = ~((1 << (32 - netPrefix)) - 1);
        } else {
            gateway = normalizeNetmask(dhcpInfo.netmask);
            nCount = -1 - gateway - 1;

        }

        LogUtils.d("scanDeivce", "nCount = " + nCount);

        LogUtils.d("scanDeivce", "gateway = " + WifiAdmin.ipToString(gateway));
        int ipAddr = swapBytes(dhcpInfo.ipAddress);

        ArrayList<String> ipList = new ArrayList<>();


        int ipHost = gateway & ipAddr;

        LogUtils.d("scanDeivce", "ipHost = " + WifiAdmin.ipToString(ipHost));
        ipHost += 1;

        //取消子网广播的查询，限制在局域网的广播本地子网。
        if (nCount >= 1024) {
            ipHost = (ipAddr & 0xffffff00) + 1;
            nCount = 0xfe;
        }
        int hostCount = 0;
        while (hostCount < nCount) {
            // Each address is swapped back to DhcpInfo order before formatting, so entries match
            // the strings built from dhcpInfo.ipAddress and dhcpInfo.gateway that are removed
            // below.
            ipList.add(WifiAdmin.ipToString(swapBytes(ipHost)));
            hostCount += 1;
            ipHost += 1;
        }

        // Both maps are keyed by MAC. deviceMap accumulates the whole scan, while newDevices holds
        // only the entries added or changed since the last progress event. The local device goes
        // into both, so the first event already carries it.
        HashMap<String, DeviceInfo> deviceMap = new HashMap<>(ipList.size() / 3);
        DeviceInfo localDevice = new DeviceInfo();
        localDevice.ip = WifiAdmin.ipToString(dhcpInfo.ipAddress);
        localDevice.mac = wifiInfo.getMacAddress();
        localDevice.name = "My Device";
        localDevice.lastScanTime = System.currentTimeMillis();
        HashMap<String, DeviceInfo> newDevices = new HashMap<>();
        deviceMap.put(localDevice.mac, localDevice);
        newDevices.put(localDevice.mac, localDevice);
        // The device itself and the gateway are not probed.
        ipList.remove(localDevice.ip);
        ipList.remove(WifiAdmin.ipToString(dhcpInfo.gateway));
        Set<String> cache = new HashSet<>();
        String ssid = DevicesNeoActivity.getDevicesSSID(wifiInfo);
        // Total batch count sent with each progress event, alongside batchNow, which starts at 1.
        // For nCount 254 it is 254 / 32 + 2 + 2 = 11.
        int batchAll = nCount / 32 + 2 + 2;
        int batchNow = 1;
        try {
            int i;
            // One socket, bound to any free local port, sends every probe.
            DatagramSocket datagramSocket = new DatagramSocket();
            // 扫描一次
            for (i = 0; i < 1 && !cancelled.get(); i++) {
                byte[] packetData = new byte[32];
                // 开始查询
                for (int j = 0; j < ipList.size() && !cancelled.get(); j++) {
                    // Before every 32nd probe, including the first, it waits 100 ms, reads the ARP
                    // table, posts a progress event with the devices found since the previous one,
                    // and starts a new newDevices map. At j = 0 nothing has been probed yet, so
                    // that event holds only the local device.
                    if (j % 32 == 0) {
                        Thread.sleep(100);
                        readArpTable(cache, deviceMap, newDevices);
                        EventScanWifiDeviceUpdate scanWifiDeviceEvent1 = new EventScanWifiDeviceUpdate(i, dhcpInfo.gateway, deviceMap, newDevices, ssid, batchAll, batchNow, refreshMode);
                        StickyEventMessage.postRemoteAndLoal(scanWifiDeviceEvent1, true);
                        batchNow++;
                        newDevices = new HashMap<>();
                    }
                    String ipStr = ipList.get(j);
                    final InetAddress targetAddr = InetAddress.getByName(ipStr);
                    // NetBIOS name service port, probing fills the ARP table
                    final DatagramPacket datagramPacket = new DatagramPacket(packetData, packetData.length, targetAddr, 137);
                    try {
                        datagramSocket.send(datagramPacket);
                        // Only addresses whose probe was sent go into cache, and readArpTable
                        // accepts only those. A failed send is ignored and that host is left out.
                        cache.add(ipStr);
                    } catch (IOException e) {
                    }
                }
                // A last wait and read pick up ARP entries for the final batch of probes.
                SystemClock.sleep(100L);
                readArpTable(cache, deviceMap, newDevices);
                EventScanWifiDeviceUpdate scanWifiDeviceEvent = new EventScanWifiDeviceUpdate(i, dhcpInfo.gateway, deviceMap, newDevices, ssid, batchAll, batchNow, refreshMode);
                StickyEventMessage.postRemoteAndLoal(scanWifiDeviceEvent, true);
                batchNow++;
            }
        } catch (Exception paramContext) {
            paramContext.printStackTrace();
        }
        // isComplete is true when the scan was cancelled. Such scans leave the stored SSID and
        // count unchanged and save no devices.
        boolean isComplete = cancelled.get();
        if (!isComplete) {
            if (this.settingsStore == null) {
                this.settingsStore = SettingManager.getSettingInstance(context);
            }

            settingsStore.setString("last_device_scan_ssid", ssid);
            settingsStore.setInt("last_device_scan_count",
                    deviceMap.size());
        }
        // The final event uses -2 for a cancelled scan and -1 for a finished one. It carries the
        // full deviceMap and no newDevices map.
        StickyEventMessage.postRemoteAndLoal(new EventScanWifiDeviceUpdate((isComplete ? -2 : -1), dhcpInfo.gateway, deviceMap, null, ssid, batchAll, batchNow, refreshMode), true);
        if (!isComplete) {
            // The protection setting is read before saving. When it is on, unread protect-record
            // counts of types 1 and 2 for this SSID are posted after the save.
            boolean hasDeviceProtect = SmartLockUtils.isDeviceProtectEnabled(context);
            saveNewDevices(deviceMap, ssid, refreshMode, dhcpInfo.gateway, localDevice);
            if (hasDeviceProtect) {
                DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(context);
                int wifiUnread = deviceDatabase.getProtectRecordUnreadCount(ssid, 1);
                int intrusionUnread = deviceDatabase.getProtectRecordUnreadCount(ssid, 2);
                StickyEventMessage.postRemoteAndLoal(new EventScanWifiDeviceUpdateNew(wifiUnread, intrusionUnread, 0, ssid), true);
            }
        }
        // Recorded even after cancellation, so a cancelled mode-37 scan still makes the next
        // ordinary request skip.
        lastScanType = refreshMode;
        scanning = false;
    }

    /**
     * Only IPs probed in this run (cache) are accepted. If the ARP table can't be read, the empty
     * data adds nothing.
     */
    private void readArpTable(Set<String> cache, Map<String, DeviceInfo> deviceMap,Map<String, DeviceInfo> newDevices) {
        long currTimestamp = System.currentTimeMillis();
        byte[] arpData = new byte[0];
        try {
            arpData = FileUtils.readFile(Constants.arpTablePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Scanner scanner = new Scanner(new ByteArrayInputStream(arpData));
        // A line counts only if it has both an IPv4 address and a colon-separated MAC; the first
        // match of each is used.
        Pattern ipPattern = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})");
        Pattern macPattern = Pattern.compile("([0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2})");

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            Matcher ipMatcher = ipPattern.matcher(line);
            Matcher macMatcher = macPattern.matcher(line);
            if (ipMatcher.find() && macMatcher.find()) {
                String ip = ipMatcher.group(1);
                String bssid = macMatcher.group(1);
                // Entries with an all-zero MAC are skipped, as are IPs this scan did not probe.
                if (!bssid.equals("00:00:00:00:00:00") &&
                        cache.contains(ip)) {
                    DeviceInfo deviceInfo = null;
                    if (deviceMap.containsKey(bssid)) {
                        deviceInfo = deviceMap.get(bssid);
                    }

                    boolean changed;
                    if (deviceInfo == null) {
                        changed = true;
                        deviceInfo = new DeviceInfo();
                    } else {
                        // A known MAC is re-recorded only when its IP differs, so lastScanTime keeps
                        // the first sighting otherwise.
                        changed = deviceInfo.ip == null || !deviceInfo.ip.equals(ip);
                    }

                    if (changed) {
                        deviceInfo.ip = ip;
                        deviceInfo.mac = bssid;
                        deviceInfo.lastScanTime = currTimestamp;
                        // The MAC is the key, so a known MAC seen at a new IP keeps its entry,
                        // which moves to the new IP with the current timestamp.
                        deviceMap.put(deviceInfo.mac, deviceInfo);
                        if (newDevices != null) {
                            newDevices.put(deviceInfo.mac, deviceInfo);
                        }
                    }
                }
            }
        }

        scanner.close();
    }

    /**
     * Stores devices from this scan that the database holds neither for this SSID nor as known
     * devices, skipping the local device and the device at the gateway IP. Nothing is saved for a
     * cancelled or mode-37 scan, before isWifiScanInited reports the SSID as set up, or when
     * getStoreDevice returns null.
     */
    private void saveNewDevices(HashMap<String, DeviceInfo> deviceMap, String ssid, int refreshMode,int gateway,DeviceInfo localDevice) {
        boolean inited = DevicesNeoActivity.isWifiScanInited(context, ssid);
        if (!cancelled.get() && refreshMode != 37 && inited) {
            Set<String> macs = deviceMap.keySet();
            DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(context);
            List<String> storeDevice = deviceDatabase.getStoreDevice(macs, ssid);
            String gatewayStr = WifiAdmin.ipToString(gateway);
            // A null gateway string becomes empty, so the equals check below cannot throw.
            if(gatewayStr == null) gatewayStr = "";
            if (storeDevice != null) {
                // The local MAC is appended to both lists, so it is always excluded.
                storeDevice.add(localDevice.mac);
                List<String> knownDevice = deviceDatabase.selectKnownDevice(macs);
                knownDevice.add(localDevice.mac);
                Map<String, DeviceInfo> newDevice = new HashMap<>();
                for (String mac : macs) {
                    DeviceInfo deviceInfo = deviceMap.get(mac);
                    if (storeDevice.contains(mac) || knownDevice.contains(mac) || gatewayStr.equals(deviceInfo.ip)) {
                        continue;
                    }
                    newDevice.put(mac, deviceInfo);
                }
                if (newDevice.size() > 0) {
                    deviceDatabase.saveNewDevices(newDevice, ssid, context);
                }
            }
        }
    }

	/**
	 * Pending scan messages are dropped and the handler thread's looper quits, so no later scan
	 * runs. A scan already in progress continues until it returns.
	 */
	public void onDestroy() {
        wifiManager = null;
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
	}

    /**
     * On connect, posts the signal as a percentage and, when it is below 50 on a connection of
     * type 4096, also posts EventWeakerSignal. On disconnecting or disconnected, posts a signal of
     * 0, forgets the BSSID so the next Wi-Fi connection counts as a hotspot change, and cancels a
     * running scan.
     */
    public void onEvent(EventConnectivityChanged paramEventNetworkStateChanged) {
        NetworkInfo networkInfo = (NetworkInfo) paramEventNetworkStateChanged.intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        switch (networkInfo.getDetailedState()) {
            case CONNECTED:

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int signal = NumberFormatUtils.levelPercentAndSingleImprove(context, wifiInfo.getRssi(), wifiInfo.getBSSID());
                    EventSignalValueUpdate signalEvent = new EventSignalValueUpdate(signal);
                    StickyEventMessage.postRemoteAndLoal(signalEvent, true);
                    if (signal < 50) {
                        try {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            int wifiNetworkType = WifiAdmin.getType(connectivityManager.getActiveNetworkInfo());
                            if (wifiNetworkType == 4096) {
                                EventBus.getDefault().post(new EventWeakerSignal());
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                break;
            case DISCONNECTING:
            case DISCONNECTED:
                EventSignalValueUpdate signalEvent = new EventSignalValueUpdate(0);
                StickyEventMessage.postRemoteAndLoal(signalEvent, true);
                bssid = null;
                cancelled.set(true);
                break;
            default:
                break;
        }
    }

    /**
     * On a type-4096 connection whose BSSID differs from the one saved at the last scan start,
     * posts a sticky hotspot-changed event with the old and new BSSID. It then cancels the running
     * scan and queues a mode-0 scan, which records the new BSSID.
     */
    public void onEvent(EventConnectionTypeChanged connectionTypeChanged) {
        if (connectionTypeChanged != null && connectionTypeChanged.type == 4096) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String bssid = wifiInfo.getBSSID();
                if (bssid != null && !bssid.equals(this.bssid)) {
                    EventBus.getDefault().post(new StickyEventMessage(new EventWifiHotspotChanged(this.bssid, bssid)).sticky());
                    cancelled.set(true);
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    public void onEvent(EventRescanTrigger event) {
        // Ignored within 3 seconds of the last scan start or while a scan runs.
        if (System.currentTimeMillis() - this.lastScanTime > 3000L && scanning == false) {
            Message message = new Message();
            message.what = 0;
            message.arg1 = 0;
            handler.sendMessage(message);

        }
    }


    public void onEvent(EventDeviceRefresh paramEventDeviceRefresh) {
        // Cancels any running scan so the queued scan with the requested mode runs next; that scan
        // resets the flag when it starts.
        cancelled.set(true);
        Message message = new Message();
        message.what = 0;
        message.arg1 = paramEventDeviceRefresh.refreshMode;
        handler.sendMessage(message);
    }

    private int swapBytes(int src) {
        int dstIp = (src & 255) << 24;
        dstIp += ((src >> 8) & 255) << 16;
        dstIp += ((src >> 16) & 255) << 8;
        dstIp += (src >> 24) & 255;
        return dstIp;
    }

    // Returns the original netmask when no set bit is found
    private int normalizeNetmask(int netmask) {
        int netMaskNormalize = netmask;
        int swapped = swapBytes(netmask);
        int netMaskLengh = 1;
        for (int i = 0; i < 32; i++) {
            swapped >>= 1;
            if ((swapped & 1) != 0) {
                netMaskNormalize = ~((1 << netMaskLengh) - 1);
                break;
            }
            netMaskLengh++;
        }
        return netMaskNormalize;
    }
}
