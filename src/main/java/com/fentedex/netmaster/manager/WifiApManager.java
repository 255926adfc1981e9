/*
 * Controls the device's Wi-Fi hotspot through hidden WifiManager methods found by name with
 * reflection. Each public method looks up its target on the runtime class and invokes it. On any
 * exception it prints the stack trace and returns a default: false or null. Opening turns station
 * Wi-Fi off first, then enables the hotspot with a newly built configuration; closing passes a
 * null configuration with false.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

public class WifiApManager {
    private Context context;
    /**
     * Resolved once in the constructor from the supplied context, and every method calls through
     * it.
     */
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        boolean result = false;
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            // The reflective result is unboxed here; a null result would throw inside the try and
            // leave result false.
            result = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration wifiConfiguration = null;
        try {
            Method getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // Yields null when the method is absent or fails, so callers must check for null.
            wifiConfiguration = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiConfiguration;
    }

    public boolean openWifiAp(String ssid, String password, boolean isEncrypt) {
        FlurryAgent.logEvent("个人热点-开启");
        // Station Wi-Fi is switched off before the hotspot is enabled, and the result of this call
        // is ignored.
        wifiManager.setWifiEnabled(false);

        boolean isSuccess = false;
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = ssid;
            // The password is stored even when isEncrypt is false; in that case no key-management
            // bits are set here.
            configuration.preSharedKey = password;
            // When encryption is requested, the configuration allows WPA and RSN with PSK key
            // management and both CCMP and TKIP ciphers.
            if (isEncrypt) {
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
            // Passing true enables the hotspot with this configuration, and its Boolean result is
            // returned to the caller.
            isSuccess = (Boolean) method.invoke(wifiManager, configuration, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public boolean closeWifiAp() {
        FlurryAgent.logEvent("个人热点-关闭");
        boolean isSuccess = false;
        try {
            Method disableWifiApMethod = wifiManager.getClass()
                    .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration with false disables the hotspot; station Wi-Fi is not turned
            // back on here.
            isSuccess = (Boolean) disableWifiApMethod.invoke(wifiManager, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
}
