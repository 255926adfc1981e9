/*
 * Reads per-app mobile traffic from the app database and turns it into daily totals,
 * today/week/month sums and per-app month rankings. Every query opens a DAO session and picks the
 * NewTrafficInfoDao when SmartLockUtils.isUseNetworkStats() is true, otherwise the TrafficInfoDao,
 * so the list and map loaders follow the same mode switch. Daily figures flow from
 * getAllMobileTafficList into queryDailyTrafficMaps, which yields one package-to-traffic map per
 * requested day offset, and the summing methods fold those maps. Rankings join the stored records
 * with the installed-package list, using -1 as the uid marker for packages that are not installed.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.dao.NewTrafficInfoDao;
import com.fentedex.netmaster.dao.TrafficInfoDao;
import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.traffic.TrafficController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrafficManager {
    private Context context;
    private static TrafficManager instance;

    private TrafficManager (Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single shared instance under the class lock; the Context of the first
     * caller is kept, and the context argument of every later call is ignored.
     */
    public synchronized static TrafficManager getInstance(Context context) {
        if (null == instance) {
            instance = new TrafficManager(context);
        }
        return instance;
    }

    /**
     * Builds one rank entry per package from today's map only; when getReportHis returns null
     * because no session could be opened, the result is an empty list.
     */
    public ArrayList<TrafficRankInfo> getRankInfoListToday() {
        ArrayList<TrafficRankInfo> itemList = new ArrayList<TrafficRankInfo>();
        List<Integer> dayList = new ArrayList<Integer>();
        dayList.add(0); //today
        List<Map<String, Long>> listMap = getReportHis(dayList);
        TrafficRankInfo item = null;
        if (listMap != null && listMap.size() > 0) {
            for (int i = 0; i < listMap.size(); i++) {
                Map<String, Long> map = listMap.get(i);
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    item = new TrafficRankInfo(entry.getKey());
                    item.count = entry.getValue().longValue();
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    public long getTodayValue() {
        ArrayList<Integer> dayList = new ArrayList<Integer>();
        dayList.add(0);
        long value = getTotalValue(dayList);
        return value;
    }

    /**
     * Adds every value in every per-day map, so the result is the mobile traffic of all packages
     * over all offsets in dayList; e.g. offsets [0,1] with today's map {a:5, b:3} and yesterday's
     * {a:2} give 10. Returns 0 when no context or session is available.
     */
    public long getTotalValue(List<Integer> dayList) {
        long todayValue = 0;
        NetMasterDaoSession session = DaoSessionFactory.createDaoSession(context, false);
        if (context == null || session == null) {
            return todayValue;
        }
        List<TrafficInfo> allMobileTafficList = getAllMobileTafficList(session);
        List<Map<String, Long>> listMap = queryDailyTrafficMaps(context, session, dayList,
                allMobileTafficList);
        if (listMap != null && listMap.size() > 0) {
            Map<String, Long> map;
            for (int i = 0; i < listMap.size(); i++) {
                map = listMap.get(i);
                if (map != null) {
                    for (Map.Entry<String, Long> entry : map.entrySet()) {
                        todayValue = todayValue + entry.getValue().longValue();
                    }
                }
            }
        }
        return todayValue;
    }

    /**
     * @param dayList 要获取流量的安装天数
     * @param index   本周中的第几天
     * @return 0是今天，1是一周，2是一个月
     */
    public Long[] getTodayWeekMonthMobileFlowValue(List<Integer> dayList, int index) {
        long todayValue = 0;
        long weekValue = 0;
        long monthValue = 0;
        NetMasterDaoSession session = DaoSessionFactory.createDaoSession(context, false);
        if (context == null || session == null) {
            return new Long[]{todayValue, weekValue, monthValue};
        }
        List<TrafficInfo> allMobileTafficList = getAllMobileTafficList(session);
        List<Map<String, Long>> listMap = queryDailyTrafficMaps(context, session, dayList,
                allMobileTafficList);
        int size = listMap.size();
        if (listMap != null && size > 0) {
            Map<String, Long> map;
            // monthValue is a running sum over the maps in list order: after map 0 it is copied
            // into todayValue, and it keeps being copied into weekValue while i <= index, so
            // weekValue ends as the sum of maps 0..index. Example: map sums 5, 3, 2 with index 1
            // give today 5, week 8, month 10. Map 0 is today's whenever dayList contains 0,
            // because queryDailyTrafficMaps inserts that map at the front.
            for (int i = 0; i < size; i++) {
                map = listMap.get(i);
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    monthValue = monthValue + entry.getValue().longValue();
                }
                if (0 == i) {
                    todayValue = monthValue;
                }
                if (i <= index) {
                    weekValue = monthValue;
                }
            }
        }
        return new Long[]{todayValue, weekValue, monthValue};
    }

    /**
     * Offsets run from 0 up to the smaller of current day-of-month minus one and the install
     * distance (measured from the first day of the install month in network-stats mode); e.g. on
     * the 10th with a distance of 3 the offsets are 0..3, with a distance of 20 they are 0..9.
     */
    public Long[] getTodayWeekMonthMobileFlowValue(Context context) {
        List<Integer> dayList = new ArrayList<>();
        long installTime = SettingManager.getSettingInstance(context).getLong("inStall_time", System.currentTimeMillis());
        int distanceInstallTime = DateUtils.getDistanceInstallTime(SmartLockUtils.isUseNetworkStats() ? DateUtils.getTimesMonthFirstDay(installTime) : installTime);
        int currentDayOfMonth = DateUtils.getCurrentDayOfMonth();
        for (int i = 0; i < currentDayOfMonth; i++) {
            if (i <= distanceInstallTime) dayList.add(i);
        }
        //day 1 - 7
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        //day 0 - 6
        int currentDayOfWeek0 = currentDayOfWeek - Calendar.SUNDAY;
        // The week index is capped by the install distance so the week covers only days since
        // install; e.g. Wednesday with a distance of 1 gives index 1.
        int days = distanceInstallTime >= currentDayOfWeek0 ? currentDayOfWeek0 : distanceInstallTime;
        return getTodayWeekMonthMobileFlowValue(dayList, days);
    }

    /**
     * Returns null rather than an empty list when the context or session is missing, so callers
     * must check before iterating.
     */
    public List<Map<String, Long>> getReportHis(List<Integer> dayList) {
        NetMasterDaoSession session = DaoSessionFactory.createDaoSession(context, false);
        List<Map<String, Long>> listMap;
        if (context == null || session == null) {
            return null;
        }
        List<TrafficInfo> allMobileTafficList = getAllMobileTafficList(session);
        listMap = queryDailyTrafficMaps(context, session, dayList, allMobileTafficList);
        return listMap;
    }

    private List<Map<String, Long>> queryDailyTrafficMaps(Context context,
                                                          NetMasterDaoSession session, List<Integer> dayList,
                                                          List<TrafficInfo> allMobileTafficList) {
        // One map per offset in dayList, keyed by package name. Any null input yields an empty
        // list, and an exception inside the loop is discarded by the catch below, leaving the maps
        // built so far. A later record with the same package name overwrites an earlier one in the
        // same map.
        List<Map<String, Long>> listMap = new ArrayList<>();
        if (context == null || session == null || dayList == null || allMobileTafficList == null) {
            return listMap;
        }
        // The install time defaults to 0 here, whereas the other methods default it to the current
        // time.
        long installTime = SettingManager.getSettingInstance(context).getLong("inStall_time", 0);
        int installDay = NumberFormatUtils.getDayByTime(installTime);
        try {
            for (int i : dayList) {
                Map<String, Long> map = new HashMap<String, Long>();
                // The offset-0 map holds only records last updated today, read through
                // getValueOfDay(item, 1), and is inserted at index 0 so it comes first even when 0
                // is not first in dayList.
                if (i == 0) { //current Day
                    for (TrafficInfo item : allMobileTafficList) {
                        if (DateUtils.isSameToady(item.getPreTime())) {
                            map.put(item.getPname(), TrafficInfo.getValueOfDay(item, 1));
                        }
                    }
                    listMap.add(0, map);
                } else {
                    int day = NumberFormatUtils.getTodayDayInYearLocal();// 1,2,3  365
                    for (TrafficInfo item : allMobileTafficList) {
                        int currentDay = NumberFormatUtils.getDayByTime(item.getPreTime());
                        // A record updated today stores its days relative to today, so offset i
                        // indexes it directly.
                        if (currentDay == day) { //updated today
                            map.put(item.getPname(), TrafficInfo.dataForDay(item.getDays(), i));

                        } else {
                            //对于普通类型的数据计算
                            //instaday < day < 今天，直接取对应天的流量数据
                            int diffInstallDay = currentDay - installDay;
                            diffInstallDay = diffInstallDay < 0 ? 0 : diffInstallDay;
                            // Older records store days relative to their own update day, so the
                            // offset is shifted by the gap: with today day 100, last update day
                            // 97, install day 90 and i = 5, diffCurrentDay is 3, diffrDay 2 and
                            // diffInstallDay 7, so slot 2 is read. With i = 2, diffrDay is -1 and
                            // the package is left out of that day's map, as it is when the shifted
                            // offset reaches back before install.
                            int diffCurrentDay = day - currentDay;
                            int diffrDay = i - diffCurrentDay;
                            if (diffrDay >= 0 && diffrDay <= diffInstallDay) { //消除一周内的偏移
                                long dataForDay = TrafficInfo.dataForDay(item.getDays(), diffrDay);
                                // diffCurrentDay == i means diffrDay is 0, so only on the record's
                                // own update day is a zero value topped up from dataForDeleteApp.
                                if (dataForDay == 0 && diffCurrentDay == i) { //找不到时，加上已卸载应用的数据
                                    dataForDay = dataForDay + TrafficInfo.dataForDeleteApp(item);
                                }
                                map.put(item.getPname(), dataForDay);
                            }
                        }
                    }
                    listMap.add(map);
                }
            }
        } catch (Exception e) {
        }
        return listMap;
    }

    /**
     * Expects dayListAll[0] as the foreground day list and [1] as the total day list, each passed
     * to TrafficInfo.getValueOfDay. A package yields an entry only when both its foreground and
     * total records exist. Packages marked -1 get values only when last updated in the current
     * month and are otherwise added with no traffic set. Empty or ignored names are skipped, and
     * an exception ends the loop and returns the entries built so far.
     */
    private List<TrafficRankInfo> buildRankInfoList(List<List<Long>> dayListAll) {
        List<Long> dayListForeground = dayListAll.get(0);
        List<Long> dayListTotal = dayListAll.get(1);
        List<TrafficRankInfo> rankInfoList = new ArrayList<TrafficRankInfo>();
        try {
            NetMasterDaoSession session = DaoSessionFactory.createDaoSession(context, false);
            if (context == null || session == null) {
                return rankInfoList;
            }
            Set<String> pnameSet = new HashSet<String>();
            Map<String, TrafficInfo> dbMap = new HashMap<String, TrafficInfo>();

            fillTrafficData(session, pnameSet, dbMap);

            TrafficRankInfo trafficInfo = null;
            // Keys are every package in the database, mapped to -1, plus every non-ignored
            // installed package, mapped to its uid.
            Map<String, Integer> listSorted = getInstalledUidMap(context, pnameSet);
            for (String str : listSorted.keySet()) {
                if (TextUtils.isEmpty(str) || FirewallUtils.ignoredPackages.contains(str)) { //跳过空包名和忽略的包
                    continue;
                }
                trafficInfo = new TrafficRankInfo(str);
                // Records are stored under type-specific keys, so the same package is looked up
                // once for foreground and once for total traffic.
                TrafficInfo ddd = dbMap.get(TrafficController.mobileForegroundType.getKey(str));
                TrafficInfo eee = dbMap.get(TrafficController.mobileTotalType.getKey(str));
                if (ddd != null && eee != null) {
                    if (listSorted.get(str) != -1) {
                        long wifi_rx = TrafficInfo.getValueOfDay(ddd, dayListForeground);
                        long dataForDay = TrafficInfo.getValueOfDay(eee, dayListTotal);
                        trafficInfo.setMobiForegroundRx(wifi_rx);
                        trafficInfo.setTotalTraffic(dataForDay);
                    } else { //已卸载应用
                        long preTime = ddd.getPreTime();
                        if (NumberFormatUtils.isSameMonth(preTime)) {
                            // diffDays is the number of days since the record's last update, which
                            // getValueOfDayForDeleteApp uses to align the stale record with the
                            // day lists.
                            int diffDays = DateUtils.diffDays(System.currentTimeMillis(), preTime);
                            long wifi_rx = TrafficInfo.getValueOfDayForDeleteApp(ddd, diffDays, dayListForeground);
                            long dataForDay = TrafficInfo.getValueOfDayForDeleteApp(eee, diffDays, dayListTotal);
                            trafficInfo.setMobiForegroundRx(wifi_rx);
                            trafficInfo.setTotalTraffic(dataForDay);
                        }
                    }
                    rankInfoList.add(trafficInfo);
                }
            }
        } catch (Exception e) {
        }
        return rankInfoList;
    }

    /**
     * Builds two zero-filled lists with min(current day of month, startDay + 1) entries for a
     * non-negative startDay, e.g. 4 entries on the 10th when startDay is 3, and inserts them at
     * positions 0 and 1 of listAll, the positions buildRankInfoList reads. A caller list must be
     * mutable; it is changed in place and its earlier entries shift to index 2 onward.
     */
    public List<TrafficRankInfo> getMonthReport(List<List<Long>> listAll) {
        List<Long> dayListForeground = new ArrayList<>();
        List<Long> dayListTotal = new ArrayList<>();
        long installTime = SettingManager.getSettingInstance(context).getLong("inStall_time", System.currentTimeMillis());
        int startDay = DateUtils.getDistanceInstallTime(SmartLockUtils.isUseNetworkStats() ? DateUtils.getTimesMonthFirstDay(installTime) : installTime);
        int currentDayOfMonth = DateUtils.getCurrentDayOfMonth();
        for (int i = 0; i < currentDayOfMonth; i++) {
            if (i <= startDay) {
                dayListForeground.add(0L);
                dayListTotal.add(0L);
            }
        }

        if (listAll == null) {
            listAll = new ArrayList<>();
            listAll.add(dayListForeground);
            listAll.add(dayListTotal);
        } else {
            listAll.add(0, dayListForeground);
            listAll.add(1, dayListTotal);
        }

        List<TrafficRankInfo> trafficRankInfos = TrafficManager.getInstance(context).buildRankInfoList(listAll);
        return trafficRankInfos;
    }

    /**
     * Same ranking as buildRankInfoList, but each record gets a day count maxIndex instead of day
     * lists; maxIndex is min(current day of month, startDay + 1), e.g. 10 on the 10th with
     * startDay 20.
     */
    public List<TrafficRankInfo> getMonthReport() {
        List<TrafficRankInfo> rankInfoList = new ArrayList<TrafficRankInfo>();
        try {
            NetMasterDaoSession session = DaoSessionFactory.createDaoSession(context, false);
            if (context == null || session == null) {
                return rankInfoList;
            }
            long installTime = SettingManager.getSettingInstance(context).getLong("inStall_time", System.currentTimeMillis());
            int startDay = DateUtils.getDistanceInstallTime(SmartLockUtils.isUseNetworkStats() ? DateUtils.getTimesMonthFirstDay(installTime) : installTime);
            int currentDayOfMonth = DateUtils.getCurrentDayOfMonth();
            int maxIndex = 0;
            for (int i = 0; i < currentDayOfMonth; i++) {
                if (i <= startDay) {
                    maxIndex = maxIndex + 1;
                }
            }
            Set<String> pnameSet = new HashSet<String>();
            Map<String, TrafficInfo> dbMap = new HashMap<String, TrafficInfo>();

            fillTrafficData(session, pnameSet, dbMap);

            TrafficRankInfo trafficInfo = null;
            Map<String, Integer> listSorted = getInstalledUidMap(context, pnameSet);
            for (String str : listSorted.keySet()) {
                if (TextUtils.isEmpty(str) || FirewallUtils.ignoredPackages.contains(str)) { //跳过空包名和忽略的包
                    continue;
                }
                trafficInfo = new TrafficRankInfo(str);
                TrafficInfo ddd = dbMap.get(TrafficController.mobileForegroundType.getKey(str));
                TrafficInfo eee = dbMap.get(TrafficController.mobileTotalType.getKey(str));
                if (ddd != null && eee != null) {
                    if (listSorted.get(str) != -1) {
                        long ff = TrafficInfo.getValueOfDay(ddd, maxIndex);
                        long dataForDay = TrafficInfo.getValueOfDay(eee, maxIndex);
                        trafficInfo.setMobiForegroundRx(ff);
                        trafficInfo.setTotalTraffic(dataForDay);
                    } else { //已卸载应用
                        long preTime = ddd.getPreTime();
                        if (NumberFormatUtils.isSameMonth(preTime)) {
                            int diffDays = DateUtils.diffDays(System.currentTimeMillis(), preTime);
                            // For a package marked -1 the count is reduced by the days since its
                            // last update, e.g. maxIndex 10 and 4 days give 6.
                            diffDays = maxIndex - diffDays;
                            long ff = TrafficInfo.getValueOfDay(ddd, diffDays);
                            long dataForDay = TrafficInfo.getValueOfDay(eee, diffDays);
                            trafficInfo.setMobiForegroundRx(ff);
                            trafficInfo.setTotalTraffic(dataForDay);
                        }
                    }
                    rankInfoList.add(trafficInfo);
                }
            }
        } catch (Exception e) {
        }
        return rankInfoList;
    }

    /**
     * Database packages go in first with -1 and are then overwritten by installed packages' uids,
     * so -1 remains for packages not installed or installed but ignored. If the PackageManager
     * query fails, only the -1 entries remain; a failure on a single item is logged and that item
     * skipped. The query runs under the class lock.
     */
    private Map<String, Integer> getInstalledUidMap(Context context, Set<String> pnameSet) {
        Map<String, Integer> listSorted = new HashMap<String, Integer>();
        //卸载
        if (pnameSet != null && pnameSet.size() > 0) {
            for (String key : pnameSet) {
                listSorted.put(key, -1);
            }
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        synchronized (TrafficManager.class) {
            try {
                //已经安装的应用
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
                if (installedApplications != null && installedApplications.size() > 0) {
                    for (int i = 0; i < installedApplications.size(); i++) {
                        try {
                            appInfo = installedApplications.get(i);
                            if (appInfo != null && !FirewallUtils.ignoredPackages.contains(appInfo.packageName)) {
                                listSorted.put(appInfo.packageName, (int) appInfo.uid);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e2) {
            }
        }
        return listSorted;
    }

    /**
     * In network-stats mode returns getTotalValue over offsets 0 and 1, which sums all packages
     * and does not use pkg; otherwise returns the rank DAO's getBgMobileData result for pkg.
     */
    public long getBgMobile(String pkg) {
        if (SmartLockUtils.isUseNetworkStats()) {
            ArrayList<Integer> arrayList = new ArrayList<>();
            arrayList.add(0);
            arrayList.add(1);
            return getTotalValue(arrayList);
        } else {
            return DaoSessionFactory.createDaoSession(context, false).getTrafficRankInfoDao().getBgMobileData(pkg);
        }
    }

    /**
     * Fills the caller's set and map in place: pnameSet gains every stored package name and dbMap
     * every record under the key listAsMap or listAsTrafficMap assigns. Nothing is added when
     * session is null; the file-reading path takes its records from the DAO's getMonthReport.
     */
    private void fillTrafficData(NetMasterDaoSession session, Set<String> pnameSet, Map<String, TrafficInfo> dbMap) {
        if (session != null) {
            TrafficInfoDao trafficInfoDao = null;
            NewTrafficInfoDao newTrafficInfoDao = null;
            if (SmartLockUtils.isUseNetworkStats()) {
                newTrafficInfoDao = session.getNewTrafficInfoDao();
                pnameSet.addAll(newTrafficInfoDao.getAllPkg());
                dbMap.putAll(AppTrafficRecord.listAsTrafficMap(newTrafficInfoDao.loadAll()));
            } else {
                trafficInfoDao = session.getTrafficInfoDao();
                pnameSet.addAll(trafficInfoDao.getAllPkg());
                dbMap.putAll(TrafficInfo.listAsMap(trafficInfoDao.getMonthReport()));
            }
        }
    }

    /**
     * Same record map as fillTrafficData without the package set; empty when session is null.
     */
    public Map<String, TrafficInfo> getTrafficMap(NetMasterDaoSession session) {
        Map<String, TrafficInfo> dbMap = new HashMap<>();
        if (session != null) {
            TrafficInfoDao trafficInfoDao = null;
            NewTrafficInfoDao newTrafficInfoDao = null;
            if (SmartLockUtils.isUseNetworkStats()) {
                newTrafficInfoDao = session.getNewTrafficInfoDao();
                dbMap.putAll(AppTrafficRecord.listAsTrafficMap(newTrafficInfoDao.loadAll()));
            } else {
                trafficInfoDao = session.getTrafficInfoDao();
                dbMap.putAll(TrafficInfo.listAsMap(trafficInfoDao.getMonthReport()));
            }
        }
        return dbMap;
    }

    /**
     * Empty when session is null, which makes queryDailyTrafficMaps produce empty maps for every
     * requested day.
     */
    public List<TrafficInfo> getAllMobileTafficList(NetMasterDaoSession session) {
        List<TrafficInfo> allTrafficList = new ArrayList<>();
        if (session != null) {
            TrafficInfoDao trafficInfoDao = null;
            NewTrafficInfoDao newTrafficInfoDao = null;
            if (SmartLockUtils.isUseNetworkStats()) {
                newTrafficInfoDao = session.getNewTrafficInfoDao();
                allTrafficList.addAll(newTrafficInfoDao.getAllMobileTraffic());
            } else {
                trafficInfoDao = session.getTrafficInfoDao();
                allTrafficList.addAll(trafficInfoDao.getAllMobileTraffic());
            }
        }
        return allTrafficList;
    }
}
