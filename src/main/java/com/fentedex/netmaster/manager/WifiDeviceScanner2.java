/*
 * Runs a name lookup for each Wi-Fi device on a pool of four threads. addQuery drops a device
 * whose MAC is already in pending and queues the rest. query runs on a pool thread: it fills in
 * the device's names, vendor and category, saves them and removes the MAC. It then posts the
 * filled object to the listener. pending is shared between the caller and the pool threads and is
 * guarded by this object's monitor. shutdown may be followed by addQuery, which builds a fresh
 * pool.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.database.VendorDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks each device found on the Wi-Fi network for the names it gives itself: the NetBIOS name and
 * workgroup (UDP 137) and the host name its own mDNS responder (UDP 5353) answers for its address.
 * Every packet goes to the device's own address only. Results are stored in DeviceDatabase and
 * reported to the listener on the main thread.
 */
public class WifiDeviceScanner2 {

    /**
     * Called on the main thread with the same DeviceInfo object passed to addQuery, now filled in;
     * it is not called for a query that threw.
     */
    public interface DeviceQueryListener {
        void onDeviceQueryFinish(DeviceInfo deviceInfo);
    }

    /**
     * Each lookup waits this long for a reply, so a silent device holds a pool thread for about
     * two seconds: one NetBIOS wait plus one mDNS wait.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * At most four devices are asked at once; further queries wait in the executor's queue.
     */
    private static final int THREADS = 4;

    /**
     * Holds the application context, so the scanner can outlive the screen that made it.
     */
    private Context context;
    private ExecutorService executor;
    private DeviceQueryListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /** MACs queued or being asked, so a device repeated by later scan updates is asked once. */
    private final Set<String> pending = new HashSet<>();

    public WifiDeviceScanner2(Context context) {
        this.context = context.getApplicationContext();
        executor = Executors.newFixedThreadPool(THREADS);
    }

    public void setOnDevicesQueryListener(DeviceQueryListener listener) {
        this.listener = listener;
    }

