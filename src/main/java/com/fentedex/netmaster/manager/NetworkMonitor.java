/*
 * Keeps an ongoing status-bar notification in step with network, CPU and settings events. Its
 * custom RemoteViews toolbar shows speeds, a CPU ring, and boost, device or data shortcuts.
 * onCreate loads the warning flags, registers for sticky EventBus events and locale broadcasts,
 * then posts the first notification through displayToolBar, which creates the
 * NotificationCompat.Builder that later redraws reuse. The NetworkState in toolbarState is the
 * shared model: handlers write the connection type, speeds, device counts and CPU data into it,
 * rebuild the Wi-Fi, mobile or offline views from it and re-notify under id 12003. onDestroy
 * cancels the notifications and undoes both registrations, so it has to follow onCreate.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.beans.CpuInfoMapBean;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.domain.NetworkState;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventConnectivityChanged;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolbarWarningState;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBar;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventToosBarIsShow;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ToolbarCircleProgressBar;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The owner supplies the Context through onCreate, and no handler can fire before that call,
 * because the EventBus registration happens inside it.
 */
public class NetworkMonitor {
    /**
     * Natural size of the off-screen CPU gauge, measured once by createPercentageBitmapByLayout
     * and used as the bitmap size on every later call.
     */
    int progressLayoutWidth;
    int progressLayoutHeight;
    /**
     * Views of the off-screen CPU gauge, found once after inflation; if any of them is null the
     * gauge is inflated and measured again.
     */
    TextView cpuPercentView;
    TextView cpuPercentFlagView;
    RelativeLayout progressLayout;
    ToolbarCircleProgressBar cpuProgressBar;
    /**
     * Assigned only in displayToolBar, at the same point as notificationBuilder, so the refresh
     * methods can use it once the builder is non-null.
     */
    protected NotificationManager notificationManager;
    private int layoutType;
    private RemoteViews remoteViews = null;
    private Context context;
    /**
     * Shared connection model; its network type is 0 for the offline layout, 1 for Wi-Fi and 2 for
     * mobile, as displayToolBar's switch maps it.
     */
    private NetworkState toolbarState;
    /**
     * Null until the first displayToolBar that builds views; refreshNotification and
     * refreshNotificationIcon skip silently while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time in ms of the last boost, from SmartLockUtils; once more than 24 hours have passed since
     * it, the boost icon switches to the warning colour.
     */
    private long boostTime;
    /**
     * Badge inputs: dataWarning comes from the stored data quota, devicesWarning is set when no
     * device scan has been recorded, and simNormal gates the data badge.
     */
    private boolean dataWarning;
    private boolean devicesWarning;
    private boolean simNormal;
    private String sizeSuffix;
    /**
     * Reapplies the stored language when the system locale changes, reusing the
     * EventRefreshToolsBar handler so the suffix and toolbar are rebuilt the same way.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                LogUtils.e("ToolsBar", "ACTION_LOCALE_CHANGED default locale: " + Locale.getDefault());

                // The "auto" default matches the one read in onCreate, so both paths agree when no
                // language was chosen.
                String language = SettingManager.getSettingInstance(NetworkMonitor.this.context).getString("language", "auto");
                onEvent(new EventRefreshToolsBar(language));
            }
        }

    };

    /**
     * Set by updateDisplayLanguage and read by both layout builders to mirror the toolbar row for
     * right-to-left languages.
     */
    boolean layoutReverse = false;

    /**
     * Neutral defaults only; the real values need a Context and are loaded in onCreate.
     */
    public NetworkMonitor() {
        layoutType = 0;
        sizeSuffix = "0";
        boostTime = 0l;
        devicesWarning = false;
        dataWarning = false;
        simNormal = true;
    }

