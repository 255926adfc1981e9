/*
 * Static helpers that keep the app's persisted switches and daily counters through SettingManager,
 * and that ask the system about packages, processes, tasks, services and usage access. No state is
 * held in this class: each accessor fetches the SettingManager instance again. Every daily counter
 * pairs a timestamp key with a count key. countToday writes both, and getTodayCount reads the
 * count back only while the stored time is still today. The usage-access check feeds
 * isProcessForeground, isUseNetworkStats and, from API 21, the foreground-package lookup.
 */
package com.fentedex.netmaster.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.domain.RunningAppInfo;
import com.fentedex.netmaster.manager.SettingManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Switches and counters of the smart lock, the firewall lock page and the protections (kept in
 * SettingManager, so the service process sees them too), plus app and package queries.
 */
public class SmartLockUtils {

    // The toolbar shows its boost warning, and a boost is recommended, 24 h after the last boost
    private static final long BOOST_RECOMMEND_INTERVAL = 24 * 3600 * 1000L;
    // How far back the usage events are searched for the app last moved to the foreground
    private static final long TOP_APP_QUERY_SPAN = 60 * 60 * 1000L;

    private static final String PACKAGE_POWER_CLEAN = "com.fentedex.powerclean";
    private static final String PACKAGE_POWER_BATTERY = "com.fentedex.battery";

    public interface PackageSizeCallback {
        void onSuccess(long codeSize);
    }

    /**
     * Every accessor reads and writes through this shared SettingManager instance rather than
     * caching values, so other processes see the same values.
     */
    private static SettingManager settings(Context context) {
        return SettingManager.getSettingInstance(context);
    }

    /**
     * Stores now under timeKey and counts one more under countKey, restarting at 1 on a new day.
     */
    private static void countToday(Context context, String timeKey, String countKey) {
        SettingManager sm = settings(context);
        // The stored time is read before it is overwritten, so the day test uses the previous
        // event. With a last time of today and a count of 3, the result is 4. With a last time of
        // yesterday, or the default 0, the count restarts at 1.
        int count = DateUtils.isSameToady(sm.getLong(timeKey, 0)) ? sm.getInt(countKey, 0) + 1 : 1;
        sm.setInt(countKey, count);
        sm.setLong(timeKey, System.currentTimeMillis());
    }

    private static long getTodayCount(Context context, long lastTime, String countKey) {
        // The caller passes the last event time, so a count stored on an earlier day reads as 0
        // without being cleared.
        return DateUtils.isSameToady(lastTime) ? settings(context).getInt(countKey, 0) : 0;
    }

    // ---- smart lock ----

    public static boolean isSmartlockOpen(Context context) {
        return settings(context).getBoolean("is_smartlock_open", false);
    }

    public static void setSmartlockOpen(Context context, boolean open) {
        settings(context).setBoolean("is_smartlock_open", open);
    }

    public static boolean isSmartlockShowing(Context context) {
        return settings(context).getBoolean("smartlock_showing", false);
    }

    public static void setSmartlockShown(Context context, boolean shown) {
        settings(context).setBoolean("smartlock_showing", shown);
    }

    public static long getSmartlockLastShowTime(Context context) {
        return settings(context).getLong("smartlock_last_show_time", 0);
    }

    public static void setSmartlockLastShowTime(Context context, long time) {
        settings(context).setLong("smartlock_last_show_time", time);
    }

    /**
     * Records one presentation of the smart lock now.
     */
    public static void writeSmartlockLastPresentFrequency(Context context) {
        countToday(context, "smartlock_last_present_time", "smartlock_present_frequency");
    }

    public static long getSmartlockLastPresentTime(Context context) {
        return settings(context).getLong("smartlock_last_present_time", 0);
    }

    /**
     * Presentations counted today; 0 when lastPresentTime is not today.
     */
    public static long getSmartlockLastPresentFrequency(Context context, long lastPresentTime) {
        return getTodayCount(context, lastPresentTime, "smartlock_present_frequency");
    }

    // ---- firewall lock page ----

    public static boolean isScreenLockShowing(Context context) {
        return settings(context).getBoolean("screen_lock_showing", false);
    }

    /**
     * Showing the page also records the time and counts the show for today.
     */
    public static void setScreenLockShown(Context context, boolean shown) {
        settings(context).setBoolean("screen_lock_showing", shown);
        // Only a show is counted. Setting the flag to false updates only the flag and leaves the
        // time and the count alone.
        if (shown) {
            countToday(context, "screen_lock_last_present_time", "screen_lock_show_frequency");
        }
    }