    /**
     * myMac is this phone's Wi-Fi MAC, which keeps its own category. network names the network
     * the device was seen on; the stored details are per device, so it is not needed here. After
     * shutdown a new pool is built, as TaskExecutor does.
     */
    public synchronized void addQuery(final DeviceInfo device, final String myMac, String network) {
        // pending.add returns false for a MAC already present, which is what drops the repeat.
        if (device == null || TextUtils.isEmpty(device.ip) || !pending.add(device.mac)) {
            return;
        }
        // After shutdown the old executor rejects tasks, so a new one replaces it.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(THREADS);
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                query(device, myMac);
            }
        });
    }

    /**
     * Drops the queued queries; one already waiting for an answer ends at its timeout.
     */
    public synchronized void shutdown() {
        // shutdownNow discards tasks not yet started; clearing pending lets those MACs be queued
        // again later.
        executor.shutdownNow();
        pending.clear();
    }

    /**
     * Runs on a pool thread. Lookups go in a fixed order: NetBIOS, then mDNS, then vendor, then
     * category, so deviceClassify sees every name found. A failed lookup leaves the field it would
     * have set as it was.
     */
    private void query(final DeviceInfo device, String myMac) {
        try {
            String[] netBios = queryNetBios(device.ip);
            if (netBios != null) {
                device.netBiosName = netBios[0];
                device.netBiosDomain = netBios[1];
            }
            String hostName = queryHostName(device.ip);
            if (hostName != null) {
                device.hostName = hostName;
            }
            if (TextUtils.isEmpty(device.vendor)) {
                device.vendor = VendorDatabase.getInstance(context).queryName(device.mac);
            }
            // The phone's own entry is saved with the category it already has.
            if (!device.mac.equals(myMac)) {
                device.category = deviceClassify(device);
            }
            DeviceDatabase.getInstance(context).saveDeviceInfo(device.mac, device.netBiosName, device.hostName,
                    device.vendor, device.category, myMac, false);
        } finally {
            synchronized (this) {
                pending.remove(device.mac);
            }
        }
        // listener is read when the message runs on the main thread, so a listener set or cleared
        // in the meantime is the one used.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDeviceQueryFinish(device);
                }
            }
        });
    }

    /**
     * Category for DeviceAdapter from the vendor of the MAC prefix and the names the device gave:
     * 2 Mac, 3 iPhone or iPad, 4 Windows PC, 5 Android, 6 router, 0 unknown. A NetBIOS answer means
     * a Windows file-sharing host unless the vendor is Apple.
     */
    public static int deviceClassify(DeviceInfo info) {
        // Checks go in a fixed order and the first match wins. Example: a device whose vendor is
        // in phoneBrands but which answered NetBIOS gets 4, not 5, because the NetBIOS test comes
        // first. An Apple device with no telling name gets 3.
        String vendor = info.vendor == null ? "" : info.vendor.toLowerCase(Locale.US);
        // Missing names become empty strings, so the contains tests never see null.
        String names = (nonNull(info.netBiosName) + " " + nonNull(info.mdnsName) + " " + nonNull(info.hostName))
                .toLowerCase(Locale.US);
        if (vendor.startsWith("apple")) {
            if (names.contains("iphone") || names.contains("ipad")) {
                return 3;
            }
            // "mac" is a substring test, so a name such as "macbook" also gives 2.
            return names.contains("mac") ? 2 : 3;
        }
        if (!TextUtils.isEmpty(info.netBiosName) || names.contains("windows")) {
            return 4;
        }
        if (names.contains("android") || isVendorOf(vendor, Constants.phoneBrands)) {
            return 5;
        }
        if (isVendorOf(vendor, Constants.routerVendors)) {
            return 6;
        }
        if (isVendorOf(vendor, Constants.pcVendors)) {
            return 4;
        }
        return 0;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Vendor names begin with the company name, e.g. "tp-link technologies co.,ltd.".
     */
    private static boolean isVendorOf(String vendor, Map<String, String> vendors) {
        for (String key : vendors.keySet()) {
            // Keys are trimmed and lowercased on each call because vendor is already lowercase.
            if (vendor.startsWith(key.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * NetBIOS node status request for "*". Returns {name, workgroup} from the first unique and the
     * first group name with suffix 0x00, or null without an answer. The workgroup may be null.
     */
    private static String[] queryNetBios(String ip) {
        // 50 bytes: a 12-byte header, a 34-byte encoded name (length, 32 letters, terminator),
        // then 2 bytes of type and 2 of class.
        byte[] request = new byte[50];
        request[0] = 0x4e;  // transaction id
        request[5] = 1;     // one question
        request[12] = 0x20; // encoded name length
        request[13] = 'C';  // "*" padded with zeros, two letters per byte
        request[14] = 'K';
        // Bytes 13 to 44 are the 32 letters of the encoded name; byte 45 stays 0 as the name's
        // terminator.
        for (int i = 15; i < 45; i++) {
            request[i] = 'A';
        }
        request[47] = 0x21; // type NBSTAT
        request[49] = 0x01; // class IN
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ip), 137));
            byte[] buf = new byte[1024];
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);
            // Header 12, name 34, type 2, class 2, ttl 4, data length 2, then the name count.
            int offset = 56;
            if (response.getLength() <= offset) {
                return null;
            }
            String name = null;
            String group = null;
            int count = buf[offset] & 0xff;
            for (int i = 0; i < count; i++) {
                // Each entry is 18 bytes: 15 for the padded name, 1 suffix byte, 2 flag bytes.
                // With a count of 3, entries start at 57, 75 and 93.
                int entry = offset + 1 + i * 18;
                // Stops at a truncated entry instead of reading past the received bytes.
                if (entry + 18 > response.getLength()) {
                    break;
                }
                String entryName = new String(buf, entry, 15, "US-ASCII").trim();
                // The top bit of the first flag byte marks a group name.
                boolean isGroup = (buf[entry + 16] & 0x80) != 0;
                // Only suffix 0x00 entries count; entries with other suffixes are skipped.
                if (buf[entry + 15] == 0) {
                    if (isGroup && group == null) {
                        group = entryName;
                    } else if (!isGroup && name == null) {
                        name = entryName;
                    }
                }
            }
            // A reply with a workgroup but no unique name counts as no answer.
            return name == null ? null : new String[]{name, group};
        } catch (Exception e) {
            LogUtils.d("WifiDeviceScanner2", "no NetBIOS answer from " + ip);
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Reverse (PTR) query for the address, sent to the device's own mDNS port. Returns the first
     * label of the answer, e.g. "Johns-iPhone" for "Johns-iPhone.local", or null.
     */
    private static String queryHostName(String ip) {
        String[] parts = ip.split("\\.");
        String[] labels = {parts[3], parts[2], parts[1], parts[0], "in-addr", "arpa"};
        // 12 header bytes, up to 30 for the longest reverse name plus room to spare, then 4 for
        // type and class.
        byte[] request = new byte[12 + 40 + 4];
        request[5] = 1; // one question
        int pos = 12;
        for (String label : labels) {
            request[pos++] = (byte) label.length();
            for (int i = 0; i < label.length(); i++) {
                request[pos++] = (byte) label.charAt(i);
            }
        }
        request[pos++] = 0;
        request[pos++] = 0;
        request[pos++] = 12;           // type PTR
        // The top bit of the class asks the responder to reply straight to this socket.
        request[pos++] = (byte) 0x80;  // class IN, unicast answer wanted
        request[pos++] = 1;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
            // Only pos bytes are sent, not the whole buffer.
            socket.send(new DatagramPacket(request, pos, InetAddress.getByName(ip), 5353));
            byte[] buf = new byte[1500];
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);
            int length = response.getLength();
            int questions = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
            int answers = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
            int offset = 12;
            // Each question is a name followed by 2 bytes of type and 2 of class.
            for (int i = 0; i < questions; i++) {
                offset = skipName(buf, offset, length) + 4;
            }
            // An answer needs 10 fixed bytes after its name: type 2, class 2, TTL 4, data length
            // 2. The loop stops when they would not fit.
            for (int i = 0; i < answers && offset + 10 <= length; i++) {
                offset = skipName(buf, offset, length);
                int type = ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
                int dataLength = ((buf[offset + 8] & 0xff) << 8) | (buf[offset + 9] & 0xff);
                offset += 10;
                if (type == 12) {
                    String name = readName(buf, offset, length);
                    // Example: "Johns-iPhone.local" gives "Johns-iPhone".
                    return TextUtils.isEmpty(name) ? null : name.split("\\.")[0];
                }
                // Records that are not PTR are skipped by their data length.
                offset += dataLength;
            }
            return null;
        } catch (Exception e) {
            LogUtils.d("WifiDeviceScanner2", "no mDNS host name from " + ip);
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Returns the offset just past a name without decoding it. A zero byte ends the name in 1 byte
     * and a pointer ends it in 2. Returns length if the data runs out first.
     */
    private static int skipName(byte[] data, int offset, int length) {
        while (offset < length) {
            int len = data[offset] & 0xff;
            if (len == 0) {
                return offset + 1;
            }
            if ((len & 0xc0) == 0xc0) {
                return offset + 2;
            }
            offset += len + 1;
        }
        return offset;
    }

    /**
     * Reads a DNS name, following compression pointers (at most 16, so a looping packet ends).
     */
    private static String readName(byte[] data, int offset, int length) throws UnsupportedEncodingException {
        StringBuilder name = new StringBuilder();
        int jumps = 0;
        while (offset < length) {
            int len = data[offset] & 0xff;
            if (len == 0) {
                break;
            }
            if ((len & 0xc0) == 0xc0) {
                if (++jumps > 16) {
                    break;
                }
                // A pointer's low 14 bits are an offset from the start of the packet; reading
                // continues there.
                offset = ((len & 0x3f) << 8) | (data[offset + 1] & 0xff);
                continue;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            // Each label is decoded as UTF-8, so device names with non-ASCII letters come through.
            name.append(new String(data, offset + 1, len, "UTF-8"));
            offset += len + 1;
        }
        return name.toString();
    }
}
