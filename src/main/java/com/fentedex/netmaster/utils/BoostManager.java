/*
 * Builds the list of user apps to offer for a boost: apps that are running or have running
 * services, each with its traffic and TCP connection counts. It then filters and ranks that list
 * for display, and can force stop an app. getBoostAppList is the entry point. It returns nothing
 * within five minutes of lastBoostTime. Otherwise getRunningAppData collects candidates in two
 * passes, first running processes and then running services, and formatList picks, pins and orders
 * the ones to show. formatList also writes the shared statics AppTrafficBean.instanceCount and
 * AppTrafficBean.totalTraffic, which describe the returned list.
 */
package com.fentedex.netmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.support.v4.util.LongSparseArray;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.traffic.TrafficController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton created lazily on the first getInstance call, with no locking.
 */
public class BoostManager {
    private static BoostManager instance;
    // No boost list is offered within five minutes of this time
    public static long         lastBoostTime = 0;

    /**
     * Set to the first signature of the "android" package on each getRunningAppData call. It keeps
     * its previous value (null at first) when that lookup fails.
     */
    private Signature systemSignature;

    private BoostManager() {
    }

    public static BoostManager getInstance() {
        if (null == instance) {
            instance = new BoostManager();
        }
        return instance;
    }

    /**
     * 300000 ms is five minutes: a boost at 12:00 followed by a call at 12:04 returns an empty
     * list. When oTrafficList is non-null, each bean's traffic comes from it by package name
     * instead of from the traffic database.
     */
    public List<AppTrafficBean> getBoostAppList(Context c, ApplicationEx applicationEx, HashMap<String, Long> oTrafficList, boolean showAll) {
        if (System.currentTimeMillis() - lastBoostTime < 300000) {
            return new ArrayList<AppTrafficBean>();
        }
        return formatList(c, getRunningAppData(c, applicationEx, oTrafficList), showAll);
    }

    /**
     * Synchronized because it prunes the application's shared saved-package array and writes
     * systemSignature. The returned list is unsorted and may hold both process and service
     * entries, but never the same package twice.
     */
    public synchronized List<AppTrafficBean> getRunningAppData(Context c, ApplicationEx applicationEx, HashMap<String, Long> oTrafficList) {
        // In seconds, because the saved-array keys are compared against 300, which is five minutes
        // in seconds.
        long currentTime = System.currentTimeMillis() / 1000;
        List<String> pkgNameList = null;
        LongSparseArray<List<String>> array = applicationEx.getSavePkgNameList();

        // Keys at most 300 s old contribute their packages to the skip list, and older keys are
        // collected and removed after the loop. Removing during the loop would shift the positions
        // used by keyAt. Example: at now 1400, key 1250 is kept (150 < 300) and key 1000 is
        // removed.
        ArrayList<Long> temp = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            long key = array.keyAt(i);
            if (currentTime - key < 300) {
                if (pkgNameList == null) {
                    pkgNameList = new ArrayList<>();
                }
                pkgNameList.addAll(array.get(key));
            } else {
                temp.add(key);
            }
        }

        for (Long nKey : temp) {
            array.remove(nKey);
        }