    public static long getLastScreenLockPresentTime(Context context) {
        return settings(context).getLong("screen_lock_last_present_time", 0);
    }

    public static long getTodayScreenLockShowFrequency(Context context) {
        return getTodayCount(context, getLastScreenLockPresentTime(context), "screen_lock_show_frequency");
    }

    public static void writeTodayShowFailedFrequency(Context context) {
        countToday(context, "screen_lock_show_failed_time", "screen_lock_show_failed_frequency");
    }

    // ---- protections and other switches ----

    public static boolean isDeviceProtectEnabled(Context context) {
        return settings(context).getBoolean("device_protect_switch", false);
    }

    public static void setDeviceProtectStatus(Context context, boolean enabled) {
        settings(context).setBoolean("device_protect_switch", enabled);
    }

    public static boolean isNetworkProtectEnabled(Context context) {
        return settings(context).getBoolean("network_protect_switch", false);
    }

    public static void setNetworkProtectStatus(Context context, boolean enabled) {
        settings(context).setBoolean("network_protect_switch", enabled);
    }

    public static void setRealTimeProtectState(Context context, boolean enabled) {
        settings(context).setRealTimeProtect(enabled);
    }

    public static boolean getAssentsDatabaseState(Context context) {
        return settings(context).getBoolean("assets_database_inited", false);
    }

    public static void setAssentsDatabaseState(Context context, boolean inited) {
        settings(context).setBoolean("assets_database_inited", inited);
    }

    public static boolean isClickLionFamily(Context context) {
        return settings(context).getBoolean("lion_family_clicked", false);
    }

    public static void setLastLionFamilyClick(Context context, boolean clicked) {
        settings(context).setBoolean("lion_family_clicked", clicked);
    }

    /**
     * The "what's new" intro runs on the first start, until WhatsNewActicity records it as shown.
     */
    public static boolean isShowWhatsNew(Activity activity) {
        // The stored flag is negated, so a fresh install with no value reads false here and the
        // intro is shown.
        return !settings(activity).getBoolean("whats_new_shown", false);
    }

    public static void setWhatsNewShowState(Context context, boolean shown) {
        settings(context).setBoolean("whats_new_shown", shown);
    }

    /**
     * No splash ad on the first start, nor without a network to load one over.
     */
    public static boolean isShowSplashAds(Activity activity) {
        // isShowWhatsNew is true on first start, which suppresses the ad. The network check then
        // applies on every later start.
        return !isShowWhatsNew(activity) && NetworkUtils.isNetworkAvailable(activity);
    }

    // ---- boost ----

    /**
     * Counts one more boost today; call it before saveBoostTime, whose time it reads.
     */
    public static void countBoostFrequency(Context context) {
        countToday(context, "boost_time", "boost_frequency");
    }

    public static void saveBoostTime(Context context) {
        settings(context).setLong("boost_time", System.currentTimeMillis());
    }

    public static long getBoostTime(Context context) {
        return settings(context).getLong("boost_time", 0);
    }

    public static boolean isRecommendBoost(Context context) {
        // The stored boost time defaults to 0, so a device that has never boosted is recommended a
        // boost at once. The comparison is strict, so exactly 24 h after the last boost is not yet
        // enough.
        return System.currentTimeMillis() - getBoostTime(context) > BOOST_RECOMMEND_INTERVAL;
    }

    /**
     * Apps the user chose to keep out of boosts, keyed and valued by package name.
     */
    public static HashMap<String, String> getWhiteListAppIgnorePg() {
        return BoostManager.getInstance().getWhiteListAppIgnorePg();
    }

    public static void killApp(Context context, String packageName) {
        BoostManager.getInstance().killapp(context, packageName);
    }

    // ---- packages ----

