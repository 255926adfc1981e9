/*
 * Shared lifecycle base for the app's activities. It binds LocalService, applies resource scaling
 * and locale, starts the Facebook SDK and Flurry sessions, and keeps a static list of foreground
 * activities whose emptiness is broadcast as EventForeground. In onResume it reads the
 * NOTIFICATION_FLAG extra, logs a matching Flurry event, sets AppFunctionGuide's guide mode and
 * queues a click report on a per-activity single-thread executor, then clears the extra so the
 * click is handled once. onNewIntent copies that extra into the current intent so the following
 * onResume processes it. Helpers read launch-origin boolean extras, guard EventBus registration
 * and hold the interstitial ad manager on ApplicationEx.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.aza2.netmaster.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.InterstitialAdsManager;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.eventbus.message.EventForeground;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.LocalService;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.StatusBarUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseActivity extends Activity {
    /**
     * Set in onCreate by casting getApplication() to ApplicationEx, so it is null before
     * super.onCreate returns.
     */
    public ApplicationEx app;
    protected LocaleUtils languageManager;
    /**
     * Wall-clock milliseconds of the latest onResume; subclasses use it as the start point for
     * stay-time reporting.
     */
    protected long resumeTime = 0;
    /**
     * Starts true, is cleared in every onResume and is set again only by onUserLeaveHint, so a
     * pause the user did not start leaves it false.
     */
    protected boolean inBackground = true;
    /**
     * Created in onCreate and shut down in onDestroy; one worker thread runs the stats reports off
     * the main thread in submission order.
     */
    private ExecutorService executor;

    /**
     * Both callbacks are empty, so the binding's only effect is that BIND_AUTO_CREATE creates
     * LocalService and keeps it bound while this activity exists.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Limits this instance to queueing sendBaseData once, even if onResume runs many times while
     * the stored used_day_base still differs from today.
     */
    private boolean usedDayReported = false;

    @Override
    protected void onDestroy() {
        // Replaces the content with the view_null layout before the base teardown, which detaches
        // this activity's own view tree.
        setContentView(R.layout.view_null);
        super.onDestroy();
        // Removes this activity only if onPause has not already done so; the contains check keeps
        // a second EventForeground from being posted for the same departure.
        synchronized (activeActivities) {
            if (activeActivities.contains(this)) {
                activeActivities.remove(this);
                StickyEventMessage.postRemote(new EventForeground(activeActivities.size() > 0), false);
            }
        }
        // Matches the bindService call in onCreate. shutdown lets queued reports finish but
        // rejects new ones, so no task may be queued after this.
        unbindService(serviceConnection);
        executor.shutdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call Super
        super.onCreate(savedInstanceState);
        // Binding happens first in onCreate so LocalService is started before any subclass code
        // runs.
        bindService(new Intent(BaseActivity.this,
                LocalService.class), serviceConnection, BIND_AUTO_CREATE);
        // Resource scaling and locale are applied here, before subclasses inflate their layouts
        // after super.onCreate.
        StatusBarUtils.switchResourcesScale(getResources());
        initLanguage();

        // Any exception from SDK initialization is swallowed so it cannot stop activity creation;
        // the same pattern wraps the other Facebook calls.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception e) {
        }

        app = (ApplicationEx) getApplication();
        executor = Executors.newSingleThreadExecutor();

        // Counts the activity as foreground from creation; the list is static, so every
        // BaseActivity shares it under this lock.
        synchronized (activeActivities) {
            activeActivities.add(this);
            StickyEventMessage.postRemote(new EventForeground(activeActivities.size() > 0), false);
        }
    }

    @Override
    protected void onStart() {
        //Flurry start
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Call Super
        super.onNewIntent(intent);
        // Copies only the two extras this class reads into the existing intent rather than
        // replacing it. If the new intent lacks NOTIFICATION_FLAG, null is stored, and onResume
        // treats null like empty.
        getIntent().putExtra("NOTIFICATION_FLAG", intent.getStringExtra("NOTIFICATION_FLAG"));
        getIntent().putExtra("enter_tools_bar", intent.getBooleanExtra("enter_tools_bar", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag
        inBackground = false;
        resumeTime = System.currentTimeMillis();

        //facebook
        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
        }

        // Flurry onResume
        FlurryAgent.logEvent(getClass().getSimpleName());

        String notificationAction = getIntent().getStringExtra("NOTIFICATION_FLAG");
        SettingManager settings = SettingManager.getSettingInstance(this);
        // Falls back to the current time when inStall_time was never stored.
        long instal_time = settings.getLong("inStall_time", System.currentTimeMillis());
        int daysAfterInstall = DateUtils.getDistanceInstallTime(instal_time);
        // Each known action logs its own Flurry event with the days-since-install under
        // "Notification action" and sets the guide mode: notification clicks pass false and
        // toolbar clicks pass true. For example, "click_notification_safe" three days after
        // install logs {"Notification action": "3"} and calls
        // setGuideWayAndIgnoreFunctionMode(false, 2).
        if (notificationAction != null && !notificationAction.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Notification action", daysAfterInstall + "");
            if (notificationAction.equals("click_notification_3g_4g_traffic")) {
                FlurryAgent.logEvent("消息通知3G4G流量--网速优化", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 0);
            } else if (notificationAction.equals("click_notification_back_traffic")) {
                FlurryAgent.logEvent("消息通知后台流量--网速优化", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 0);
            } else if (notificationAction.equals("click_notification_weak_signals")) {
                FlurryAgent.logEvent("消息通知信号加强--信号加强", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("click_notification_safe")) {
                FlurryAgent.logEvent("消息通知WiFi安全--检测", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 2);
            } else if (notificationAction.equals("click_notification_data_plan")) {
                FlurryAgent.logEvent("消息通知数据套餐--流量排行榜", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("click_notification_wifi_scan_newdev")) {
                FlurryAgent.logEvent("消息通知新增设备--蹭网检测", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("click_notification_device_protect_notopen")) {
                FlurryAgent.logEvent("消息通知开启蹭网保护--蹭网检测", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("click_notification_data_usage")) {
                FlurryAgent.logEvent("消息通知日报数据--日报数据", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("show_toast_news_weather")) {
                FlurryAgent.logEvent("Toast通知--新聞列表", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, -1);
            } else if (notificationAction.equals("click_notification_back_connect")) {
                FlurryAgent.logEvent("消息通知--后台应用连接网络", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 0);
            } else if (notificationAction.equals("click_notification_cpu")) {
                FlurryAgent.logEvent("消息通知--CPU使用率高", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 0);
            } else if (notificationAction.equals("click_notification_firewall_start")) {
                FlurryAgent.logEvent("消息通知--打开防火墙", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 1);
            } else if (notificationAction.equals("click_notification_vpn_restart")) {
                FlurryAgent.logEvent("消息通知--VPN断开重启防火墙", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 1);
            } else if (notificationAction.equals("click_notification_speed_boost")) {
                FlurryAgent.logEvent("网速优化--超过24小时没有网速优化", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(false, 0);
            } else if (notificationAction.equals("click_toolbar_boost")) {
                FlurryAgent.logEvent("通知栏--点击优化", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, 0);
            } else if (notificationAction.equals("click_toolbar_data")) {
                FlurryAgent.logEvent("通知栏--点击套餐", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, -1);
            } else if (notificationAction.equals("click_toolbar_logo")) {
                FlurryAgent.logEvent("通知栏--点击LOGO", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, -1);
            } else if (notificationAction.equals("click_toolbar_spy")) {
                FlurryAgent.logEvent("通知栏--点击蹭网", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, -1);
            } else if (notificationAction.equals("click_toolbar_cpu")) {
                FlurryAgent.logEvent("通知栏--点击CPU", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, 0);
            } else if (notificationAction.equals("click_toolbar_speed")) {
                FlurryAgent.logEvent("通知栏--点击网速", params);
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, 0);
            } else {
                // Any other non-empty action logs no Flurry event and
                // uses (true, -1).
                AppFunctionGuide.setGuideWayAndIgnoreFunctionMode(true, -1);
            }

            // The report uses the local copy of the action, so clearing the extra right afterwards
            // does not change what is sent.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    StatsReporter.statisticsNotificationClick(notificationAction, BaseActivity.this);
                }
            });

            // Set to "" rather than removed, so the isEmpty check skips it when this activity
            // resumes again and the same click is not logged twice.
            getIntent().putExtra("NOTIFICATION_FLAG", "");
        }
        // Compares day numbers rather than full dates: a stored used_day_base of 45 against a
        // current GMT+8 day-in-year of 46 triggers a send, while 46 against 46 does not.
        if (app.getGlobalSettingPreference().getInt("used_day_base", 0) != NumberFormatUtils.getTodayDayInYearGMT8() && !usedDayReported) {
            usedDayReported = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    StatsReporter.sendBaseData(BaseActivity.this);
                }
            });
        }
        // Puts the activity back after onPause removed it. On the first resume onCreate has
        // already added it, so the contains check prevents a duplicate entry and a redundant
        // event.
        synchronized (activeActivities) {
            if (!activeActivities.contains(this)) {
                activeActivities.add(this);
                StickyEventMessage.postRemote(new EventForeground(activeActivities.size() > 0), false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //facebook
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
        }
        // Because activities leave the list on pause, it mostly holds resumed ones, and
        // EventForeground(false) is posted when the last one goes.
        synchronized (activeActivities) {
            if (activeActivities.contains(BaseActivity.this)) {
                activeActivities.remove(BaseActivity.this);
                StickyEventMessage.postRemote(new EventForeground(activeActivities.size() > 0), false);
            }
        }
    }

    @Override
    protected void onStop() {
        //Flurry stop
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only a user-started leave, such as pressing Home, marks the activity as in the
        // background.
        inBackground = true;

    }

    /**
     * If LocaleUtils.get returns null, languageManager stays null and no language refresh happens.
     */
    private void initLanguage() {
        LocaleUtils.init(getApplicationContext());
        languageManager = LocaleUtils.get();
        if (languageManager != null) {
            languageManager.refreshLanguage();
        }
    }

    /**
     * Reads the current intent, which onNewIntent may have updated with the newer value.
     */
    protected boolean isEnterToolsbar() {
        return getIntent().getBooleanExtra("enter_tools_bar", false);
    }

    /**
     * Unlike the no-argument form, this checks a given intent and returns false when it is null.
     */
    protected boolean isEnterToolsbar(Intent intent) {
        boolean result = false;
        if (intent != null) {
            result = intent.getBooleanExtra("enter_tools_bar", false);
        }
        return result;
    }

    protected boolean isEnterSaveResult(Intent intent) {
        boolean result = false;
        if (intent != null) {
            result = intent.getBooleanExtra("enter_save_result", false);
        }
        return result;
    }

    protected boolean isEnterSmartLock() {
        return getIntent().getBooleanExtra("enter_screen_lock", false);
    }

    protected boolean isEnterPopupWindow() {
        return getIntent().getBooleanExtra("enter_popup_window", false);
    }

    protected boolean isEnterPopupWindowScreenLock() {
        return getIntent().getBooleanExtra("enter_popup_window_screen_lock", false);
    }

    protected boolean isEnterPopupWindowWifiConnection() {
        return getIntent().getBooleanExtra("enter_popup_window_wifi_connection", false);
    }

    protected boolean isSpeedBoostAutoClean() {
        return getIntent().getBooleanExtra("speed_boost_auto_clean", false);
    }

    public void fbLog(String classname) {
    }

    public void fbAdLog() {
    }

    // Activities currently in the foreground; whether any remain is posted as EventForeground
    private static final List<BaseActivity> activeActivities = new ArrayList<BaseActivity>();

    /**
     * Checks isRegistered first, so repeated calls register only once. The sticky form also
     * delivers the latest sticky events on registration.
     */
    protected void registerEvent(boolean isSticky) {
        boolean isReg = EventBus.getDefault().isRegistered(this);
        if (!isReg) {
            if (isSticky) {
                EventBus.getDefault().registerSticky(this);
            } else {
                EventBus.getDefault().register(this);
            }
        }
    }

    /**
     * Unregisters only when registered, so it can be called whether or not registerEvent ran.
     */
    protected void unregisterEvent() {
        boolean isReg = EventBus.getDefault().isRegistered(this);
        if (isReg) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Delivered only to activities registered on EventBus; every such activity except MainActivity
     * finishes, which leaves the main screen.
     */
    public void onEventMainThread(EventFinishActivity event) {
        if (!(this instanceof MainActivity)) {
            finish();
        }
    }

    /**
     * Wraps a single key/value pair into the parameter map Flurry expects, for example
     * flurryLogParam("e", "k", "v") logs "e" with {"k": "v"}.
     */
    protected void flurryLogParam(String event, String param, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(param, value);
        FlurryAgent.logEvent(event, params);
    }

    /**
     * Each call stores a new manager on ApplicationEx, replacing any earlier one, so
     * getInterstitialAdsObj returns the newest until releaseInterstitialAdsObj sets it to null.
     */
    protected void requestInterstitialAds(String notifyFragmentOn) {
        InterstitialAdsManager interstitialAds = new InterstitialAdsManager(this);
        ApplicationEx.getInstance().setInterstitialAdsManager(interstitialAds);
        interstitialAds.requestInterstitialAds(true, notifyFragmentOn);
    }

    protected InterstitialAdsManager getInterstitialAdsObj() {
        return ApplicationEx.getInstance().getInterstitialAdsManager();
    }

    protected void releaseInterstitialAdsObj() {
        ApplicationEx.getInstance().setInterstitialAdsManager(null);
    }

}
