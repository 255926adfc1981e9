/*
 * Caches per-app network usage from the platform NetworkStatsManager in mobile and Wi-Fi maps
 * keyed by app uid. queryToday fills the today maps with summary queries that start at
 * DateUtils.getCurrentTimesMorning(), and queryHistory fills per-day maps with detail queries,
 * filing each bucket by how many days its start lies from now. getTodayGroupedTrafficInfo and
 * getHistoryGroupedTrafficInfo then add up the rx and tx bytes of one uid into a TrafficInfo2, so
 * a query has to run before these getters return anything but zeros. The query, getter and reset
 * methods lock on the class object, and each query also clears the per-flag counters that
 * uidUseTimes keeps.
 */
package com.fentedex.netmaster.utils.traffic;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrafficStatsHelper {


    /**
     * Shared helper that getInstance creates on first use from the application object.
     */
    private static TrafficStatsHelper instance;
    private NetworkStatsManager networkStatsManager;
    private Context context;

    /**
     * Keeps the given context for subscriber id lookups and gets the stats service through the
     * application context.
     */
    public TrafficStatsHelper(Context context) {
        this.context = context;
        networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * The first call builds the helper from ApplicationEx.getInstance(); later calls return that
     * same object.
     */
    public static TrafficStatsHelper getInstance() {
        if (instance == null) {
            synchronized (TrafficStatsHelper.class) {
                instance = new TrafficStatsHelper(ApplicationEx.getInstance());
            }
        }
        return instance;
    }

    //uid->buckets
    private HashMap<Integer, List<NetworkStats.Bucket>> todayMobileBuckets = new HashMap<>();
    private HashMap<Integer, List<NetworkStats.Bucket>> todayWifiBuckets = new HashMap<>();

    private HashMap<Integer, List<NetworkStats.Bucket>> dailyMobileBuckets = new HashMap<>();
    private HashMap<Integer, List<NetworkStats.Bucket>> dailyWifiBuckets = new HashMap<>();

    /**
     * Outer key is the day offset from DateUtils.diffDays(bucket start, now), inner key is the
     * uid, and the list holds that uid's buckets for that day.
     */
    private HashMap<Integer, HashMap<Integer, List<NetworkStats.Bucket>>> historyMobileByDay = new HashMap<>();
    private HashMap<Integer, HashMap<Integer, List<NetworkStats.Bucket>>> historyWifiByDay = new HashMap<>();


    /**
     * Per flag, maps a uid to how many times uidUseTimes has accepted it; both query paths clear
     * it.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> useCountByUid = new HashMap<>();

    /**
     * Runs both detail queries over [startTime, endTime] before any map is cleared, so a query
     * that throws leaves the previous history in place. The exception is printed and swallowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void queryHistory(long startTime, long endTime) {
        synchronized (TrafficStatsHelper.class) {
            try {
                NetworkStats mobileStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, getSubscriberIdOf(context, ConnectivityManager.TYPE_MOBILE), startTime, endTime);
                NetworkStats wifiStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI, getSubscriberIdOf(context, ConnectivityManager.TYPE_WIFI), startTime, endTime);
                historyMobileByDay.clear();
                historyWifiByDay.clear();
                useCountByUid.clear();
                while (mobileStats.hasNextBucket()) {
                    // A new Bucket is needed on each pass because getNextBucket fills the object
                    // it is given and the list keeps that reference; reusing one object would
                    // leave every entry equal to the last bucket read.
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    boolean nextMobile = mobileStats.getNextBucket(bucket);
                    if (nextMobile) {
                        // Mobile buckets are filed by their start time. Wifi buckets below are
                        // filed by their start time too.
                        int diffDays = DateUtils.diffDays(bucket.getStartTimeStamp(), System.currentTimeMillis());
                        // Creates the uid map for a day the first time a bucket falls on that day.
                        HashMap<Integer, List<NetworkStats.Bucket>> uidBucketMap = historyMobileByDay.get(diffDays);
                        if (uidBucketMap == null) {
                            uidBucketMap = new HashMap<>();
                            historyMobileByDay.put(diffDays, uidBucketMap);
                        }

                        // A uid can have several buckets on the same day, so each uid maps to a
                        // list rather than to one bucket.
                        List<NetworkStats.Bucket> list = uidBucketMap.get(bucket.getUid());
                        if (list == null) {
                            list = new ArrayList<>();
                            uidBucketMap.put(bucket.getUid(), list);
                        }
                        list.add(bucket);
                    }
                }
                while (wifiStats.hasNextBucket()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    boolean nextWifi = wifiStats.getNextBucket(bucket);
                    if (nextWifi) {
                        int diffDays = DateUtils.diffDays(bucket.getStartTimeStamp(), System.currentTimeMillis());
                        HashMap<Integer, List<NetworkStats.Bucket>> uidBucketMap = historyWifiByDay.get(diffDays);
                        if (uidBucketMap == null) {
                            uidBucketMap = new HashMap<>();
                            historyWifiByDay.put(diffDays, uidBucketMap);
                        }

                        List<NetworkStats.Bucket> list = uidBucketMap.get(bucket.getUid());
                        if (list == null) {
                            list = new ArrayList<>();
                            uidBucketMap.put(bucket.getUid(), list);
                        }
                        list.add(bucket);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * inType 0 ends the window now and 1 ends it at DateUtils.getInStallTime(); any other value
     * keeps the default end of now. The start is always this morning's timestamp.
     */
    public void queryToday(int inType) {
        synchronized (TrafficStatsHelper.class) {
            long start = DateUtils.getCurrentTimesMorning();

            long end = System.currentTimeMillis();


            switch (inType) {
                case 0:
                    end = System.currentTimeMillis();
                    break;
                case 1:
                    end = DateUtils.getInStallTime();
                    break;
            }
            querySummaryBuckets(start, end, todayMobileBuckets, todayWifiBuckets);
        }
    }


    /**
     * Fills the two given maps with summary buckets for [start, end], and clears useCountByUid as
     * well. A uid can come back in more than one bucket, so each uid keeps a list.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void querySummaryBuckets(long start, long end, HashMap<Integer, List<NetworkStats.Bucket>> mobileBuckets, HashMap<Integer, List<NetworkStats.Bucket>> wifiBuckets) {
        try {
            NetworkStats mobileStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, getSubscriberIdOf(context, ConnectivityManager.TYPE_MOBILE), start, end);
            NetworkStats wifiStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, getSubscriberIdOf(context, ConnectivityManager.TYPE_WIFI), start, end);
            // The clears run only after both querySummary calls return, so a failing query keeps
            // the old contents. Both maps are emptied before either is refilled.
            mobileBuckets.clear();
            wifiBuckets.clear();
            useCountByUid.clear();
            while (mobileStats.hasNextBucket()) {
                // A fresh Bucket on each pass, for the same reason as in queryHistory.
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                boolean nextMobile = mobileStats.getNextBucket(bucket);
                if (nextMobile) {
                    List<NetworkStats.Bucket> list = mobileBuckets.get(bucket.getUid());
                    if (list == null) {
                        list = new ArrayList<>();
                        mobileBuckets.put(bucket.getUid(), list);
                    }
                    list.add(bucket);
                }
            }
            while (wifiStats.hasNextBucket()) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                boolean nextWifi = wifiStats.getNextBucket(bucket);
                if (nextWifi) {
                    List<NetworkStats.Bucket> list = wifiBuckets.get(bucket.getUid());
                    if (list == null) {
                        list = new ArrayList<>();
                        wifiBuckets.put(bucket.getUid(), list);
                    }
                    list.add(bucket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For mobile, the subscriber id comes from TelephonyManager, which needs phone-state
     * permission. A SecurityException thrown here is caught by the calling query's catch block.
     * Other network types pass an empty string.
     */
    private String getSubscriberIdOf(Context context, int networkType) {
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String subscriberId = tm.getSubscriberId();
            return subscriberId;
        }
        return "";
    }

    /**
     * daysOffset must match a key as queryHistory stored it. For a day with no buckets, both maps
     * are null, the lookup in groupTrafficInfo throws, and the empty TrafficInfo2 comes back.
     */
    public TrafficInfo2 getHistoryGroupedTrafficInfo(int uid, int daysOffset) {
        synchronized (TrafficStatsHelper.class) {
            return groupTrafficInfo(uid, historyMobileByDay.get(daysOffset), historyWifiByDay.get(daysOffset));
        }
    }

    public TrafficInfo2 getTodayGroupedTrafficInfo(int uid) {
        synchronized (TrafficStatsHelper.class) {
            return groupTrafficInfo(uid, todayMobileBuckets, todayWifiBuckets);
        }
    }

    /**
     * Sums bytes per network type for one uid. For example, mobile buckets with rx 100 and 50 give
     * mobileRxBytes 150. Any exception is swallowed, leaving whatever totals were reached.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private TrafficInfo2 groupTrafficInfo(int uid, HashMap<Integer, List<NetworkStats.Bucket>> mobileBuckets, HashMap<Integer, List<NetworkStats.Bucket>> wifiBuckets) {
        TrafficInfo2 trafficInfo = new TrafficInfo2();
        try {
            List<NetworkStats.Bucket> mobileList = mobileBuckets.get(uid);
            List<NetworkStats.Bucket> wifiList = wifiBuckets.get(uid);
            if (mobileList != null) {
                for (int i = 0; i < mobileList.size(); i++) {
                    NetworkStats.Bucket bucket = mobileList.get(i);
                    trafficInfo.mobileRxBytes += bucket.getRxBytes();
                    trafficInfo.mobileTxBytes += bucket.getTxBytes();
                }
            }
            if (wifiList != null) {
                for (int i = 0; i < wifiList.size(); i++) {
                    NetworkStats.Bucket bucket = wifiList.get(i);
                    trafficInfo.wifiRxBytes += bucket.getRxBytes();
                    trafficInfo.wifiTxBytes += bucket.getTxBytes();
                }
            }
        } catch (Exception e) {
        }
        return trafficInfo;
    }

    /**
     * Byte totals for one uid. getTotalBackground returns 0 in every case.
     */
    public static class TrafficInfo2 {
        public long mobileRxBytes;
        public long mobileTxBytes;
        public long wifiRxBytes;
        public long wifiTxBytes;

        public long getTotalWifi() {
            return wifiRxBytes + wifiTxBytes;
        }

        public long getTotalMobile() {
            return mobileRxBytes + mobileTxBytes;
        }

        public long getTotalBackground() {
            return 0;
        }
    }

    /**
     * Empties only the today maps, so getTodayGroupedTrafficInfo yields zeros until the next
     * queryToday. History is kept.
     */
    public void resetToadyData() {
        synchronized (TrafficStatsHelper.class) {
            todayMobileBuckets.clear();
            todayWifiBuckets.clear();
        }
    }

    /**
     * Counts uses per flag and uid, and returns false once the stored count has reached rate. With
     * rate 2, the first call stores 1 and returns true, the second stores 2 and returns true, and
     * the third sees 2 >= 2 and returns false. A first call always returns true, even with rate 0,
     * because the check needs a stored value.
     */
    public boolean uidUseTimes(int flag, int uid, int rate) {
        HashMap<Integer, Integer> map = useCountByUid.get(flag);
        int uidUseCount = 0;
        if (map != null) {
            Integer value = map.get(uid);
            if (value != null) {
                if (value >= rate) {
                    return false;
                } else {
                    uidUseCount = value;
                }
            }
        } else {
            map = new HashMap<>();
        }

        map.put(uid, ++uidUseCount);
        // Puts the map back so that a map created above is stored under its flag.
        useCountByUid.put(flag, map);

        return true;
    }
}