        ActivityManager need_am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = c.getPackageManager();
        List<AppTrafficBean> appTrafficList = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> running_list = need_am.getRunningAppProcesses();
        Set<String> addedNameList = new HashSet<>();
        Map<String, TrafficInfo> trafficMap = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            // If loading fails the map stays empty, and no bean gets traffic from the database.
            NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(ApplicationEx.getInstance(), false);
            trafficMap.putAll(TrafficManager.getInstance(ApplicationEx.getInstance()).getTrafficMap(daoSession));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // hasData becomes true when any traffic entry has a dot count of 60 or more; it is passed
        // on to sumTraffic.
        boolean hasData = false;
        for (String key : trafficMap.keySet()) {
            TrafficInfo trafficInfo = trafficMap.get(key);
            if (trafficInfo.getDotNum() >= 60) {
                hasData = true;
                break;
            }
        }
        // First pass: running processes, each keyed by the first package in its pkgList.
        for (int j = 0; j < running_list.size(); j++) {
            int pid = running_list.get(j).pid;
            String pkgName = running_list.get(j).pkgList[0];
            // Both passes keep only packages for which FirewallUtils.isPackageBoostable returns
            // false.
            if (!FirewallUtils.isPackageBoostable(pkgName)) {
                try {
                    // Packages saved in the last five minutes are skipped, and addedNameList keeps
                    // a package from being added twice across both passes.
                    if (pkgNameList != null && pkgNameList.contains(pkgName))
                        continue;
                    if (addedNameList.contains(pkgName))
                        continue;

                    PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                    if (!SmartLockUtils.isSystemApp(packageInfo)) {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                        // Drops packages whose lowercased name contains "fentedex", input methods,
                        // and the must-ignore list. These checks use the process name here but the
                        // package name in the service pass.
                        if (!pkgName.toLowerCase().contains("fentedex")
                                && !SmartLockUtils.isInputMethodApp(c, running_list.get(j).processName)
                                && !IgnoredSysPkgs.getMustIgnoreSysPkg().contains(running_list.get(j).processName)) {
                            AppTrafficBean bean = new AppTrafficBean();
                            bean.name = pkgName;
                            bean.packageName = pkgName;
                            bean.appName = applicationInfo.loadLabel(pm).toString();
                            // uid receives the process id and position the Linux uid; the service
                            // pass fills them the same way.
                            bean.uid = pid;
                            bean.position = running_list.get(j).uid;
                            bean.icon = applicationInfo.loadIcon(pm);
                            if (null != oTrafficList) {
                                bean.traffic = oTrafficList.get(bean.name);
                                addedNameList.add(bean.name);
                                appTrafficList.add(bean);
                            } else {
                                sumTraffic(bean, trafficMap.get(TrafficController.mobileTotalType.getKey(pkgName)), running_list.get(j).uid, hasData);
                                addedNameList.add(bean.name);
                                appTrafficList.add(bean);
                            }
                        }
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                }
            }
        }

        try {
            // The platform signature is what the service pass compares against to reject apps
            // signed with the platform key.
            systemSignature = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Second pass: running services. TCP connections are reloaded first so the per-package
        // counts read below are current.
        List<ActivityManager.RunningServiceInfo> rs_list = need_am.getRunningServices(Integer.MAX_VALUE);
        TcpConnectionManager.getInstance(c.getApplicationContext()).reloadActiveTcpConnections();
        if (rs_list != null) {
            for (ActivityManager.RunningServiceInfo running_service : rs_list) {
                int pid = running_service.pid;
                String pkgName = running_service.service.getPackageName();
                if (FirewallUtils.isPackageBoostable(pkgName))
                    continue;

                // Traffic is keyed by the mobile-total key of the package, the same key the
                // process pass uses.
                TrafficInfo trafficInfo = trafficMap.get(TrafficController.mobileTotalType.getKey(pkgName));
                if (pkgNameList != null && pkgNameList.contains(pkgName))
                    continue;

                // Filters run in order: system app, own packages, input method, must-ignore list,
                // already added, then platform signature.
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                    if (SmartLockUtils.isSystemApp(packageInfo)) {
                        continue;
                    }
                    if (pkgName.toLowerCase().contains("fentedex")) {
                        continue;
                    }

                    if (SmartLockUtils.isInputMethodApp(c, pkgName)) {
                        continue;
                    }

                    if (IgnoredSysPkgs.getMustIgnoreSysPkg().contains(pkgName)) {
                        continue;
                    }
                    if (addedNameList.contains(pkgName)) {
                        continue;
                    }

                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                    // Apps signed with the platform key are treated as system apps
                    if (null != systemSignature) {
                        PackageInfo systemData = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                        if (systemSignature.equals(systemData.signatures[0])) {
                            continue;
                        }
                    } else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                        continue;
                    }

                    AppTrafficBean bean = new AppTrafficBean();
                    bean.packageName = pkgName;
                    bean.appName = applicationInfo.loadLabel(pm).toString();
                    bean.name = pkgName;
                    bean.uid = pid;
                    bean.position = applicationInfo.uid;

                    // Only beans from the service pass get TCP listen and established counts;
                    // formatList uses their sum to keep low-traffic apps.
                    bean.setTcpListenCount(TcpConnectionManager.getInstance(c.getApplicationContext()).getTcpConnections(pkgName, TcpConnectionManager.TCP_LISTEN));
                    bean.setTcpEstablishedCount(TcpConnectionManager.getInstance(c.getApplicationContext()).getTcpConnections(pkgName, TcpConnectionManager.TCP_ESTABLISHED));

                    bean.icon = applicationInfo.loadIcon(pm);
                    if (null != oTrafficList) {
                        bean.traffic = oTrafficList.get(bean.name);
                        addedNameList.add(bean.name);
                        appTrafficList.add(bean);
                    } else {
                        sumTraffic(bean, trafficInfo, applicationInfo.uid, hasData);
                        addedNameList.add(bean.name);
                        appTrafficList.add(bean);
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                }
            }
        }
        return appTrafficList;
    }

