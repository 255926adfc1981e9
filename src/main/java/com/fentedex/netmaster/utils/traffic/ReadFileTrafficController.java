/*
 * Keeps per-app traffic history and a ranking from the per-uid counters that statsCollector
 * reloads. For each installed, non-excluded package, update adds the counters' growth since a
 * stored snapshot (the "/history" rank row) to the package's rank row and, when recording, moves
 * each field's TrafficInfo record forward: its dots, hours and days lists hold the bytes per dot,
 * per hour and per day, measured against a stored preValue baseline. onCreate(daoSession) realigns
 * those baselines after a restart or a forced refresh, and onPackageAdd seeds rows for a new
 * install. queryTrafficRankInfoList runs update without recording, then rebuilds the shared
 * cachedRankList together with the day, week and month totals. Each update also posts speed and
 * mobile-traffic events from the last hour's dots.
 */
package com.fentedex.netmaster.utils.traffic;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.dao.TrafficInfoDao;
import com.fentedex.netmaster.dao.TrafficRankInfoDao;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventOneHourMobileTrafficUpdate;
import com.fentedex.netmaster.eventbus.message.EventSpeedStateUpdate;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.TrafficReportEvent;
import com.fentedex.netmaster.manager.AppInfoManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ReadFileTrafficController extends TrafficController {

    /**
     * Service-side set-up: the parent's onCreate runs first, and then the support check, which
     * reads the inherited context.
     */
    @Override
    public void onCreate(WifiRemoteService service, SharedPreferences preferences) {
        super.onCreate(service, preferences);
        // Computed once here; update reads this field on every tick.
        trafficStatsSupported = isTrafficStatsSupported(settingManager);
    }

    /**
     * Run at start-up to line stored baselines up with the current counters, so the first update
     * after a restart neither loses bytes nor counts them twice. Nothing new is recorded here;
     * only preValue and history snapshots change, apart from rows seeded for packages that have
     * none.
     */
    @Override
    public void onCreate(NetMasterDaoSession daoSession) {
        // TrafficStats totals restart at boot, so a stored total rx count larger than the current
        // one means the device restarted since the last update. A set forceRefresh flag is handled
        // the same way.
        boolean osReboot = preferences.getLong("traffic_monitor_last_total_rx_bytes", 0l) > TrafficStats.getTotalRxBytes()
                || forceRefresh;

        // Example: a saved total of 5000000 bytes and a current total of 1200000 give osReboot
        // true. A saved 0, as on a first run, can never exceed the current total, so it gives
        // false unless forceRefresh is set.
        LogUtils.debug("TAG_TRAFFICMONITOR", "osReboot：" + osReboot);

        List<ApplicationInfo> packages;
        // Package queries run under the AppInfoManager class lock. A failed query leaves packages
        // null, and the method then ends without changes.
        synchronized (AppInfoManager.class) {
            packages = null;
            try {
                packages = packageManager.getInstalledApplications(0);
            } catch (Exception e) {
            }
        }
        if (packages == null) {
            return;
        }

        TrafficInfoDao trafficInfoDao = daoSession.getTrafficInfoDao();
        List<TrafficInfo> trafficInfoPageList = trafficInfoDao.getAllByPaging(50);
        Map<String, TrafficInfo> trafficInfoMap = TrafficInfo.listAsMap(trafficInfoPageList);

        TrafficRankInfoDao trafficRankInfoDao = daoSession.getTrafficRankInfoDao();
        List<TrafficRankInfo> rankInfoList = trafficRankInfoDao.getAllByPaging(50);
        Map<String, TrafficRankInfo> rankMap = new HashMap<String, TrafficRankInfo>();
        for (int i = 0; i < rankInfoList.size(); i++) {
            final TrafficRankInfo ri = rankInfoList.get(i);
            // If two rows carry the same name, the later one in the list wins.
            rankMap.put(ri.getPname(), ri);
        }

        try {
            // Both kinds of failure are swallowed, so a failed reload goes on with whatever the
            // collector already holds.
            statsCollector.reload();
        } catch (IOException e) {
        } catch (Exception e) {
        }

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo info = packages.get(i);
            // Excluded packages get no records here or in the rank table.
            if (FirewallUtils.excludedPackages.contains(info.packageName)) {
                continue;
            }
            FileSizeUtils.UidTrafficInfo uidTrafficInfo = statsCollector.getUidGroupedTrafficInfo(info.uid);
            boolean wifiOsReboot = false;
            for (TrafficField field : fields) {
                String key = field.getKey(info.packageName);
                TrafficInfo trafficInfo = trafficInfoMap.get(key);
                if (trafficInfo == null) {
                    // A field with no stored record gets one seeded at its current counter, so
                    // nothing is counted for it this time.
                    insertNewInfo(trafficInfoDao, key, field.getValue(uidTrafficInfo));
                } else {
                    if (field == mobileTotalType) {
                        // The per-uid total counter dropping below its stored baseline also counts
                        // as a restart. Only fields visited after mobileTotalType in this loop, and
                        // the rank history below, see this value; earlier fields see false.
                        wifiOsReboot = trafficInfo.getPreValue() > field.getValue(uidTrafficInfo);
                    }
                    // After a boot the counters start again from zero, so a baseline of 0 makes
                    // everything counted since boot new traffic. With forceRefresh set, the
                    // baseline becomes the current counter, so nothing is counted twice.
                    if (osReboot) {
                        if (forceRefresh) {
                            trafficInfo.setPreValue(field.getValue(uidTrafficInfo));
                        } else {
                            trafficInfo.setPreValue(0l);
                        }
                    } else if (wifiOsReboot) {
                        trafficInfo.setPreValue(field.getValue(uidTrafficInfo));
                    }
                }
            }

            TrafficRankInfo rankInfo = rankMap.get(info.packageName);
            TrafficRankInfo historyRankInfo = rankMap.get(historyKey(info.packageName));
            if (rankInfo == null || historyRankInfo == null) {
                // A missing rank row or history row causes both to be rewritten from the current
                // counters.
                insertRankInfo(trafficRankInfoDao, info.packageName, uidTrafficInfo);
            } else {
                // Same split for the rank history: zeros after a boot, the current counters after
                // a wifi counter drop, so the next update adds only bytes from here on.
                if (osReboot) {
                    historyRankInfo.setMobiBackgroundTx(0);
                    historyRankInfo.setMobiBackgroundRx(0);
                    historyRankInfo.setMobiForegroundTx(0);
                    historyRankInfo.setMobiForegroundRx(0);
                    historyRankInfo.setWifiBackgroundTx(0);
                    historyRankInfo.setWifiBackgroundRx(0);
                    historyRankInfo.setWifiForegroundTx(0);
                    historyRankInfo.setWifiForegroundRx(0);
                } else if (wifiOsReboot) {
                    historyRankInfo.setMobiBackgroundTx(uidTrafficInfo.mobiBackgroundTx);
                    historyRankInfo.setMobiBackgroundRx(uidTrafficInfo.mobiBackgroundRx);
                    historyRankInfo.setMobiForegroundTx(uidTrafficInfo.mobiForegroundTx);
                    historyRankInfo.setMobiForegroundRx(uidTrafficInfo.mobiForegroundRx);
                    historyRankInfo.setWifiBackgroundTx(uidTrafficInfo.wifiBackgroundTx);
                    historyRankInfo.setWifiBackgroundRx(uidTrafficInfo.wifiBackgroundRx);
                    historyRankInfo.setWifiForegroundTx(uidTrafficInfo.wifiForegroundTx);
                    historyRankInfo.setWifiForegroundRx(uidTrafficInfo.wifiForegroundRx);
                }
            }
        }
        // Only rows in the loaded page lists are written here. The maps hold the same objects, so
        // changes made through them are saved. New rows were already written by insertNewInfo and
        // insertRankInfo.
        try {
            // Failures are only printed. Rows already inserted by the helpers stay in place.
            trafficInfoDao.updateInTx(trafficInfoPageList);
            trafficRankInfoDao.updateInTx(rankInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void queryTrafficRankInfoList(NetMasterDaoSession daoSession) {
        Set<String> allPkg = daoSession.getTrafficInfoDao().getAllPkg();
        // A null context counts as a first start, so the setting is not read and only installed
        // packages are used.
        boolean isFirstStart = context == null || SettingManager.getSettingInstance(context).getBoolean("is_first_start", true);
        // On first start, or with no stored packages, the list is built from installed apps only.
        // Otherwise stored and installed packages are merged, so packages no longer installed keep
        // their month traffic.
        if (isFirstStart || allPkg == null || allPkg.size() == 0) {
            buildRankList(daoSession);
        } else {
            Map<String, Integer> uidMap = buildUidMap(allPkg);
            buildRankListFromMap(daoSession, uidMap);
        }
    }

    @Override
    public void onPackageAdd(NetMasterDaoSession daoSession, String packageName) {
        try {
            LogUtils.debug("nmlogs", "onPackageAdd package: " + packageName);
            // Only a package the package manager can resolve gets rows; an unknown name changes
            // nothing.
            ApplicationInfo info = null;
            synchronized (AppInfoManager.class) {
                try {
                    info = packageManager.getApplicationInfo(packageName, 0);
                } catch (Exception e) {
                }
            }

            // Only the history row is written here. If the plain rank row is missing, the next
            // update finds the pair incomplete and seeds both from the counters.
            if (info != null) {
                // Replaces any history row for this package name.
                daoSession.getTrafficRankInfoDao().insertOrReplace(new TrafficRankInfo(historyKey(packageName)));

                TrafficInfoDao trafficInfoDao = daoSession.getTrafficInfoDao();
                for (TrafficField field : fields) {
                    String key = field.getKey(packageName);
                    TrafficInfo trafficInfo = trafficInfoDao.load(key);
                    if (trafficInfo == null) {
                        // A new record is seeded with a baseline of 0, the same as the reset
                        // below.
                        insertNewInfo(trafficInfoDao, key, 0);
                    } else {
                        // A baseline of 0 makes the next recorded tick count the uid's whole
                        // counter as new traffic. An existing row is reset the same way as a new
                        // one.
                        trafficInfo.setPreValue(0);
                        trafficInfoDao.update(trafficInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package's rows are kept, so buildUidMap later marks it -1 and its stored month traffic
     * can still be ranked.
     */
    @Override
    public void onPackageRemoved(NetMasterDaoSession mNetMasterDaoSession, String packageName) {
        // do nothing
    }

    /**
     * One tick of the monitor. It reloads the counters, saves the total rx reference, and folds
     * counter growth into the rank rows of every installed, non-excluded package. With record set
     * it also advances each field's history, sums the last hour's dots for the speed and mobile
     * warnings, and saves the loaded TrafficInfo rows. With record false, no TrafficInfo rows are
     * loaded or changed, but rank rows are still saved and both state events are still posted.
     */
    @Override
    public void update(NetMasterDaoSession daoSession, boolean record) {
        if (settingManager == null) {
            // Fetched only when not yet set, because the lines below read and write through it.
            settingManager = SettingManager.getSettingInstance(context);
        }
        // Read before this update saves the current type at the end, so recording below follows
        // the type seen at the previous update. The current type is only the default when nothing
        // is stored.
        lastNetworkType = settingManager.getInt("LastNetworkType",
                NetworkUtils.getNowNetType(context));
        List<ApplicationInfo> packages;
        synchronized (AppInfoManager.class) {
            packages = null;
            try {
                packages = packageManager.getInstalledApplications(0);
            } catch (Exception e) {
            }
        }
        if (packages == null) {
            return;
        }

        // Only IOException is caught here; other exceptions from reload reach the caller, unlike
        // in onCreate.
        try {
            statsCollector.reload();
        } catch (IOException e) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        // Saved on every update that gets this far, as the reference onCreate compares against to
        // detect a restart. An IOException from reload returns before this and leaves the previous
        // value.
        editor.putLong("traffic_monitor_last_total_rx_bytes", TrafficStats.getTotalRxBytes());
        editor.apply();

        TrafficRankInfoDao trafficRankInfoDao = daoSession.getTrafficRankInfoDao();
        List<TrafficRankInfo> rankInfoList = trafficRankInfoDao.getAllByPaging(50);
        Map<String, TrafficRankInfo> rankMap = new HashMap<String, TrafficRankInfo>();
        for (int i = 0; i < rankInfoList.size(); i++) {
            final TrafficRankInfo ri = rankInfoList.get(i);
            rankMap.put(ri.getPname(), ri);
        }

        TrafficInfoDao trafficInfoDao = null;
        List<TrafficInfo> trafficInfoPageList = null;
        Map<String, TrafficInfo> trafficInfoMap = new HashMap<String, TrafficInfo>();
        // With record false, trafficInfoDao stays null and trafficInfoMap stays empty; none of the
        // code that uses them runs in that case.
        if (record) {
            try {
                trafficInfoDao = daoSession.getTrafficInfoDao();
                trafficInfoPageList = trafficInfoDao.getAllByPaging(50);
                // If loading fails, the error is logged and the map keeps whatever was added
                // before the failure.
                trafficInfoMap.putAll(TrafficInfo.listAsMap(trafficInfoPageList));
            } catch (Exception e) {
                LogUtils.error("nmlogs", "trafficmornitor update exception for ignore: " + e.getMessage());
            }
        }

        // AtomicLong serves as a mutable sum that isOverThreshold adds to through its parameter;
        // all of this runs on one thread.
        AtomicLong hourSpeedSum = new AtomicLong();
        HashMap<String, Long> mapTypeMobileApps = new HashMap<>();
        // The running set is taken once, before the loop, and used for every package.
        Set<String> mRunningApps = getRunningApps();
        HashMap<String, Long> mapTypeSpeedApps = new HashMap<>();
        AtomicLong mobileTotal = new AtomicLong();
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo info = packages.get(i);
            if (FirewallUtils.excludedPackages.contains(info.packageName)) {
                continue;
            }
            TrafficRankInfo rankInfo = rankMap.get(info.packageName);
            TrafficRankInfo historyRankInfo = rankMap.get(historyKey(info.packageName));
            FileSizeUtils.UidTrafficInfo uidTrafficInfo = statsCollector.getUidGroupedTrafficInfo(info.uid);
            // If either the rank row or its history row is missing, the pair is seeded from the
            // current counters and nothing is added this time.
            if (rankInfo == null || historyRankInfo == null) {
                // Nothing is recorded for a freshly seeded package this tick, because the
                // recording below sits in the else branch.
                insertRankInfo(trafficRankInfoDao, info.packageName, uidTrafficInfo);
            } else {
                // Each rank value adds the counter growth since the history row, then the history
                // row takes the current counters. Example: stored rank 100, history 40 and counter
                // 70 give rank 130 and history 70.
                long mobiBackgroundRx = rankInfo.getMobiBackgroundRx() + (uidTrafficInfo.mobiBackgroundRx - historyRankInfo.getMobiBackgroundRx());
                long mobiBackgroundTx = rankInfo.getMobiBackgroundTx() + (uidTrafficInfo.mobiBackgroundTx - historyRankInfo.getMobiBackgroundTx());
                long mobiForegroundRx = rankInfo.getMobiForegroundRx() + (uidTrafficInfo.mobiForegroundRx - historyRankInfo.getMobiForegroundRx());
                long mobiForegroundTx = rankInfo.getMobiForegroundTx() + (uidTrafficInfo.mobiForegroundTx - historyRankInfo.getMobiForegroundTx());
                long wifiBackgroundRx = rankInfo.getWifiBackgroundRx() + (uidTrafficInfo.wifiBackgroundRx - historyRankInfo.getWifiBackgroundRx());
                long wifiBackgroundTx = rankInfo.getWifiBackgroundTx() + (uidTrafficInfo.wifiBackgroundTx - historyRankInfo.getWifiBackgroundTx());
                long wifiForegroundRx = rankInfo.getWifiForegroundRx() + (uidTrafficInfo.wifiForegroundRx - historyRankInfo.getWifiForegroundRx());
                long wifiForegroundTx = rankInfo.getWifiForegroundTx() + (uidTrafficInfo.wifiForegroundTx - historyRankInfo.getWifiForegroundTx());
                rankInfo.setMobiBackgroundRx(mobiBackgroundRx);
                rankInfo.setMobiBackgroundTx(mobiBackgroundTx);
                rankInfo.setMobiForegroundRx(mobiForegroundRx);
                rankInfo.setMobiForegroundTx(mobiForegroundTx);
                rankInfo.setWifiBackgroundRx(wifiBackgroundRx);
                rankInfo.setWifiBackgroundTx(wifiBackgroundTx);
                rankInfo.setWifiForegroundRx(wifiForegroundRx);
                rankInfo.setWifiForegroundTx(wifiForegroundTx);

                historyRankInfo.setMobiBackgroundRx(uidTrafficInfo.mobiBackgroundRx);
                historyRankInfo.setMobiBackgroundTx(uidTrafficInfo.mobiBackgroundTx);
                historyRankInfo.setMobiForegroundRx(uidTrafficInfo.mobiForegroundRx);
                historyRankInfo.setMobiForegroundTx(uidTrafficInfo.mobiForegroundTx);
                historyRankInfo.setWifiBackgroundRx(uidTrafficInfo.wifiBackgroundRx);
                historyRankInfo.setWifiBackgroundTx(uidTrafficInfo.wifiBackgroundTx);
                historyRankInfo.setWifiForegroundRx(uidTrafficInfo.wifiForegroundRx);
                historyRankInfo.setWifiForegroundTx(uidTrafficInfo.wifiForegroundTx);

                if (record) {
                    for (TrafficField field : fields) {
                        // Without TrafficStats support, the mobile field goes into the history
                        // only when the saved network type is 0. Otherwise just its baseline moves
                        // and those bytes are dropped.
                        if (trafficStatsSupported) {
                            // recordDot also seeds a record for a key that has none yet.
                            recordDot(trafficInfoDao, trafficInfoMap, field.getKey(info.packageName),
                                    field.getValue(uidTrafficInfo));
                        } else {
                            if (field == mobileForegroundType) {
                                if (lastNetworkType == 0) {
                                    recordDot(trafficInfoDao, trafficInfoMap, field.getKey(info.packageName),
                                            field.getValue(uidTrafficInfo));
                                } else {
                                    recordSimpleDot(trafficInfoDao, trafficInfoMap,
                                            field.getKey(info.packageName), field.getValue(uidTrafficInfo));
                                }
                            } else {
                                recordDot(trafficInfoDao, trafficInfoMap,
                                        field.getKey(info.packageName), field.getValue(uidTrafficInfo));
                            }
                        }
                    }
                    // Speed warning only for apps that are currently running
                    TrafficInfo lastSpeedInfo = trafficInfoMap.get(mobileTotalType.getKey(info.packageName));
                    if (mRunningApps.contains(info.packageName)) {
                        // The sum before this app's dots are added, kept so the difference below
                        // is this app's share.
                        long last_speed = hourSpeedSum.get();
                        // A 3600000 ms window covers the last 60 one-minute dots. hourSpeedSum
                        // accumulates over all running apps, so the difference is this app's
                        // share. A share of 5242880 bytes (5 MiB) or more marks the app.
                        isOverThreshold(lastSpeedInfo, hourSpeedSum, 3600000L, 0);
                        if (hourSpeedSum.get() - last_speed >= 5242880L) {
                            LogUtils.error("EventTrafficWarning", "TYPE_NETWORK_SPEED_WARNING = " + info.packageName);
                            // The value stored with the app is its day-1 value from the speed
                            // record.
                            mapTypeSpeedApps.put(info.packageName, TrafficInfo.getValueOfDay(lastSpeedInfo, 1));
                        }
                    }
                    TrafficInfo infoMobile = trafficInfoMap.get(mobileForegroundType.getKey(info.packageName));
                    AtomicLong hourTraffic = new AtomicLong();
                    // The return value is not used; hourTraffic receives the sum of the last 60
                    // mobile dots, which the check below compares.
                    isOverThreshold(infoMobile, hourTraffic, 3600000, 0);
                    // The per-app mobile warning fires at 5242880 bytes (5 MiB) or more in the
                    // last hour. Unlike the speed sum, it is checked for every app, running or
                    // not.
                    if (hourTraffic.get() >= 5242880L) {
                        mapTypeMobileApps.put(info.packageName, TrafficInfo.getValueOfDay(infoMobile, 1));
                        LogUtils.error("EventTrafficWarning", "TYPE_MOBILE_TRAFFIC_WARNING = " + info.packageName);
                    }
                    if (infoMobile == null) {
                        // With no mobile record, one is seeded at the total mobile counter, so it
                        // adds nothing to mobileTotal this time.
                        insertNewInfo(trafficInfoDao, mobileForegroundType.getKey(info.packageName), uidTrafficInfo.getTotalMobile());
                    } else {
                        // mobileTotal adds up all 60 dots of each app's mobile record, its last
                        // hour.
                        List<Long> dots = TrafficInfo.dataAsList(infoMobile.getDots(), 60);
                        for (Long dot : dots) {
                            if (dot != null)
                                mobileTotal.addAndGet(dot);
                        }
                    }
                }
            }
        }
        // 52428800 bytes is 50 MiB and 31457280 bytes is 30 MiB. At most one report is posted per
        // update, and the speed report wins when both totals are over.
        if (hourSpeedSum.get() > 52428800L) {
            // Example: an hourSpeedSum of 60000000 bytes is over 52428800, so the type 2 report is
            // posted and the mobile check is skipped, whatever mobileTotal is.
            de.greenrobot.event.EventBus.getDefault().post(new TrafficReportEvent().setType(2).setAppInfo(mapTypeSpeedApps));
        } else if (mobileTotal.get() > 31457280L) {
            de.greenrobot.event.EventBus.getDefault().post(new TrafficReportEvent().setType(1).setAppInfo(mapTypeMobileApps));
        }
        if (record) {
            try {
                // Records changed through the map are saved here; records seeded this tick were
                // already inserted directly.
                trafficInfoDao.updateInTx(trafficInfoPageList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // update one hour mobile traffic
        StickyEventMessage.postRemoteAndLoal(new EventOneHourMobileTrafficUpdate(dayTotal), true);
        // Both events are posted on every update, even with no app over a threshold. The mobile
        // event carries dayTotal as set by the last rank list build, not by this update.
        StickyEventMessage.postRemoteAndLoal(new EventSpeedStateUpdate(mapTypeSpeedApps.size(), hourSpeedSum.get()), true);

        try {
            // Rank rows are saved after the events are posted, and on every update, with or
            // without record.
            trafficRankInfoDao.updateInTx(rankInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int nowNeiType = NetworkUtils.getNowNetType(context);
        // Only types 0 and 1 are saved; any other type keeps the previous value. The next update's
        // mobile recording then follows the last 0 or 1 type seen.
        if (nowNeiType == 0
                || nowNeiType == 1) {
            settingManager.setInt("LastNetworkType", nowNeiType);
        }

    }

    @Override
    public void getTrafficReports(NetMasterDaoSession daoSession, boolean forceRefresh) {
        // Rebuilds the cached list when forced or still empty, before the parent reads it.
        if (forceRefresh || cachedRankList.size() == 0) {
            queryTrafficRankInfoList(daoSession);
        }
        super.getTrafficReports(daoSession, forceRefresh);
    }

    /**
     * Adds one tick to a record. The counter growth since preValue goes into the newest dot and
     * the current hour slot; after a day change the hours first roll into the days list. Then
     * preTime and preValue move to now. A key with no record gets a new one seeded at the current
     * counter, and nothing is counted for it.
     */
    private void recordDot(TrafficInfoDao trafficInfoDao, Map<String, TrafficInfo> trafficInfoMap, String key,
                           long totalTraffic) {
        GregorianCalendar nowCalendar = new GregorianCalendar();
        nowCalendar.setTime(new Date());
        TrafficInfo trafficInfo = trafficInfoMap.get(key);
        if (trafficInfo == null) {
            insertNewInfo(trafficInfoDao, key, totalTraffic);
        } else {
            // A negative difference means the counter went backwards, as after a restart. It is
            // clamped to 0 so no negative traffic enters the dots or hours, and preValue still
            // moves to the new counter below.
            long diffTraffic = totalTraffic - trafficInfo.getPreValue();
            if (diffTraffic < 0) {
                diffTraffic = 0;
            }

            GregorianCalendar preCalendar = new GregorianCalendar();
            preCalendar.setTimeInMillis(trafficInfo.getPreTime());

            List<Long> dots = TrafficInfo.dataAsList(trafficInfo.getDots(), 60);
            long timeInterval = nowCalendar.getTimeInMillis() - trafficInfo.getPreTime();
            // Number of dot slots elapsed since the last record
            int totalFullDots = (int) ((timeInterval + 30000L) / ApplicationEx.getInstance().dotInterval);
            // Capped at 60, the dot list length, so at most the whole window is replaced.
            if (totalFullDots > 60) {
                totalFullDots = 60;
            }
            // Shifts the window left one slot per elapsed interval. Skipped slots get 0 and only
            // the newest slot gets the difference, so a long gap is not spread over the minutes it
            // covered.
            for (int i = 0; i < totalFullDots; i++) {
                dots.remove(0);
                // Example: 3 elapsed slots and a difference of 900 bytes append 0, 0, 900.
                long dotValue = i == totalFullDots - 1 ? diffTraffic : 0;
                dots.add(dotValue);
            }
            trafficInfo.setDots(TrafficInfo.listAsData(dots));

            List<Long> hours = TrafficInfo.dataAsList(trafficInfo.getHours(), 24);
            // On a day change, the sum of the 24 hour slots becomes the value of the day that
            // ended. The hours restart at zero before this tick's difference is added, so this
            // tick counts toward the new day.
            if (nowCalendar.get(GregorianCalendar.DAY_OF_YEAR) != preCalendar.get(GregorianCalendar.DAY_OF_YEAR)) {
                long dayTraffic = 0;
                for (Long value : hours) {
                    dayTraffic += value;
                }
                hours.clear();
                for (int i = 0; i < 24; i++) {
                    hours.add(0l);
                }
                List<Long> days = TrafficInfo.dataAsList(trafficInfo.getDays(), 31);
                int diffDays = DateUtils.diffDays(preCalendar.getTimeInMillis(), nowCalendar.getTimeInMillis());
                // The first shifted slot holds the finished day and any further skipped days get
                // 0. The list keeps its size because every removal is matched by one add.
                for (int i = 0; i < diffDays; i++) {
                    days.remove(0);
                    // Example: if diffDays is 2, the days list drops its two oldest entries and
                    // appends the finished day's sum, then 0.
                    long dayValue = i == 0 ? dayTraffic : 0;
                    days.add(dayValue);
                }
                trafficInfo.setDays(TrafficInfo.listAsData(days));
            }

            int currentHour = nowCalendar.get(GregorianCalendar.HOUR_OF_DAY);
            // HOUR_OF_DAY runs 0 to 23, matching the 24 hour slots.
            hours.set(currentHour, diffTraffic + hours.get(currentHour));
            trafficInfo.setHours(TrafficInfo.listAsData(hours));

            // dotNum counts every tick recorded for this key, whatever the number of slots it
            // moved.
            trafficInfo.setDotNum(trafficInfo.getDotNum() + 1);
            // preTime and preValue are the baseline that the next tick measures its difference
            // from.
            trafficInfo.setPreTime(nowCalendar.getTimeInMillis());
            trafficInfo.setPreValue(totalTraffic);
            // lastUpdateTime is the controller-wide time of the last tick written into any record.
            lastUpdateTime = nowCalendar.getTimeInMillis();
        }
    }

    /**
     * Moves the baseline forward without touching dots, hours or days, so bytes counted since the
     * previous tick are left out of the history.
     */
    private void recordSimpleDot(TrafficInfoDao trafficInfoDao, Map<String, TrafficInfo> trafficInfoMap,
                                 String key, long totalTraffic) {
        GregorianCalendar nowCalendar = new GregorianCalendar();
        nowCalendar.setTime(new Date());
        TrafficInfo trafficInfo = trafficInfoMap.get(key);
        if (trafficInfo == null) {
            insertNewInfo(trafficInfoDao, key, totalTraffic);
        } else {
            // dotNum and lastUpdateTime advance just as in recordDot, so skipped ticks still count
            // as ticks.
            trafficInfo.setDotNum(trafficInfo.getDotNum() + 1);
            trafficInfo.setPreTime(nowCalendar.getTimeInMillis());
            trafficInfo.setPreValue(totalTraffic);
            lastUpdateTime = nowCalendar.getTimeInMillis();
        }
    }

    /**
     * The rank table keeps two rows per package: the plain name, and this suffixed one for the
     * last counter snapshot.
     */
    private String historyKey(String pname) {
        // Example: a package named a.b has its snapshot under "a.b/history" in the same table.
        return pname + "/history";
    }

    /**
     * The current counter becomes the baseline, so a new record counts only growth from now on.
     */
    private void insertNewInfo(TrafficInfoDao trafficInfoDao, String key, long totalTraffic) {
        try {
            // The arguments are the key, preTime now, preValue the counter, dotNum 0, and lists of
            // 60, 24 and 31 slots built from empty data. On failure the record stays missing, and
            // the next tick tries to seed it again.
            trafficInfoDao.insertOrReplace(
                    new TrafficInfo(key, System.currentTimeMillis(), totalTraffic, 0,
                            TrafficInfo.listAsData(TrafficInfo.dataAsList("", 60)),
                            TrafficInfo.listAsData(TrafficInfo.dataAsList("", 24)),
                            TrafficInfo.listAsData(TrafficInfo.dataAsList("", 31))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both rows get the same counters. The first is the accumulated rank; the second is the
     * snapshot that update subtracts next time.
     */
    private void insertRankInfo(TrafficRankInfoDao trafficRankInfoDao, String pname,
                                FileSizeUtils.UidTrafficInfo uidTrafficInfo) {
        // insertOrReplace overwrites existing rows, so a re-seeded package's accumulated rank
        // restarts at its current counters.
        try {
            TrafficRankInfo newRankInfo = new TrafficRankInfo(pname);
            newRankInfo.setMobiBackgroundTx(uidTrafficInfo.mobiBackgroundTx);
            newRankInfo.setMobiBackgroundRx(uidTrafficInfo.mobiBackgroundRx);
            newRankInfo.setMobiForegroundTx(uidTrafficInfo.mobiForegroundTx);
            newRankInfo.setMobiForegroundRx(uidTrafficInfo.mobiForegroundRx);
            newRankInfo.setWifiBackgroundTx(uidTrafficInfo.wifiBackgroundTx);
            newRankInfo.setWifiBackgroundRx(uidTrafficInfo.wifiBackgroundRx);
            newRankInfo.setWifiForegroundTx(uidTrafficInfo.wifiForegroundTx);
            newRankInfo.setWifiForegroundRx(uidTrafficInfo.wifiForegroundRx);
            trafficRankInfoDao.insertOrReplace(newRankInfo);

            newRankInfo = new TrafficRankInfo(historyKey(pname));
            newRankInfo.setMobiBackgroundTx(uidTrafficInfo.mobiBackgroundTx);
            newRankInfo.setMobiBackgroundRx(uidTrafficInfo.mobiBackgroundRx);
            newRankInfo.setMobiForegroundTx(uidTrafficInfo.mobiForegroundTx);
            newRankInfo.setMobiForegroundRx(uidTrafficInfo.mobiForegroundRx);
            newRankInfo.setWifiBackgroundTx(uidTrafficInfo.wifiBackgroundTx);
            newRankInfo.setWifiBackgroundRx(uidTrafficInfo.wifiBackgroundRx);
            newRankInfo.setWifiForegroundTx(uidTrafficInfo.wifiForegroundTx);
            newRankInfo.setWifiForegroundRx(uidTrafficInfo.wifiForegroundRx);
            trafficRankInfoDao.insertOrReplace(newRankInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rank list from installed packages and stored records. It runs update without
     * recording first, so rank rows and the saved rx total are current. Each package that has both
     * a mobile and a wifi record gets a rank entry, and the three totals are summed from those
     * entries.
     */
    private void buildRankList(NetMasterDaoSession daoSession) {
        List<ApplicationInfo> packages;
        synchronized (AppInfoManager.class) {
            packages = null;
            try {
                packages = packageManager.getInstalledApplications(0);
            } catch (Exception e) {
            }
        }
        if (packages == null) {
            return;
        }

        // Refreshes the rank rows and the saved rx total without recording dots, before the stored
        // records are read below.
        update(daoSession, false);

        List<TrafficInfo> trafficInfos = daoSession.getTrafficInfoDao().getAllByPaging(50);

        List<TrafficRankInfo> rankList = new ArrayList<>(packages.size());
        Map<String, TrafficInfo> trafficInfoMap = TrafficInfo.listAsMap(trafficInfos);
        // Set just before the loop, so the branch below always takes the uid grouped path.
        useUidStats = true;
        // These locals shadow the fields of the same names until the locked swap at the end.
        long monthTotal = 0, dayTotal = 0, weekTotal = 0;

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo info = packages.get(i);
            if ((info == null) || FirewallUtils.excludedPackages.contains(info.packageName)) {
                continue;
            }
            TrafficRankInfo rankInfo = new TrafficRankInfo(info.packageName);
            TrafficInfo mobileTrafficInfo = trafficInfoMap.get(mobileForegroundType.getKey(info.packageName));
            TrafficInfo wifiTrafficInfo = trafficInfoMap.get(mobileTotalType.getKey(info.packageName));
            // Packages lacking either a mobile or a wifi record are left out of both the list and
            // the totals.
            if (mobileTrafficInfo == null || wifiTrafficInfo == null) {
                continue;
            }

            if (useUidStats) {
                FileSizeUtils.UidTrafficInfo uidTrafficInfo = statsCollector.getUidGroupedTrafficInfo(info.uid);
                if (uidTrafficInfo == null) {
                    continue;
                }
                // Mobile day, week and month values are the stored history plus growth since the
                // last baseline. The same unclamped difference is added to each of them.
                long diffMobile = uidTrafficInfo.getTotalMobile() - mobileTrafficInfo.getPreValue();
                // Example: a day-1 value of 2000, a mobile counter of 10500 and a preValue of
                // 10000 give a difference of 500 and a day value of 2500.
                long dayTraffic = TrafficInfo.getValueOfDay(mobileTrafficInfo, 1) + diffMobile;
                dayTotal += dayTraffic;
                long monthTraffic = TrafficInfo.getValueOfMonth(mobileTrafficInfo) + diffMobile;
                monthTotal += monthTraffic;
                long weekTraffic = TrafficInfo.getValueOfWeek(mobileTrafficInfo) + diffMobile;
                weekTotal += weekTraffic;
                // Mobile month traffic, day traffic and week traffic
                rankInfo.setMobiForegroundRx(monthTraffic);
                // count and sum carry the day and week mobile traffic in this list.
                rankInfo.count = dayTraffic;
                rankInfo.sum = weekTraffic;

                long totalWifi = uidTrafficInfo.getTotalWifi();
                // The wifi record's baseline is taken from mobile plus wifi together, and that
                // record's month history is added. So totalTraffic is the month's traffic on all
                // networks.
                rankInfo.setTotalTraffic(uidTrafficInfo.getTotalMobile() + totalWifi - wifiTrafficInfo.getPreValue() + TrafficInfo.getValueOfMonth(wifiTrafficInfo));
            } else {
                List<FileSizeUtils.TrafficStatsInfo> list = statsCollector.getTrafficStatsInfoByUid(info.uid);
                if (list == null) {
                    continue;
                }
                long totalTraffic = 0;
                long mobliTraffic = 0;
                for (FileSizeUtils.TrafficStatsInfo s : list) {
                    totalTraffic += s.txBytes + s.rxBytes;
                    if (FileSizeUtils.isMobileInterface(context, s.interfaceName)) {
                        mobliTraffic += s.txBytes + s.rxBytes;
                    }
                }
                rankInfo.setTotalTraffic(totalTraffic);
                rankInfo.setMobiForegroundRx(mobliTraffic);
            }
            rankList.add(rankInfo);
        }

        // The list and the three totals are swapped under one lock, so readers holding it see them
        // together.
        synchronized (cachedRankList) {
            cachedRankList.clear();
            cachedRankList.addAll(rankList);
            this.dayTotal = dayTotal;
            this.monthTotal = monthTotal;
            this.weekTotal = weekTotal;
        }

    }

    /**
     * Like buildRankList, but over stored and installed packages together, taken from uidMap.
     * Installed packages use live counters plus stored history. Packages marked -1 use only stored
     * history, and only for the current month. An empty or null map leaves the cached list and
     * totals unchanged, and update is not run.
     */
    private void buildRankListFromMap(NetMasterDaoSession daoSession, Map<String, Integer> uidMap) {
        if (uidMap == null || uidMap.size() <= 0) {
            return;
        }

        update(daoSession, false);

        List<TrafficInfo> trafficInfos = daoSession.getTrafficInfoDao().getAllByPaging(50);

        List<TrafficRankInfo> rankList = new ArrayList<>(uidMap.size());
        Map<String, TrafficInfo> trafficInfoMap = TrafficInfo.listAsMap(trafficInfos);
        useUidStats = true;
        long monthTotal = 0, dayTotal = 0, weekTotal = 0;

        // Iteration follows HashMap order, so rankList is in no particular order.
        for (String pkg : uidMap.keySet()) {
            // Stored packages that are now excluded are still in the map with -1, and are skipped
            // here.
            if (TextUtils.isEmpty(pkg) || FirewallUtils.excludedPackages.contains(pkg)) {
                continue;
            }
            TrafficRankInfo rankInfo = new TrafficRankInfo(pkg);
            TrafficInfo mobileTrafficInfo = trafficInfoMap.get(mobileForegroundType.getKey(pkg));
            TrafficInfo wifiTrafficInfo = trafficInfoMap.get(mobileTotalType.getKey(pkg));
            if (mobileTrafficInfo == null || wifiTrafficInfo == null) {
                continue;
            }
            if (useUidStats) {
                // This lookup also runs for -1 entries, and a null result skips the package before
                // the -1 check.
                FileSizeUtils.UidTrafficInfo uidTrafficInfo = statsCollector.getUidGroupedTrafficInfo(uidMap.get(pkg));
                if (uidTrafficInfo == null) {
                    continue;
                }
                // -1 marks a package that is no longer installed; use the stored history only
                if (uidMap.get(pkg).intValue() == -1) {
                    TrafficRankInfo month_rank_info = buildMonthRankInfo(pkg, mobileTrafficInfo, wifiTrafficInfo);
                    if (month_rank_info != null) {
                        // Day and week values are set only when the last record is from today.
                        // These packages add to monthTotal only, never to dayTotal or weekTotal.
                        if (NumberFormatUtils.isToday(mobileTrafficInfo.getPreTime())) {
                            // The day value is the day-1 history value only, with no live counter
                            // growth added.
                            long dayTraffic = TrafficInfo.getValueOfDay(mobileTrafficInfo, 1);
                            long weekTraffic = TrafficInfo.getValueOfWeek(mobileTrafficInfo);
                            month_rank_info.count = dayTraffic;
                            month_rank_info.sum = weekTraffic;
                        }
                        monthTotal += month_rank_info.getMobileTraffic();
                        rankList.add(month_rank_info);
                    }
                    continue;
                }

                // Stored history plus the counter growth since the last recorded baseline. This
                // difference is not clamped, so it can be negative after the counters restart.
                long diffMobile = uidTrafficInfo.getTotalMobile() - mobileTrafficInfo.getPreValue();
                // Example: a month value of 300000, a mobile counter of 50000 and a preValue of
                // 60000 give a difference of -10000 and a month value of 290000.
                long dayTraffic = TrafficInfo.getValueOfDay(mobileTrafficInfo, 1) + diffMobile;
                long monthTraffic = TrafficInfo.getValueOfMonth(mobileTrafficInfo) + diffMobile;
                long weekTraffic = TrafficInfo.getValueOfWeek(mobileTrafficInfo) + diffMobile;
                weekTotal += weekTraffic;
                // Mobile month traffic, day traffic and week traffic
                rankInfo.setMobiForegroundRx(monthTraffic);
                rankInfo.count = dayTraffic;
                rankInfo.sum = weekTraffic;

                // The wifi field baseline is subtracted from the wifi and mobile counters
                // together, and that field's month history is added.
                long diffWifi = uidTrafficInfo.getTotalWifi() + uidTrafficInfo.getTotalMobile() - wifiTrafficInfo.getPreValue();
                // Example: wifi 80000 plus mobile 50000, with a baseline of 100000, give a
                // difference of 30000, which is added to the month history.
                long monthWifi = TrafficInfo.getValueOfMonth(wifiTrafficInfo) + diffWifi;
                rankInfo.setTotalTraffic(monthWifi);

                // Installed packages add to all three totals, unlike the -1 ones above.
                dayTotal += dayTraffic;
                monthTotal += monthTraffic;
            } else {
                List<FileSizeUtils.TrafficStatsInfo> list = statsCollector.getTrafficStatsInfoByUid(uidMap.get(pkg));
                if (list == null) {
                    continue;
                }
                long totalTraffic = 0;
                long mobliTraffic = 0;
                for (FileSizeUtils.TrafficStatsInfo s : list) {
                    totalTraffic += s.txBytes + s.rxBytes;
                    if (FileSizeUtils.isMobileInterface(context, s.interfaceName)) {
                        mobliTraffic += s.txBytes + s.rxBytes;
                    }
                }
                rankInfo.setTotalTraffic(totalTraffic);
                rankInfo.setMobiForegroundRx(mobliTraffic);
            }
            rankList.add(rankInfo);
        }

        synchronized (cachedRankList) {
            cachedRankList.clear();
            cachedRankList.addAll(rankList);
            this.dayTotal = dayTotal;
            this.monthTotal = monthTotal;
            this.weekTotal = weekTotal;
        }

    }

    private Map<String, Integer> buildUidMap(Set<String> allPkg) {
        // Every stored package starts at -1, and installed packages then overwrite it with their
        // uid. So -1 remains only for packages that are stored but not installed. If the package
        // query fails, every entry stays -1.
        Map<String, Integer> tempMap = new HashMap<>();
        if (allPkg != null && allPkg.size() > 0) {
            for (String pkg : allPkg) {
                tempMap.put(pkg, -1);
            }
        }

        synchronized (AppInfoManager.class) {
            try {
                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
                if (installedApplications != null && installedApplications.size() > 0) {
                    for (int i = 0; i < installedApplications.size(); i++) {
                        try {
                            ApplicationInfo applicationInfo = installedApplications.get(i);
                            if (applicationInfo != null) {
                                if (!FirewallUtils.excludedPackages.contains(applicationInfo.packageName)) {
                                    // Excluded installed packages keep any -1 they already had;
                                    // they are not added with their uid.
                                    tempMap.put(applicationInfo.packageName, applicationInfo.uid);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tempMap;
    }

    /**
     * Adds up the last dotNums - 1 dots of a record into timeTraffic, when one is given. Returns
     * true when the sum is strictly above threshold, so with threshold 0 any traffic at all
     * counts.
     */
    private boolean isOverThreshold(TrafficInfo trafficInfo, AtomicLong timeTraffic, long timeInterval,
                                    long threshold) {
        boolean isOverThreshold = false;
        // Counts one dot per 60000 ms, so 3600000 gives dotNums 61 and the loop reads the last 60
        // dots. The window must not exceed the 60 stored dots, or the index goes below zero. A
        // null record adds nothing and returns false.
        int dotNums = (int) (timeInterval / 60000L) + 1;
        if (trafficInfo != null) {
            long trafficSum = 0;
            List<Long> dots = TrafficInfo.dataAsList(trafficInfo.getDots(), 60);
            for (int i = 1; i < dotNums; i++) {
                // Example: with 60 dots, i from 1 to 60 reads indices 59 down to 0.
                trafficSum += dots.get(dots.size() - i);
            }
            if (timeTraffic != null) {
                timeTraffic.addAndGet(trafficSum);
            }
            if (trafficSum > threshold) {
                isOverThreshold = true;
            }
        }
        return isOverThreshold;
    }

    /**
     * Builds a rank entry from stored history alone, for a package that is no longer installed.
     * Mobile month traffic goes in MobiForegroundRx and the wifi record's month goes in
     * totalTraffic, the same fields the live path fills.
     */
    private TrafficRankInfo buildMonthRankInfo(String pkg, TrafficInfo mobileTrafficInfo, TrafficInfo wifiTrafficInfo) {
        TrafficRankInfo month_rank_info = new TrafficRankInfo(pkg);
        long timePre = mobileTrafficInfo.getPreTime();
        long mobile_traffic = 0, wifi_traffic = 0;
        // Only a record last updated in the current month contributes; otherwise both totals stay
        // 0.
        if (NumberFormatUtils.isSameMonth(timePre)) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(timePre);
            // The day of the month comes from the last record's time, not from today, so days
            // after that record add nothing.
            int day_month = mCalendar.get(Calendar.DAY_OF_MONTH);
            mobile_traffic = sumMonthTraffic(mobileTrafficInfo, day_month);
            wifi_traffic = sumMonthTraffic(wifiTrafficInfo, day_month);
        }
        month_rank_info.setMobiForegroundRx(mobile_traffic);
        month_rank_info.setTotalTraffic(wifi_traffic);
        return month_rank_info;
    }

    private long sumMonthTraffic(TrafficInfo trafficInfo, int month_day) {
        long month_traffic = 0;
        // Adds the hour slots, which hold the day of the last record, then the month_day - 1 most
        // recent day slots, capped at the list size. Example: a last record on the 5th gives the
        // hours of the 5th plus the 4 days before it.
        if (month_day > 0) {
            List<Long> hours = TrafficInfo.dataAsList(trafficInfo.getHours(), 24);
            for (Long item : hours) {
                month_traffic += item;
            }
            if (month_day - 1 > 0) {
                List<Long> days = TrafficInfo.dataAsList(trafficInfo.getDays(), 31);
                int totalDays = days.size();
                // Example: a month_day of 31 asks for 30 day slots; the list has 31, so 30 are
                // read.
                int useDays = (month_day - 1) > totalDays ? totalDays : (month_day - 1);
                for (int i = 1; i <= useDays; i++) {
                    month_traffic += days.get(days.size() - i);
                }
            }
        }
        return month_traffic;
    }

    private boolean isTrafficStatsSupported(SettingManager settingManager) {
        boolean isSupported = true;
        // Without a context, support is assumed.
        if (context != null) {
            if (settingManager == null) {
                // Only the local parameter is reassigned; the field is left unchanged.
                settingManager = SettingManager.getSettingInstance(context);
            }
            // Support is checked at most once a day
            long last_check_time = settingManager.getLong("traffic_check_time", 0);
            // The probe runs at most once per calendar day, and the check time is stored right
            // away. Later calls the same day read "Traffic_Support", where a missing value counts
            // as supported.
            if (!DateUtils.isSameToady(last_check_time)) {
                isSupported = FileSizeUtils.isSupportTrafficStats(context);
                // The check time is stored before the analytics logging, so a failure there still
                // prevents a second probe the same day.
                settingManager.setLong("traffic_check_time", System.currentTimeMillis());
                Map<String, String> param_map = new HashMap<>();
                // An analytics session is opened around the single event, and the event's
                // parameter records whether the probe reported support.
                FlurryAgent.onStartSession(context.getBaseContext());
                if (isSupported) {
                    param_map.put("支持原始获取流量方式", "支持");
                    FlurryAgent.logEvent("主页面--支持原始获取流量方式", param_map);
                } else {
                    param_map.put("支持原始获取流量方式", "不支持");
                    FlurryAgent.logEvent("主页面--支持原始获取流量方式", param_map);
                }
                FlurryAgent.onEndSession(context.getBaseContext());
            } else {
                int traffic_support = settingManager.getInt("Traffic_Support", 1);
                isSupported = traffic_support == 1;
            }
        }
        return isSupported;
    }
}