    public void onCreate(Context context) {
        // Stored first because every helper called below reads the context field.
        this.context = context;
        boostTime = SmartLockUtils.getBoostTime(this.context);
        devicesWarning = hasNoDeviceUpdate();
        // Created before the sticky registration below, because registerSticky hands stored sticky
        // events straight to the onEvent handlers, which write into toolbarState; handlers that
        // only call refreshNotification or refreshNotificationIcon post nothing yet, since
        // notificationBuilder is still null.
        toolbarState = new NetworkState();
        dataWarning = isDataFlowExceeded();
        simNormal = NetworkUtils.isSimNormal(context);
        sizeSuffix = buildSizeSuffix();

        // The guard keeps a repeated onCreate on the same instance from registering twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);

        registerLocaleReceiver();

        String language = SettingManager.getSettingInstance(this.context).getString("language", "auto");
        updateDisplayLanguage(language);
        StickyEventMessage.postRemote(new EventTrafficReports(false), true);

        // The connection type may have been posted before this instance registered; a stored type
        // of 4096 marks the state as 1, the same mapping onEvent(EventConnectionTypeChanged)
        // applies, so the first draw uses the Wi-Fi layout.
        EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if (event != null && event.type == 4096)
            toolbarState.setNetworkType(1);

        // Posts the first notification and creates the builder that every later refresh reuses.
        displayToolBar();
    }

    /**
     * Must follow a matching onCreate: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void onDestroy() {
        cancelNotification();

        EventBus.getDefault().unregister(this);

        unregisterLocaleReceiver();
    }

    /**
     * Counts a last update time of exactly 0 from DevicesNeoActivity as no device scan yet, which
     * lights the devices badge.
     */
    private boolean hasNoDeviceUpdate() {
        return DevicesNeoActivity.getLastUpdateTime(context) == 0;
    }

    /**
     * A total of -1 (the default) or 0 counts as no quota and yields false; e.g. total 1000 with
     * used 1000 gives true, with used 999 false.
     */
    private boolean isDataFlowExceeded() {
        SettingManager sm = SettingManager.getSettingInstance(context);
        long total = sm.getLong("total_data_flow", -1);
        long used = sm.getLong("use_data_flow", 0);
        return total > 0 && used >= total;
    }

    /**
     * cancelAll removes every notification this app has posted, not only id 12003, and does
     * nothing before displayToolBar has set the manager; exceptions are printed and swallowed so
     * onDestroy continues to its unregister steps.
     */
    public void cancelNotification() {
        try {
            if (notificationManager != null )
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the "is_show_tools" setting is off (default on). A network type other
     * than 0, 1 or 2 leaves rv null and posts nothing. Each call that builds views makes a fresh
     * builder, which the refresh methods then reuse.
     */
    public void displayToolBar() {
        SettingManager sm = SettingManager.getSettingInstance(context);
        if (!sm.getBoolean("is_show_tools", true))
            return;

        RemoteViews rv = null;
        switch (toolbarState.getNetworkType()) {
            case 0:
                rv = createOfflineViews();
                break;
            case 1:
                rv = updateWifiViews();
                break;
            case 2:
                rv = updateMobileViews();
                break;
        }

        if (rv != null) {
            notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContent(rv)
                    .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true).setSmallIcon(R.drawable.wifi_icon);

            Notification notification = notificationBuilder.build();
            // Ongoing plus no-clear keeps the toolbar from being swiped or cleared; the refresh
            // methods later assign FLAG_ONGOING_EVENT alone.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notification.icon = R.drawable.wifi_icon;
            notificationManager.notify(12003, notification);
        }
    }

    /**
     * Unlike createWifiViews alone, this also records layoutType 1 and fills both speed texts from
     * toolbarState.
     */
    private RemoteViews updateWifiViews() {
        remoteViews = createWifiViews();
        layoutType = 1;
        setSpeedTexts(remoteViews);

        return remoteViews;

    }

    /**
     * The Wi-Fi variant uses the shared slot for device scanning: squatters icon, devices badge
     * and device count. RemoteViews can only carry a fixed set of framework views, so every glyph
     * is pre-rendered to a bitmap.
     */
    private RemoteViews createWifiViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.toolbar_black_new);
        rv.setInt(R.id.ll_root, "setLayoutDirection", layoutReverse ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        setIconFont(rv, R.id.iv_upload_content, R.string.network_speed_up_arrow, R.color.toolbar_update_color);
        setIconFont(rv, R.id.iv_download_content, R.string.network_speed_down_arrow, R.color.toolbar_download_color);
        setIconFont(rv, R.id.toolbar_icon, R.string.icon_about, R.color.white);
        // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int; anything past a day since
        // boostTime shows the warning colour and badge.
        setBoostWarning(rv, System.currentTimeMillis() - boostTime > 24 * 3600 * 1000);
        setSpyWarning(rv);

        rv.setTextViewText(R.id.text_boost, context.getString(R.string.toolbar_boost));

        rv.setTextViewText(R.id.tv_tools_check, String.format(context.getString(R.string.tools_bar_device_data), toolbarState.getDevices()));

        // Each button gets its own request code (6, 8, 7, 1, and 11 in setCpuClickIntent), so the
        // buttons keep distinct PendingIntents and FLAG_UPDATE_CURRENT only refreshes each one's
        // own extras.
        Intent i1 = ActivityLauncher.getNetworkSpeedIntent(context, true, "click_toolbar_speed");
        i1.putExtra("show_splash_page", true);
        PendingIntent nspeedIntent = PendingIntent.getActivity(context, 6, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_speed_layout, nspeedIntent);

        Intent i2 = ActivityLauncher.getDevicesIntent(context, 2, "click_toolbar_spy");
        i2.putExtra("show_splash_page", true);
        PendingIntent squattersIntent = PendingIntent.getActivity(context, 8, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_spy_layout, squattersIntent);

        Intent i3 = ActivityLauncher.getToSplashIntent(context, "click_toolbar_logo");
        PendingIntent mainIntent = PendingIntent.getActivity(context, 7, i3, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_icon_layout, mainIntent);

        Intent i4 = ActivityLauncher.getSpeedBoostIntent(context, "click_toolbar_boost", null, -1, true);
        PendingIntent boostIntent = PendingIntent.getActivity(context, 1, i4, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_boost_layout, boostIntent);

        setCpuClickIntent(rv);
        return rv;
    }

