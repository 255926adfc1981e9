/*
 * Chooses which feature prompt to show on the lock screen, spreading the choice over five features
 * with per-day quotas kept in the application's global SharedPreferences. getScreenLockFunction
 * reads each counter through getDailyCount, which first zeroes all counters via resetDailyCounts
 * when the stored day stamp is not today. It then walks a fixed priority order and raises the
 * chosen counter with incrementDailyCount. getNetworkBoostData and getDataUsage both clear and
 * refill the shared topApps list and return that same list, so each call overwrites what the
 * previous one returned; getFirewallData builds its own list instead.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenLockFunctionManager {

    private static ScreenLockFunctionManager instance;

    private Context context;
    /**
     * Shared result buffer: getNetworkBoostData and getDataUsage clear it and return it directly,
     * so a caller holding an earlier result sees it change.
     */
    private List<AppTrafficBean> topApps = new ArrayList<>();


    public ScreenLockFunctionManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call and keeps that call's context; the constructor is
     * also public, and instances built with it have their own topApps.
     */
    public static ScreenLockFunctionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenLockFunctionManager.class) {
                instance = new ScreenLockFunctionManager(context);
            }
        }

        return instance;
    }

    /**
     * Returns a function code: the values in functionNames below, 3 once every daily quota is
     * used, and -1 when there is no context or any counter could not be read.
     */
    public int getScreenLockFunction() {
        if (context == null) {
            return -1;
        }

        // The class lock makes concurrent calls of this method read and raise the counters one
        // after another, so two calls do not choose from the same counts.
        synchronized (ScreenLockFunctionManager.class) {
            // boost, data usage, speed protection, firewall, wifi signals
            int functionNames[] = {0, 1, 2, 4, 5};

            List<String> sharePreferenceNames = Arrays.asList("SCREEN_LOCK_FUNCTION_NETWORK_BOOST", "SCREEN_LOCK_FUNCTION_DATA_USAGE",
                    "SCREEN_LOCK_FUNCTION_NETWORK_SPEED_PROTECTION", "SCREEN_LOCK_FUNCTION_FIREWALL", "SCREEN_LOCK_FUNCTION_WIFI_SIGNALS");

            List<Integer> shareValueList = new ArrayList<>();
            // The first getDailyCount call does any daily reset, so the later reads see today's
            // values.
            for (int i = 0; i < sharePreferenceNames.size(); i++) {
                int value = getDailyCount(sharePreferenceNames.get(i));
                if (value != -1) {
                    shareValueList.add(value);
                }
            }

            // A -1 from getDailyCount is skipped rather than stored, so fewer than five values
            // means a read failed and positions 0 to 4 would no longer match the names.
            if (shareValueList.size() < 5 || context == null) {
                return -1;
            }

            int networkBootNumber = shareValueList.get(0);
            int dataUsageNumber = shareValueList.get(1);
            int speedProtectNumber = shareValueList.get(2);
            int firewallNumber = shareValueList.get(3);
            int wifiSignalsNumber = shareValueList.get(4);

            // Boost may be shown twice a day, and only while getNetworkBoostData finds apps with
            // traffic; otherwise the same chain as the else branch runs. Across both branches the
            // daily caps are boost 2, WiFi 2, data usage 2, speed protection 2 and firewall 1.
            // Example at the start of a day with boost apps present: the first two calls return 0,
            // and the third finds networkBootNumber 2 and goes to the else branch.
            if (networkBootNumber < 2) {
                //当前设备具备网络加速性能时 >> 网络加速
                getNetworkBoostData(context);
                if (topApps != null && topApps.size() > 0) {
                    // Passes the value read above; incrementDailyCount stores that value plus one,
                    // without reading the counter again.
                    incrementDailyCount(sharePreferenceNames.get(0), networkBootNumber);
                    return functionNames[0];
                } else if (wifiSignalsNumber < 1 && isWifiSignalsWeak(context)) {   // 首次 >> WiFi信号
                    incrementDailyCount(sharePreferenceNames.get(4), wifiSignalsNumber);
                    return functionNames[4];
                } else if (firewallNumber < 1 && isVpnNotEnabled() && getDataUsage(context).size() > 0) {   // 再次 >> 防火墙
                    incrementDailyCount(sharePreferenceNames.get(3), firewallNumber);
                    return functionNames[3];
                } else if (dataUsageNumber < 1 && getDataUsage(context).size() > 0) {   // 再次 >> 数据使用
                    incrementDailyCount(sharePreferenceNames.get(1), dataUsageNumber);
                    return functionNames[1];
                } else if (speedProtectNumber < 1) {   // 再次 >> 网速保护
                    incrementDailyCount(sharePreferenceNames.get(2), speedProtectNumber);
                    return functionNames[2];
                } else if (wifiSignalsNumber < 2 && isWifiSignalsWeak(context)) {   // 再次 >> WiFi信号
                    incrementDailyCount(sharePreferenceNames.get(4), wifiSignalsNumber);
                    return functionNames[4];
                } else if (dataUsageNumber < 2 && getDataUsage(context).size() > 0) {
                    incrementDailyCount(sharePreferenceNames.get(1), dataUsageNumber);
                    return functionNames[1];
                } else if (speedProtectNumber < 2) {
                    incrementDailyCount(sharePreferenceNames.get(2), speedProtectNumber);
                    return functionNames[2];
                } else {
                    // Every quota in this chain is used up, so the code 3 is returned, which is
                    // not one of functionNames.
                    return 3;
                }
            } else {
                if (wifiSignalsNumber < 1 && isWifiSignalsWeak(context)) {     // 首次 >> WiFi信号
                    incrementDailyCount(sharePreferenceNames.get(4), wifiSignalsNumber);
                    return functionNames[4];
                } else if (firewallNumber < 1 && isVpnNotEnabled() && getDataUsage(context).size() > 0) {   // 再次 >> 防火墙
                    incrementDailyCount(sharePreferenceNames.get(3), firewallNumber);
                    return functionNames[3];
                } else if (dataUsageNumber < 1 && getDataUsage(context).size() > 0) {   // 再次 >> 数据使用
                    incrementDailyCount(sharePreferenceNames.get(1), dataUsageNumber);
                    return functionNames[1];
                } else if (speedProtectNumber < 1) {   // 再次 >> 网速保护
                    incrementDailyCount(sharePreferenceNames.get(2), speedProtectNumber);
                    return functionNames[2];
                } else if (wifiSignalsNumber < 2 && isWifiSignalsWeak(context)) {      // 再次 >> WiFi信号
                    incrementDailyCount(sharePreferenceNames.get(4), wifiSignalsNumber);
                    return functionNames[4];
                } else if (dataUsageNumber < 2 && getDataUsage(context).size() > 0) {
                    incrementDailyCount(sharePreferenceNames.get(1), dataUsageNumber);
                    return functionNames[1];
                } else if (speedProtectNumber < 2) {
                    incrementDailyCount(sharePreferenceNames.get(2), speedProtectNumber);
                    return functionNames[2];
                } else {
                    return 3;
                }

            }
        }
    }

    /**
     * Fills topApps with at most three user apps that used mobile data this month, in the order
     * given by mobileTrafficComparator; the month report list itself is sorted in place. With a
     * null context topApps is returned as it was, without clearing.
     */
    public List<AppTrafficBean> getDataUsage(Context context) {
        if (context != null) {
            TrafficManager manager = TrafficManager.getInstance(context);
            List<TrafficRankInfo> list = manager.getMonthReport();
            Collections.sort(list, TrafficRankInfo.mobileTrafficComparator);
            topApps.clear();
            int num = 0;
            for (int i = 0; i < list.size(); i++) {
                TrafficRankInfo trafficRankInfo = list.get(i);
                if (trafficRankInfo.getMobileTraffic() > 0 &&
                        SmartLockUtils.isUserApp(trafficRankInfo.getPname(), context, true)) {
                    AppTrafficBean appTrafficBean = new AppTrafficBean();
                    appTrafficBean.packageName = trafficRankInfo.getPname();
                    appTrafficBean.traffic = trafficRankInfo.getMobileTraffic();
                    topApps.add(appTrafficBean);
                    num += 1;
                    if (num >= 3) {
                        break;
                    }
                }
            }
        }

        return topApps;
    }

    /**
     * Clears topApps first, then keeps every app from BoostManager's list whose traffic is above
     * zero, with no cap on count; a null context leaves it empty.
     */
    public List<AppTrafficBean> getNetworkBoostData(Context context) {
        topApps.clear();
        if (context != null) {
            List<AppTrafficBean> appListSortData = BoostManager.getInstance().getBoostAppList(context, ApplicationEx.getInstance(), null, true);
            for (int i = 0; i < appListSortData.size() ; i++) {
                AppTrafficBean appTrafficBean = appListSortData.get(i);
                if (appTrafficBean.traffic > 0) {
                    topApps.add(appTrafficBean);
                }
            }
        }

        return topApps;
    }

    /**
     * Looks up the firewall policy with the application instance rather than the stored context.
     */
    private boolean isVpnNotEnabled() {
        FirewallPolicyManager fpm = FirewallPolicyManager.getInstance(ApplicationEx.getInstance());
        // 允许支持上网守卫和用户没开启上网守卫
        return fpm.isSuppertNMVPN() && !fpm.isEnableNMVPN();
    }

    /**
     * With network stats in use, takes up to four user apps that used mobile data this month and
     * are not yet in the firewall. Otherwise keeps every recommended app from
     * FirewallAppListManager with mobile traffic above zero, looked up with the stored context
     * instead of the argument.
     */
    public List<NetControlInfo> getFirewallData(Context context) {
        List<NetControlInfo> netControlInfos = new ArrayList<>();
        if (SmartLockUtils.isUseNetworkStats()) {
            TrafficManager manager = TrafficManager.getInstance(context);
            List<TrafficRankInfo> list = manager.getMonthReport();
            Collections.sort(list, TrafficRankInfo.mobileTrafficComparator);
            int num = 0;
            for (int i = 0; i < list.size(); i++) {
                TrafficRankInfo trafficRankInfo = list.get(i);
                if (trafficRankInfo.getMobileTraffic() > 0 &&
                        SmartLockUtils.isUserApp(trafficRankInfo.getPname(), context, true)) {
                    if (FirewallUtils.isPackageInFirewall(trafficRankInfo.getPname())) { // 已经在防火墙界面
                        continue;
                    }

                    NetControlInfo controlInfo = new NetControlInfo();
                    controlInfo.setPkgname(trafficRankInfo.getPname());
                    controlInfo.mobileTraffic = trafficRankInfo.getMobileTraffic();
                    netControlInfos.add(controlInfo);
                    num += 1;
                    if (num >= 4) {
                        break;
                    }
                }
            }
        } else {
            List<NetControlInfo> firallRecommendAppList = FirewallAppListManager.getInstance(this.context).getFirallRecommendAppList();
            for (int i = 0; i < firallRecommendAppList.size(); i++) {
                NetControlInfo netControlInfo = firallRecommendAppList.get(i);
                if (netControlInfo.mobileTraffic > 0) {
                    netControlInfos.add(netControlInfo);
                }
            }
        }

        return netControlInfos;
    }

    /**
     * Weak means the value computed from the current RSSI and BSSID is below 70; when not on WiFi,
     * or when reading the connection throws, it reports false.
     */
    public boolean isWifiSignalsWeak(Context context) {
        if (NetworkUtils.isWifi(context)) {
            try {
                WifiManager wifiManager = (WifiManager) ApplicationEx.getInstance()
                        .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int singal4 = NumberFormatUtils.levelPercentAndSingleImprove(ApplicationEx.getInstance()
                        .getApplicationContext(), wifiInfo.getRssi(), wifiInfo.getBSSID());
                if (singal4 < 70) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the stored count for name, or 0 if it was never set. When the saved stamp is not
     * from today it first zeroes all five counters and stamps the current time. Any exception
     * returns -1, which getScreenLockFunction treats as a failed read.
     */
    private int getDailyCount(String name) {
        try {
            SharedPreferences settings = ApplicationEx.getInstance().getGlobalSettingPreference();
            SharedPreferences.Editor editor = settings.edit();

            long lastGetTime = settings.getLong("SCREEN_LOCK_FUNCTION_TIME", 0L);
            if (!DateUtils.isSameToady(lastGetTime)) {
                resetDailyCounts();
                // Resetting before stamping means each day's first read starts from zero counts.
                editor.putLong("SCREEN_LOCK_FUNCTION_TIME", System.currentTimeMillis()).commit();
            }

            int number = settings.getInt(name, 0);
            return number;
        } catch (Exception e) {

        }

        return -1;
    }

    /**
     * Writes number + 1 under name; errors are swallowed, so a failed write leaves the count as it
     * was and the same function can be picked again.
     */
    private void incrementDailyCount(String name, int number) {
        try {
            SharedPreferences settings = ApplicationEx.getInstance().getGlobalSettingPreference();
            settings.edit().putInt(name, ++number).commit();
        } catch (Exception e) {

        }
    }

    /**
     * Zeroes the five counters in one commit; the keys must match the names read in
     * getScreenLockFunction.
     */
    private void resetDailyCounts() {
        try {
            SharedPreferences settings = ApplicationEx.getInstance().getGlobalSettingPreference();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("SCREEN_LOCK_FUNCTION_NETWORK_BOOST", 0);
            editor.putInt("SCREEN_LOCK_FUNCTION_DATA_USAGE", 0);
            editor.putInt("SCREEN_LOCK_FUNCTION_NETWORK_SPEED_PROTECTION", 0);
            editor.putInt("SCREEN_LOCK_FUNCTION_FIREWALL", 0);
            editor.putInt("SCREEN_LOCK_FUNCTION_WIFI_SIGNALS", 0);
            editor.commit();
        } catch (Exception e) {
        }
    }
}
