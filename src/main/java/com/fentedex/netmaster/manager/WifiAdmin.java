/*
 * Wraps the system Wi-Fi service so callers can toggle Wi-Fi, scan, build and save network
 * configurations, connect, disconnect and delete networks, and query the live connection. Saved
 * networks are matched by SSID through one lookup that accepts both quoted and bare forms, and the
 * connect, delete and create paths all go through it. Static helpers convert IPv4 addresses
 * between little-endian ints, dotted strings, byte arrays and big-endian ints, which the DNS range
 * check chains together. Broadcast intents passed to handleEvent are turned into callbacks on the
 * single listener set through setWifiStateListener; events arriving before a listener is set are
 * dropped.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class WifiAdmin {
    private WifiManager wifiManager;
    /**
     * Snapshot taken once in the constructor; getConnectionInfo queries the service again instead
     * of reading this.
     */
    private WifiInfo connectionInfo;
    /**
     * Overwritten by each getConfiguration call; never null after such a call.
     */
    private List<WifiConfiguration> configurations;
    private List<ScanResult> scanResults;
    private final WifiApManager netHelper;
    private Context context;
    /**
     * Null until setWifiStateListener is called; every callback in handleEvent checks for null
     * first.
     */
    private WifiStateListener listener;

    /**
     * Returns false only when the info is non-null, its BSSID is non-empty, its network id is not
     * -1 and the BSSID is none of the three placeholder values; any other case counts as invalid.
     * The check reads the BSSID, not the SSID.
     */
    public static boolean isInvalidSSID(WifiInfo currentWifiInfo) {
        boolean isInvalidSsid = true;
        if (currentWifiInfo != null) {
            String bssid = currentWifiInfo.getBSSID();
            if (!TextUtils.isEmpty(bssid)) {
                if (currentWifiInfo.getNetworkId() != -1) {
                    if (bssid.equals("<none>") || bssid.equals("00:00:00:00:00:00") || bssid.equals("20:00:00:00:00:00")) {
                        isInvalidSsid = true;
                    } else {
                        isInvalidSsid = false;
                    }
                }
            }
        }
        return isInvalidSsid;
    }

    /**
     * Callbacks fired from handleEvent; one intent may trigger more than one of them.
     */
    public interface WifiStateListener {
        void onEnabled();

        void onEnabling();

        void onDisabling();

        void onDisabled();

        void onUnknown();

        void onConnected(NetworkInfo info);

        void onDisconnected();

        void onConnecting();

        void onPasswordError();

        void onScanning();

        void onScanResultAvailable();

        void onObtainAddress();
    }

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
        netHelper = new WifiApManager(context);
        this.context = context;
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * Never returns null: an absent list from the service becomes an empty list, which is also
     * cached in the field.
     */
    public List<WifiConfiguration> getConfiguration() {
        configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            configurations = new ArrayList<WifiConfiguration>();
        }
        return configurations;
    }


    /**
     * Exceptions from the service are printed and swallowed, so callers get no signal that the
     * scan was refused.
     */
    public void startScan() {
        try {
            wifiManager.startScan();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception, or a null list, yields an empty list, so callers can iterate without checks.
     */
    public List<ScanResult> getWifiList() {
        try {
            scanResults = wifiManager.getScanResults();
        }  catch (Exception ex) {
            scanResults = null;
        }
        if (scanResults == null) {
            scanResults = new ArrayList<ScanResult>();
        }
        return scanResults;
    }

    public WifiInfo getConnectionInfo() {
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    /**
     * Reuses a saved network with the same SSID if one exists; otherwise adds wcg, saves,
     * reassociates and enables the new id. Passing true to enableNetwork asks the system to
     * disable other networks so this one is chosen.
     */
    public boolean connectNetwork(WifiConfiguration wcg) {
        int wcgID = 0;
        boolean isConnected;

        WifiConfiguration wifiConfiguration = findConfiguration(wcg.SSID);
        if (wifiConfiguration != null) {
            isConnected = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
        } else {
            wcgID = wifiManager.addNetwork(wcg);
            wcg.priority = 9999;
            wifiManager.saveConfiguration();
            wifiManager.reassociate();
            isConnected = wifiManager.enableNetwork(wcgID, true);
        }
        return isConnected;
    }

    /**
     * Replaces any saved network with the same SSID by wcg. If the old entry cannot be removed, it
     * falls back to enabling that old entry instead of adding a duplicate.
     */
    public boolean connectNetworkAndDeleteOldConfi(WifiConfiguration wcg) {
        int wcgID = 0;
        boolean isConnected;

        WifiConfiguration wifiConfiguration = findConfiguration(wcg.SSID);
        if (wifiConfiguration != null) {
            if (!wifiManager.removeNetwork(wifiConfiguration.networkId)) {
                isConnected = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                return isConnected;
            }
        }
        wcgID = wifiManager.addNetwork(wcg);
        wcg.priority = 9999;
        wifiManager.saveConfiguration();
        wifiManager.reassociate();
        isConnected = wifiManager.enableNetwork(wcgID, true);

        return isConnected;
    }

    /**
     * Saves wcg without calling enableNetwork, after removing any saved entry with the same SSID.
     */
    public void addNetWorkNotConnect(WifiConfiguration wcg) {
        WifiConfiguration wifiConfiguration = findConfiguration(wcg.SSID);
        if (wifiConfiguration != null) {
            wifiManager.disableNetwork(wcg.networkId);
            wifiManager.removeNetwork(wifiConfiguration.networkId);
        }
        wifiManager.addNetwork(wcg);
        wifiManager.saveConfiguration();
    }

    public boolean deleteNetWork(WifiConfiguration wifiConfig) {
        boolean isDeleted = false;
        if (wifiConfig != null) {
            isDeleted = wifiManager.removeNetwork(wifiConfig.networkId);
            wifiManager.saveConfiguration();
        }
        return isDeleted;
    }

    /**
     * Returns 1 when the SSID is empty or no saved network matches, 0 when removal succeeded, and
     * -1 when the service refused it.
     */
    public int deleteNetWork(String ssid) {
        int result = 1;
        if (ssid != null && !"".equals(ssid)) {
            WifiConfiguration wifiConfig = findConfiguration(ssid);
            // Falls back to dropping the first and last character, so a quoted "\"Home\"" that
            // matches nothing is retried as "Home".
            if (wifiConfig == null && ssid.length() > 1) {
                wifiConfig = findConfiguration(ssid.substring(1, ssid.length() - 1));
            }
            if (wifiConfig != null) {
                boolean isDeleted = false;
                isDeleted = wifiManager.removeNetwork(wifiConfig.networkId);
                wifiManager.saveConfiguration();
                result = isDeleted ? 0 : -1;
            }
        }
        return result;
    }


    /**
     * Does nothing for a null argument; otherwise disables the matching saved entry, if any, and
     * then drops the current association.
     */
    public void disConnectionWifi(WifiConfiguration wifiConfig) {
        if (wifiConfig != null) {
            WifiConfiguration tempConfig = findConfiguration(wifiConfig.SSID);
            if (tempConfig != null) {
                wifiManager.disableNetwork(tempConfig.networkId);
            }
            wifiManager.disconnect();
        }
    }

    /**
     * Type 1 builds an open network, 2 a WEP network and 3 a WPA pre-shared key network; any other
     * type returns a config with only the SSID set. The SSID and keys are wrapped in double
     * quotes, as the framework expects for ASCII values.
     */
    public WifiConfiguration createWifiInfo(String wifiSSID, String wifiPWD,
                                            int type) {
        WifiConfiguration wcg = new WifiConfiguration();
        wcg.SSID = "\"" + wifiSSID + "\"";
        WifiConfiguration temp = findConfiguration(wifiSSID);
        // Removes a saved entry with the same SSID as a side effect, without saving the
        // configuration.
        if (temp != null) {
            wifiManager.removeNetwork(temp.networkId);
        }

        if (type == 1) {
            wcg.allowedAuthAlgorithms.clear();
            wcg.allowedGroupCiphers.clear();
            wcg.allowedKeyManagement.clear();
            wcg.allowedPairwiseCiphers.clear();
            wcg.allowedProtocols.clear();
            wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (type == 2) {
            wcg.hiddenSSID = false;
            wcg.wepKeys[0] = "\"" + wifiPWD + "\"";
            wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wcg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wcg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wcg.wepTxKeyIndex = 0;
        }
        if (type == 3) {
            wcg.preSharedKey = "\"" + wifiPWD + "\"";
            wcg.hiddenSSID = false;
            wcg.status = WifiConfiguration.Status.ENABLED;
        }
        return wcg;
    }

    /**
     * Returns the first saved network whose SSID equals the request either wrapped in quotes or as
     * given, or null when nothing matches or the service returns no list.
     */
    private WifiConfiguration findConfiguration(String requestSSID) {
        List<WifiConfiguration> configs = wifiManager
                .getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                String configSSID = config.SSID;
                if (configSSID != null && (configSSID.equals("\"" + requestSSID + "\"")
                   || configSSID.equals(requestSSID)
                )) {
                    return config;
                }
            }
        }

        return null;
    }

    public static String ipToString(int address) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (address >> 0 & 0xff),
                (address >> 8 & 0xff),
                (address >> 16 & 0xff),
                (address >> 24 & 0xff));
    }

    /**
     * Any parse failure, a null string or fewer than four dot-separated parts becomes an
     * IllegalArgumentException; extra parts are ignored. Values over 255 are masked, so "300"
     * becomes byte 44.
     */
    public static byte[] ipToBytes(String ipa) {
        byte[] ip = new byte[4];
        try {
            String[] ips = ipa.split("\\.");
            ip[0] = (byte) (Integer.parseInt(ips[0]) & 0xFF);
            ip[1] = (byte) (Integer.parseInt(ips[1]) & 0xFF);
            ip[2] = (byte) (Integer.parseInt(ips[2]) & 0xFF);
            ip[3] = (byte) (Integer.parseInt(ips[3]) & 0xFF);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ipa + " is invalid IP");
        }
        return ip;
    }

    public static int bytesToInt(byte[] bytes) {
        int addr = (bytes[3] & 0xFF);
        addr |= ((bytes[2] << 8) & 0xFF00);
        addr |= ((bytes[1] << 16) & 0xFF0000);
        addr |= ((bytes[0] << 24) & 0xFF000000);
        return addr;
    }

    /**
     * Blocks the calling thread for 500 ms and returns false in every case.
     */
    public boolean checkArp() {
        SystemClock.sleep(500);
        return false;
    }

    /**
     * Returns false only when the primary DHCP DNS server lies strictly inside one of the listed
     * ranges; it returns true otherwise, including when the service has no DHCP info.
     */
    public boolean checkDns() {
        boolean arpStatus = false;
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            // DhcpInfo stores the address in little-endian order; bring it to the order bytesToInt produces
            int dns = bytesToInt(ipToBytes(ipToString(dhcpInfo.dns1)));
            String dnsIPRanges[][] = new String[][]{
                    {"85.255.112.0", "85.255.127.255"},
                    {"67.210.0.0", "67.210.15.255"},
                    {"93.188.160.0", "93.188.167.255"},
                    {"77.67.83.0", "77.67.83.255"},
                    {"213.109.64.0", "213.109.79.255"},
                    {"64.28.176.0", "64.28.191.255"}};
            for (int i = 0; i < dnsIPRanges.length; i++) {
                String dnsIPRange[] = dnsIPRanges[i];
                // Both bounds go through the same big-endian conversion as dns, so the signed
                // comparisons line up with the address order within each range.
                int startIp = bytesToInt(ipToBytes(dnsIPRange[0]));
                int endIp = bytesToInt(ipToBytes(dnsIPRange[1]));
                if (startIp < dns && dns < endIp) {
                    return false;
                }
            }
            arpStatus = true;
        } else {
            arpStatus = true;
        }
        return arpStatus;
    }

    /**
     * Returns 3, 2, 1 or 0 from the scan entry whose BSSID matches the current connection, and -1
     * when there is no connection info, the scan list throws or is null, or no match appears.
     */
    public int getEncryptionType() {

        int connType = -1;
        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        if (currentWifiInfo == null) {
            return connType;
        }
        String currentBSSID = currentWifiInfo.getBSSID();

        List<ScanResult> scanResults = null;
        // Polls up to ten times with a 500 ms sleep after each miss, so a BSSID that never appears
        // blocks for about five seconds; call it off the main thread.
        for (int i = 0; i < 10; i++) {
            try {
                scanResults = wifiManager.getScanResults();
            } catch (Exception e) {
                return connType;
            }
            if (scanResults == null) {
                break;
            }
            String capabilities = null;
            for (int j = 0; j < scanResults.size(); j++) {
                ScanResult result = scanResults.get(j);
                if (result.BSSID.equals(currentBSSID)) {
                    capabilities = result.capabilities;
                    break;
                }
            }
            if (capabilities != null) {
                // WPA2 must be tested before WPA, because any capability string containing "WPA2"
                // also contains "WPA".
                if (capabilities.contains("WPA2"))
                    return 3;
                if (capabilities.contains("WPA")) return 2;
                if (capabilities.contains("WEP")) return 1;
                return 0;
            }
            SystemClock.sleep(500);
        }
        return connType;

    }

    /**
     * Fetches three HTTPS sites in turn with short timeouts, and the calls run synchronously on
     * the calling thread. A fetch slower than 3000 ms returns false at once, and an SSLException
     * on any site returns true. If every fetch succeeds quickly, the result is false.
     */
    public boolean checkHttpsHook() {

        String[] urls = new String[]{"https://www.yahoo.com",
                "https://www.wikipedia.org/", "https://www.amazon.com"};

        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        clientBuilder.readTimeout(3L, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(2L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(3L, TimeUnit.SECONDS);

        okhttp3.OkHttpClient httpClient = clientBuilder.build();
        for (int i = 0; i < urls.length; i++) {

            String url = urls[i];

            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            long start = System.currentTimeMillis();
            try {
                httpClient.newCall(request).execute().body().close();
                long end = System.currentTimeMillis();
                if (end - start > 3000) {
                    return false;
                }
            } catch (Exception e) {

                // On the last site any failure ends the loop, and the result depends only on
                // whether that failure was an SSLException. On earlier sites, other exceptions
                // move on to the next one.
                if (i == urls.length - 1) {
                    return e instanceof SSLException;
                }

                if (e instanceof SSLException) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Wraps the string in quotes unless both ends already are quotes; empty or null gives "". The
     * length check means a lone quote character is wrapped rather than kept.
     */
    public static String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        // If already quoted, return as-is
        if (string.length() > 1 && string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            return string;
        }

        return '"' + string + '"';
    }

    public static String removeQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        // If quoted, strip the surrounding quotes
        if (string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            return string.substring(1, string.length() - 1);
        }

        return string;
    }

    /**
     * Compares after quoting both sides, so "Home" and "\"Home\"" match, and null matches "".
     */
    public static boolean isSameSSID(String ssid1, String ssid2) {
        return convertToQuotedString(ssid1).equals(convertToQuotedString(ssid2));
    }

    /**
     * Strips every double quote, not just the outer pair, and maps the three listed placeholder
     * values to "".
     */
    public static String convertValidString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        String result = string.replace("\"", "");

        if (result.equals("<unknown ssid>") || result.equals("0x") || result.equals("0x16")) {
            result = "";
        }

        return result;
    }

    /**
     * Returns 268435458 for null or disconnected info and 4096 for connected Wi-Fi. Mobile
     * networks give 8193, 8194 or 8196 by the subtype groups below, or 8192 for an unlisted
     * subtype. Any other connected type gives 268435457.
     */
    public static int getType(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return 268435458;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            // Always true here, because disconnected info already returned in the first branch.
            if (info.isConnected()) {
                return 4096;
            }
            return 268435458;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case 11 /*TelephonyManager.NETWORK_TYPE_IDEN*/:
                case 7 /*TelephonyManager.NETWORK_TYPE_1xRTT*/:
                case 4 /*TelephonyManager.NETWORK_TYPE_CDMA*/:
                case 1 /*TelephonyManager.NETWORK_TYPE_GPRS*/:
                case 2 /*TelephonyManager.NETWORK_TYPE_EDGE*/:
                    return 8193;
                case 3 /*TelephonyManager.NETWORK_TYPE_UMTS*/:
                case 6 /*TelephonyManager.NETWORK_TYPE_EVDO_A*/:
                case 5 /*TelephonyManager.NETWORK_TYPE_EVDO_0*/:
                case 12 /*TelephonyManager.NETWORK_TYPE_EVDO_B*/:
                case 8 /*TelephonyManager.NETWORK_TYPE_HSDPA*/:
                case 10 /*TelephonyManager.NETWORK_TYPE_HSPA*/:
                case 15 /*TelephonyManager.NETWORK_TYPE_HSPAP*/:
                case 9 /*TelephonyManager.NETWORK_TYPE_HSUPA*/:
                case 14 /*TelephonyManager.NETWORK_TYPE_EHRPD*/:
                    return 8194;
                case 13 /*TelephonyManager.NETWORK_TYPE_LTE*/:
                    return 8196;
                default:
                    return 8192;
            }
        } else {
            return 268435457;
        }
    }

    /**
     * Dispatches by intent action; an action not listed here is ignored.
     */
    public void handleEvent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            if (listener != null) {
                listener.onScanResultAvailable();
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            NetworkInfo.DetailedState state = networkInfo.getDetailedState();

            switch (state) {
                case CONNECTING:
                    if (listener != null) {
                        listener.onConnecting();
                    }
                    break;
                // Disconnection is reported from the supplicant-state branch instead, so this
                // state fires no callback here; states not listed are ignored too.
                case DISCONNECTED:
                    break;
                case SCANNING:
                    if (listener != null) {
                        listener.onScanning();
                    }
                    break;
                case CONNECTED:
                    if (listener != null) {
                        listener.onConnected(networkInfo);
                    }
                    break;
                case OBTAINING_IPADDR:
                    if (listener != null) {
                        listener.onObtainAddress();
                    }
                    break;
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to WIFI_STATE_DISABLING, so such an intent fires
            // onDisabling.
            int state = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLING);
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    if (listener != null) {
                        listener.onDisabled();
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    if (listener != null) {
                        listener.onDisabling();
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    if (listener != null) {
                        listener.onEnabled();
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    if (listener != null) {
                        listener.onEnabling();
                    }
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    if (listener != null) {
                        listener.onUnknown();
                    }
                    break;
            }
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState supplicantState = intent
                    .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // The -1 default never satisfies isAuthError, so an intent without the error extra
            // cannot report a password error.
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            // These checks are independent rather than else-if, so one intent can fire several
            // callbacks, for example onDisconnected followed by onPasswordError.
            if (isDisconnected(supplicantState)) {
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
            if (isCompleted(supplicantState)) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Passes the system's current active network rather than info from the intent, and
                // this may describe a network other than Wi-Fi.
                NetworkInfo info = conn.getActiveNetworkInfo();
                if (listener != null)
                    listener.onConnected(info);
            }
            if (isAuthError(error)) {
                if (listener != null) {
                    listener.onPasswordError();
                }
            }
            if (isHandshaking(supplicantState)) {
                if (listener != null) {
                    listener.onConnecting();
                }
            }
        }
    }

    /**
     * Treats every state from authentication through the group key handshake as connecting, which
     * handleEvent reports through onConnecting.
     */
    private boolean isHandshaking(SupplicantState state) {
        return state == SupplicantState.AUTHENTICATING
                || state == SupplicantState.ASSOCIATING
                || state == SupplicantState.ASSOCIATED
                || state == SupplicantState.FOUR_WAY_HANDSHAKE
                || state == SupplicantState.GROUP_HANDSHAKE;
    }

    private boolean isCompleted(SupplicantState state) {
        return state == SupplicantState.COMPLETED;
    }

    /**
     * Only error code 1 counts; every other code, including the -1 default, is ignored.
     */
    private boolean isAuthError(int error) {
        return error == 1;
    }

    private boolean isDisconnected(SupplicantState state) {
        return state == SupplicantState.DISCONNECTED;
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks.
     */
    public void setWifiStateListener(WifiStateListener listener) {
        this.listener = listener;
    }

}
