/*
 * Ranking row for one app's traffic, extending ProcessBaseBean, with eight counters named by wifi
 * or mobi, foreground or background and Rx or Tx, a separately stored total, and display fields
 * filled from PackageManager. createOsAAndRemoveList builds two aggregate rows; fillAppInfo
 * (traffic mode) or fillAppInfo2 (count mode) folds every row it drops into them and appends them
 * to the list when non-zero. listAsMap indexes rows by package name, and the four comparators
 * order rows from largest to smallest. Parcel writes and reads a fixed subset of fields in one
 * order.
 */
package com.fentedex.netmaster.domain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.ProcessBaseBean;
import com.fentedex.netmaster.utils.ItemList;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficRankInfo extends ProcessBaseBean implements Parcelable{

    public String label;

    public long firstInstallTime;

    public String versionName;

    public boolean userApp;

    /**
     * Starts true for every new row and survives parcelling as a byte.
     */
    public boolean selected = true;

    public int rank;

    /**
     * 0 for ordinary rows; createOsAAndRemoveList sets 1 on its first aggregate row and 2 on its
     * second.
     */
    public int osType = 0;

    /**
     * count and sum are ordered by countComparator and sumComparator; in count mode fillAppInfo2
     * adds each dropped row's count into an aggregate row.
     */
    public long count = 0;
    public long sum = 0;


    private String pname;
    private long wifiForegroundRx;
    private long wifiForegroundTx;
    private long wifiBackgroundRx;
    private long wifiBackgroundTx;
    private long mobiForegroundRx;
    private long mobiForegroundTx;
    private long mobiBackgroundRx;
    private long mobiBackgroundTx;
    /**
     * These boxed totals are not written to the Parcel, so an unparcelled copy has them null.
     */
    private Long wifiTotalRx;
    private Long wifiTotalTx;
    private Long mobiTotalRx;
    private Long mobiTotalTx;
    private Long lastTotalRx;
    private Long lastTotalTx;
    /**
     * Not derived from the eight counters; it changes only through setTotalTraffic or parcelling,
     * so callers must set it for totalTrafficComparator and the traffic-mode filter to see a
     * non-zero value.
     */
    private long totalTraffic;

    public TrafficRankInfo() {
    }

    public TrafficRankInfo(String pname) {

        this.pname = pname;
    }

    /**
     * The first four counter arguments fill the wifi fields in the order foreground Rx, foreground
     * Tx, background Rx, background Tx, whatever their parameter names.
     */
    public TrafficRankInfo(String pname,
            long forewgroundRx,
            long forewgroundTx,
            long backgroundRx,
            long backgroundTx,
            long mobiForegroundRx,
            long mobiForegroundTx,
            long mobiBackgroundRx,
            long mobiBackgroundTx,

            Long wifiTotalRx,
            Long wifiTotalTx,
            Long mobiTotalRx,
            Long mobiTotalTx,
            Long lastTotalRx,
            Long lastTotalTx) {

        this.pname = pname;
        this.wifiForegroundRx = forewgroundRx;
        this.wifiForegroundTx = forewgroundTx;
        this.wifiBackgroundRx = backgroundRx;
        this.wifiBackgroundTx = backgroundTx;
        this.mobiForegroundRx = mobiForegroundRx;
        this.mobiForegroundTx = mobiForegroundTx;
        this.mobiBackgroundRx = mobiBackgroundRx;
        this.mobiBackgroundTx = mobiBackgroundTx;
        this.wifiTotalRx = wifiTotalRx;
        this.wifiTotalTx = wifiTotalTx;
        this.mobiTotalRx = mobiTotalRx;
        this.mobiTotalTx = mobiTotalTx;
        this.lastTotalRx = lastTotalRx;
        this.lastTotalTx = lastTotalTx;

    }

    public String getPname() {
        return pname;
    }

    public long getWifiForegroundRx() {
        return wifiForegroundRx;
    }

    public void setWifiForegroundRx(long wifiForegroundRx) {
        this.wifiForegroundRx = wifiForegroundRx;
    }

    public long getWifiForegroundTx() {
        return wifiForegroundTx;
    }

    public void setWifiForegroundTx(long wifiForegroundTx) {
        this.wifiForegroundTx = wifiForegroundTx;
    }

    public long getWifiBackgroundRx() {
        return wifiBackgroundRx;
    }

    public void setWifiBackgroundRx(long wifiBackgroundRx) {
        this.wifiBackgroundRx = wifiBackgroundRx;
    }

    public long getWifiBackgroundTx() {
        return wifiBackgroundTx;
    }

    public void setWifiBackgroundTx(long wifiBackgroundTx) {
        this.wifiBackgroundTx = wifiBackgroundTx;
    }

    public long getMobiForegroundRx() {
        return mobiForegroundRx;
    }

    public void setMobiForegroundRx(long mobiForegroundRx) {
        this.mobiForegroundRx = mobiForegroundRx;
    }

    public long getMobiForegroundTx() {
        return mobiForegroundTx;
    }

    public void setMobiForegroundTx(long mobiForegroundTx) {
        this.mobiForegroundTx = mobiForegroundTx;
    }

    public long getMobiBackgroundRx() {
        return mobiBackgroundRx;
    }

    public void setMobiBackgroundRx(long mobiBackgroundRx) {
        this.mobiBackgroundRx = mobiBackgroundRx;
    }

    public long getMobiBackgroundTx() {
        return mobiBackgroundTx;
    }

    public void setMobiBackgroundTx(long mobiBackgroundTx) {
        this.mobiBackgroundTx = mobiBackgroundTx;
    }

    public Long getWifiTotalRx() {
        return wifiTotalRx;
    }

    public void setWifiTotalRx(Long wifiTotalRx) {
        this.wifiTotalRx = wifiTotalRx;
    }

    public Long getWifiTotalTx() {
        return wifiTotalTx;
    }

    public void setWifiTotalTx(Long wifiTotalTx) {
        this.wifiTotalTx = wifiTotalTx;
    }

    public Long getMobiTotalRx() {
        return mobiTotalRx;
    }

    public void setMobiTotalRx(Long mobiTotalRx) {
        this.mobiTotalRx = mobiTotalRx;
    }

    public Long getMobiTotalTx() {
        return mobiTotalTx;
    }

    public void setMobiTotalTx(Long mobiTotalTx) {
        this.mobiTotalTx = mobiTotalTx;
    }

    public Long getLastTotalRx() {
        return lastTotalRx;
    }

    public void setLastTotalRx(Long lastTotalRx) {
        this.lastTotalRx = lastTotalRx;
    }

    public Long getLastTotalTx() {
        return lastTotalTx;
    }

    public void setLastTotalTx(Long lastTotalTx) {
        this.lastTotalTx = lastTotalTx;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public long getTotalTraffic() {

        return totalTraffic;

    }

    /**
     * Adds only the four mobi counters; the wifi counters and totalTraffic play no part.
     */
    public long getMobileTraffic() {

        return mobiBackgroundRx + mobiBackgroundTx
                + mobiForegroundRx + mobiForegroundTx;

    }

    /**
     * Reads values in exactly the order writeToParcel writes them; time is not declared here and
     * comes from the superclass.
     */
    protected TrafficRankInfo(Parcel in) {
        this.pname = in.readString();
        this.wifiForegroundRx = in.readLong();
        this.wifiForegroundTx = in.readLong();
        this.wifiBackgroundRx = in.readLong();
        this.wifiBackgroundTx = in.readLong();
        this.mobiForegroundRx = in.readLong();
        this.mobiForegroundTx = in.readLong();
        this.mobiBackgroundRx = in.readLong();
        this.mobiBackgroundTx = in.readLong();
        this.totalTraffic = in.readLong();
        this.label = in.readString();
        this.userApp = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.rank = in.readInt();
        this.time = in.readLong();
        this.firstInstallTime = in.readLong();
        this.versionName = in.readString();
        this.count = in.readLong();
        this.sum = in.readLong();
        this.osType = in.readInt();
    }

    /**
     * Traffic mode: rows with zero totalTraffic are also dropped, and the aggregate rows collect
     * traffic rather than count.
     */
    public static void fillAppInfo(List<TrafficRankInfo> result, List<TrafficRankInfo> systemInstalledApps, Context context ) {
        fillAppInfoInternal(result, systemInstalledApps, context, true);
    }

    /**
     * Count mode: zero traffic does not drop a row, and dropped rows add their count to the
     * aggregate rows.
     */
    public  static void fillAppInfo2(List<TrafficRankInfo> newList, List<TrafficRankInfo> countList, Context context) {
        fillAppInfoInternal(newList, countList, context, false);
    }

    // Entry 0 collects installed apps that are filtered out, entry 1 collects uninstalled apps.
    private static void fillAppInfoInternal(List<TrafficRankInfo> result, List<TrafficRankInfo> systemInstalledApps, Context context ,boolean isTraffic) {
        // Without a context nothing is looked up and the list stays as it was.
        if (context == null) {
            return;
        }
        TrafficRankInfo removeUninstallOsApp = null;
        TrafficRankInfo removeUninstallOsUserApp = null;
        // The aggregate rows are used only when the list holds exactly two entries, as
        // createOsAAndRemoveList returns; otherwise dropped rows are removed without being added
        // anywhere.
        if (systemInstalledApps != null && systemInstalledApps.size() == 2) {
            removeUninstallOsApp = systemInstalledApps.get(0);
            removeUninstallOsUserApp = systemInstalledApps.get(1);
        }
        PackageManager pm = context.getPackageManager();

        ApplicationInfo appInfo;

        try {
            // Dropped rows are collected here and removed once after the loop, so result is not
            // modified while the for-each walks it.
            List<TrafficRankInfo> removeList = new ItemList<>();
            for (TrafficRankInfo r : result) {
                if (r==null){
                    continue;
                }
                try {
                    // Any failure, such as a package that is not installed, sets appInfo to null
                    // and sends the row to the entry 1 branch.
                    appInfo = pm.getApplicationInfo(r.getPname(), PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    appInfo = null;
                }
                if (appInfo != null) {
                    // Unlike the call above, a NameNotFoundException here is caught only by the
                    // outer handler, which ends the whole pass before removeAll, so no row is
                    // removed and neither aggregate is appended.
                    PackageInfo pkgPackageInfo = pm.getPackageInfo(r.getPname(), PackageManager.GET_SIGNATURES);
                    r.userApp = SmartLockUtils.isUserApp(r.getPname(), context, false);
                    // A row is dropped when it has zero total in traffic mode, is not a user app,
                    // or its package name contains com.google.android without being exactly
                    // com.google.android.gms; so com.google.android.x is dropped while
                    // com.google.android.gms is kept.
                    if ((r.getTotalTraffic()==0 && isTraffic) || (!r.userApp) || (r.pname.contains("com.google.android") && !r.pname.equals("com.google.android.gms"))) {
                        if (removeUninstallOsApp != null) {
                            if (isTraffic) {
                                // The aggregate starts with every mobi counter at 0, so piling
                                // each dropped row's mobile total into mobiForegroundRx keeps its
                                // getMobileTraffic equal to the sum over the dropped rows.
                                removeUninstallOsApp.setMobiForegroundRx(removeUninstallOsApp.getMobiForegroundRx() + r.getMobileTraffic());
                                removeUninstallOsApp.setTotalTraffic(removeUninstallOsApp.getTotalTraffic() + r.getTotalTraffic());
                            } else {
                                removeUninstallOsApp.count += r.count;
                            }

                        }
                        removeList.add(r);
                    } else {

                        // Only kept rows receive a label, install time and version name; dropped
                        // rows keep whatever they had.
                        r.label = appInfo.loadLabel(pm).toString();
                        r.firstInstallTime = pkgPackageInfo.firstInstallTime;
                        r.versionName = pkgPackageInfo.versionName;
                    }
                }else{
                    if (removeUninstallOsUserApp != null) {
                        if (isTraffic) {
                            removeUninstallOsUserApp.setMobiForegroundRx(removeUninstallOsUserApp.getMobiForegroundRx() + r.getMobileTraffic());
                            removeUninstallOsUserApp.setTotalTraffic(removeUninstallOsUserApp.getTotalTraffic() + r.getTotalTraffic());
                        } else {
                            removeUninstallOsUserApp.count += r.count;
                        }
                    }
                    removeList.add(r);
                }
            }
            // After removal the kept rows stay in their original order and the aggregates are
            // appended after them, entry 0 before entry 1.
            result.removeAll(removeList);
            if (isTraffic) {
                // An aggregate is appended only if it gathered something: non-zero total traffic
                // here, non-zero count in the else branch, so an empty one never appears as a row.
                if (removeUninstallOsApp != null && removeUninstallOsApp.getTotalTraffic() != 0) {
                    result.add(removeUninstallOsApp);
                }
                if (removeUninstallOsUserApp != null && removeUninstallOsUserApp.getTotalTraffic()!=0) {
                    result.add(removeUninstallOsUserApp);
                }
            }else{
                if (removeUninstallOsApp != null && removeUninstallOsApp.count !=0) {
                    result.add(removeUninstallOsApp);
                }
                if (removeUninstallOsUserApp != null && removeUninstallOsUserApp.count!=0){
                    result.add(removeUninstallOsUserApp);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns exactly two fresh rows in the order fillAppInfoInternal expects: index 0 labelled
     * from data_usage_android_os with osType 1, index 1 from data_usage_android_del with osType 2.
     * Both have a null package name and every counter at 0.
     */
    public static List<TrafficRankInfo> createOsAAndRemoveList(Context context) {
        List<TrafficRankInfo> removeList = new ArrayList<TrafficRankInfo>();
        for (int i = 0; i < 2; i++) {
            TrafficRankInfo info = new TrafficRankInfo();
            if (i == 0) {
                info.label = context.getResources().getString(R.string.data_usage_android_os);
                info.osType = 1;
            } else if (i == 1) {
                info.label =  context.getResources().getString(R.string.data_usage_android_del);
                info.osType = 2;
            }
            removeList.add(info);
        }
        return removeList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor; booleans are written as one byte each, 1 for true,
     * and the inherited time field is included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pname);
        dest.writeLong(this.wifiForegroundRx);
        dest.writeLong(this.wifiForegroundTx);
        dest.writeLong(this.wifiBackgroundRx);
        dest.writeLong(this.wifiBackgroundTx);
        dest.writeLong(this.mobiForegroundRx);
        dest.writeLong(this.mobiForegroundTx);
        dest.writeLong(this.mobiBackgroundRx);
        dest.writeLong(this.mobiBackgroundTx);
        dest.writeLong(this.totalTraffic);
        dest.writeString(this.label);
        dest.writeByte(this.userApp ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rank);
        dest.writeLong(this.time);
        dest.writeLong(this.firstInstallTime);
        dest.writeString(this.versionName);
        dest.writeLong(this.count);
        dest.writeLong(this.sum);
        dest.writeInt(this.osType);
    }

    /**
     * Keyed by package name, so with duplicates the later row wins; a null list gives an empty
     * map, while a null element throws because nothing catches it here.
     */
    public static Map<String, TrafficRankInfo> listAsMap(List<TrafficRankInfo> ranks) {
        Map<String, TrafficRankInfo> res;
        if (ranks != null) {
            res = new HashMap<String, TrafficRankInfo>(ranks.size());
            for (int i = 0; i < ranks.size(); i++) {
                TrafficRankInfo r = ranks.get(i);
                res.put(r.getPname(), r);
            }
        } else {
            res = new HashMap<String, TrafficRankInfo>(0);
        }
        return res;
    }

    /**
     * Sorts by mobile traffic from largest to smallest: for lhs 100 and rhs 300 the difference 200
     * returns 1, placing lhs after rhs. The long difference is reduced to -1, 0 or 1 for the
     * return value.
     */
    public static final Comparator<TrafficRankInfo> mobileTrafficComparator = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo lhs, TrafficRankInfo rhs) {
            long diff = rhs.getMobileTraffic() - lhs.getMobileTraffic();
            return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
        }
    };
    /**
     * Same largest-first ordering, applied to totalTraffic.
     */
    public static final Comparator<TrafficRankInfo> totalTrafficComparator = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo lhs, TrafficRankInfo rhs) {
            long totalTraffic = rhs.getTotalTraffic() - lhs.getTotalTraffic();
            return totalTraffic > 0 ? 1 : (totalTraffic == 0 ? 0 : -1);
        }
    };
    /**
     * Largest count first; sumComparator below does the same with sum.
     */
    public static final Comparator<TrafficRankInfo> countComparator = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo lhs, TrafficRankInfo rhs) {
            long count = rhs.count - lhs.count;
            return count > 0 ? 1 : (count == 0 ? 0 : -1);
        }
    };
    public static final Comparator<TrafficRankInfo> sumComparator = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo lhs, TrafficRankInfo rhs) {
            long sum = rhs.sum - lhs.sum;
            return sum > 0 ? 1 : (sum == 0 ? 0 : -1);
        }
    };

    /**
     * Rebuilds rows through the Parcel constructor; newArray returns an array of nulls of the
     * requested size.
     */
    public static final Creator<TrafficRankInfo> CREATOR = new Creator<TrafficRankInfo>() {
        public TrafficRankInfo createFromParcel(Parcel source) {
            return new TrafficRankInfo(source);
        }

        public TrafficRankInfo[] newArray(int size) {
            return new TrafficRankInfo[size];
        }
    };
}