    /**
     * With a stored CPU bean at 60 percent or more and a non-null process map, the button opens
     * the notify variant carrying that map and the percent as a long; otherwise it opens the plain
     * process screen. The 60 matches where createPercentageBitmapByLayout leaves the green colour.
     */
    private void setCpuClickIntent(RemoteViews rv) {
        Intent i = null;

        if (toolbarState.getCpuInfoMapBean() != null && toolbarState.getCpuInfoMapBean().getTotalCpuPercent() >= 60
                && toolbarState.getCpuInfoMapBean().getMap() != null) {
            i = ActivityLauncher.getProcessInfoIntentNotify(context, "click_toolbar_cpu",
                    true, toolbarState.getCpuInfoMapBean().getMap(),
                    (long) toolbarState.getCpuInfoMapBean().getTotalCpuPercent());
            i.putExtra("show_splash_page", true);
            PendingIntent cpuIntent = PendingIntent.getActivity(context, 11, i, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.toolbar_cpu_layout, cpuIntent);
        } else {
            i = ActivityLauncher.getProcessInfoIntent(context, true, "click_toolbar_cpu");
            i.putExtra("show_splash_page", true);
            PendingIntent cpuIntent = PendingIntent.getActivity(context, 11, i, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.toolbar_cpu_layout, cpuIntent);
        }
    }

    /**
     * true means the boost is overdue: warning colour and a visible badge; otherwise the icon is
     * green and the badge is GONE, so it takes no space.
     */
    private void setBoostWarning(RemoteViews rv, boolean state) {
        if (state) {
            setIconFont(rv, R.id.boost_icon, R.string.icon_tool_bar_boost, R.color.toolbar_icon_warning);
            rv.setViewVisibility(R.id.boost_err_icon, View.VISIBLE);
        } else {
            setIconFont(rv, R.id.boost_icon, R.string.icon_tool_bar_boost, R.color.toolbar_icon_green);
            rv.setViewVisibility(R.id.boost_err_icon, View.GONE);
        }
    }

    /**
     * The device slot uses the squatters font; the badge follows devicesWarning alone.
     */
    private void setSpyWarning(RemoteViews rv) {
        if (devicesWarning) {
            setSquattersIcon(rv, R.id.spy_icon, R.string.icon_squatters_other, R.color.toolbar_icon_warning);
            rv.setViewVisibility(R.id.spy_err_icon, View.VISIBLE);
        } else {
            setSquattersIcon(rv, R.id.spy_icon, R.string.icon_squatters_other, R.color.toolbar_icon_green);
            rv.setViewVisibility(R.id.spy_err_icon, View.GONE);
        }
    }