    public static boolean checkPackage(String packageName, Context context) {
        return NumberFormatUtils.isAppInstalled(context, packageName);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return NumberFormatUtils.isAppInstalled(context, packageName);
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        // This tests only FLAG_SYSTEM. An updated system app still counts as a system app here,
        // unlike in isUserApp.
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isUserApp(String packageName, Context context) {
        return isUserApp(packageName, context, false);
    }

    /**
     * Installed by the user, or a system app the user has updated. needInternet also requires the
     * INTERNET permission, for the firewall lists. False when the package is not installed.
     */
    public static boolean isUserApp(String packageName, Context context, boolean needInternet) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // A preinstalled app that the user has updated carries FLAG_UPDATED_SYSTEM_APP, so it
            // is grouped with user-installed apps.
            boolean userApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            if (userApp && needInternet) {
                // The INTERNET check applies only to user apps. System apps return false before
                // any permission is checked.
                return pm.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED;
            }
            return userApp;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInputMethodApp(Context context, String packageName) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This scans every installed input method and returns true when the first one from
        // packageName is found. A null list gives false.
        List<InputMethodInfo> methods = imm.getInputMethodList();
        if (methods != null) {
            for (InputMethodInfo method : methods) {
                if (method.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Id of the drawable called name, e.g. "wkb000"; 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        // getIdentifier looks the name up among this app's drawables and returns 0 for an unknown
        // name, so callers must check for 0 before using the id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Memory of the process in bytes (its total PSS).
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.os.Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0) {
            return 0;
        }
        // getTotalPss reports kilobytes, which are scaled here to bytes. For example, 2048 KB
        // gives 2,097,152 bytes. A null or empty answer gives 0.
        return infos[0].getTotalPss() * 1024L;
    }

    /**
     * Asks the system for the package's code size; callback runs on a binder thread. Nothing is
     * called back where the hidden getPackageSizeInfo is missing (Android 8 and later).
     */
    public static void setPacakgeSize(String packageName, Object info, PackageManager pm, final PackageSizeCallback callback) {
        IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                // A failed query, null stats or a null callback are dropped silently, so callers
                // must not wait for a call that never comes. Code size adds the internal and
                // external parts, for example 10 MB plus 2 MB gives 12 MB.
                if (succeeded && pStats != null && callback != null) {
                    callback.onSuccess(pStats.codeSize + pStats.externalCodeSize);
                }
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 the hidden method also takes the user id (uid / 100000).
                Method method = pm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class,
                        IPackageStatsObserver.class);
                method.invoke(pm, packageName, Process.myUid() / 100000, observer);
            } else {
                Method method = pm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                method.invoke(pm, packageName, observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the promoted app (1 Power Clean, 2 Power Battery) when it is installed and
     * openIfInstalled is set; otherwise its Play Store page.
     */
    public static void switchPreomoteApp(Activity activity, int promotionApp, boolean openIfInstalled) {
        // Any value other than 1 selects the second package.
        String packageName = promotionApp == 1 ? PACKAGE_POWER_CLEAN : PACKAGE_POWER_BATTERY;
        if (openIfInstalled && NumberFormatUtils.isAppInstalled(activity, packageName)) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // If the app is installed but has no launcher activity, control falls through to the
            // store page instead of failing.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }
        }
        String referrer = "&referrer=channel%3Dnetwork_master%26sub_ch%3Dhome";
        try {
            // The market: scheme needs a store app. When none can handle it,
            // ActivityNotFoundException triggers the browser URL below. If that also fails,
            // nothing is opened.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + referrer));
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + referrer)));
            } catch (Exception e1) {
            }
        }
    }

    // ---- processes, activities, services ----

    /**
     * Running apps other than this one, each with its uid's byte count so far. From Android 5.1
     * the system lists only this app's own processes; running services of other apps still show.
     */
    public static List<RunningAppInfo> getRunningAppList(boolean userAppOnly) {
        Context context = ApplicationEx.getInstance();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A set removes duplicates, since one package can appear in several processes and also
        // among the running services.
        Set<String> packageNames = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        packageNames.add(pkg);
                    }
                }
            }
        }
        // Running services are merged in as well, because on newer systems they can still list
        // other apps when the process list does not.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                packageNames.add(service.service.getPackageName());
            }
        }
        // This app is dropped last, after both sources have been merged, so it is excluded no
        // matter which source reported it.
        packageNames.remove(context.getPackageName());

        PackageManager pm = context.getPackageManager();
        List<RunningAppInfo> result = new ArrayList<RunningAppInfo>();
        for (String pkg : packageNames) {
            // Package filtering uses the two-argument isUserApp, so no INTERNET permission is
            // required here.
            if (userAppOnly && !isUserApp(pkg, context)) {
                continue;
            }
            try {
                int uid = pm.getApplicationInfo(pkg, 0).uid;
                RunningAppInfo info = new RunningAppInfo();
                info.packageName = pkg;
                // TrafficStats returns a negative UNSUPPORTED value when a uid's counters are
                // unavailable, so each direction is clamped at 0 before adding. For example,
                // receive -1 and transmit 500 give 500.
                info.trafficBytes = Math.max(TrafficStats.getUidRxBytes(uid), 0) + Math.max(TrafficStats.getUidTxBytes(uid), 0);
                result.add(info);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

    /**
     * Package of the app in the foreground, or "" when it cannot be told. From API 21 it is the
     * last app moved to the foreground in the past hour, which needs usage access.
     */
    public String getTopPackageName(Context context) {
        return findTopPackageName(context);
    }

    private static String findTopPackageName(Context context) {
        String topPackageName = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long now = System.currentTimeMillis();
                UsageEvents events = usm.queryEvents(now - TOP_APP_QUERY_SPAN, now);
                // One Event object is reused, and getNextEvent overwrites it on each pass, which
                // avoids creating an object per event.
                UsageEvents.Event event = new UsageEvents.Event();
                while (events.hasNextEvent()) {
                    events.getNextEvent(event);
                    // Events come in time order and each foreground move overwrites the last, so
                    // the package that moved to the foreground most recently in the window wins.
                    // If no such event occurs, the result stays "".
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        topPackageName = event.getPackageName();
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Below API 21, the top activity of the most recent task is taken. An empty or
                // null task list leaves the result as "".
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks != null && !tasks.isEmpty()) {
                    topPackageName = tasks.get(0).topActivity.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topPackageName;
    }

    public static boolean isProcessForeground(Context context) {
        return isProcessForeground(context, false);
    }

    /**
     * True while this app's main process is in the foreground. checkTopApp asks the usage stats
     * instead when usage access is granted, which also holds when called from another process.
     */
    public static boolean isProcessForeground(Context context, boolean checkTopApp) {
        if (checkTopApp && isUsageStatsPermissionGranted(context)) {
            // This branch runs only when usage access is granted. Without it, control falls
            // through to the process list even if checkTopApp is set.
            return context.getPackageName().equals(findTopPackageName(context));
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The main process is named after the package, so only that process is matched.
                // Processes with a suffix such as ":remote" are ignored.
                if (context.getPackageName().equals(process.processName)) {
                    // Only IMPORTANCE_FOREGROUND counts. A visible but non-focused process returns
                    // false, as does the case where the process is not listed at all.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * True while one of the activities is at the top or the bottom of one of this app's tasks.
     */
    public static boolean isActivityExist(Context context, Class<?>... activities) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        if (tasks == null) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // The class names are compared with both ends of each task. An activity that sits
            // between the top and the bottom of a task is not detected, and an empty activity list
            // always gives false.
            for (Class<?> activity : activities) {
                if ((task.topActivity != null && activity.getName().equals(task.topActivity.getClassName()))
                        || (task.baseActivity != null && activity.getName().equals(task.baseActivity.getClassName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRuning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                // The match uses the full class name of the service only, so a service with that
                // class name from any package counts.
                if (service.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- usage access ----

    /**
     * Whether the system has a "Usage access" settings screen to send the user to.
     */
    public static boolean hasUsageAccessSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // MATCH_DEFAULT_ONLY keeps only activities that startActivity could actually launch for
        // this intent.
        List<?> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && activities.size() > 0;
    }

    public static boolean isUsageStatsPermissionGranted(Context context) {
        return isUsageStatsPermissionGranted(context, false);
    }

    /**
     * Usage access as AppOps reports it; always granted below API 21, where it does not exist.
     * queryStats also counts access as granted when usage stats of the last day can actually be
     * read, for systems whose AppOps answer is wrong.
     */
    public static boolean isUsageStatsPermissionGranted(Context context, boolean queryStats) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, so an unknown state still reaches the
        // branch below.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        boolean granted;
        // MODE_DEFAULT means AppOps leaves the decision to the permission, so the manifest grant
        // of PACKAGE_USAGE_STATS decides the result.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = mode == AppOpsManager.MODE_ALLOWED;
        }
        // The query is a fallback only: it runs when AppOps reported no access and the caller
        // asked for it. Any non-empty daily result counts as granted.
        if (!granted && queryStats) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 3600 * 1000L, now);
            granted = stats != null && !stats.isEmpty();
        }
        return granted;
    }

    /**
     * The traffic engine reads NetworkStatsManager from API 23 once usage access is granted, and
     * the /proc counters otherwise.
     */
    public static boolean isUseNetworkStats() {
        // The SDK check comes first, so below API 23 the usage-access lookup is never made. The
        // application context is used, so this can be called without a Context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isUsageStatsPermissionGranted(ApplicationEx.getInstance());
    }
}