    /**
     * Sorts with AppTrafficBean's own ordering, then picks a mode. With showAll, every bean is
     * kept and instanceCount becomes 3. If the first sorted bean exceeds 5 MB, instanceCount
     * becomes 1 and beans over 5 MB or with any TCP connection are kept. Otherwise the same
     * selection is tried, and it stands with instanceCount 2 only if some over-5 MB bean is a
     * non-whitelisted user app. Failing that, the list is rebuilt from beans with any traffic or
     * TCP connection, and instanceCount becomes 3. An empty or null input returns an empty list.
     */
    public List<AppTrafficBean> formatList(Context c, List<AppTrafficBean> bl, boolean showAll) {
        List<AppTrafficBean> appList = new ArrayList<>();
        if (null != bl && bl.size() > 0) {
            // Whitelisted packages are never pinned.
            HashMap<String, String> whiteListAppIgnorePg = getWhiteListAppIgnorePg();
            Collections.sort(bl);
            if (showAll) {
                AppTrafficBean.instanceCount = 3;
                appList.addAll(bl);
            } else {
                // 5 * 1024 * 1024 is 5,242,880 bytes; a first bean with 6,000,000 bytes takes this
                // branch.
                if (bl.get(0).traffic > 5 * 1024 * 1024) {
                    AppTrafficBean.instanceCount = 1;
                    for (int i = 0; i < bl.size(); i++) {
                        AppTrafficBean bean = bl.get(i);
                        boolean traffic = bean.traffic > 5 * 1024 * 1024;
                        if (traffic || bean.getTcpEstablishedCount() + bean.getTcpListenCount() > 0) {
                            if (!whiteListAppIgnorePg.containsKey(bean.name) && SmartLockUtils.isUserApp(bean.name, c)) {
                                bean.pinned = true;
                            } else {
                                bean.pinned = false;
                            }
                            appList.add(bean);
                        }
                    }
                } else {
                    // Stays true unless an over-5 MB bean is a non-whitelisted user app. Example:
                    // a single 8 MB whitelisted app leaves it true, so the list is rebuilt below.
                    boolean isSystemApp = true;
                    for (int i = 0; i < bl.size(); i++) {
                        AppTrafficBean bean = bl.get(i);
                        if (bean.traffic > 5 * 1024 * 1024) {
                            if (!whiteListAppIgnorePg.containsKey(bean.name) && SmartLockUtils.isUserApp(bean.name, c)) {
                                bean.pinned = true;
                                isSystemApp = false;
                            } else {
                                bean.pinned = false;
                            }
                            appList.add(bean);
                        } else if (bean.getTcpEstablishedCount() + bean.getTcpListenCount() > 0) {
                            appList.add(bean);
                        }

                    }
                    if (appList.size() > 0 && !isSystemApp) {
                        AppTrafficBean.instanceCount = 2;
                    } else {
                        appList.clear();
                        AppTrafficBean.instanceCount = 3;
                        for (AppTrafficBean bean : bl) {
                            boolean traffic = bean.traffic > 0;
                            if (traffic || bean.getTcpEstablishedCount() + bean.getTcpListenCount() > 0) {
                                appList.add(bean);
                            }
                        }
                    }
                }
            }

            // Without showAll at most 15 beans are shown. subList returns a view of the earlier
            // list, not a copy.
            if (appList.size() > 15 && !showAll) {
                appList = appList.subList(0, 15);
            }
            if (appList.size() > 0) {
                // totalTraffic ends as the largest traffic among the shown beans: with beans of 3
                // MB and 7 MB it becomes 7 MB. The pinned flag is also recomputed here for every
                // shown bean, overriding the earlier assignments.
                AppTrafficBean.totalTraffic = 0L;
                for (AppTrafficBean bean : appList) {
                    if (!whiteListAppIgnorePg.containsKey(bean.name) && SmartLockUtils.isUserApp(bean.name, c)) {
                        bean.pinned = true;
                    } else {
                        bean.pinned = false;
                    }
                    if (bean.traffic > AppTrafficBean.totalTraffic) {
                        AppTrafficBean.totalTraffic = bean.traffic;
                    }
                }
            }

            // Sorted again because the fallback and capping steps may have changed which beans
            // remain.
            Collections.sort(appList);
        }
        return appList;
    }

