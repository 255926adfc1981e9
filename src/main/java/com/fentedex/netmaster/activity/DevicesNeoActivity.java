/*
 * Shows the devices found on the connected Wi-Fi network and runs scans that refresh that list.
 * onCreate builds the views, then initializes the vendor database on a background thread. Once
 * both that database and the delayed view setup are ready, initWifiDisplay replays the current
 * connection through the connection-type event handler. That handler switches between the device
 * list, the signal view and the disconnected view, and opens or closes Wi-Fi mode. Opening Wi-Fi
 * mode loads the stored devices and may start a scan, whose staged EventScanWifiDeviceUpdate
 * events fill the list and drive progress through uiHandler until the final stage saves results
 * and ends detection.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.adapter.OnlineDeviceAdapter;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.database.VendorDatabase;
import com.fentedex.netmaster.eventbus.message.EventOpenWifi;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventDeviceInfoChanged;
import com.fentedex.netmaster.eventbus.message.EventDeviceRefresh;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolbarWarningState;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TaskExecutor;
import com.fentedex.netmaster.manager.WifiDeviceScanner2;
import com.fentedex.netmaster.utils.DeviceHeaderHolder;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SignalUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.WifiScanner;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.DeviceListHeaderView;
import com.fentedex.netmaster.view.SignalView;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesNeoActivity extends BaseActivity implements View.OnClickListener, WifiDeviceScanner2.DeviceQueryListener {
    private OnlineDeviceAdapter listAdapter;
    DeviceHeaderHolder headerPresenter;
    private ListView listView;
    private DeviceListHeaderView listHeaderView;
    private View footerView, loadingLayout;
    private TextView detectTextView;
    private ActionBar actionBar;
    private LinearLayout noWifiLayout, wifiDevicesLayout;
    private RelativeLayout openWifiButton;
    private SignalView signalView;
    private View flightLayout;
    private TaskExecutor scanExecutor;

    private WifiDeviceScanner2 deviceQueryManager;
    WifiScanner wifiScanner;

    private Timer scanTimer;
    /**
     * Written by each accepted scan update and read by uiHandler message 0 to set the header
     * progress bar.
     */
    private int maxProgress = 100, progressValue = 0;
    /**
     * databaseReady is set from the background vendor-database thread. wifiModeOpen is set only by
     * openWifiMode and closeWifiMode, and it gates both manual and automatic scans.
     */
    private boolean databaseReady = false, wifiModeOpen = false;
    private NativeAdLoader2 adManager;
    /**
     * 0 means idle and 1 means a scan is running. startDetect sets it to 1 and endDetect resets it
     * to 0, and scan updates are ignored while it is 0.
     */
    private int scanState = 0;
    /**
     * ssid comes from getDevicesSSID, so it is empty rather than null while connected to an
     * unknown network. closeWifiMode sets it to null.
     */
    private String ssid = null, macAddress = null;
    /**
     * Makes initWifiDisplay run at most once, whichever of the two readiness paths reaches it
     * first.
     */
    boolean wifiInitialized = false;
    /**
     * viewReady is set 100 ms after the list is built. While refreshPending is true, checkAutoScan
     * shows the last result instead of scanning.
     */
    boolean viewReady = false, refreshPending = false;
    /**
     * resumeTimeMs is stamped in onStart. It is used both for the stay-time report in onPause and
     * for the foreground total added up in onStop.
     */
    long foregroundTotalMs = 0, resumeTimeMs = 0;

    /**
     * Posted by checkAutoScan 500 ms after it skips a scan, which re-enables automatic scanning.
     * Any earlier pending post is removed first.
     */
    private Runnable clearRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
        }
    };

    /**
     * Runs on the main thread and carries work posted from timer, event-bus and scan threads.
     * Message 3 updates the signal bars, 0 sets scan progress, 1 fills the bar and 6 ends
     * detection.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // A strength of zero or less is ignored, and messages sent with
                    // sendEmptyMessage carry arg1 0. The level is computed on the same 3-step
                    // scale as the signal view's setNUMBER(3).
                    if (msg.arg1 > 0)
                        signalView.setState(SignalUtils.getSignalLevel(msg.arg1, 3));
                    break;
                case 0:
                    headerPresenter.progressBar.setMax(maxProgress);
                    // Caps the bar at 99% until the scan finishes. For example, maxProgress 100
                    // with progressValue 120 shows 99.
                    if (progressValue >= maxProgress)
                        headerPresenter.progressBar.setProgress((int) (maxProgress * 0.99f));
                    else
                        headerPresenter.progressBar.setProgress(progressValue);
                    break;
                case 1:
                    headerPresenter.progressBar.setProgress(maxProgress);
                    break;
                // Sent once the final scan stage (-1) has been saved. It also reports the
                // online-device bucket.
                case 6:
                    endDetect();
                    reportOnlineCount();
                    break;
            }
        }
    };
    /**
     * Last accepted scan stage. 10 marks a fresh scan that is still waiting for its first stage-0
     * update; see isScanResultAccepted.
     */
    int scanStage = 10;
    /**
     * Runs 2 s after the final stage to store the mDNS names gathered during the scan. It stops
     * the mDNS scanner only when no new scan has started in the meantime, and startDetect also
     * cancels it.
     */
    Runnable finishScanTask = new Runnable() {
        @Override
        public void run() {
            saveMdnsNames();
            if (scanState != 1) wifiScanner.stopScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_neo);
        StatusBarUtils.translucentStatusBar(this);
        initLanguage();
        initListeners();
        initAd();
        deviceQueryManager = new WifiDeviceScanner2(this);
        deviceQueryManager.setOnDevicesQueryListener(this);
        scanExecutor = new TaskExecutor();
        WifiManager wifiSystemService = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiSystemService.getConnectionInfo();
        // Registers this phone's own entry for the current connection's MAC address before any
        // scan results arrive.
        if (connectionInfo != null) {
            macAddress = connectionInfo.getMacAddress();
            DeviceDatabase.getInstance(this).checkMyDeviceInit(macAddress);
        }
        registerEvent(true);
        // The vendor lookup used during scans must be loaded before any scan result is handled.
        // Once it is, the UI step hides the loading view and starts the Wi-Fi display if the list
        // view is already set up.
        new Thread() {
            @Override
            public void run() {
                VendorDatabase.getInstance(getApplicationContext()).initDatabsee();
                databaseReady = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        if (viewReady) initWifiDisplay();
                    }
                });
            }
        }.start();

        // Moves devices stored as new for this SSID into the scan tables before the list is first
        // loaded.
        ssid = getDevicesSSID(connectionInfo);
        saveNewDevices(ssid);

        // The "from" extra records where the page was opened from. For source 2, the protection
        // screen opens straight away when protection is on and this SSID has unread records.
        int launchFrom = getIntent().getIntExtra("from", -1);
        if (launchFrom == 2) {
            boolean isProtectionOpened = SmartLockUtils.isDeviceProtectEnabled(this);
            int record = DeviceDatabase.getInstance(this).getProtectRecordUnreadCount(ssid, 1);
            if (isProtectionOpened && record > 0) {
                toSpyProtect();
            }
        } else if (launchFrom == 5) {
            if (wifiModeOpen && scanState == 0) {
                if (!SmartLockUtils.isDeviceProtectEnabled(this))
                    headerPresenter.showProtectDialog(true);
            }
        }
        ActivityLauncher.showSplash(getIntent(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsReporter.statisticsStayTime("DevicesNeoActivity", resumeTimeMs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumeTimeMs = System.currentTimeMillis();
    }

    /**
     * Pops the pending new devices for this SSID and saves them. It passes along whether this SSID
     * has already finished a first scan.
     */
    private void saveNewDevices(String ssid) {
        //New Devices
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos = DeviceDatabase.getInstance(this).popNewDevices(ssid);
        boolean inited = isWifiScanInited(this, ssid);
        DeviceDatabase.getInstance(this).saveScanNewDevices(this, deviceInfos, ssid, inited);
    }


    /**
     * Finds the views, aligns the detect label to the reading direction, and adds the header
     * presenter, the offline-device footer and the adapter to the list. The detect label stays
     * hidden until Wi-Fi mode is open.
     */
    private void initLanguage() {
        listView = (ListView) findViewById(R.id.list_view);
        detectTextView = (TextView) findViewById(R.id.tv_detect);
        LinearLayout llDetect = (LinearLayout) findViewById(R.id.ll_actionbar_detect);
        if (LocaleUtils.isLayoutReverse(this)) {
            detectTextView.setGravity(Gravity.LEFT | Gravity.CENTER);
            llDetect.setGravity(Gravity.LEFT);
        } else {
            detectTextView.setGravity(Gravity.RIGHT | Gravity.CENTER);
            llDetect.setGravity(Gravity.RIGHT);
        }
        detectTextView.setVisibility(View.GONE);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        loadingLayout = findViewById(R.id.loading_layout);
        noWifiLayout = (LinearLayout) findViewById(R.id.ll_not_connection_wifi);
        wifiDevicesLayout = (LinearLayout) findViewById(R.id.ll_wifi_devices_info);
        openWifiButton = (RelativeLayout) findViewById(R.id.open_wifi_button);

        signalView = (SignalView) findViewById(R.id.signalView);
        signalView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        signalView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        signalView.setNUMBER(3);
        signalView.setState(0);
        flightLayout = findViewById(R.id.flightView);

        listHeaderView = new DeviceListHeaderView(this);
        headerPresenter = new DeviceHeaderHolder(this, listHeaderView.findViewById(R.id.ll_device_prompt_info));
        listView.addHeaderView(listHeaderView);
        footerView = LayoutInflater.from(this).inflate(R.layout.layout_devices_list_footer, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listAdapter = new OnlineDeviceAdapter(this, headerPresenter);
        listView.setAdapter(listAdapter);

        // The delay lets the list lay out before the display starts. If the database thread
        // finished first, this runnable is the one that starts initWifiDisplay.
        listView.postDelayed(new Runnable() {
                                 public void run() {
                                     viewReady = true;
                                     if (databaseReady) initWifiDisplay();
                                 }
                             }
                , 100);
    }

    /**
     * Expects initLanguage to have run, since it uses the views found there. The mDNS scanner is
     * created here, before any scan can start.
     */
    private void initListeners() {
        openWifiButton.setOnClickListener(this);
        detectTextView.setOnClickListener(this);
        footerView.findViewById(R.id.btn_device_offline).setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        wifiScanner = new WifiScanner(this);
    }

    /**
     * Feeds the current active network into the same handler that connection-change events use, so
     * start-up and later changes follow one path.
     */
    private void initWifiDisplay() {
        if (wifiInitialized) return;
        wifiInitialized = true;
        headerPresenter.rootView.setVisibility(View.VISIBLE);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        onEventMainThread(new EventConnectionTypeChanged(cm.getActiveNetworkInfo()));
    }

    /**
     * Reloads the ad, logs the page view plus a second event for the launch source, and refreshes
     * the relative time of the last result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adManager.refreshAd();
        FlurryAgent.logEvent("踹网检测页面");
        switch (getIntent().getIntExtra("from", -1)) {
            case 6:
                FlurryAgent.logEvent("踹网检测页面--widget");
                break;
            case 2:
                FlurryAgent.logEvent("踹网检测页面--工具栏");
                break;
            case 3:
                FlurryAgent.logEvent("踹网检测页面--保护记录");
                break;
            case 5:
                FlurryAgent.logEvent("踹网检测页面--保护未开启通知");
                break;
            case 4:
                FlurryAgent.logEvent("踹网检测页面--新闻Toast");
                break;
        }
        listHeaderView.updateResultTime();
    }

    /**
     * Sources 1 to 7 count as external launches. For those, going back also opens the main screen.
     */
    private boolean isExternalLaunch() {
        int launchFrom = getIntent().getIntExtra("from", -1);
        return (launchFrom == 1 || launchFrom == 2
                || launchFrom == 4 || launchFrom == 3
                || launchFrom == 5 || launchFrom == 6
                || launchFrom == 7);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        int launchFrom = intent.getIntExtra("from", -1);
        getIntent().putExtra("from", launchFrom);
        switch (launchFrom) {
            case 1:
                break;
            case 2:
                headerPresenter.updateRecordUnreadDisplay();
                if (headerPresenter.deviceProtectEnabled && headerPresenter.unreadRecordCount > 0)
                    toSpyProtect();
                break;
            case 3:
                boolean isProtectionOpened = SmartLockUtils.isDeviceProtectEnabled(this);
                headerPresenter.setDeviceProtectView(isProtectionOpened);
                headerPresenter.updateRecordUnreadDisplay();
                // Automatic scanning needs the vendor database. Before it is ready, openWifiMode
                // does this check once loading ends.
                if(databaseReady)
                    checkAutoScan();
                break;
            case 5:
                if (wifiModeOpen && scanState == 0) {
                    if (!SmartLockUtils.isDeviceProtectEnabled(this))
                        headerPresenter.showProtectDialog(true);
                }
                break;
        }
        super.onNewIntent(intent);
    }

    /**
     * Request code 39 makes onActivityResult refresh the protection switch and unread count when
     * the user returns.
     */
    public void toSpyProtect() {
        if (!isFinishing())
            startActivityForResult(ActivityLauncher.getSpyProtect(this, ssid, -1), 39);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The protection setting may have changed on the other screen, so the header is reloaded
        // and any open dialogs are closed.
        if (requestCode == 39) {//update spy protect switch
            boolean isProtectionOpened = SmartLockUtils.isDeviceProtectEnabled(this);
            headerPresenter.setDeviceProtectView(isProtectionOpened);
            headerPresenter.updateRecordUnreadDisplay();
            listAdapter.closeInfoDialog();
            headerPresenter.closeProtectDialog();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // tv_detect starts a manual rescan, which startDetect ignores unless Wi-Fi mode is open
        // and idle.
        switch (v.getId()) {
            case R.id.tv_detect:
                startDetect();
                FlurryAgent.logEvent("踹网检测--刷新");
                break;
            case R.id.open_wifi_button:
                // With airplane mode on, the system settings screen is opened, and a failure to
                // start it is ignored. Otherwise the main screen is opened and asked to turn on
                // Wi-Fi through EventOpenWifi.
                boolean airOpen = (android.provider.Settings.System.getInt(this.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
                if (airOpen) {
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    } catch (Exception e) {
                    }
                } else {
                    ActivityLauncher.toMain(this, 2);
                    de.greenrobot.event.EventBus.getDefault().post(new EventOpenWifi());
                }
                break;
            case R.id.btn_device_offline:
                FlurryAgent.logEvent("踹网检测--查看离线设备");
                ActivityLauncher.toDeviceOffline(this, ssid);
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        if (isExternalLaunch()) {
            ActivityLauncher.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

    }

    /**
     * Adds the time since onStart to the running foreground total.
     */
    @Override
    protected void onStop() {
        super.onStop();
        foregroundTotalMs += (System.currentTimeMillis() - resumeTimeMs);
    }

    @Override
    protected void onDestroy() {
        unregisterEvent();
        deviceQueryManager.shutdown();
        wifiScanner.stopScan();
        scanExecutor.shutdown();
        stopTimer();
        super.onDestroy();
    }

    /**
     * Reads the SSID and MAC again from the current connection, then shows the stored devices for
     * that SSID and the offline footer.
     */
    private void refreshDeviceList() {
        WifiManager wifiManager2 = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager2.getConnectionInfo();
        ssid = getDevicesSSID(connectionInfo);
        if (connectionInfo != null)
            macAddress = connectionInfo.getMacAddress();

        headerPresenter.setSSID(ssid);
        listHeaderView.setStatus(false);
        listHeaderView.reloadResultTime(macAddress, ssid);
        List<EventScanWifiDeviceUpdate.DeviceInfo> infoList = DeviceDatabase.getInstance(this).queryDeviceInfoList(ssid, true);

        listAdapter.setData(infoList);
        updateOfflineView();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns an empty string for a missing connection or the "<unknown ssid>" placeholder, so
     * callers can test it with TextUtils.isEmpty.
     */
    public static String getDevicesSSID(WifiInfo connectionInfo) {
        String s = connectionInfo == null ? "" : connectionInfo.getSSID();
        if ("<unknown ssid>".equals(s)) s = "";
        return s;
    }

    /**
     * Does nothing if a timer already runs. Otherwise it posts message 3 one second after start
     * and then every 5 s while the signal view is shown.
     */
    private void startTimer() {
        if (scanTimer == null) {
            scanTimer = new Timer();
            scanTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(3);
                }
            }, 1000, 5000);
        }
    }

    private void stopTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Only one scan runs at a time, and only while Wi-Fi mode is open. Removing finishScanTask
     * keeps a stopScan left over from the last scan from stopping the mDNS scan just started.
     */
    private void startDetect() {
        LogUtils.d("DevicesNeoActivity", "startDetect");
        if (!wifiModeOpen || scanState != 0) return;
        scanState = 1;
        uiHandler.removeCallbacks(finishScanTask);
        wifiScanner.startScan();
        headerPresenter.setHeaderProgressMode();
        listHeaderView.setStatus(true);
        footerView.setVisibility(View.GONE);
        detectTextView.setVisibility(View.GONE);
        // Clears the list so the scan's staged updates rebuild it from empty.
        listAdapter.setData(null);
        listAdapter.notifyDataSetChanged();
        headerPresenter.progressBar.setProgress(0);
        // Resetting to 10 means only a stage-0 update is accepted first.
        scanStage = 10;
        // Requests a remote refresh tagged 37, the same equipType that the scan-update handler
        // accepts.
        StickyEventMessage.postRemote(new EventDeviceRefresh(37), true);
        LogUtils.d("DevicesNeoActivity", "startDetect SUCCESS!");
    }

    /**
     * Returns to idle and shows the result header, the last-scan time, the offline footer and the
     * detect button. It then posts a sticky toolbar-warning refresh.
     */
    private void endDetect() {
        LogUtils.d("DevicesNeoActivity", "detectEnd");
        scanState = 0;
        headerPresenter.setHeaderResultMode();
        listHeaderView.setStatus(false);
        listHeaderView.reloadResultTime(macAddress, ssid);
        updateOfflineView();
        detectTextView.setVisibility(View.VISIBLE);
        scanStage = 10;
        // A VPN that is connecting can affect the scan, so a hint is shown after each scan while
        // on Wi-Fi.
        if (wifiModeOpen && StatusBarUtils.isVpnConnecting(this)) {
            headerPresenter.showVpnHint();
        }
        EventRefreshToolbarWarningState eventMessage = new EventRefreshToolbarWarningState();
        eventMessage.hasDataWarning = true;
        StickyEventMessage.postRemoteAndLoal(eventMessage, false);
    }

    /**
     * The footer linking to offline devices is shown only when this SSID has at least one offline
     * device.
     */
    private void updateOfflineView() {
        long count = DeviceDatabase.getInstance(this).queryOfflineDeviceCount(ssid);
        if (count > 0) footerView.setVisibility(View.VISIBLE);
        else footerView.setVisibility(View.GONE);
    }

    /**
     * Shown for a set of connection types that have no signal to display, so the signal timer is
     * stopped.
     */
    private void showDisconnectedView() {
        stopTimer();
        loadingLayout.setVisibility(View.GONE);
        wifiDevicesLayout.setVisibility(View.GONE);
        noWifiLayout.setVisibility(View.VISIBLE);
        flightLayout.setVisibility(View.VISIBLE);
        signalView.setVisibility(View.GONE);
    }

    /**
     * Used for the non-Wi-Fi connection types. It starts the timer that posts signal-bar updates.
     */
    private void showSignalView() {
        startTimer();
        loadingLayout.setVisibility(View.GONE);
        wifiDevicesLayout.setVisibility(View.GONE);
        noWifiLayout.setVisibility(View.VISIBLE);
        flightLayout.setVisibility(View.GONE);
        signalView.setVisibility(View.VISIBLE);
    }

    private void showDeviceInfoView() {
        stopTimer();
        wifiDevicesLayout.setVisibility(View.VISIBLE);
        noWifiLayout.setVisibility(View.GONE);
        flightLayout.setVisibility(View.GONE);
        signalView.setVisibility(View.GONE);
    }

    /**
     * endDetect runs first so scanState goes back to idle. The scanner, query manager and executor
     * are then shut down, and the list and SSID are cleared.
     */
    private void closeWifiMode() {
        LogUtils.d("DevicesNeoActivity", "closeWifiMode");
        wifiModeOpen = false;
        endDetect();
        wifiScanner.stopScan();
        deviceQueryManager.shutdown();
        scanExecutor.shutdown();

        ssid = null;
        headerPresenter.setSSID(ssid);
        listAdapter.setData(null);
        footerView.setVisibility(View.GONE);
        listAdapter.closeInfoDialog();
        detectTextView.setVisibility(View.GONE);
    }

    /**
     * Connection events can repeat, so after the first call a second one does nothing until
     * closeWifiMode runs.
     */
    private void openWifiMode() {
        LogUtils.d("DevicesNeoActivity", "openWifiMode");
        if (wifiModeOpen) return;
        LogUtils.d("DevicesNeoActivity", "openWifiMode success!");
        wifiModeOpen = true;
        refreshDeviceList();

        // Without the vendor database the loading view stays up. The database thread then calls
        // initWifiDisplay, which comes back here through the connection handler.
        if (databaseReady) {
            detectTextView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            checkAutoScan();
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Scans only when Wi-Fi mode is open, the page is idle, no refresh is pending and the database
     * says this SSID/MAC needs a scan. Otherwise it shows the stored result.
     */
    private void checkAutoScan() {
        if (!wifiModeOpen || scanState != 0) return;
        if (refreshPending || !DeviceDatabase.getInstance(this).needAutoScan(ssid, macAddress)) {
            headerPresenter.setHeaderResultMode();
            if (refreshPending) {
                uiHandler.removeCallbacks(clearRefreshTask);
                uiHandler.postDelayed(clearRefreshTask, 500);
            }
        } else startDetect();
    }


    /**
     * Groups the online count before logging. For example, 7 logs "5-9", 99 logs "50-100" and 100
     * logs " greater than 100".
     */
    private void reportOnlineCount() {
        Map<String, String> data = new HashMap<>();
        data.put("DevicesOnlineCount", headerPresenter.onlineCount < 5 ? "less than 5" :
                headerPresenter.onlineCount < 10 ? "5-9" :
                        headerPresenter.onlineCount < 20 ? "10-19" :
                                headerPresenter.onlineCount < 30 ? "20-29" :
                                        headerPresenter.onlineCount < 50 ? "30-49" :
                                                headerPresenter.onlineCount < 100 ? "50-100" : " greater than 100");
        FlurryAgent.logEvent("踹网页面--在线设备数", data);
    }

    //////////////////Event Bus///////////////////////

    public void onEventAsync(EventMobilSignalStrengthsChanged eventMessage) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = eventMessage.signalStrength;
        uiHandler.sendMessage(msg);
    }

    /**
     * Ignored until the database and views are both ready. initWifiDisplay replays the current
     * connection at that point, so early events are not needed. Type codes not listed here leave
     * the screen unchanged.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        if (databaseReady) {
            if (!viewReady) return;

            LogUtils.d("DevicesNeoActivity", "EventConnectionTypeChanged type:" + event.type);
            switch (event.type) {
                case 4096:
                    showDeviceInfoView();
                    openWifiMode();
                    break;
                case 8193:
                case 8194:
                case 8196:
                    showSignalView();
                    closeWifiMode();
                    break;
                case 268435457:
                case 268435458:
                    showDisconnectedView();
                    closeWifiMode();
                    break;
            }
        }
    }


    /**
     * Accepts only updates tagged 37, and only while a scan runs and the database is ready. Each
     * accepted batch is merged into the list, and the stage filter keeps them in order.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        if (event == null) return;
        int stage = event.updateType;
        if (event.equipType != 37 || scanState == 0 || !databaseReady) return;
        if (!isScanResultAccepted(stage)) return;
        scanStage = stage;
        // Results for another network are not added to the list, but the progress below still
        // advances for them.
        boolean ssidMatch = (!TextUtils.isEmpty(ssid) && ssid.equals(event.ssid));
        if (ssidMatch) {

            DeviceDatabase db = DeviceDatabase.getInstance(this);
            HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> info_map = event.deviceMap;
            if (info_map != null) {
                Set<String> keys = info_map.keySet();
                List<EventScanWifiDeviceUpdate.DeviceInfo> list = new ArrayList<>();

                // Each device first gets its stored details for the key. Only when no vendor is
                // known is the vendor looked up by the key and the device type computed again.
                for (String key : keys) {
                    EventScanWifiDeviceUpdate.DeviceInfo info = info_map.get(key);
                    db.queryDeviceInfo(key, info);

                    if (TextUtils.isEmpty(info.vendor)) {
                        info.vendor = VendorDatabase.getInstance(this).queryName(key);
                        info.deviceType = WifiDeviceScanner2.deviceClassify(info);
                    }
                    list.add(info);
                }
                listAdapter.addData(list);
                listAdapter.notifyDataSetChanged();
            }

            // Sends the batch to the executor for per-device queries. onDeviceQueryFinish redraws
            // the list once they finish after the scan has ended.
            scanExecutor.submit(new TaskExecutor.DeviceQueryTask(event.deviceMap,
                    deviceQueryManager,
                    macAddress, event.ssid,
                    this));
            // Stage -1 is the final batch. It saves the whole result, marks the SSID as scanned
            // once, ends detection through message 6, and schedules the mDNS save 2 s later.
            if (stage == -1) {
                LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——wifi scan finished");
                boolean inited = isWifiScanInited(this, ssid);
                DeviceDatabase.getInstance(this).saveWifiScanResult(event.devices, ssid, macAddress, this,inited);
                headerPresenter.updateRecordUnreadDisplay();
                saveWifiInitFlag(this, ssid, true);
                LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——saveScanResult success");
                uiHandler.postDelayed(finishScanTask, 2000);
                uiHandler.sendEmptyMessage(6);
            }
        } else {
            LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——ssid error");
        }
        if (stage != -2) {
            maxProgress = event.maxProgress;
            progressValue = event.progress;

            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Starting from scanStage 10, only stage 0 passes. After that, 0 and -1 pass. After -1 every
     * update fails until startDetect or endDetect resets scanStage to 10. For example, the
     * sequence 0, 0, -1, 0 accepts the first three updates only.
     */
    private boolean isScanResultAccepted(int stage) {
        return (scanStage == 10 && stage == 0) || (scanStage == 0 && (stage == 0 || stage == -1));
    }

    /**
     * Matches each mDNS service's first IPv4 address to a listed device's ip and names that device
     * with the first label of the server host. For example, "printer.local." gives "printer".
     */
    private void saveMdnsNames() {
        List<javax.jmdns.ServiceEvent> mDnsList = wifiScanner.getCurrentServiceEvents();
        List<EventScanWifiDeviceUpdate.DeviceInfo> currScans = listAdapter.getData();
        List<EventScanWifiDeviceUpdate.DeviceInfo> currMdnsToSave = new ArrayList<>();
        for (javax.jmdns.ServiceEvent serviceEvent : mDnsList) {
            try {
                Inet4Address[] addresses = serviceEvent.getInfo().getInet4Addresses();
                if (addresses == null || addresses.length == 0) continue;
                // Inet4Address.toString gives "hostname/address" or "/address", so the part before
                // the address and the slash are removed.
                String ip = addresses[0].toString().replace("/", "");
                String mDnsName = serviceEvent.getInfo().getServer().split("\\.")[0];
                for (EventScanWifiDeviceUpdate.DeviceInfo deviceInfo : currScans) {
                    if (ip.equals(deviceInfo.ip)) {
                        deviceInfo.mdnsName = mDnsName;
                        currMdnsToSave.add(deviceInfo);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DeviceDatabase.getInstance(this).saveMDnsName(currMdnsToSave, macAddress);
        int mDnsCount = mDnsList != null ? mDnsList.size() : 0;
        LogUtils.d("DevicesNeoActivity", "save mDnsList success(" + currMdnsToSave.size() + "), mDnsList(" + mDnsCount + ")");
        listAdapter.notifyDataSetChanged();
    }

    /**
     * During a scan the next batch redraws the list anyway. After the scan has ended, a late query
     * result has to trigger the redraw itself.
     */
    @Override
    public void onDeviceQueryFinish(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo) {
        if (scanState == 0) {
            LogUtils.d("DevicesNeoActivity", "onDeviceQueryFinish after scanRealFinish");
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes a changed device to the adapter so the visible row matches it.
     */
    public void onEventMainThread(EventDeviceInfoChanged event){
        if(event!=null){
            listAdapter.synchronData(event.device);
        }
    }

    /**
     * Uses listHeaderView as the ad's root view, so it must run after initLanguage. Only the load
     * and click callbacks log events.
     */
    private void initAd() {
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, "SPOOF_NET");
        adManager.fbAdLayoutId = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;
        adManager.rootView = listHeaderView;
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onFbLoaded() {
                FlurryAgent.logEvent("踹网页面--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("踹网页面--FB点击");
                fbAdLog();
            }

            @Override
            public void onFbFailed(int errorCode) {
            }

            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int errorCode) {
            }
        });
        adManager.initAd();
    }


    /**
     * An empty or null SSID always counts as not scanned yet.
     */
    public static boolean isWifiScanInited(Context context, String ssid) {
        return TextUtils.isEmpty(ssid) ? false :
                (SettingManager.getSettingInstance(context).getBoolean(buildWifiInitKey(ssid), false));
    }

    /**
     * An empty SSID is not stored, so it never gets a flag of its own.
     */
    private void saveWifiInitFlag(Context context, String ssid, boolean inited) {
        if (TextUtils.isEmpty(ssid)) return;
        SettingManager.getSettingInstance(this).setBoolean(buildWifiInitKey(ssid), inited);
    }

    /**
     * Builds the per-SSID setting key. Characters matched by the character class become
     * underscores, and a null SSID gives an empty key.
     */
    private static String buildWifiInitKey(String ssid) {
        return ssid != null ? "wifi_scan_init_" + ssid.replaceAll("[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：\"”“’。，、？|-]","_") : "";
    }

    /**
     * Returns Long.MAX_VALUE when context is null. Otherwise it returns the stored time for the
     * current SSID and MAC.
     */
    public static long getLastUpdateTime(Context context){
        long time = Long.MAX_VALUE;
        if(context!=null){
            WifiManager wifiManager2 = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager2.getConnectionInfo();
            String mac = null;
            if(connectionInfo!=null)mac = connectionInfo.getMacAddress();
            final String ssid = getDevicesSSID(connectionInfo);
            time = DeviceDatabase.getInstance(context).getLastUpdateTime(ssid,mac);
        }
        return time;
    }


}