    /**
     * On mobile the same spy_icon and spy_err_icon views show data usage; the badge needs both
     * dataWarning and simNormal, so an exceeded quota with an abnormal SIM stays green.
     */
    private void setDataWarning(RemoteViews rv) {
        if (dataWarning && simNormal) {
            setIconFont(rv, R.id.spy_icon, R.string.icon_tool_bar_data, R.color.toolbar_icon_warning);
            rv.setViewVisibility(R.id.spy_err_icon, View.VISIBLE);
        } else {
            setIconFont(rv, R.id.spy_icon, R.string.icon_tool_bar_data, R.color.toolbar_icon_green);
            rv.setViewVisibility(R.id.spy_err_icon, View.GONE);
        }
    }

    /**
     * Mobile counterpart of updateWifiViews: records layoutType 2 and fills the speed texts.
     */
    private RemoteViews updateMobileViews() {
        remoteViews = createMobileViews();
        layoutType = 2;
        setSpeedTexts(remoteViews);

        return remoteViews;
    }

    /**
     * Same layout resource as Wi-Fi, but the shared slot becomes a data shortcut with its own
     * label, the data badge and request code 12, opening getMainIntent with argument 3.
     */
    private RemoteViews createMobileViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.toolbar_black_new);
        rv.setInt(R.id.ll_root, "setLayoutDirection", layoutReverse ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        setIconFont(rv, R.id.iv_upload_content, R.string.network_speed_up_arrow, R.color.toolbar_update_color);
        setIconFont(rv, R.id.iv_download_content, R.string.network_speed_down_arrow, R.color.toolbar_icon_green);
        setIconFont(rv, R.id.toolbar_icon, R.string.icon_about, R.color.white);
        setBoostWarning(rv, System.currentTimeMillis() - boostTime > 24 * 3600 * 1000);
        setDataWarning(rv);

        rv.setTextViewText(R.id.text_boost, context.getString(R.string.toolbar_boost));
        rv.setTextViewText(R.id.tv_tools_check, context.getString(R.string.toolbar_data));

        Intent i1 = ActivityLauncher.getNetworkSpeedIntent(context, true, "click_toolbar_speed");
        PendingIntent nspeedIntent = PendingIntent.getActivity(context, 6, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_speed_layout, nspeedIntent);

        Intent i4 = ActivityLauncher.getToSplashIntent(context, "click_toolbar_logo");
        PendingIntent mainIntent = PendingIntent.getActivity(context, 7, i4, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_icon_layout, mainIntent);

        setCpuClickIntent(rv);

        Intent i3 = ActivityLauncher.getSpeedBoostIntent(context, "click_toolbar_boost", null, -1, true);
        PendingIntent boostIntent = PendingIntent.getActivity(context, 1, i3, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_boost_layout, boostIntent);

        Intent i2 = ActivityLauncher.getMainIntent(context, 3, true, "click_toolbar_data");
        i2.putExtra("show_splash_page", true);
        PendingIntent dataIntent = PendingIntent.getActivity(context, 12, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.toolbar_spy_layout, dataIntent);

        return rv;
    }

    /**
     * Zeroes the stored speeds so later redraws read 0, then reuses the mobile layout; this call
     * itself sets no speed texts.
     */
    private RemoteViews createOfflineViews() {
        toolbarState.setDownloadSpeed(0);
        toolbarState.setUploadSpeed(0);
        return createMobileViews();
    }

    /**
     * Registered on the stored context; onDestroy unregisters it through the same context.
     */
    private void registerLocaleReceiver() {
        context.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private void unregisterLocaleReceiver() {
        context.unregisterReceiver(localeReceiver);
    }

    /**
     * LocaleUtils.init must run before get(). The language is saved and applied before
     * isLayoutReverse is read, so layoutReverse follows the new language at the next layout build;
     * nothing is redrawn here.
     */
    private void updateDisplayLanguage(String language) {
        LogUtils.e("ToolsBar", "updateDisplayLanguage to " + language);
        LocaleUtils.init(context);
        LocaleUtils lu = LocaleUtils.get();
        lu.saveLanguage(language);
        lu.refreshLanguage();
        layoutReverse = LocaleUtils.isLayoutReverse(context);
        LogUtils.e("ToolsBar", "updateDisplayLanguage, isLayoutReverse: " + layoutReverse);
    }


    /**
     * Only type 0 is handled: a true state rebuilds the toolbar with a new builder, and false
     * cancels all of the app's notifications.
     */
    public void onEvent(EventToosBarIsShow event) {
        switch (event.getType()) {
            case 0:
                if (event.isState())
                    displayToolBar();
                else
                    cancelNotification();
                break;
        }
    }

    /**
     * Reloads cached warning inputs without redrawing; the values appear at the next layout build.
     * hasWifiWarning reloads boostTime, hasDataWarning reloads devicesWarning, and
     * hasBatteryWarning reloads dataWarning.
     */
    public void onEvent(EventRefreshToolbarWarningState event) {
        if (event.hasWifiWarning)
            boostTime = SmartLockUtils.getBoostTime(context);
        if (event.hasDataWarning)
            devicesWarning = hasNoDeviceUpdate();
        if (event.hasBatteryWarning)
            dataWarning = isDataFlowExceeded();
    }

    /**
     * Shared path for language changes, also used by localeReceiver: apply the language, rebuild
     * the localized size suffix, then rebuild the notification.
     */
    public void onEvent(EventRefreshToolsBar event) {
        updateDisplayLanguage(event.getLanguage());
        sizeSuffix = buildSizeSuffix();
        displayToolBar();
    }

    /**
     * Throttles device-count redraws. A negative updateType always redraws and stamps the time in
     * "remote_service_config"; other updates redraw only when more than 800 ms have passed since
     * that stamp. E.g. stamp 1000, update at 1500 skipped (500 ms), at 1900 drawn (900 ms).
     */
    public void onEvent(EventScanWifiDeviceUpdate event) {
        SharedPreferences rcmSp = context.getSharedPreferences("remote_service_config", Activity.MODE_PRIVATE);
        long lastTs = rcmSp.getLong("device_update_time", 0);
        long curTs = System.currentTimeMillis();

        if (event.updateType < 0 || curTs - lastTs > 800) {
            int devicesCount = event.devices.size();
            toolbarState.setDevices(devicesCount);
            // Rebuilds the Wi-Fi layout through createWifiViews whatever the current network type,
            // so the speed texts are not filled on this path.
            refreshNotification(createWifiViews());

            if (event.updateType < 0)
                rcmSp.edit().putLong("device_update_time", curTs).commit();
        }
    }

    /**
     * Warning flags are reloaded on every call. State changes and redraws happen only for
     * DISCONNECTED while on Wi-Fi, for OBTAINING_IPADDR and for CONNECTED; without NetworkInfo in
     * the intent nothing more is done.
     */
    public void onEvent(EventConnectivityChanged event) {
        boolean shadeChange = false;
        Intent intent = event.intent;
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        devicesWarning = hasNoDeviceUpdate();
        dataWarning = isDataFlowExceeded();
        if (info != null) {
            NetworkInfo.DetailedState state = info.getDetailedState();
            switch (state) {
                case DISCONNECTED:
                    // A disconnect is applied only while the toolbar shows type 1, so a mobile or
                    // offline state is left alone.
                    if (toolbarState.getNetworkType() == 1) {
                        shadeChange = true;
                        toolbarState.setWifiState(-1);
                        toolbarState.setDevices(0);
                        toolbarState.setDevicesProtectCount(0);
                        toolbarState.setNetworkType(0);
                    }
                    break;
                case OBTAINING_IPADDR:
                    shadeChange = true;
                    toolbarState.setWifiState(0);
                    toolbarState.setNetworkType(1);
                    break;
                case CONNECTED:
                    shadeChange = true;
                    toolbarState.setWifiState(1);

                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wm != null) {
                        WifiInfo wi = wm.getConnectionInfo();
                        if (wi != null) {
                            String ssid = wi.getSSID();
                            // The platform reports "<unknown ssid>" when the name is unavailable;
                            // it is stored as empty so the database lookup and display use a blank
                            // name.
                            if (ssid.equals("<unknown ssid>"))
                                ssid = "";
                            toolbarState.setSsid(ssid);
                        }
                    }

                    toolbarState.setMobiStat(0);
                    toolbarState.setIspName("");
                    toolbarState.setNetworkType(1);
                    // Runs after the SSID is stored, because the unread protect-record count is
                    // looked up by it.
                    int protectRecordCount = DeviceDatabase.getInstance(context).getProtectRecordUnreadCount(toolbarState.getSsid(), 1);
                    toolbarState.setDevicesProtectCount(protectRecordCount);
                    // The latest scan is kept as a sticky event, so the device count is restored
                    // without waiting for a new scan; with none yet the count is 0.
                    EventScanWifiDeviceUpdate stickyEvent = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
                    if (stickyEvent != null)
                        toolbarState.setDevices(stickyEvent.devices.size());
                    else
                        toolbarState.setDevices(0);

                    break;
            }

            // Only types 0 and 1 redraw here; type 2 falls to default and draws nothing.
            if (shadeChange) {
                switch (toolbarState.getNetworkType()) {
                    case 0:
                        refreshNotification(createOfflineViews());
                        break;
                    case 1:
                        refreshNotification(updateWifiViews());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 4096 sets type 1 without redrawing. 8193, 8194 and 8196 set type 2 with mobiStat 1, 2 and 3
     * and the event's typeName as ISP. 268435457 and 268435458 reset everything to offline.
     * Unlisted codes change nothing. netType then picks the mobile layout (2) or the offline one
     * (0).
     */
    public void onEvent(EventConnectionTypeChanged event) {
        int netType = 2;
        boolean shadeChange = true;
        switch (event.type) {
            case 4096:
                toolbarState.setNetworkType(1);
                shadeChange = false;
                break;
            case 8193:
                toolbarState.setMobiStat(1);
                toolbarState.setIspName(event.typeName);
                toolbarState.setWifiState(-1);
                toolbarState.setNetworkType(2);
                break;
            case 8194:
                toolbarState.setMobiStat(2);
                toolbarState.setIspName(event.typeName);
                toolbarState.setWifiState(-1);
                toolbarState.setNetworkType(2);
                break;
            case 8196:
                toolbarState.setMobiStat(3);
                toolbarState.setIspName(event.typeName);
                toolbarState.setWifiState(-1);
                toolbarState.setNetworkType(2);
                break;
            case 268435457:
            case 268435458:
                toolbarState.setMobiStat(0);
                toolbarState.setIspName("");
                toolbarState.setSsid("");
                toolbarState.setDevices(0);
                toolbarState.setDevicesProtectCount(0);
                toolbarState.setWifiState(-1);
                toolbarState.setNetworkType(0);
                toolbarState.setDownloadSpeed(0);
                toolbarState.setUploadSpeed(0);
                netType = 0;
                break;
            default:
                shadeChange = false;
                break;
        }

        if (shadeChange)
            refreshNotification(netType == 2 ? updateMobileViews() : createOfflineViews());
    }

    /**
     * Periodic data update: -1 in a byte field or in the CPU percent keeps the stored value.
     * previousBytes becomes the download speed and currentBytes the upload speed. The layout is
     * rebuilt for the current type.
     */
    public void onEvent(EventRefreshToolsBarData event) {
        CpuInfoMapBean cpuInfo = event.cpuInfo;
        long ds = event.previousBytes;
        long us = event.currentBytes;

        if (ds != -1)
            toolbarState.setDownloadSpeed(ds);
        if (us != -1)
            toolbarState.setUploadSpeed(us);
        if (cpuInfo.getTotalCpuPercent() != -1) {
            toolbarState.setCpuInfoMapBean(cpuInfo);
        }

        int netType;
        RemoteViews rv;
        if (toolbarState.getNetworkType() == 1) {
            netType = 0;
            rv = updateWifiViews();
        } else {
            // Local flag only: 0 for Wi-Fi and mobile, 1 for offline, so offline never looks up a
            // speed icon.
            netType = toolbarState.getNetworkType() == 0 ? 1 : 0;
            rv = updateMobileViews();
        }

        // Draws the ring only for fresh CPU data; otherwise the freshly built layout keeps the
        // image from its resource.
        if (cpuInfo.getTotalCpuPercent() != -1) {
            setCpuPercentIcon(rv);
        }
        int icon_id = 0;
        if (netType == 0) {
            String speed = formatTrafficSpeed(ds + us);
            icon_id = SmartLockUtils.getResourceId(context, speed);
        }
        // A 0 id, left by the offline case or returned by the lookup, falls back to wifi_icon.
        if (icon_id == 0)
            icon_id = R.drawable.wifi_icon;
        refreshNotificationIcon(rv, icon_id);

    }

    /**
     * Renders one "icomoon" glyph as a bitmap at toolbar_icon_size, tinted with colorId; the float
     * dimension is truncated to whole pixels.
     */
    private void setIconFont(RemoteViews rv, int viewId, int srcId, int colorId) {
        rv.setImageViewBitmap(viewId, FontIconView.toBitmap(context, "icomoon", context.getString(srcId),
                (int) context.getResources().getDimension(R.dimen.toolbar_icon_size), context.getResources().getColor(colorId)));
    }

    /**
     * Same rendering as setIconFont, but with the "squatters" font used for the device slot.
     */
    private void setSquattersIcon(RemoteViews rv, int viewId, int srcId, int colorId) {
        rv.setImageViewBitmap(viewId, FontIconView.toBitmap(context, "squatters", context.getString(srcId),
                (int) context.getResources().getDimension(R.dimen.toolbar_icon_size), context.getResources().getColor(colorId)));
    }

    /**
     * Re-posts id 12003 with new content through the builder from displayToolBar, and does nothing
     * before it exists or while the setting is off. The flags are assigned, not OR-ed, so the
     * notification carries FLAG_ONGOING_EVENT alone.
     */
    private void refreshNotification(RemoteViews rv) {
        SettingManager sm = SettingManager.getSettingInstance(context);
        if (!sm.getBoolean("is_show_tools", true))
            return;

        if (notificationBuilder != null) {
            notificationBuilder.setContent(rv);
            Notification notification = notificationBuilder.build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;

            notificationManager.notify(12003, notification);
        }
    }

    /**
     * Like refreshNotification, but also swaps the small icon; setSmallIcon stays on the shared
     * builder, so later refreshNotification calls keep that icon.
     */
    private void refreshNotificationIcon(RemoteViews rv, int iconId) {
        SettingManager sm = SettingManager.getSettingInstance(context);
        if (!sm.getBoolean("is_show_tools", true))
            return;

        if (notificationBuilder != null) {
            notificationBuilder.setContent(rv);
            notificationBuilder.setSmallIcon(iconId);
            Notification notification = notificationBuilder.build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;

            notificationManager.notify(12003, notification);
        }
    }

    /**
     * Reads the stored CPU bean; the only caller reaches here right after a bean with a real
     * percent was stored.
     */
    private void setCpuPercentIcon(RemoteViews rv) {
        rv.setImageViewBitmap(R.id.cpu_icon,
                createPercentageBitmapByLayout(toolbarState.getCpuInfoMapBean().getTotalCpuPercent()));

    }

    /**
     * Both speeds come from toolbarState, so they show the last values stored by
     * onEvent(EventRefreshToolsBarData), or 0 after createOfflineViews.
     */
    private void setSpeedTexts(RemoteViews rv) {
        setSpeedText(rv, R.id.tv_upload_content, R.id.tv_upload_content_company, toolbarState.getUploadSpeed());
        setSpeedText(rv, R.id.tv_download_content, R.id.tv_download_content_company,
                toolbarState.getDownloadSpeed());
    }

    /**
     * Splits FileSizeUtils's text into value and unit: up to 900 the last character is the unit,
     * above that the last two. E.g. a formatted "512B" gives "512" and "B/s", and "1.5KB" gives
     * "1.5" and "KB/s". Zero or negative shows 0 B/s without formatting.
     */
    private void setSpeedText(RemoteViews rv, int valueId, int unitId, long speed) {
        if (speed <= 0) {
            rv.setTextViewText(valueId, "0");
            rv.setTextViewText(unitId, "B/s");
        } else if (speed <= 900) {
            String us = FileSizeUtils.formatFileSize(context, speed);
            rv.setTextViewText(valueId, us.substring(0, us.length() - 1));
            rv.setTextViewText(unitId, us.substring(us.length() - 1, us.length()) + "/s");
        } else {
            String us = FileSizeUtils.formatFileSize(context, speed);
            rv.setTextViewText(valueId, us.substring(0, us.length() - 2));
            rv.setTextViewText(unitId, us.substring(us.length() - 2, us.length()) + "/s");
        }
    }

    /**
     * Formats fileSizeSuffix with a localized zero and the short byte label; rebuilt after each
     * language change so it follows the current locale.
     */
    private String buildSizeSuffix() {
        return context.getResources().getString(R.string.fileSizeSuffix, NumberFormatUtils.formatNumber(context, 0f),
                context.getString(R.string.byteShort));
    }

    /**
     * After the first inflation only text, colour and progress change. Below 60 the text is green,
     * 60 to 89 takes the first fixed colour and 90 or more the second; e.g. 75 takes the middle
     * branch. The gauge is drawn into a new ARGB_4444 bitmap, since RemoteViews can only carry a
     * bitmap.
     */
    protected Bitmap createPercentageBitmapByLayout(int percent) {
        if (cpuPercentFlagView == null || cpuPercentView == null
                || cpuProgressBar == null || progressLayout == null) {
            progressLayout = new RelativeLayout(context);
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflator.inflate(R.layout.toolbar_progress_layout, progressLayout, true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressLayout.setLayoutParams(lp);
            // UNSPECIFIED lets the detached layout report its natural size, since no parent
            // constrains it.
            progressLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            progressLayoutWidth = progressLayout.getMeasuredWidth();
            progressLayoutHeight = progressLayout.getMeasuredHeight();
            cpuProgressBar = (ToolbarCircleProgressBar) progressLayout.findViewById(R.id.circle_progressbar);
            cpuPercentView = (TextView) progressLayout.findViewById(R.id.cpu_percent);
            cpuPercentFlagView = (TextView) progressLayout.findViewById(R.id.cpu_percent_flag);
            progressLayout.requestLayout();
            // layout() at the measured size gives the children their positions; without it draw
            // would render an unplaced view.
            progressLayout.layout(0, 0, progressLayoutWidth, progressLayoutHeight);
        }

        int color;
        if (percent < 60) {
            cpuPercentView.setTextColor(context.getResources().getColor(R.color.toolbar_icon_green));
            cpuPercentFlagView.setTextColor(context.getResources().getColor(R.color.toolbar_icon_green));
        } else if (percent < 90) {
            // orange
            color = -678365;
            cpuPercentView.setTextColor(color);
            cpuPercentFlagView.setTextColor(color);

        } else {
            // red
            color = -699869;
            cpuPercentView.setTextColor(color);
            cpuPercentFlagView.setTextColor(color);
        }
        cpuPercentView.setText(percent + "");
        cpuProgressBar.setProgress(percent);
        Bitmap bitmap = Bitmap.createBitmap(progressLayoutWidth, progressLayoutHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        progressLayout.draw(canvas);
        return bitmap;
    }

    // Name of the status bar speed icon resource for the given bytes per second.
    private String formatTrafficSpeed(long speed) {
        // Thresholds in bytes per second; the result is "wkb" or "wmb" plus a three-digit code.
        // Below 1024 gives "wkb000". From 1024 up to 1,023,999 it gives whole KiB, e.g. 51,200 →
        // 50 → "wkb050". From 1,024,000 up to 1 MiB it is fixed at "wmb010".
        long w2k = 1024, w1m = 1024 * 1024, w10m = 1024 * 1024 * 10, w20m = 1024 * 1024 * 20, w200m = 1024 * 1024 * 200;

        String type = "";
        String res = "";
        float fspeed = speed;
        int number = -1;
        if (fspeed < w2k) {
            type = "wkb";
            number = 0;
            res = number + "";

            int len = res.length();
            for (int i = 0; i < 3 - len; i++)
                res = '0' + res;
        } else if (fspeed < w1m) {
            if (fspeed < w1m && fspeed >= 1000 * 1024) {
                type = "wmb";
                number = 10;
                res = number + "";

                if (res.length() < 3)
                    res = '0' + res;
            } else {
                type = "wkb";

                number = (int) (speed / 1024);
                res = number + "";
                int len = res.length();
                for (int i = 0; i < 3 - len; i++)
                    res = '0' + res;
            }
        } else if (fspeed < w10m) {
            // From 1 to 10 MiB: tenths of a MiB rounded half up, times ten; e.g. 2,621,440 bytes =
            // 2.5 MiB → 25 → "wmb025".
            type = "wmb";

            float fnumber = fspeed / w1m;
            BigDecimal bDecimal = new BigDecimal(fnumber);
            bDecimal = bDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            number = (int) (bDecimal.floatValue() * 10);
            res = number + "";

            if (res.length() < 3)
                res = '0' + res;

        } else if (fspeed < w200m) {
            // From 10 to 200 MiB: whole MiB rounded half up plus 90, so the codes continue above
            // the tenths range; e.g. 50 MiB → 140 → "wmb140".
            type = "wmb";

            float fnumber = fspeed / w1m;
            BigDecimal bDecimal = new BigDecimal(fnumber);
            bDecimal = bDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
            number = (int) bDecimal.floatValue();
            res = (number + 90) + "";
        } else {
            // 200 MiB and above: "29" with the int 1 appended gives "291", so the result is
            // "wmb291".
            type = "wmb";
            res = 29 + "";
            res += 1;
        }
        return type + res;
    }

}
