/*
 * Singleton that watches how running apps use the network and stops heavy users. doNetworkBlock
 * samples device traffic on each call and, past a threshold, compares per-app byte counts with the
 * previous call, keeping apps in previousRunningApps. An app over the limit on four compared
 * passes is stopped, recorded through the DAO session and announced by broadcast.
 * reloadActiveTcpConnections parses /proc/net/tcp6 into a per-package cache that getTcpConnections
 * counts by state. checkConnect counts listening or established sockets per app and posts an
 * EventBus event when an app holds four or more on four consecutive calls. All tracking lives in
 * fields of the single instance, so results depend on the order and frequency of calls.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.dao.CleanGrayAppInfoDao;
import com.fentedex.netmaster.dao.CleanedAppInfoDao;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.domain.CleanAppInfoBase;
import com.fentedex.netmaster.domain.CleanGrayAppInfo;
import com.fentedex.netmaster.domain.RunningAppInfo;
import com.fentedex.netmaster.eventbus.message.AppConnectInfo;
import com.fentedex.netmaster.eventbus.message.StringEvent;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FileUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class TcpConnectionManager {

    // TCP connection states as listed in /proc/net/tcp
    public static int TCP_UNKNOWN     = 0x00;
    public static int TCP_ESTABLISHED = 0x01;
    public static int TCP_SYN_SENT    = 0x02;
    public static int TCP_SYN_RECV    = 0x03;
    public static int TCP_FIN_WAIT1   = 0x04;
    public static int TCP_FIN_WAIT2   = 0x05;
    public static int TCP_TIME_WAIT   = 0x06;
    public static int TCP_CLOSE       = 0x07;
    public static int TCP_CLOSE_WAIT  = 0x08;
    public static int TCP_LAST_ACK    = 0x09;
    /**
     * The values are the hex state codes in column 3 of each /proc/net/tcp6 row;
     * countConnectionsByPackage matches only TCP_ESTABLISHED and TCP_LISTEN.
     */
    public static int TCP_LISTEN      = 0x0A;
    public static int TCP_CLOSING     = 0x0B;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile TcpConnectionManager instance = null;
    /**
     * Read once in the constructor from the "support" setting with default true and passed to the
     * FileSizeUtils byte readers; later changes to the setting do not reach this instance.
     */
    private final boolean supportEnabled;
    private Context context;
    private SettingManager settings;

    /**
     * Starts at 0, so the first doNetworkBlock call sees the whole device total as its delta.
     */
    private long lastTrafficBytes;
    /**
     * Apps whose bytes passed the threshold on an earlier pass, with overLimitCount carried from
     * call to call.
     */
    private List<RunningAppInfo> previousRunningApps = new ArrayList<RunningAppInfo>();

    /**
     * Rebuilt by reloadActiveTcpConnections and read by getTcpConnections; between reloads it
     * holds the last snapshot.
     */
    private Map<String, List<TcpConnection>> tcpConnectionsByPackage = new HashMap<String, List<TcpConnection>>();

    private TcpConnectionManager(Context context) {
        // getInstance keeps the context from the first call, and contexts passed later are
        // ignored.
        this.context = context;

        settings = SettingManager.getSettingInstance(context);
        supportEnabled = settings.getBoolean("support",true);
    }

    public static TcpConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TcpConnectionManager.class) {
                if (instance == null) {
                    instance = new TcpConnectionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 判断是否需要阻拦网络
     */
    public void doNetworkBlock() {
        // Nothing is sampled unless network protection is on and an active network, telephony
        // service and running apps all exist.
        boolean isEnabled = SmartLockUtils.isNetworkProtectEnabled(context);
        if (!isEnabled) {
            return;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return;
        }

        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return;
        }

        int connectType = activeNetworkInfo.getType();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }

        int connectProxy = telephonyManager.getNetworkType();

        boolean fast = NetworkUtils.isConnectionFast(connectType, connectProxy);

        // The delta is taken since the previous call and the total is stored before the threshold
        // test, so a call that returns early still moves the baseline.
        long totalBytes = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
        long delta = totalBytes - lastTrafficBytes;
        lastTrafficBytes = totalBytes;

        // A fast link needs 819200 bytes since the last call and a slow one 204800. For example,
        // 150000 bytes on a slow link returns here, while 250000 continues.
        if (fast) {
            if (delta < 100 * 1024 * 8) {
                return;
            }
        } else {
            if (delta < 200 * 1024) {
                return;
            }
        }

        List<RunningAppInfo> runningList = SmartLockUtils.getRunningAppList(true);// 当前运行的app
        if (runningList == null || runningList.size() == 0) {
            return;
        }

        // Without usage access on API 21 and later, the foreground app is not excluded below and
        // no app is killed, though records and broadcasts still happen.
        boolean needUsageSetting = false;
        if (Build.VERSION.SDK_INT >= 21) {
            if (!SmartLockUtils.hasUsageAccessSetting(context)) {
                needUsageSetting = true;
            }
        }

        SmartLockUtils smartLockUtils = new SmartLockUtils();
        String topPackageName = smartLockUtils.getTopPackageName(context);

        AppLockDao appLockDao = new AppLockDao();
        List<OperationLog> appLockList = appLockDao.findAllItems();
        // Protectable packages, locked packages and, when usage access exists, the foreground
        // package are removed, so only the remaining apps can be blocked.
        Iterator<RunningAppInfo> iterator = runningList.iterator();
        while (iterator.hasNext()) {
            RunningAppInfo runItem = iterator.next();

            if (FirewallUtils.isPackageProtectable(runItem.packageName)) {
                iterator.remove();
            } else {
                boolean lockedApp = false;
                for (OperationLog criminalInfo : appLockList) {
                    if (criminalInfo.getPackageinfo().getPackagsname().equals(runItem.packageName)) {
                        lockedApp = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!lockedApp && !needUsageSetting && runItem.packageName.equals(topPackageName)) {
                    iterator.remove();
                }
            }
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return;
        }
        // Each app's bytes are the uid's rx plus tx totals; if the package lookup fails, the app
        // keeps the trafficBytes it came with.
        for (RunningAppInfo runningItem : runningList) {
            try {
                PackageInfo pif = pm.getPackageInfo(runningItem.packageName, 0);
                int coreUID = pif.applicationInfo.uid;
                runningItem.trafficBytes = FileSizeUtils.getRxBytesManual(coreUID, supportEnabled) + FileSizeUtils.getTxBytesManual(coreUID, supportEnabled);
            } catch (Exception e) {
                continue;
            }
        }

        List<BlockedApp> blockedAppList = new ArrayList<BlockedApp>();

        // Each tracked app is matched by package against the current list. An unmatched app is
        // dropped, and a matched app whose growth is under the threshold is dropped from both
        // lists. An app over the threshold gains one overLimitCount and, at 4, is queued for
        // blocking and removed from both lists.
        Iterator<RunningAppInfo> prevRunningIter = previousRunningApps.iterator();
        while (prevRunningIter.hasNext()) {
            RunningAppInfo oldApp = prevRunningIter.next();

            boolean found = false;
            Iterator<RunningAppInfo> currentRunningIter = runningList.iterator();
            while (currentRunningIter.hasNext()) {
                RunningAppInfo newApp = currentRunningIter.next();
                if (!oldApp.packageName.equals(newApp.packageName)) {
                    continue;
                }

                found = true;
                long diff = newApp.trafficBytes - oldApp.trafficBytes;
                if (fast ? diff > 100 * 1024 * 8 : diff > 200 * 1024) {
                    oldApp.overLimitCount++;

                    if (oldApp.overLimitCount >= 4) {
                        if (!blockedAppList.contains(oldApp.packageName)) {
                            BlockedApp blockedApp = new BlockedApp();
                            blockedApp.packageName = oldApp.packageName;
                            // The byte difference divided by 8 is stored as the speed, so a diff
                            // of 1000000 gives 125000.
                            blockedApp.downloadSpeed = diff / 8;
                            blockedAppList.add(blockedApp);
                        }

                        currentRunningIter.remove();
                        prevRunningIter.remove();
                    }
                } else {
                    currentRunningIter.remove();
                    prevRunningIter.remove();
                }
                break;
            }

            if (!found) {
                prevRunningIter.remove();
            }
        }

        // Apps still in runningList whose cumulative bytes exceed the same threshold start or
        // continue tracking on the next call.
        for (RunningAppInfo newApp : runningList) {
            if (fast ? newApp.trafficBytes > 100 * 1024 * 8 : newApp.trafficBytes > 200 * 1024) {
                previousRunningApps.add(newApp);
            }
        }

        // Without a DAO session, blocked apps are neither recorded nor stopped.
        NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(context, true);
        if (daoSession == null) {
            return;
        }

        CleanedAppInfoDao cleanedAppInfoDao = daoSession.getCleanedAppInfoDao();
        long now = new Date().getTime();
        for (BlockedApp killedApp : blockedAppList) {
            String packageName = killedApp.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                CleanAppInfoBase cleanedAppInfo = cleanedAppInfoDao.load(packageName);
                if (cleanedAppInfo != null) {
                    long lastBoostTime = cleanedAppInfo.getLastBoostTime();
                    // An app whose last recorded boost is under 30 minutes old (1800000 ms) is
                    // skipped, so it is not stopped or counted again.
                    if (lastBoostTime > 0 && now - lastBoostTime < 1000 * 60 * 30) {
                        continue;
                    }
                }

                OperatorDbHelper operatorDbHelper = OperatorDbHelper.getInstance(context);
                // Gray-listed packages are only recorded, with the unread flag cleared to false
                // and the count raised. They are never killed or broadcast, and a DAO failure is
                // ignored.
                if (operatorDbHelper.grayListHaveThisPkg(packageName)) {
                    try {
                        CleanGrayAppInfoDao cleanGrayAppInfoDao = daoSession.getCleanGrayAppInfoDao();
                        CleanGrayAppInfo cleanGrayAppInfo = cleanGrayAppInfoDao.load(packageName);
                        if (cleanGrayAppInfo == null) {
                            // A first gray record starts with clean count 1, the current speed and
                            // time, and type 2.
                            cleanGrayAppInfo = new CleanGrayAppInfo(packageName, 1L, killedApp.downloadSpeed, now, 2, false);
                            cleanGrayAppInfoDao.insert(cleanGrayAppInfo);
                        } else {
                            cleanGrayAppInfo.setAlreadyRead(false);
                            cleanGrayAppInfo.setCleanTimes(cleanGrayAppInfo.getCleanTimes() + 1);
                            cleanGrayAppInfo.setMaxDownloadSpeed(killedApp.downloadSpeed);
                            cleanGrayAppInfo.setLastBoostTime(now);

                            cleanGrayAppInfoDao.update(cleanGrayAppInfo);
                        }
                    } catch (Exception e) {
                    }
                    continue;
                }

                if (!needUsageSetting) {
                    SmartLockUtils.killApp(context, packageName);
                }

                // The broadcast type is 1 when this is the app's first record and 2 when an
                // existing record was updated.
                Intent intent = new Intent("action_protect_log_change");

                if (cleanedAppInfo == null) {
                    cleanedAppInfo = new CleanAppInfoBase(packageName, 1L, killedApp.downloadSpeed, now);
                    cleanedAppInfoDao.insert(cleanedAppInfo);

                    intent.putExtra("type", 1);
                } else {
                    cleanedAppInfo.setCleanTimes(cleanedAppInfo.getCleanTimes() + 1);
                    cleanedAppInfo.setMaxDownloadSpeed(killedApp.downloadSpeed);
                    cleanedAppInfo.setLastBoostTime(now);
                    cleanedAppInfoDao.update(cleanedAppInfo);

                    intent.putExtra("type", 2);
                }

                // The event carries the name of the app stopped in this pass. It is posted for each
                // app processed while isProcessForeground is false. An empty label makes break
                // leave the loop, skipping this app's broadcast and every later app.
                if (blockedAppList.size() > 0) {
                    boolean isForeground = SmartLockUtils.isProcessForeground(context);
                    if (!isForeground) {
                        String name = NumberFormatUtils.getNameByPackage(context, packageName);
                        if (TextUtils.isEmpty(name)) {
                            break;
                        }

                        de.greenrobot.event.EventBus.getDefault().post(new StringEvent(name));
                    }
                }

                // The broadcast carries the name held in the stored record, whether it was just
                // inserted or updated.
                intent.putExtra("pName", cleanedAppInfo.getPname());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Holds one app chosen in the current pass, with the speed derived from its byte difference.
     */
    private class BlockedApp {
        public String packageName;
        public long downloadSpeed;
    }

    /**
     * Shows the block toast at most once per 30 minutes and only when usage access is granted on
     * API 21 and later.
     */
    public void showProtectNotification(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            if (!SmartLockUtils.hasUsageAccessSetting(context)) {
                return;
            }
        }

        try {
            long lastTime = ApplicationEx.getInstance().getGlobalSettingPreference().getLong("last_block_notification", 0);
            long now = new Date().getTime();

            // The time is committed to the global preferences before the toast, so a toast failure
            // does not lift the throttle.
            if (lastTime == 0 || (lastTime != 0 && now - lastTime > 1000 * 60 * 30)) {
                now = new Date().getTime();
                ApplicationEx.getInstance().getGlobalSettingPreference().edit().putLong("last_block_notification", now).commit();

                Toast.makeText(context, String.format(context.getString(R.string.toast_block_app_content), appName), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            return;
        }
    }

    private String parseReversedHexAddress(String hex) {
        StringBuilder address = new StringBuilder();
        for (int i = hex.length() - 1; i >= 0; i -= 2) {
            address.append(Integer.parseInt(hex.substring(i - 1, i + 1), 16));
            address.append(".");
        }

        return address.substring(0, address.length() - 1).toString();
    }

    private String parseAddress(String hex) {
        String address = "0.0.0.0";
        StringBuilder builder = new StringBuilder();

        // ipv6
        if (hex.length() == 32) {
            for (int i = 0; i < hex.length(); i += 8) {
                builder.append(parseReversedHexAddress(hex.substring(i, i + 8)));
                builder.append(".");
            }
            address = builder.substring(0, builder.length() - 1).toString();
        } else if (hex.length() == 8) {
            // ipv4
            address = parseReversedHexAddress(hex);
        }

        return address;
    }

    private String parseHexPort(String hex) {
        // Converts the hex port to decimal text, so "0050" gives "80".
        return "" + Integer.parseInt(hex, 16);
    }

    /**
     * One parsed socket row; fields keep their zero or unknown defaults when the row lacks the
     * matching column.
     */
    public class TcpConnection {
        @Override
        public String toString() {
            return "TcpConnection{" +
                    "localAddress='" + localAddress + '\'' +
                    ", remoteAddress='" + remoteAddress + '\'' +
                    ", localPort='" + localPort + '\'' +
                    ", remotePort='" + remotePort + '\'' +
                    ", status=" + status +
                    '}';
        }

        public int uid = -1;
        public String localAddress = "0.0.0.0";

        public String remoteAddress = "0.0.0.0";

        public String localPort = "0";

        public String remotePort = "0";

        public int status = TCP_UNKNOWN;
    }

    public void reloadActiveTcpConnections() {
        // The cache is cleared first, so a missing PackageManager or a read failure leaves it
        // empty or partly filled.
        tcpConnectionsByPackage.clear();

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return;
            }

            byte[] tcpRawData = FileUtils.readFile("/proc/net/tcp6");
            Scanner scanner = new Scanner(new String(tcpRawData));

            if (scanner.hasNextLine()) {
                scanner.nextLine(); // removes the header line
            }

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                String[] lineData = line.split("\\s+");

                int len = lineData.length;
                TcpConnection connection = new TcpConnection();
                String packageName = "";

                if (len > 1) {
                    String[] local = lineData[1].split(":");
                    if (local.length > 0) {
                        // Only the last 8 hex characters of the 32-character address are kept. For
                        // "0000000000000000FFFF00000100007F" that is "0100007F", which parses to
                        // 127.0.0.1.
                        connection.localAddress = parseAddress(local[0].substring(24, local[0].length()));
                    }

                    if (local.length > 1) {
                        connection.localPort = parseHexPort(local[1]);
                    }
                }

                if (len > 2) {
                    String[] remote = lineData[2].split(":");
                    if (remote.length > 0) {
                        connection.remoteAddress = parseAddress(remote[0].substring(24, remote[0].length()));
                    }

                    if (remote.length > 1) {
                        connection.remotePort = parseHexPort(remote[1]);
                    }
                }

                // A state that is not valid hex falls back to TCP_UNKNOWN instead of aborting the
                // row.
                boolean error = false;
                if (len > 3) {
                    try {
                        connection.status = Integer.parseInt(lineData[3], 16);
                    } catch (Exception e) {
                        error = true;
                    }
                }

                if (error) {
                    connection.status = TCP_UNKNOWN;
                }

                // Column 7 is the uid, and the name keeps the text between its first character and
                // the first colon. A null name leaves packageName null, so the row is dropped. A
                // name without a colon throws after assignment, so the row is kept under the full
                // name.
                if (len > 7) {
                    try {
                        connection.uid = Integer.parseInt(lineData[7]);
                        packageName = packageManager.getNameForUid(connection.uid);
                        int devider = packageName.indexOf(':');
                        packageName = packageName.substring(1, devider);
                    } catch (Exception e) {
                    }
                }

                // Only rows with a non-empty name are cached, grouped into one list per package.
                if (!TextUtils.isEmpty(packageName)) {
                    List<TcpConnection> list = tcpConnectionsByPackage.get(packageName);
                    if (list == null) {
                        list = new ArrayList<TcpConnection>();
                        tcpConnectionsByPackage.put(packageName, list);
                    }
                    list.add(connection);
                }
            }
        } catch (Exception e) {
            // A failure while reading or parsing stops the scan, and rows already parsed stay
            // cached.
            e.printStackTrace();
        }
    }

    /**
     * Apps under watch by checkConnect, kept across calls so consecutive checks can be counted.
     */
    List<BlockCandidate> candidates = new ArrayList<BlockCandidate>();

    private class BlockCandidate {
        String packageName = "";
        int connectionCount = 0;
        int consecutiveChecks = 0;
    }

    /**
     * Candidates still at four or more connections advance one check and are dropped otherwise.
     * The first to reach four checks is reported and ends the loop. A candidate added with
     * consecutiveChecks 1 is reported on the third later call that still finds four or more
     * sockets.
     */
    public void checkConnect () {
        PackageManager packageManager = context.getPackageManager();
        Map<String, Integer> connectedPackages = countConnectionsByPackage(packageManager);

        boolean anyProtected = false;

        Iterator<BlockCandidate> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            BlockCandidate candidate = iterator.next();
            Integer connectionCount = connectedPackages.get(candidate.packageName);
            if (connectionCount == null || connectionCount < 4) {
                iterator.remove();
            } else {
                candidate.consecutiveChecks++;
                candidate.connectionCount = connectionCount;

                if (candidate.consecutiveChecks >= 4) {
                    try {
                        String appName = "" + packageManager.getApplicationInfo(candidate.packageName, PackageManager.GET_META_DATA).loadLabel(packageManager);
                        de.greenrobot.event.EventBus.getDefault().post(new AppConnectInfo(1, candidate.packageName, appName, candidate.connectionCount));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    anyProtected = true;
                    break;
                }
            }

            // Packages already handled as candidates are taken out of the counts so they are not
            // added again as new candidates.
            if (connectionCount != null) {
                connectedPackages.remove(candidate.packageName);
            }
        }

        // A report clears every candidate; otherwise unlocked, unprotected, non-foreground apps
        // with four or more connections are added as new candidates.
        if (anyProtected) {
            candidates.clear();
        } else {
            AppLockDao appLockDao = new AppLockDao();
            List<OperationLog> lockedAppList = appLockDao.findAllItems();
            Set<String> packageFilter = new HashSet<String>();
            for (OperationLog info : lockedAppList) {
                packageFilter.add(info.getPackageinfo().getPackagsname());
            }

            for (String packageName : connectedPackages.keySet()) {
                if (packageFilter.contains(packageName)) {
                    continue;
                }

                if (FirewallUtils.protectedPackages.contains(packageName)) {
                    continue;
                }

                SmartLockUtils smartLockUtils = new SmartLockUtils();
                // The foreground package is looked up again for each remaining package.
                String topPackageName = smartLockUtils.getTopPackageName(context);
                if (packageName.equals(topPackageName)) {
                    continue;
                }

                Integer connectionCount = connectedPackages.get(packageName);
                if (connectionCount < 4) {
                    continue;
                }

                BlockCandidate candidate = new BlockCandidate();
                candidate.packageName = packageName;
                candidate.consecutiveChecks = 1;
                candidate.connectionCount = connectedPackages.get(packageName);
                candidates.add(candidate);
            }
        }
    }

    /**
     * Counts tcp6 rows in listen or established state per name returned by getNameForUid. Unlike
     * the cache, this uses the raw name, and rows with fewer than 8 columns are skipped. A failure
     * stops the scan and returns the counts gathered so far.
     */
    private Map<String, Integer> countConnectionsByPackage(PackageManager packageManager) {
        Map<String, Integer> connectionCountByPackage = new HashMap<String, Integer>();

        try {
            byte[] tcpRawData = FileUtils.readFile("/proc/net/tcp6");
            Scanner scanner = new Scanner(new String(tcpRawData));

            if (scanner.hasNextLine()) {
                scanner.nextLine(); // removes the header line
            }

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                String[] lineData = line.split("\\s+");

                if (lineData.length <= 7) {
                    continue;
                }

                if (Integer.parseInt(lineData[3], 16) != TCP_LISTEN &&
                        Integer.parseInt(lineData[3], 16) != TCP_ESTABLISHED) {
                    continue;
                }

                String packageName = packageManager.getNameForUid(Integer.parseInt(lineData[7]));
                if (packageName != null) {
                    Integer count = connectionCountByPackage.get(packageName);
                    if (count == null) {
                        connectionCountByPackage.put(packageName, 1);
                    } else {
                        connectionCountByPackage.put(packageName, count + 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectionCountByPackage;
    }

    /**
     * Counts connections in the given state from the last reload's cache, so it returns 0 before
     * any reload or for an unknown package.
     */
    public int getTcpConnections(String packageName, int status) {
        List<TcpConnection> connectionList = tcpConnectionsByPackage.get(packageName);
        int count = 0;
        if (connectionList != null) {
            for (TcpConnection connection : connectionList) {
                if (status == connection.status) {
                    count++;
                }
            }
        }

        // A count above 50 is replaced by a random value from 5 to 14.
        if (count > 50) {
            return (int) (5 + Math.random() * 10);
        }

        return count;
    }
}
