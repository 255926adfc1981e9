/*
 * Defines the shared base for the traffic engines and the per-uid counter reader they use.
 * onCreate(service, preferences) must run first: it fills the static service and preferences and
 * the instance's context, package manager, settings and StatsCollector that every later call
 * relies on. A subclass rebuilds cachedRankList and the day, week and month totals under the
 * list's lock. getTrafficReports and handleDataPlanPush take a snapshot under that same lock
 * before posting events. StatsCollector keeps one parsed copy of the kernel counters per reload(),
 * and each uid's bytes are split by interface and foreground state.
 */
package com.fentedex.netmaster.utils.traffic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.TrafficTotals;
import com.fentedex.netmaster.eventbus.message.TypedTrafficData;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Base of the two traffic engines: TrafficStatsUpdater (NetworkStatsManager) and
 * ReadFileTrafficController (the kernel's per-uid counters). manager.TrafficMonitor creates one of
 * them and calls it on its own thread. The engines record each package's traffic per TrafficField
 * and keep the rank list with this month's, this week's and today's mobile totals, which this class
 * reports and turns into the data plan figures and pushes.
 */
public abstract class TrafficController {

    /** True while TrafficStatsUpdater is the engine in use. */
    public static boolean networkStatsMode;
    /**
     * Static and overwritten by every onCreate(service, preferences), so it always refers to the
     * service of the engine created last.
     */
    public static WifiRemoteService service;
    public static SharedPreferences preferences;

    /** Mobile bytes, stored under "<package>/mobile", the key TrafficManager and the DAOs read. */
    public static final TrafficField mobileForegroundType = new TrafficField("/mobile", TrafficField.TYPE_MOBILE);
    /** Mobile and Wi-Fi bytes together. */
    public static final TrafficField mobileTotalType = new TrafficField("/total", TrafficField.TYPE_TOTAL);
    /** Every field recorded for each package. */
    public static final TrafficField[] fields = {mobileForegroundType, mobileTotalType,
            new TrafficField("/total/background", TrafficField.TYPE_BACKGROUND)};

    /** Package name to the time of its last boost. */
    public final Map<String, Long> boostedApps = new HashMap<>();
    /** Set when the engine replaces TrafficStatsUpdater, whose records already hold the traffic so far. */
    public boolean forceRefresh;

    /**
     * Same object as the static service, but held per instance; handleDataPlanPush treats null
     * here as not yet created.
     */
    protected WifiRemoteService context;
    protected PackageManager packageManager;
    protected SettingManager settingManager;
    protected StatsCollector statsCollector;
    protected long installTime;
    protected long lastUpdateTime;
    protected int lastNetworkType;
    protected boolean trafficStatsSupported;
    protected boolean useUidStats;

    /** The rank list; it also guards the three totals. */
    protected final List<TrafficRankInfo> cachedRankList = new ArrayList<>();
    protected long dayTotal;
    protected long weekTotal;
    protected long monthTotal;

    public void onCreate(WifiRemoteService service, SharedPreferences preferences) {
        TrafficController.service = service;
        TrafficController.preferences = preferences;
        context = service;
        packageManager = service.getPackageManager();
        settingManager = SettingManager.getSettingInstance(service);
        statsCollector = new StatsCollector(service);
        // Kept for the subclasses; nothing in this class reads it.
        installTime = DateUtils.getInStallTime();
    }

    public abstract void onCreate(NetMasterDaoSession daoSession);

    public abstract void onPackageAdd(NetMasterDaoSession daoSession, String packageName);

    public abstract void onPackageRemoved(NetMasterDaoSession daoSession, String packageName);

    /**
     * Rebuilds cachedRankList and the totals.
     */
    public abstract void queryTrafficRankInfoList(NetMasterDaoSession daoSession);

    /**
     * Reads the counters; with record set, the growth since the last call goes into the records.
     */
    public abstract void update(NetMasterDaoSession daoSession, boolean record);

    /**
     * True when the engine in use no longer matches the one SmartLockUtils asks for.
     */
    public static boolean isSwitchTrafficApi() {
        // For example, if SmartLockUtils now asks for NetworkStats (true) while networkStatsMode
        // is still false, this returns true, meaning the running engine is the wrong one.
        return SmartLockUtils.isUseNetworkStats() != networkStatsMode;
    }

    /**
     * Posts the rank list with this month's mobile bytes and all bytes. Subclasses rebuild the list
     * first when forced or when it is empty.
     */
    public void getTrafficReports(NetMasterDaoSession daoSession, boolean force) {
        EventTrafficReports.EventTrafficReportsResult result;
        // The list is copied under the lock so the posted result cannot change while the engine
        // rebuilds cachedRankList on its own thread.
        synchronized (cachedRankList) {
            result = new EventTrafficReports.EventTrafficReportsResult(new ArrayList<>(cachedRankList));
            result.mobileBytes = monthTotal;
            for (TrafficRankInfo info : cachedRankList) {
                result.totalBytes += info.getTotalTraffic();
            }
        }
        // Wi-Fi is derived rather than counted: with totals of 500 and 300 bytes across the list
        // and a monthTotal of 200, totalBytes is 800 and wifiBytes is 600.
        result.wifiBytes = result.totalBytes - result.mobileBytes;
        StickyEventMessage.postRemoteAndLoal(result, true);
    }

    /**
     * Stores the day's and month's mobile totals and the used amount of the data plan, then posts
     * the plan push: type 1 while no plan is set, type 2 once the plan is used up, and the day's
     * usage for the daily summary.
     */
    public void handleDataPlanPush() {
        // Without a usable SIM nothing is stored or posted, not even the daily TrafficTotals.
        if (context == null || !NetworkUtils.isSimNormal(context)) {
            return;
        }
        long dayFlow;
        long monthFlow;
        // Both totals are read under one lock so they come from the same rebuild.
        synchronized (cachedRankList) {
            dayFlow = dayTotal;
            monthFlow = monthTotal;
        }
        // plan[0] is the plan size, where a negative value means no plan is set, and plan[1] is
        // the amount used, which is stored as use_data_flow below.
        Long[] plan = FileSizeUtils.getDataPlanFlow(settingManager, dayFlow, monthFlow);
        // Stored before the branch, so the day's and month's figures are saved whether or not a
        // plan exists.
        settingManager.setLong("last_day_data_flow", dayFlow);
        settingManager.setLong("last_total_data_flow", monthFlow);

        if (plan[0] < 0) {
            TypedTrafficData data = new TypedTrafficData().setType(1);
            data.todayFlow = dayFlow;
            EventBus.getDefault().post(data);
        } else {
            settingManager.setLong("use_data_flow", plan[1]);
            // data_mobile_set_month names the month whose plan period has started. Before the
            // renewal day it is cleared, so a plan saved earlier in the month still renews then.
            int renewDay = Math.max(1, Math.min(settingManager.getInt("data_plan_renews_day", 1),
                    DateUtils.getDayOfMonth()));
            // The renewal day is clamped to between 1 and DateUtils.getDayOfMonth(). For example,
            // with the renewal day set to 15, the month is stored on the 20th but -1 is stored on
            // the 10th.
            settingManager.setInt("data_mobile_set_month",
                    DateUtils.getCurrentDayOfMonth() >= renewDay ? DateUtils.getCurrentMonth() : -1);
            // A plan that is used exactly up already counts as exhausted.
            if (plan[1] >= plan[0]) {
                TypedTrafficData data = new TypedTrafficData().setType(2);
                // For example, with a plan of 1000 and 1200 used, usedPercent is 120 and subplus,
                // the overrun, is 200.
                data.usedPercent = (int) (plan[1] * 100 / plan[0]);
                data.subplus = plan[1] - plan[0];
                data.todayFlow = dayFlow;
                EventBus.getDefault().post(data);
            }
        }

        // Reached on every path past the SIM check, with or without a plan.
        TrafficTotals totals = new TrafficTotals();
        totals.todayValue = dayFlow;
        EventBus.getDefault().post(totals);
    }

    /**
     * Packages of the running processes. Apps boosted within the last hour are left out: the
     * traffic warnings look at the last hour, which for them was before the boost.
     */
    protected Set<String> getRunningApps() {
        Set<String> runningApps = new HashSet<>();
        // Uses context, so onCreate(service, preferences) must have run.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the result is then only emptied of boosted apps.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    // A process can carry several packages, and the set collapses duplicates when
                    // packages share a process.
                    Collections.addAll(runningApps, process.pkgList);
                }
            }
        }
        long now = System.currentTimeMillis();
        // boostedApps is public and written elsewhere, so it is locked while iterated here.
        synchronized (boostedApps) {
            Iterator<Map.Entry<String, Long>> iterator = boostedApps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                // For example, an app boosted 30 minutes ago is removed from the result. An entry
                // from two hours ago is dropped from the map instead, and the app counts as
                // running again.
                if (now - entry.getValue() < 3600000L) {
                    runningApps.remove(entry.getKey());
                } else {
                    iterator.remove();
                }
            }
        }
        return runningApps;
    }

    /**
     * Per-uid counters from FileSizeUtils.QTAGUID_STATS, as of the last reload. Where that file
     * cannot be read, each uid's TrafficStats totals are given as mobile foreground bytes: mobile
     * and Wi-Fi cannot be told apart then, and ReadFileTrafficController records the mobile field
     * only while the device is on mobile data.
     */
    protected static class StatsCollector {
        private final Context context;
        /**
         * Null both before the first reload and whenever the file cannot be read; every getter
         * then takes its fallback.
         */
        private Map<Integer, List<FileSizeUtils.TrafficStatsInfo>> rowsByUid;
        /** Interface name to whether it is mobile, worked out once per reload. */
        private final Map<String, Boolean> mobileInterfaces = new HashMap<>();

        StatsCollector(Context context) {
            this.context = context;
        }

        /**
         * Both caches are cleared first. If readQtaguidStats throws, rowsByUid stays null and
         * later calls use TrafficStats.
         */
        public synchronized void reload() throws IOException {
            rowsByUid = null;
            mobileInterfaces.clear();
            if (new File(FileSizeUtils.QTAGUID_STATS).canRead()) {
                // The interface cache is rebuilt lazily by getUidGroupedTrafficInfo, so each
                // reload asks FileSizeUtils afresh about each interface.
                rowsByUid = FileSizeUtils.readQtaguidStats();
            }
        }

        /**
         * Never null; a uid without counters gets zeros.
         */
        public synchronized FileSizeUtils.UidTrafficInfo getUidGroupedTrafficInfo(int uid) {
            FileSizeUtils.UidTrafficInfo info = new FileSizeUtils.UidTrafficInfo();
            if (rowsByUid == null) {
                // TrafficStats reports -1 (UNSUPPORTED) when it has no figure, so this is clamped
                // to zero rather than subtracting from the total.
                info.mobiForegroundRx = Math.max(0L, TrafficStats.getUidRxBytes(uid));
                info.mobiForegroundTx = Math.max(0L, TrafficStats.getUidTxBytes(uid));
                return info;
            }
            List<FileSizeUtils.TrafficStatsInfo> rows = rowsByUid.get(uid);
            // A uid with no rows in a readable file gets all zeros, not the TrafficStats fallback.
            if (rows == null) {
                return info;
            }
            // Rows for the same uid are summed, so several interfaces or tags add into the four
            // buckets.
            for (FileSizeUtils.TrafficStatsInfo row : rows) {
                // loopback traffic never leaves the device
                if ("lo".equals(row.interfaceName)) {
                    continue;
                }
                Boolean mobile = mobileInterfaces.get(row.interfaceName);
                if (mobile == null) {
                    // The first row for each interface asks FileSizeUtils, and later rows and uids
                    // reuse the answer until the next reload.
                    mobile = FileSizeUtils.isMobileInterface(context, row.interfaceName);
                    mobileInterfaces.put(row.interfaceName, mobile);
                }
                // Each row lands in exactly one of four buckets: mobile or Wi-Fi, crossed with
                // foreground or background. Every interface that is not mobile counts as Wi-Fi.
                if (mobile) {
                    if (row.foreground) {
                        info.mobiForegroundRx += row.rxBytes;
                        info.mobiForegroundTx += row.txBytes;
                    } else {
                        info.mobiBackgroundRx += row.rxBytes;
                        info.mobiBackgroundTx += row.txBytes;
                    }
                } else if (row.foreground) {
                    info.wifiForegroundRx += row.rxBytes;
                    info.wifiForegroundTx += row.txBytes;
                } else {
                    info.wifiBackgroundRx += row.rxBytes;
                    info.wifiBackgroundTx += row.txBytes;
                }
            }
            return info;
        }

        /**
         * The uid's rows, or null when it has none or the file cannot be read.
         */
        public synchronized List<FileSizeUtils.TrafficStatsInfo> getTrafficStatsInfoByUid(int uid) {
            // Unlike getUidGroupedTrafficInfo, this has no TrafficStats fallback. Callers must
            // handle null both for an unreadable file and for a uid with no rows.
            return rowsByUid == null ? null : rowsByUid.get(uid);
        }
    }
}