    /**
     * Keys and values are both package names of the locked-app records, so the map acts as a set
     * for containsKey checks.
     */
    public HashMap<String, String> getWhiteListAppIgnorePg() {
        AppLockDao manager = new AppLockDao();
        List<OperationLog> operationLogs = manager.findAllItems();
        HashMap<String, String> hashMap = new HashMap<>();
        for (OperationLog operationLog : operationLogs) {
            String n = operationLog.getPackageinfo().getPackagsname();
            hashMap.put(n, n);
        }
        return hashMap;
    }

    /**
     * Adds the 24 hourly values from dataAsList onto the bean's existing traffic rather than
     * replacing it. A null trafficInfo leaves the traffic unchanged.
     */
    private void sumTraffic(AppTrafficBean bean, TrafficInfo trafficInfo, int uid, boolean hasData) {
        int nNumHour = 24;
        if (trafficInfo == null) {
            return;
        }
        List<Long> list = TrafficInfo.dataAsList(trafficInfo.getHours(), nNumHour);
        for (long l : list) {
            bean.traffic += l;
        }
    }

    /**
     * Tries, in order: restartPackage, the hidden forceStopPackage via reflection, SIGKILL on
     * matching processes, then killBackgroundProcesses. The first exception ends the sequence, so
     * the later steps are skipped, and is only printed.
     */
    public void killapp(Context c, String pkgName) {
        ActivityManager need_am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        Method field = null;
        try {
            need_am.restartPackage(pkgName);
            field = need_am.getClass().getDeclaredMethod("forceStopPackage",
                    String.class);
            field.setAccessible(true);
            field.invoke(need_am, pkgName);
            forceKillProcess(c, pkgName);
            need_am.killBackgroundProcesses(pkgName);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Signals only processes whose name equals the package name exactly, so processes named
     * "pkg:remote" are left alone.
     */
    private void forceKillProcess(Context c, String pckname) {
        ActivityManager need_am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running_list = need_am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : running_list) {
            if (info.processName.equals(pckname)) {
                Process.sendSignal(info.pid, Process.SIGNAL_KILL);
            }
        }
    }
}
