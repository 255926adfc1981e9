/*
 * Keeps a VPN firewall's per-app control rules (NetControlInfo rows) and per-app screen-lock
 * traffic histories (ScreenLockTrafficInfo rows) behind one process-wide singleton. SettingManager
 * flags decide whether the VPN firewall is supported and enabled, and disabling it wipes the rule
 * table and re-seeds it from installed non-system packages. Block counts grow by the number of a
 * package's TCP connections in SYN_SENT state. Background mobile data is sampled in two phases:
 * updateBgdata(1) stores a start value, and any other argument adds the growth since then and
 * rolls each app's dots/hours/days histories. An EventBus event starts a worker thread that marks
 * heavy screen-lock data users as blocked, and most database steps swallow exceptions and return
 * empty or zero results.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetControlInfoDao;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.dao.ScreenLockTrafficInfoDao;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.ScreenLockTrafficInfo;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.eventbus.message.EventAutoAddFirewallProtect;
import com.fentedex.netmaster.eventbus.message.EventFireWallBlockAppsChange;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.service.VpnFirewallService;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

public class FirewallPolicyManager {
    /**
     * Created lazily by getInstance under the class lock, then shared by every caller.
     */
    private static FirewallPolicyManager instance;

    /**
     * Whatever context first reaches getInstance is kept and used by all later calls.
     */
    private Context   context;
    private long      timeoutMs = 10000;
    /**
     * Latest auto-add worker; onEvent checks it so only one scan runs at a time, and cleanUp
     * interrupts it.
     */
    private AutoAddThread autoAddThread;

    /**
     * Registers with the default EventBus so onEvent receives EventAutoAddFirewallProtect; the
     * isRegistered check prevents a second registration.
     */
    private FirewallPolicyManager(Context context) {
        this.context = context;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The context argument only matters on the first call; later calls return the existing
     * instance and ignore it.
     */
    public synchronized static FirewallPolicyManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirewallPolicyManager(context);
        }
        return instance;
    }

    /**
     * A null active network gives false, the same as a network that exists but is not connected.
     */
    public boolean isNetConnected(){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=cm.getActiveNetworkInfo();
        if(networkInfo!=null &&networkInfo.isConnected()){
            return true;
        } else {
            return false;
        }
    }


    /**
     * Only sets the stored flag; isEnableNMVPN still reports false whenever isSuppertNMVPN fails.
     */
    public void enableNMVPN(){
        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        settingInstance.setBoolean("nm_vpnfw_enabled", true);
    }

    /**
     * initDB sets this to true after seeding, and resetDatabase sets it to false before
     * re-seeding.
     */
    public void setInitDB(boolean value){
        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        settingInstance.setBoolean("nm_vpnfw_init_db", value);
    }

    /**
     * Disabling also deletes every rule and re-seeds defaults through resetDatabase, so all
     * per-app choices and counters are lost.
     */
    public void disableNMVPN(){
        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        settingInstance.setBoolean("nm_vpnfw_enabled", false);
        resetDatabase();
    }

    /**
     * Both the support check and the stored flag must hold; the flag defaults to false when never
     * set.
     */
    public boolean isEnableNMVPN(){
        if (isSuppertNMVPN()) {
            SettingManager settingInstance = SettingManager.getSettingInstance(context);
            return settingInstance.getBoolean("nm_vpnfw_enabled", false);
        } else {
            return false;
        }
    }


    /**
     * update block config
     */
    public void updateBlockApps(List<NetControlInfo> fireConfList) {
        // A null or empty list returns without touching the database or posting a change event.
        if (fireConfList == null || fireConfList.size() == 0) {
            return;
        }

        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            if (netMasterDaoSession != null) {
                // All rows are written in one transaction, and a row whose key already exists is
                // replaced wholesale, so callers must pass complete records.
                netMasterDaoSession.getNetControlInfoDao().insertOrReplaceInTx(fireConfList);
                // Posted only after the write succeeds, so listeners reload the block list only
                // when it changed.
                StickyEventMessage.postRemoteAndLoal(new EventFireWallBlockAppsChange(), false);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Each entry opens its own session and is written separately; the change event sits outside
     * the try, so it is posted once per entry even when that entry's write failed or no session
     * was available.
     */
    public void updateBlockApp(Map<String, Integer> apps) {
        if (apps == null) return;
        for (Map.Entry<String, Integer> app : apps.entrySet()){
            try {
                NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
                if (netMasterDaoSession != null) {
                    NetControlInfoDao netControlInfoDao = netMasterDaoSession.getNetControlInfoDao();
                    netControlInfoDao.updateBlockedState(app.getKey(), app.getValue());
                }
            }
            catch (Exception e) {
            }
            StickyEventMessage.postRemoteAndLoal(new EventFireWallBlockAppsChange(), false);
        }
    }

    /**
     * Single-rule version of updateBlockApps: a full-row upsert followed by one change event.
     */
    public void updateBlockApp(NetControlInfo app) {
        if (app == null) {
            return;
        }

        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            if (netMasterDaoSession != null) {
                netMasterDaoSession.getNetControlInfoDao().insertOrReplace(app);
                StickyEventMessage.postRemoteAndLoal(new EventFireWallBlockAppsChange(), false);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns a new list, never null, holding rows whose CONTROLTYPE equals ctl; it stays empty on
     * any failure. getBlockAppAndCount and updateBlockcount pass 1.
     */
    public List<NetControlInfo> getControlList(int ctl){
        List<NetControlInfo> items = new ArrayList<NetControlInfo>();

        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
            if (netMasterDaoSession != null) {
                // The condition is appended to the DAO's select, with ctl bound as a string
                // parameter rather than spliced into the SQL.
                List<NetControlInfo> list = netMasterDaoSession.getNetControlInfoDao().queryRaw(" where CONTROLTYPE = ? ",
                        String.valueOf(ctl));
                items.addAll(list);
            }
        }
        catch (Exception e) {
        }
        return items;
    }

    /**
     * Package names come from the DAO's getBlockedPkgs; a failure yields an empty list.
     */
    public List<String> getBlockedPkgList(){
        List<String> pkglist=new ArrayList<String>();
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
            if (netMasterDaoSession != null) {
                List<String> list = netMasterDaoSession.getNetControlInfoDao().getBlockedPkgs();
                pkglist.addAll(list);
            }
        }
        catch (Exception e) {
        }
        return pkglist;
    }

    /**
     * Selects rows whose lifetime blockcount is above zero, meaning updateBlockcount has counted
     * at least one attempt for that package.
     */
    public List<NetControlInfo> getListBlocked() {
        List<NetControlInfo> netControlInfos=new ArrayList<NetControlInfo>();
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
            if (netMasterDaoSession != null) {
                List<NetControlInfo> list = netMasterDaoSession.getNetControlInfoDao().queryRaw(" where blockcount > ? ",
                        String.valueOf(0));
                netControlInfos.addAll(list);
            }
        }
        catch (Exception e) {
        }
        return netControlInfos;
    }

    /**
     * Maps package name to pre_blockcount for type-1 rules with a positive count. For example,
     * rows with counts 3 and 0 give a one-entry map, and a repeated package name keeps its last
     * row.
     */
    public Map<String, Integer> getBlockAppAndCount() {
        List<NetControlInfo> blockedApps = getControlList(1);
        Map<String, Integer> blockList = new HashMap<>();
        for (NetControlInfo app : blockedApps){
            if (app != null && app.getPre_blockcount() > 0) {
                blockList.put(app.getPkgname(), app.getPre_blockcount());
            }
        }

        return blockList;
    }

    /**
     * Takes the rows from getAllList and reports bg_mobile_data_end, the background mobile bytes
     * accumulated since the last clearLastCountAndData; zero entries are left out.
     */
    public Map<String, Long> getAppData(){
        List<NetControlInfo> netControlInfoList = getAllList();
        Map<String, Long> appMap = new HashMap<>();
        for (NetControlInfo app : netControlInfoList){
            if (app != null && app.getBg_mobile_data_end() > 0) {
                appMap.put(app.getPkgname(), app.getBg_mobile_data_end());
            }
        }

        return appMap;
    }

    /**
     * Returns zero both for an empty table and for an unavailable session or failed query, so
     * callers cannot tell those cases apart.
     */
    public long dataCount(){
        long tcount = 0;
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
            if (netMasterDaoSession != null) {
                tcount = netMasterDaoSession.getNetControlInfoDao().count();
            }
        }
        catch (Exception e) {
        }
        return tcount;
    }

    /**
     * Rows come from the DAO's getAllByPaging(50), copied into a new list that stays empty on
     * failure.
     */
    public List<NetControlInfo> getAllList() {
        List<NetControlInfo> netControlInfoList = new ArrayList<NetControlInfo>();

        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
            if (netMasterDaoSession != null) {
                netControlInfoList.addAll(netMasterDaoSession.getNetControlInfoDao().getAllByPaging(50));
            }
        }
        catch (Exception e) {
        }

        return netControlInfoList;
    }

    /**
     * Adds each type-1 package's SYN_SENT connection count to both counters. For example,
     * blockcount 10, pre_blockcount 2 and 3 pending connections become 13 and 5.
     */
    public void updateBlockcount() {
        try {
            List<NetControlInfo> netControlInfoList = getControlList(1);
            int blistsize = netControlInfoList.size();

            // With no type-1 rules, the connection table is not reloaded and nothing is written.
            if (blistsize <= 0) return;

            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            if (netMasterDaoSession != null) {
                TcpConnectionManager tcpMonitor = TcpConnectionManager.getInstance(context);
                // The reload happens once before the loop, so every package is counted against the
                // same connection snapshot.
                tcpMonitor.reloadActiveTcpConnections();

                NetControlInfoDao netControlInfoDao= netMasterDaoSession.getNetControlInfoDao();

                for (NetControlInfo app : netControlInfoList) {
                    if (app != null) {
                        int blocked=tcpMonitor.getTcpConnections(app.getPkgname(),TcpConnectionManager.TCP_SYN_SENT);
                        int totalBlocked=app.getBlockcount();
                        int lastBlocked=app.getPre_blockcount();
                        app.setPre_blockcount(lastBlocked+blocked);
                        app.setBlockcount(totalBlocked+blocked);
                    }
                }

                // One transaction writes all increments back; an exception anywhere earlier
                // discards every increment from this pass.
                netControlInfoDao.insertOrReplaceInTx(netControlInfoList);
            }

        }
        catch (Exception e) {
        }
    }

    /**
     * With data == 1, each rule's current background mobile total is stored as
     * bg_mobile_data_start. Any other value closes the period: growth since the start is added to
     * the totals and recorded in the screen-lock histories.
     */
    public void updateBgdata(int data) {
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            List<NetControlInfo> netControlInfoList;
            if (netMasterDaoSession != null) {
                NetControlInfoDao netControlInfoDao = netMasterDaoSession.getNetControlInfoDao();
                netControlInfoList = netControlInfoDao.getAllByPaging(50);

                ScreenLockTrafficInfoDao screenLockTrafficInfoDao = netMasterDaoSession.getScreenLockTrafficInfoDao();
                List<ScreenLockTrafficInfo> applicationDataList = screenLockTrafficInfoDao.getAllByPaging(50);

                // recordTraffic looks entries up in this map by package name followed by the data
                // type, and edits the matching objects in place.
                Map<String, ScreenLockTrafficInfo> applicationDataMap = ScreenLockTrafficInfo.listAsMap(applicationDataList);

                if (netControlInfoList != null && netControlInfoList.size() > 0) {
                    for (NetControlInfo rule : netControlInfoList) {

                        if(rule!=null){

                            // Current cumulative background mobile bytes for the package, as
                            // reported by TrafficManager.
                            long total = TrafficManager.getInstance(context).getBgMobile(rule.getPkgname());
                            if (data==1){
                                rule.setBg_mobile_data_start(total);
                            }else{
                                long preData=rule.getBg_mobile_data_end();
                                long totalData=rule.getBg_mobile_data_total();
                                long startData=rule.getBg_mobile_data_start();
                                // A start of zero or less means none was recorded, so the current
                                // total is used and this period adds nothing.
                                startData=startData>0?startData:total;
                                long addData;
                                // Only positive growth is added. For example, start 5000 and total
                                // 8000 add 3000 to both bg_mobile_data_total and
                                // bg_mobile_data_end, while a total of 4000 adds 0.
                                if ((total-startData)>0){
                                    addData= total-startData;
                                    rule.setBg_mobile_data_total(totalData+addData);
                                    rule.setBg_mobile_data_end(preData+addData);
                                }else{
                                    rule.setBg_mobile_data_total(totalData+0);
                                    rule.setBg_mobile_data_end(preData+0);
                                }
                                // Each dimension reads its value from the just-updated rule.
                                // Existing history rows are edited in memory, and missing ones are
                                // inserted at once by createTrafficRecord.
                                for (ScreenLockTrafficInfo.TrafficDimension trafficDimension : ScreenLockTrafficInfo.DIMENSIONS) {
                                    recordTraffic(
                                            screenLockTrafficInfoDao,
                                            applicationDataMap,
                                            rule.getPkgname(),
                                            trafficDimension.getType(),
                                            trafficDimension.getValue(rule)
                                    );
                                }
                                // Runs once per rule and rewrites every loaded history row each
                                // time, which persists the in-place edits recordTraffic made.
                                screenLockTrafficInfoDao.updateInTx(applicationDataList);
                            }
                        }
                    }
                }
                // Saves the start values or accumulated totals for all rules in one transaction;
                // this runs in both phases.
                netControlInfoDao.insertOrReplaceInTx(netControlInfoList);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A TrafficManager failure returns 0, which looks the same as a genuine zero.
     */
    public long getBgMobileData(String packageName) {
        try {
            return TrafficManager.getInstance(context).getBgMobile(packageName);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Zeroes only the per-period counters (pre_blockcount and bg_mobile_data_end) that
     * getBlockAppAndCount and getAppData report; lifetime blockcount and bg_mobile_data_total are
     * kept.
     */
    public void clearLastCountAndData(){
        List<NetControlInfo> items = getAllList();
        int blistsize = items.size();

        try {
            if (blistsize > 0) {
                NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
                if (netMasterDaoSession != null) {
                    NetControlInfoDao netControlInfoDao=netMasterDaoSession.getNetControlInfoDao();
                    for (NetControlInfo app : items) {
                        if (app != null) {
                            app.setPre_blockcount(0);
                            app.setBg_mobile_data_end(0);
                        }
                    }
                    netControlInfoDao.insertOrReplaceInTx(items);
                }

            }
        } catch (Exception e){
        }
    }

    /**
     * Seeds only when the table is empty, so existing rules survive, and each seeded package gets
     * control type 0. The method is synchronized on the instance so two callers cannot both see an
     * empty table and seed it twice.
     */
    public synchronized void initDB() {
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            if (netMasterDaoSession != null) {
                NetControlInfoDao netControlInfoDao = netMasterDaoSession.getNetControlInfoDao();

                if (netControlInfoDao.count() == 0) {
                    Set<String> fireWallPackages = getPkgByPM();
                    List<NetControlInfo> ncInfos = new ArrayList<>();
                    for (String pkg : fireWallPackages) {
                        NetControlInfo fireConfig = new NetControlInfo();
                        fireConfig.setControltype(0);
                        fireConfig.setPkgname(pkg);
                        ncInfos.add(fireConfig);
                    }
                    netControlInfoDao.insertOrReplaceInTx(ncInfos);
                }

                LogUtils.d("nmlogs", "initDB success.");
                // The flag is set whenever a session was obtained, including when the table was
                // already populated and nothing was seeded.
                setInitDB(true);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes every rule and clears the init flag, then always calls initDB, even if the deletion
     * threw, so the table is re-seeded from installed packages.
     */
    private void resetDatabase() {
        try {
            NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, true);
            if (netMasterDaoSession != null) {
                NetControlInfoDao netControlInfoDao=netMasterDaoSession.getNetControlInfoDao();
                netControlInfoDao.deleteAll();
                setInitDB(false);
            }

        }
        catch (Exception e) {
        }
        initDB();
    }



    /**
     * Requires API level 21 or higher, a SIM reported as normal by NetworkUtils, and the
     * nm_vpn_support setting, which defaults to true.
     */
    public boolean isSuppertNMVPN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SettingManager settingInstance = SettingManager.getSettingInstance(context);
            boolean simNormal = NetworkUtils.isSimNormal(context);
            // vpn_support already includes simNormal, so the next test amounts to both conditions
            // holding.
            boolean vpn_support=simNormal && settingInstance.getBoolean("nm_vpn_support", true);
            if (simNormal && vpn_support) {
                return true;
            }
            return false;
        }else {
            return false;
        }
    }

    /**
     * Returns the app's label, or an empty string for an empty name, an unknown package or any
     * failure.
     */
    public String getAppNameByPkg(String packageName) {
        PackageManager pManager;
        String appname = "";
        if (!TextUtils.isEmpty(packageName)) {
            try {
                pManager = context.getPackageManager();
                ApplicationInfo applicationInfo = pManager.getApplicationInfo(packageName, 0);
                if (applicationInfo != null){
                    appname = String.valueOf(applicationInfo.loadLabel(pManager));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return appname;
    }

    /**
     * Collects installed packages, leaving out those in FirewallUtils.firewallWhitelist and those
     * flagged as system apps. The set drops duplicates, and a package whose info throws is
     * skipped.
     */
    public Set<String> getPkgByPM() {
        Set<String> pkgsSet = new HashSet<>();
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> packages = pManager.getInstalledPackages(0);
        for (int n = 0; n < packages.size(); n++) {
            try {
                PackageInfo packageInfo = packages.get(n);
                String packageName = packageInfo.packageName;

                if (!FirewallUtils.firewallWhitelist.contains(packageName)){
                    // The masked value is either 0 or the positive FLAG_SYSTEM bit, so a result of
                    // 0 or less means the app is not a system app.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        pkgsSet.add(packageName);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return pkgsSet;
    }

    /**
     * Stores today's local day number, which isAccessVpnToday compares against.
     */
    public void updateVpnAccessDay(){
        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        settingInstance.setInt("vpn_access_day", NumberFormatUtils.getTodayDayInYearLocal());
    }

    /**
     * Only the day numbers are compared; the default -1 stands for no recorded day.
     */
    public boolean isAccessVpnToday(){
        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        int nowDay=NumberFormatUtils.getTodayDayInYearLocal();
        int preDay=settingInstance.getInt("vpn_access_day", -1);
        if (preDay==nowDay){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks apps whose screen-lock data exceeds the configured limit, marks them as control type
     * 1, saves them and returns them. It returns an empty list when the VPN firewall is not
     * enabled.
     */
    public List<NetControlInfo> getAutoAddFirewallProtectList(){
        List<NetControlInfo> protectList = new ArrayList<NetControlInfo>();

        if (!isEnableNMVPN())  return protectList;

        SettingManager settingInstance = SettingManager.getSettingInstance(context);
        // The limit defaults to 819200, which is 800 × 1024.
        long limitSize=settingInstance.getLong("lock_app_data_size",819200L);

        NetMasterDaoSession netMasterDaoSession = DaoSessionFactory.createDaoSession(context, false);
        if (netMasterDaoSession != null) {
            //ScreenLock App
            NetControlInfoDao netControlInfoDao = netMasterDaoSession.getNetControlInfoDao();
            ScreenLockTrafficInfoDao screenLockTrafficInfoDao=netMasterDaoSession.getScreenLockTrafficInfoDao();

            QueryBuilder<NetControlInfo> queryAppBuiler = netControlInfoDao.queryBuilder();
            // Rules that already have control type 1 or 2 are gathered so the loop below skips
            // those packages.
            List<NetControlInfo> ctlApps = queryAppBuiler.where(queryAppBuiler.or(NetControlInfoDao.Properties.controltype.eq(1),
                    NetControlInfoDao.Properties.controltype.eq(2)))
                    .build().list();

            Map<String, NetControlInfo> map = NetControlInfo.listAsMap(ctlApps);

            QueryBuilder<ScreenLockTrafficInfo> query_s = screenLockTrafficInfoDao.queryBuilder();
            // Only history rows with dataType 1 are considered.
            List<ScreenLockTrafficInfo> screenLockInfos = query_s.where(ScreenLockTrafficInfoDao.Properties.dataType.eq(1)).build().list();

            if (screenLockInfos != null) {
                for (int i = 0; i < screenLockInfos.size(); i++) {
                    // Because the package is absent from the map, the lookup just below finds
                    // nothing and a fresh rule carrying only the package name is built.
                    if (!map.containsKey(screenLockInfos.get(i).getPname())) {

                        NetControlInfo appInfo= map.get(screenLockInfos.get(i).getPname());
                        if (appInfo==null){
                            appInfo=new NetControlInfo();
                            appInfo.setPkgname(screenLockInfos.get(i).getPname());
                        }

                        // The value is derived from the 24-slot hours history by
                        // ScreenLockTrafficInfo.DataAsLong and compared against limitSize.
                        appInfo.hoursTotal = ScreenLockTrafficInfo.DataAsLong(screenLockInfos.get(i).getHours(), 24);
                        // A candidate must exceed the limit, count as a user app for
                        // SmartLockUtils, and not already be in the firewall per FirewallUtils.
                        if (appInfo.hoursTotal > limitSize && SmartLockUtils.isUserApp(appInfo.getPkgname(), context, true)
                                && !FirewallUtils.isPackageInFirewall(appInfo.getPkgname())) {
                            appInfo.setControltype(1);
                            protectList.add(appInfo);
                        }
                    }
                }
            }
        }

        // Persists the chosen rules and posts one change event; an empty list does nothing.
        updateBlockApps(protectList);

        return protectList;
    }


    /**
     * Rolls one package and data type's history forward by the growth since the previous sample.
     * Changes are made in memory only, and updateBgdata persists them with updateInTx.
     */
    private void recordTraffic(
            ScreenLockTrafficInfoDao screenLockTrafficInfoDao, Map<String, ScreenLockTrafficInfo> applicationDataMap,
            String pkgName, int dataType, long dimensionValue
    ) {
        Calendar curCalendar = new GregorianCalendar();
        curCalendar.setTime(new Date());

        // With no record yet, a new one is created that only sets the baseline, and this sample
        // adds no traffic.
        ScreenLockTrafficInfo applicationData = applicationDataMap.get(pkgName + dataType);
        if (applicationData == null) {
            createTrafficRecord(screenLockTrafficInfoDao, pkgName, dataType, dimensionValue);
            return;
        }

        // Growth since the last sample is clamped to 0 when the counter went down.
        long delta = dimensionValue - applicationData.getPreValue();
        if (delta < 0) {
            delta = 0;
        }

        Calendar preCalendar = new GregorianCalendar();
        preCalendar.setTimeInMillis(applicationData.getPreTime());

        List<Long> dots = TrafficInfo.dataAsList(applicationData.getDots(), 60);
        // number of dot intervals elapsed since the last record, rounded to the nearest one
        int dotSpaceMin = (int) ((curCalendar.getTimeInMillis() - applicationData.getPreTime() + 30000) / ApplicationEx.getInstance().dotInterval);
        // Capping the shift at 60, the slot count asked of dataAsList, means a long gap clears the
        // window only once. For example, if dotInterval were 60000 ms, 90 s elapsed gives (90000 +
        // 30000) / 60000 = 2: two oldest slots are dropped, and 0 then delta are appended. With no
        // elapsed interval, delta is not added to dots at all.
        if (dotSpaceMin > 60) {
            dotSpaceMin = 60;
        }
        for (int i = 0; i < dotSpaceMin; i++) {
            dots.remove(0);
            dots.add(i == dotSpaceMin - 1 ? delta : 0L);
        }
        applicationData.setDots(ScreenLockTrafficInfo.listAsData(dots));

        List<Long> hours = ScreenLockTrafficInfo.dataAsList(applicationData.getHours(), 24);
        // A change of calendar day sums the previous day's 24 hourly buckets into dayTotal and
        // resets the hours to zero.
        if (curCalendar.get(Calendar.DAY_OF_YEAR) != preCalendar.get(Calendar.DAY_OF_YEAR)) {
            long dayTotal = 0;
            for (long hour : hours) {
                dayTotal += hour;
            }
            hours.clear();
            for (int i = 0; i < 24; i++) {
                hours.add(0L);
            }

            List<Long> days = ScreenLockTrafficInfo.dataAsList(applicationData.getDays(), 31);
            int diffDays = DateUtils.diffDays(preCalendar.getTimeInMillis(), curCalendar.getTimeInMillis());
            // Shifts the 31-day window by the number of days elapsed. The first appended slot gets
            // the previous day's total and later ones get 0; for example, a gap of 3 days appends
            // dayTotal, 0, 0.
            for (int i = 0; i < diffDays; i++) {
                days.remove(0);
                days.add(i == 0 ? dayTotal : 0);
            }
            applicationData.setDays(ScreenLockTrafficInfo.listAsData(days));
        }

        int curHour = curCalendar.get(Calendar.HOUR_OF_DAY);
        // Adds this sample's growth to the current hour's bucket, so an hour accumulates every
        // sample taken in it.
        hours.set(curHour, delta + hours.get(curHour));
        applicationData.setHours(ScreenLockTrafficInfo.listAsData(hours));

        applicationData.setDotNum(applicationData.getDotNum() + 1);
        // The time and raw value become the baseline for the next delta and for the next interval
        // count.
        applicationData.setPreTime(curCalendar.getTimeInMillis());
        applicationData.setPreValue(dimensionValue);
        applicationData.setDataType(dataType);
    }

    /**
     * Starts a record with the current time and value as the baseline, a zero dot count, and empty
     * series of 60, 24 and 31 slots. It is inserted immediately, and a failure is only printed.
     */
    private void createTrafficRecord(ScreenLockTrafficInfoDao screenLockTrafficInfoDao, String pkgName, int dataType, long dimensionValue) {
        try {
            ScreenLockTrafficInfo applicationData = new ScreenLockTrafficInfo();
            applicationData.setPname(pkgName);
            applicationData.setDataType(dataType);
            applicationData.setPreTime(System.currentTimeMillis());
            applicationData.setPreValue(dimensionValue);
            applicationData.setDotNum(0);
            applicationData.setDots(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 60)));
            applicationData.setHours(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 24)));
            applicationData.setDays(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 31)));

            screenLockTrafficInfoDao.insertOrReplace(applicationData);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a new scan only when no worker exists or the last one has finished, so events
     * arriving during a scan are dropped.
     */
    public void onEvent(EventAutoAddFirewallProtect event){
        if ((autoAddThread==null)||(!autoAddThread.isAlive())){
            autoAddThread = new AutoAddThread();
            autoAddThread.start();
        }
    }

    /**
     * Runs the auto-add scan off the posting thread. The scan does not check the interrupt flag,
     * so cleanUp's interrupt does not cut short database work already under way.
     */
    class AutoAddThread extends Thread{

        @Override
        public void run() {
           getAutoAddFirewallProtectList();
        }
    }

    /**
     * Interrupts the worker and unregisters from EventBus. The singleton itself stays in place, so
     * later getInstance calls return this instance, which no longer receives events.
     */
    public void cleanUp(){
        if (autoAddThread != null && autoAddThread.isAlive()) {
            autoAddThread.interrupt();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Starts VpnFirewallService through the passed context only when the firewall is supported,
     * enabled and a mobile connection is reported. It then calls updateBgdata(1) to open a new
     * background-data period.
     */
    public void startVpnService(Context context,boolean isMobileConnect){
        boolean isSupport=isSuppertNMVPN();
        boolean isGetConfig=isEnableNMVPN();
        if (isSupport && isGetConfig && isMobileConnect){
            Intent intent = new Intent(context,VpnFirewallService.class);
            context.startService(intent);
            updateBgdata(1);

            LogUtils.d("nmlogs","startvpn on net change and mobile on thread. ");
        }
    }
}
