/*
 * Shows live network throughput for the device and for the three running apps with the most
 * traffic, along with controls that switch network protection on and off and a native ad in the
 * list footer. onCreate wires up the views, state and listeners. onResume starts a
 * SpeedRefreshThread that runs while the activity stays resumed: about every two seconds it
 * samples per-uid byte counters for allApps, sorts the results and calls refreshAppList to rebuild
 * allApps when the set of running processes and services changes. Each pass is posted to the
 * main-thread handler, which replaces topApps, adjusts the top entry against device-wide counters
 * in updateTopSpeeds and refreshes the list. The sampling loop and refreshAppList both hold the
 * activity's monitor while touching allApps.
 */
package com.fentedex.netmaster.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.NetworkSpeedAdapter;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.AppTrafficInfo;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.dialog.NetworkAppDialog;
import com.fentedex.netmaster.dialog.SettingGuildDialog;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventNetworkProtectingChanged;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.BottomToast;
import com.fentedex.netmaster.view.RedTipTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkSpeedActivity extends BaseActivity implements View.OnClickListener, NetworkAppDialog.OnIgnoreButtonClickListener {
    private ListView listView;
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private Handler handler;
    /**
     * Sum of running processes and services counted at the last rebuild; refreshAppList rebuilds
     * allApps only when this sum changes or when forced.
     */
    private int runningTaskCount;
    /**
     * Holds up to three entries backed by listAdapter; in the shown code it is read and replaced
     * only on the main thread.
     */
    private List<AppTrafficInfo> topApps;
    /**
     * Installed, non-excluded packages that have a matching running process or service, each with
     * its last byte-counter snapshot; guarded by the activity's monitor.
     */
    private List<AppTrafficInfo> allApps;
    private TextView downloadSpeedText, uploadSpeedText, downloadUnitText, uploadUnitText;
    private NetworkSpeedAdapter listAdapter;
    /**
     * Read from the "support" setting (default true) and passed to every FileSizeUtils counter
     * read.
     */
    private boolean trafficSupported;
    private View downloadIcon, uploadIcon;
    /**
     * lastSpeedTime, lastRxTotal and lastTxTotal hold the device-wide snapshot from the previous
     * updateTopSpeeds; the two totals sum the per-app speeds of the current sampling pass and are
     * reset to zero after each use.
     */
    private long lastSpeedTime, lastRxTotal, lastTxTotal, totalDownSpeed, totalUpSpeed;
    private TextView networkNameText;
    private WifiManager wifiManager;
    private View sizeChangeLayout;
    /**
     * Replaced in initData2 by a formatted zero-byte string before any speed is formatted, because
     * onCreate runs before the refresh thread starts.
     */
    private String byteSuffix = "0";
    private TextView protectButtonText;
    private LinearLayout openProtectLayout;
    private RedTipTextView cleanHistoryView;
    private LinearLayout cleanHistoryLayout;
    private TextView closeProtectButton;
    private ProgressBar progressBar;
    /**
     * Recreated only by startRefreshThread; its loop ends on its own once resumed becomes false.
     */
    private SpeedRefreshThread refreshThread;
    private SettingGuildDialog protectDialog;
    private View footerView;
    private LinearLayout adContainer;
    private NetworkAppDialog ignoreDialog;
    private TextView gettingSpeedText,stateText;
    private List<PackageInfo> installedPackages;
    /**
     * Written in onResume and onPause on the main thread and read by the refresh thread as its
     * loop condition.
     */
    private boolean resumed = false;
    private NativeAdLoader2 adHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_speed);

        // Records when this screen was entered, under the "networkProtectEntryTime" setting.
        SettingManager.getSettingInstance(NetworkSpeedActivity.this).setLong("networkProtectEntryTime",System.currentTimeMillis());

        StatusBarUtils.translucentStatusBar(this);
        // initLanguage must run first, because initData2 updates the footer views and stateText
        // that it looks up, and initAd needs footerView.
        initLanguage();
        initHandler();
        initData2();
        stateText.setVisibility(View.VISIBLE);
        initListeners();
        initAd();

        registerEvent(false);

        StickyEventMessage.postRemote(new EventTrafficReports(false), true);

        // The sticky event supplies the connection type that is current at creation; later changes
        // arrive through onEventMainThread.
        EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if(event!=null) {
            networkNameText.setText(NetworkUtils.setNetworkState(this,event.type,event.typeName));
        }

        ActivityLauncher.showSplash(getIntent(), NetworkSpeedActivity.this);
    }

    private void initLanguage() {

        // Header views come from the activity layout. The footer views are looked up in the
        // separately inflated footerView, which the refresh thread attaches to the list only after
        // the first non-empty result.
        packageManager = getPackageManager();
        sizeChangeLayout = findViewById(R.id.sizeChangeLinearLayout);
        wifiManager = (WifiManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);

        networkNameText = (TextView) findViewById(R.id.network_name);
        downloadSpeedText = (TextView) findViewById(R.id.network_speed_num);
        uploadSpeedText = (TextView) findViewById(R.id.network_upload_speed_num);
        downloadUnitText = (TextView) findViewById(R.id.network_speed_company);
        uploadUnitText = (TextView) findViewById(R.id.network_upload_speed_company);
        listView = (ListView) findViewById(R.id.listview);

        footerView = LayoutInflater.from(NetworkSpeedActivity.this).inflate(R.layout.network_speed_footer_view, null);
        stateText = (TextView)findViewById(R.id.state_text);
        protectButtonText = (TextView) footerView.findViewById(R.id.btn_open_protable);
        openProtectLayout = (LinearLayout) footerView.findViewById(R.id.btn_open_protable_layout);
        progressBar = (ProgressBar) footerView.findViewById(R.id.title_progressBar);
        cleanHistoryView = (RedTipTextView) footerView.findViewById(R.id.view_clean_history);
        cleanHistoryLayout = (LinearLayout) footerView.findViewById(R.id.view_clean_history_layout);
        closeProtectButton = (TextView) footerView.findViewById(R.id.colose_protect);

        gettingSpeedText = (TextView) findViewById(R.id.getting_speed);
        downloadIcon = findViewById(R.id.img_download);
        uploadIcon = findViewById(R.id.img_upload);
        adContainer = (LinearLayout)footerView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Sampling restarts on every resume because the thread stops once onPause clears resumed.
        startRefreshThread();
        adHelper.refreshAd();
        FlurryAgent.logEvent("实时网速页面");
        if (isEnterToolsbar()) {
            FlurryAgent.logEvent("实时网速页面--工具栏");
        }
        adHelper.showButtonFlashAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports how long the screen was visible, using resumeTime from the base class.
        StatsReporter.statisticsStayTime("NetworkSpeedActivity", resumeTime);
        // Clearing this flag ends the refresh loop at its next condition check, after the current
        // sleep.
        resumed = false;
        adHelper.stopButtonFlashAnimation();
    }

    private void initHandler() {
        handler = new Handler();
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened from the toolbar or smart lock, the main screen is launched
        // before this one finishes.
        if ((isEnterToolsbar()) || isEnterSmartLock()) {
            ActivityLauncher.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Empty override that does not call super, so no view state is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    private void initData2() {

        trafficSupported = SettingManager.getSettingInstance(this).getBoolean("support", true);
        byteSuffix = getResources().getString(R.string.fileSizeSuffix,
                NumberFormatUtils.formatNumber(NetworkSpeedActivity.this, 0.0f),
                getString(R.string.byteShort));
        topApps = new ArrayList<>();
        allApps = new ArrayList<>();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        listAdapter = new NetworkSpeedAdapter(NetworkSpeedActivity.this, topApps);
        boolean networkProtect = SmartLockUtils.isNetworkProtectEnabled(this);
        // Shows the settled state, 0 if protection is already on and 2 if it is off; the transient
        // states 1 and 3 come only from setProtecting.
        updateProtectState(networkProtect?0:2);
        updateStateText(networkProtect);
    }

    private void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows at or past topApps.size() belong to the footer, so only real app rows open
                // the dialog.
                if (position < topApps.size()) {
                    // One dialog is created and reused: on later taps it is dismissed if open,
                    // rebound to the tapped app and shown again.
                    if (ignoreDialog == null) {
                        ignoreDialog = new NetworkAppDialog(NetworkSpeedActivity.this, topApps.get(position));
                        ignoreDialog.setIgnoreButtonClickListener(NetworkSpeedActivity.this);
                        ignoreDialog.show();
                    } else {
                        if (ignoreDialog.isShowing())
                            ignoreDialog.dismiss();
                        ignoreDialog.initData(topApps.get(position));
                        ignoreDialog.show();
                    }
                }
            }

        });
        openProtectLayout.setOnClickListener(this);
        cleanHistoryView.setOnClickListener(this);
        findViewById(R.id.battery_saver_titleimg_add).setOnClickListener(this);
        closeProtectButton.setOnClickListener(this);

        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkSpeedActivity.this.onBackPressed();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battery_saver_titleimg_add:
                ActivityLauncher.toAppIgnoreList(this, 100);
                break;
            case R.id.btn_open_protable_layout:
                Map<String, String> maps = new HashMap<String, String>();
                // On API 21+, the analytics event records the manufacturer and whether the device
                // has a usage-access settings screen.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (SmartLockUtils.hasUsageAccessSetting(this))
                        maps.put("Support the manufacturer", Build.MANUFACTURER);
                    else
                        maps.put("Does not support the manufacturer", Build.MANUFACTURER);
                }
                FlurryAgent.logEvent("实时网速--点击打开保护按钮", maps);

                // Protection turns on at once when usage-stats permission is granted, or when an
                // API 21+ device has no usage-access screen to send the user to; otherwise the
                // guide dialog, created once, offers to open that screen.
                if (SmartLockUtils.isUsageStatsPermissionGranted(NetworkSpeedActivity.this)
                        || (Build.VERSION.SDK_INT >= 21 && !SmartLockUtils.hasUsageAccessSetting(this))) {
                    if(Build.VERSION.SDK_INT>=21){
                        FlurryAgent.logEvent("实时网速--已授权");
                    }
                    setProtecting(true);
                }else{
                    if(protectDialog==null){
                        protectDialog = new SettingGuildDialog(NetworkSpeedActivity.this);
                        protectDialog.setListener(new SettingGuildDialog.GuildListener() {
                            @Override
                            public void opensystemsting() {
                                openUsageAccessSettings();
                            }
                        });
                        protectDialog.show();
                    }else{
                        protectDialog.show();
                    }
                }
                break;
            case R.id.view_clean_history:
                FlurryAgent.logEvent("实时网速--点击查看历史按钮");
                ActivityLauncher.toCleanHistory(this);
                break;
            case R.id.colose_protect:
                // Broadcasts the protect-off change before the local state is switched off.
                Intent intent = new Intent("action_protect_change");
                intent.putExtra("protectChange", false);
                sendBroadcast(intent);

                FlurryAgent.logEvent("实时网速--点击关闭保护按钮");
                setProtecting(false);
                break;
        }
    }

    /**
     * Saves the new status, shows the transient state (1 for opening, 3 for closing), then posts
     * the settled state (0 or 2) after a delay. For example, setProtecting(false) shows 3
     * immediately and 2 after 500 ms, while true shows 1 and then 0 after 1000 ms.
     */
    private void setProtecting(final boolean protecting){
        SmartLockUtils.setNetworkProtectStatus(this,protecting);
        updateProtectState(protecting?1:3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProtectState(protecting?0:2);
            }
        },protecting?1000:500);

        // Notifies both remote and local listeners of the new protection status.
        StickyEventMessage.postRemoteAndLoal(new EventNetworkProtectingChanged(protecting), false);
    }

    private void startRefreshThread() {
        // Only one sampler runs at a time. If the previous thread is still alive, for example
        // sleeping after a quick pause and resume, it is kept and sees resumed as true again.
        if (refreshThread == null || (!refreshThread.isAlive())) {
            refreshThread = new SpeedRefreshThread();
            refreshThread.start();
        }
    }


    @Override
    public void onIgnoreButtonClick() {
        refreshAppList(true);
    }

    long lastTcpReloadTime = 0L;
    /**
     * Synchronized on the activity, the same lock the refresh loop holds while iterating allApps,
     * so a rebuild never overlaps a sampling pass.
     */
    private synchronized void refreshAppList(boolean force) {
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        List<ActivityManager.RunningServiceInfo> serviceInfoList = activityManager.getRunningServices(500);

        // force skips the change check. Otherwise both lists must be non-null and their combined
        // size must differ from the stored count; for example, 40 processes plus 60 services gives
        // 100, which against a stored 98 triggers a rebuild.
        if (force || (
                procList != null && serviceInfoList != null
                        && procList.size() + serviceInfoList.size() != runningTaskCount)) {

            long curTime = System.currentTimeMillis();
            // Reloads the TCP connection table at most once every 10 seconds, however often
            // rebuilds happen.
            if (curTime - lastTcpReloadTime > 10000) {
                TcpConnectionManager.getInstance(getApplicationContext()).reloadActiveTcpConnections();
                lastTcpReloadTime = curTime;
            }
            synchronized (NetworkSpeedActivity.class) {
                try {
                    // If listing installed packages throws, the method returns early and leaves
                    // allApps and runningTaskCount as they were.
                    installedPackages = packageManager.getInstalledPackages(0);
                } catch (Exception e) {

                    return;
                }

            }
            // The ignore list is read once and used both to re-flag the rows already on screen and
            // to flag the new entries.
            final Map<String, String> ignoredPackages = getIgnoredPackages();
            // Re-flags the displayed topApps on the main thread, so an ignore-list change shows
            // right away, before the next sampling pass.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(int  i= 0;i<topApps.size();i++){
                        AppTrafficInfo appInfo = topApps.get(i);
                        if(ignoredPackages.containsKey(appInfo.getpName())){
                            appInfo.setIgnoreApp(true);
                        }else{
                            appInfo.setIgnoreApp(false);
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });

            // The new count is stored only after a rebuild starts, so an unchanged count prevents
            // repeated rebuilds.
            runningTaskCount = procList.size() + serviceInfoList.size();
            allApps.clear();
            // Keys are process names and service package names. A package is kept only if its
            // package name exactly equals one of these keys.
            Map<String, Object> procMap = new HashMap<>();
            for (int i = 0; i < procList.size(); i++) {
                procMap.put(procList.get(i).processName, procList.get(i));
            }
            for (int i = 0; i < serviceInfoList.size(); i++) {
                procMap.put(serviceInfoList.get(i).service.getPackageName(), serviceInfoList.get(i));
            }
            for (PackageInfo pkgInfo : installedPackages) {
                if (procMap.get(pkgInfo.packageName) != null
                        && !FirewallUtils.EXCLUDED_PACKAGES.contains(pkgInfo.packageName)) {

                    AppTrafficInfo appInfo = new AppTrafficInfo();
                    appInfo.setName(pkgInfo.applicationInfo.loadLabel(packageManager) + "");
                    appInfo.setVresion(pkgInfo.versionName);
                    appInfo.setDate(pkgInfo.firstInstallTime);
                    appInfo.setSystemApp((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

                    appInfo.setpName(pkgInfo.packageName);
                    appInfo.setUid(pkgInfo.applicationInfo.uid);

                    // These counters become the baseline for the next sampling pass; the first
                    // speed for a newly added app is measured from this point.
                    appInfo.setLastDownData(FileSizeUtils.getRxBytesManual(pkgInfo.applicationInfo.uid, trafficSupported));
                    appInfo.setLastUpData(FileSizeUtils.getTxBytesManual(pkgInfo.applicationInfo.uid, trafficSupported));
                    appInfo.setLastRefreshTime(System.currentTimeMillis());

                    appInfo.setTcpEstablishedCount(
                            TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(appInfo.getpName(),
                                    TcpConnectionManager.TCP_ESTABLISHED));
                    appInfo.setTcpListenCount(
                            TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(appInfo.getpName(),
                                    TcpConnectionManager.TCP_LISTEN));

                    if(ignoredPackages.containsKey(pkgInfo.packageName)){
                        appInfo.setIgnoreApp(true);
                    }else{
                        appInfo.setIgnoreApp(false);
                    }

                    // When an app shows traffic but no TCP connections, it is given one
                    // established connection so the count never reads zero alongside traffic.
                    if (appInfo.getDownSpeedLong() + appInfo.getUpSpeedLong() > 0 && appInfo.getTcpEstablishedCount() + appInfo.getTcpListenCount() <= 0) {
                        appInfo.setTcpEstablishedCount(1);
                    }
                    allApps.add(appInfo);
                }
            }
        }
    }

    /**
     * Builds a lookup from package name to itself out of every AppLockDao item, used only for
     * containsKey checks.
     */
    private HashMap<String,String> getIgnoredPackages(){
        List<OperationLog> ignoredItems = new AppLockDao().findAllItems();
        HashMap<String,String> maps = new HashMap<>();
        for (OperationLog item : ignoredItems) {
            String pName = item.getPackageinfo().getPackagsname();
            maps.put(pName, pName);
        }
        return maps;
    }

    /**
     * Device-wide speed is the change in bytes times 1000 divided by the elapsed milliseconds. The
     * larger of this value and the per-app sum from the last pass is displayed.
     */
    private void updateTopSpeeds(){
        long currentTxTotal = TrafficStats.getTotalTxBytes();
        long currentRxTotal = TrafficStats.getTotalRxBytes();

        long curTime = System.currentTimeMillis();
        long interval = curTime - lastSpeedTime;

        if (interval != 0) {
            long downSpeed = totalDownSpeed;
            long canculateDownSpeed = ((currentRxTotal - lastRxTotal) * 1000) / interval;
            // When the device-wide rate is higher, the top app absorbs the difference. For
            // example, apps summing 30,000 B/s against a device rate of 50,000 B/s show 50,000,
            // and the top app's download speed grows by 20,000.
            if (canculateDownSpeed > downSpeed) {
                downSpeed = canculateDownSpeed;
                if (topApps.size() > 0) {
                    topApps.get(0).setDownSpeedLong(topApps.get(0).getDownSpeedLong() + downSpeed - totalDownSpeed);
                    topApps.get(0).setDownSpeed(FileSizeUtils.formatFileSize(this, topApps.get(0).getDownSpeedLong(), true, byteSuffix) + "/s");
                }
            }
            long upspeed = totalUpSpeed;
            long calculateUpspeed = ((currentTxTotal - lastTxTotal) * 1000) / interval;
            if (calculateUpspeed > upspeed) {
                upspeed = calculateUpspeed;
                if (topApps.size() > 0) {
                    topApps.get(0).setUpSpeedLong(topApps.get(0).getUpSpeedLong() + upspeed - totalUpSpeed);
                    topApps.get(0).setUpSpeed(FileSizeUtils.formatFileSize(this, topApps.get(0).getUpSpeedLong(), true, byteSuffix) + "/s");
                }
            }

            updateSpeedText(downSpeed, upspeed);

            // The snapshot is taken after formatting, ready for the next pass; the totals are then
            // cleared so the refresh thread starts its next sum from zero.
            lastSpeedTime = System.currentTimeMillis();
            lastRxTotal = currentRxTotal;
            lastTxTotal = currentTxTotal;

            totalDownSpeed = 0;
            totalUpSpeed = 0;
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering here matches registerEvent in onCreate.
        unregisterEvent();
        super.onDestroy();
    }


    /**
     * Runs on the main thread under EventBus's onEventMainThread naming convention and keeps the
     * network name current.
     */
    public void onEventMainThread(EventConnectionTypeChanged event){
        networkNameText.setText(NetworkUtils.setNetworkState(this,event.type, event.typeName));
    }

    /**
     * Each pass computes speeds for every entry in allApps, sorts them, may rebuild allApps, and
     * posts the top three to the main thread.
     */
    private class SpeedRefreshThread extends Thread{
        @Override
        public void run() {
            try {
                while(NetworkSpeedActivity.this!=null && resumed && !isFinishing()){
                    long curTime = System.currentTimeMillis();
                    final List<AppTrafficInfo> speedList = new ArrayList<AppTrafficInfo>();
                    // Holds the activity's monitor so refreshAppList cannot clear or refill
                    // allApps while it is being iterated.
                    synchronized (NetworkSpeedActivity.this) {
                    for (int i = 0; i < allApps.size(); i++) {
                        AppTrafficInfo appInfo = allApps.get(i);
                        // Each app's speed is measured over its own interval since its last
                        // snapshot. For example, 600,000 new bytes over 2000 ms gives 300,000 B/s.
                        // An app with a zero interval is left out of this pass entirely.
                        long interval = System.currentTimeMillis() - appInfo.getLastRefreshTime();
                        if (interval != 0){
                            long nowDown = FileSizeUtils.getRxBytesManual(appInfo.getUid(),trafficSupported);
                            long curDownSpeed = (nowDown - appInfo.getLastDownData()) * 1000 / interval;
                            appInfo.setDownSpeed(FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, curDownSpeed, true, byteSuffix) + "/s");
                            appInfo.setDownSpeedLong(  curDownSpeed);
                            long nowUp = FileSizeUtils.getTxBytesManual(appInfo.getUid(),trafficSupported);
                            long curUpSpeed = (nowUp - appInfo.getLastUpData()) * 1000 / interval;
                            appInfo.setUpSpeed(FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, curUpSpeed, true, byteSuffix) + "/s");
                            appInfo.setUpSpeedLong(  curUpSpeed);
                            appInfo.setLastRefreshTime(System.currentTimeMillis());
                            appInfo.setLastDownData(nowDown);
                            appInfo.setLastUpData(nowUp);
                            speedList.add(appInfo);
                            // These sums feed updateTopSpeeds, which compares them with the
                            // device-wide rate.
                            totalDownSpeed += appInfo.getDownSpeedLong();
                            totalUpSpeed += appInfo.getUpSpeedLong();
                        }
                    }
                    }

                    // Sorted by AppTrafficInfo's natural order; the first three elements become
                    // topApps.
                    Collections.sort(speedList);
                    // The rebuild runs after sampling, so apps added now get a fresh baseline and
                    // are first sampled on the next pass.
                    refreshAppList(false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // speedList is local to this pass, so the posted runnable uses a fixed
                            // snapshot even if later passes overlap.
                            topApps.clear();
                            for (int i = 0; i < 3; i++) {
                                // top 3 apps
                                if (i < speedList.size()) {
                                    topApps.add(speedList.get(i));
                                }
                            }
                            updateTopSpeeds();

                            // The footer and adapter are attached on the first non-empty result,
                            // which also hides the "getting speed" text; later passes only refresh
                            // the adapter.
                            if ((topApps.size() != 0) && listView.getFooterViewsCount() == 0) {
                                listView.addFooterView(footerView);
                                listView.setAdapter(listAdapter);
                                gettingSpeedText.setVisibility(View.GONE);
                            } else {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // Keeps passes about 2000 ms apart: a 300 ms pass sleeps for 1700 ms. While
                    // nothing is shown yet, it retries after only 20 ms.
                    if ((System.currentTimeMillis() - curTime) < 2000) {
                        if (topApps.size() == 0) {
                            Thread.sleep(20);
                        } else {
                            long sleepTime = (2000 - (System.currentTimeMillis() - curTime));
                            Thread.sleep(sleepTime);
                        }
                    }
                }
                // Totals are cleared when the loop ends, so the next thread does not start from
                // stale sums.
                totalUpSpeed = 0;
                totalDownSpeed = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void updateSpeedText(long downSpeed, long upSpeed) {
        // These raw values are overwritten straight away by setSpeedText, which splits the number
        // from its unit.
        uploadSpeedText.setText(upSpeed + "/s");
        downloadSpeedText.setText(downSpeed + "/s");

        setSpeedText(downSpeed,downloadSpeedText,downloadUnitText);
        setSpeedText(upSpeed,uploadSpeedText,uploadUnitText);
    }

    /**
     * Splits the formatted size into a number and a unit. At 900 bytes or less the last character
     * is taken as the unit; above 900 the last two characters are. Zero or negative speeds show
     * "0" and "B/s".
     */
    private void setSpeedText(long speed,TextView speedText,TextView unitText){
        if (speed <= 0) {
            speedText.setText("0");
            unitText.setText("B/s");
        } else if (speed <= 900) {
            String text = FileSizeUtils.formatFileSize(this, speed, true, byteSuffix);
            speedText.setText(text.substring(0, text.length() -1));
            unitText.setText(text.substring(text.length() - 1, text.length()) + "/s");
        }else{
            String text = FileSizeUtils.formatFileSize(this, speed, true, byteSuffix);
            speedText.setText(text.substring(0, text.length() -2));
            unitText.setText(text.substring(text.length() - 2, text.length()) + "/s");
        }
    }


    private boolean openUsageAccessSettings() {
        // The bottom toast is shown only if the settings screen opened, and a failure to show it
        // is ignored.
        boolean succ = PowerAccessibilityService.showUsageAccessSettings(this);
        if (succ) {
            try {

                BottomToast.newInstance(getApplication()).show();
            } catch (Exception ex) {
            }
        }
        return succ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Re-checks usage-stats permission and settles protection on or off to match. On
            // success it also broadcasts the protect-on change, wrapping the analytics events in
            // their own session.
            case 4436:
                FlurryAgent.onStartSession(getBaseContext());
                if (SmartLockUtils.isUsageStatsPermissionGranted(this)) {
                    FlurryAgent.logEvent("实时网速--授权成功");
                    Intent intent = new Intent("action_protect_change");
                    intent.putExtra("protectChange", true);
                    sendBroadcast(intent);
                    setProtecting(true);
                }else{
                    FlurryAgent.logEvent("实时网速--授权失败");
                    setProtecting(false);
                }
                FlurryAgent.onEndSession(getBaseContext());
                break;
            // Matches the request code used by the ignore-list button, so returning from that
            // screen forces a rebuild that applies the ignore changes.
            case 100:
                refreshAppList(true);
                break;

        }
    }

    /**
     * 0:已开启保护/1:正在开启保护/2:未开启保护/3:正在关闭保护
     */
    private void updateProtectState(int state){
        switch(state){
            // Only the settled states 0 and 2 update the status text. States 1 and 3 make the
            // button unclickable so repeated taps cannot restart a transition.
            case 0:
                cleanHistoryLayout.setVisibility(View.VISIBLE);
                openProtectLayout.setVisibility(View.GONE);
                openProtectLayout.setClickable(true);
                updateStateText(true);
                break;
            case 1:
                cleanHistoryLayout.setVisibility(View.GONE);
                openProtectLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                protectButtonText.setText(R.string.opening_protect);
                openProtectLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                openProtectLayout.setClickable(false);
                break;
            case 2:
                cleanHistoryLayout.setVisibility(View.GONE);
                openProtectLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                openProtectLayout.setClickable(true);
                protectButtonText.setText(R.string.open_protect);
                openProtectLayout.setBackgroundResource(R.drawable.shape_orange_bg);
                updateStateText(false);
                break;
            case 3:
                cleanHistoryLayout.setVisibility(View.GONE);
                openProtectLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                protectButtonText.setText(R.string.closing_protect);
                openProtectLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                openProtectLayout.setClickable(false);
                break;
        }
    }

    /**
     * The colour set here applies to the status string, while buildStateHtml colours only the
     * surrounding parentheses.
     */
    private void updateStateText(boolean isProtecting){
        if(isProtecting){
            stateText.setText(buildStateHtml(R.string.tools_bar_protecting));
            stateText.setTextColor(getResources().getColor(R.color.toolbar_green_color));
        }else{
            stateText.setText(buildStateHtml(R.string.tools_bar_notprotected));
            stateText.setTextColor(getResources().getColor(R.color.protect_yellow_color));
        }
    }

    private Spanned buildStateHtml(int strId){
        // Wraps the string resource in parentheses coloured white via HTML font tags.
        String html = "<Font color=#ffffff>(</Font>" + getResources().getString(strId) + "<Font color=#ffffff>)</Font>";
        return Html.fromHtml(html);
    }

    /**
     * The ad renders into footerView, so it becomes visible only once the footer is attached to
     * the list. The ad id depends on whether the screen was opened from smart lock.
     */
    private void initAd(){
        adHelper = new NativeAdLoader2();
        adHelper.activity = this;
        adHelper.showBigImage = true;
        if(isEnterSmartLock()){
            AdIdConfig.setAdId(adHelper,"FUNCTION_IN");
        }else {
            AdIdConfig.setAdId(adHelper, "REAL_SPEED");
        }
        adHelper.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        adHelper.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        adHelper.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        adHelper.rootView = footerView;
        adHelper.flashEnabled = true;
        // Only the fb callbacks act: loading reveals the ad container and clicking logs the event.
        // The other callbacks do nothing.
        adHelper.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int reason) {

            }

            @Override
            public void onFbLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("实时网速页面--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("实时网速页面--FB点击");
                fbAdLog();
            }
        });
        adHelper.initAd();
    }
}
