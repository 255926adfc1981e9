/*
 * Tracks the download speed of each running app and keeps a running total of protection time. The
 * constructor loads the stored time total and the uid of each installed package. Each refreshSpeed
 * call rebuilds the set of running packages, works out each tracked app's bytes per second since
 * the previous call from its uid's received bytes, and adds newly seen packages with a baseline.
 * getShowApp returns the head of the sorted list. Any app measured above 100 KB/s is also recorded
 * in the static boostAppMap, which all instances share.
 */
package com.fentedex.netmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.RealTimeProtectAppBean;
import com.fentedex.netmaster.beans.RealTimeProtectBoostAppBean;
import com.fentedex.netmaster.manager.SettingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealTimeProtectTracker {
    private ActivityManager activityManager;
    private boolean mobileOnly;
    private List<RealTimeProtectAppBean> protectAppList;
    private Map<String, Integer> uidByPackage;
    /**
     * Accumulated protection time in milliseconds up to the stored start time;
     * getProtectTimeString adds the time since that start while protection is on.
     */
    private long protectTimeLength;

    public RealTimeProtectTracker(Context context, ActivityManager am, boolean mobileOnly) {
        activityManager = am;
        this.mobileOnly = mobileOnly;
        protectAppList = new ArrayList<RealTimeProtectAppBean>();
        uidByPackage = new HashMap<String, Integer>();
        protectTimeLength = SettingManager.getSettingInstance(context).getLong("real_time_protect_time_length", 0);
        long protect_time = SettingManager.getSettingInstance(context).getLong("protect_time", 0);
        // A nonzero protect_time marks a start that has not been folded in yet. The time since it
        // is added to the total, the start time is reset to now, and the marker is cleared so it
        // is not added twice. For example, a total of 10 minutes and a protect_time 5 minutes ago
        // gives 15 minutes.
        if(protect_time != 0){
            protectTimeLength = System.currentTimeMillis() - protect_time + protectTimeLength;
            SettingManager.getSettingInstance(context).setLong("real_time_protect_time_length", protectTimeLength);
            SettingManager.getSettingInstance(context).setLong("real_time_protect_start_time", System.currentTimeMillis());
            SettingManager.getSettingInstance(context).setLong("protect_time", 0);
        }
        // Load the uid of each installed package
        try {
            PackageManager pm = context.getPackageManager();

            // An exception stops this loop and is swallowed, leaving the map partly filled;
            // packages without an entry get speed 0 in refreshSpeed.
            List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
            for (PackageInfo pkg : installedPackages) {
                uidByPackage.put(pkg.packageName, pkg.applicationInfo.uid);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Synchronized because the list and its baselines are changed in place; each speed is measured
     * over the gap since the previous call.
     */
    public synchronized void refreshSpeed() {
        // Collect the packages of running processes and services

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        List<ActivityManager.RunningServiceInfo> appServices = activityManager.getRunningServices(500);

        Set<String> procPackages = new HashSet<String>();

        for (ActivityManager.RunningAppProcessInfo pi : appProcesses) {

            // Only the first package of each process is taken; the set removes duplicates between
            // processes and services.
            procPackages.add(pi.pkgList[0]);
        }

        for (ActivityManager.RunningServiceInfo se : appServices) {

            procPackages.add(se.service.getPackageName());
        }

        Set<String> runnings = new HashSet<String>();

        for (Iterator<RealTimeProtectAppBean> ite = protectAppList.iterator(); ite.hasNext(); ) {

            RealTimeProtectAppBean element = ite.next();
            // Apps no longer running are dropped, so a relaunched app starts again from a fresh
            // baseline.
            if (!procPackages.contains(element.getPackageName())) {
                ite.remove();
                continue;
            }

            long downSpeed;
            if (uidByPackage.get(element.getPackageName()) != null) {
                long downloadData = FileSizeUtils.getRxBytesManual(uidByPackage.get(element.getPackageName()), mobileOnly) - element.getLastDownData();
                long elapsedTime = System.currentTimeMillis() - element.getLastRefreshTime();
                // Bytes since the last refresh are divided by milliseconds, then scaled to per
                // second. For example, 300000 bytes over 2000 ms gives 150 * 1000 = 150000
                // bytes/s. The integer division happens first, so less than 1 byte per ms reads as
                // 0.
                downSpeed = (downloadData / elapsedTime) * 1000;
                element.setLastDownData(FileSizeUtils.getRxBytesManual(uidByPackage.get(element.getPackageName()), mobileOnly));
            } else {
                downSpeed = 0;
            }
            element.setDownSpeedLong(downSpeed * 1);

            // Above 102400 bytes/s the app is recorded as a boost candidate; the 150000 from the
            // example above qualifies.
            if (downSpeed > 100 * 1024) {

                RealTimeProtectTracker.addBoostAppToMap(element.getPackageName(), downSpeed * 1);
            }

            element.setLastRefreshTime(System.currentTimeMillis());
            runnings.add(element.getPackageName());
        }

        // Packages updated above are in runnings, so each package is added at most once per call;
        // excluded packages are never tracked.
        for (String pkgApp : procPackages) {
            // New apps start at speed 0, with their current received bytes and the time as the
            // baseline for the next refresh.
            if (!runnings.contains(pkgApp) && !FirewallUtils.excludedPackages.contains(pkgApp)) {
                RealTimeProtectAppBean temp = new RealTimeProtectAppBean();
                temp.setPackageName(pkgApp);
                temp.setDownSpeedLong(0);
                if (uidByPackage.get(temp.getPackageName()) != null) {
                    temp.setLastDownData(FileSizeUtils.getRxBytesManual(uidByPackage.get(temp.getPackageName()), mobileOnly));
                }
                temp.setLastRefreshTime(System.currentTimeMillis());

                protectAppList.add(temp);
            }
        }
        // The bean's own ordering decides which app getShowApp returns.
        Collections.sort(protectAppList);

    }

    /**
     * Returns the first app of the last sorted list and bumps its shown count, or null when
     * nothing is tracked.
     */
    public RealTimeProtectAppBean getShowApp() {

        if (protectAppList != null && protectAppList.size() > 0) {
            protectAppList.get(0).setShowTimes(protectAppList.get(0).getShowTimes() + 1);
            return protectAppList.get(0);
        }

        return null;

    }

    public String getProtectTimeString(Context context) {
        long start_time = SettingManager.getSettingInstance(context).getLong("real_time_protect_start_time", System.currentTimeMillis());
        long timelength = 0;
        // The time since the start is added only while real-time protection is on and the clock is
        // past the start time; otherwise only the stored total is shown.
        if (SettingManager.getSettingInstance(context).getRealTimeProtect(false) && System.currentTimeMillis() > start_time) {
            timelength = protectTimeLength + System.currentTimeMillis() - start_time;
        } else {
            timelength = protectTimeLength;
        }
        String time_string = "";
        // Under an hour shows minutes, under a day shows hours and minutes, and anything longer
        // shows days, hours and minutes. For example, 90061000 ms gives 1 day, 1 hour, 1 minute,
        // and 5400000 ms gives 1 hour, 30 minutes.
        if (timelength < 1000 * 60 * 60) {
            time_string = String.format(context.getString(R.string.real_time_protect_protect_time_min), (timelength / 60 / 1000) + "");
        } else if (timelength < 1000 * 60 * 60 * 24) {
            time_string = String.format(context.getString(R.string.real_time_protect_protect_time_hour), (timelength / (60 * 60 * 1000)) + "", (((timelength % (60 * 60 * 1000)) / (60 * 1000)) + ""));
        } else {
            time_string = String.format(context.getString(R.string.real_time_protect_protect_time_day), (timelength / (60 * 60 * 24 * 1000)) + "", (timelength % (60 * 60 * 24 * 1000)) / (60 * 60 * 1000) + "", ((timelength % (60 * 60 * 1000)) / (60 * 1000)) + "");
        }
        return time_string;
    }

    /**
     * Static, so peaks from every tracker instance collect in one map keyed by package name.
     */
    public static HashMap<String, RealTimeProtectBoostAppBean> boostAppMap = new HashMap<String, RealTimeProtectBoostAppBean>();

    /**
     * Keeps the highest speed seen per package: a new package is inserted, and an existing one is
     * raised only when the new speed is larger.
     */
    public static void addBoostAppToMap(String pkg, long speed) {

        if (boostAppMap.get(pkg) != null) {
            if (boostAppMap.get(pkg).getDownSpeedLong() < speed) {
                boostAppMap.get(pkg).setDownSpeedLong(speed);
            }
        } else {
            boostAppMap.put(pkg, new RealTimeProtectBoostAppBean(pkg, speed));
        }

    }

}
