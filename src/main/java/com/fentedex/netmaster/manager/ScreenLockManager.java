/*
 * Decides when to open two kinds of screen-off pages, a smart-lock page and a firewall lock page,
 * and announces each decision through a screen-boost broadcast. A broadcast receiver, a
 * phone-state listener and an EventBus subscription feed shared flags (coverOpen, inCall,
 * screenOffDelayed) that every show path reads. A screen-off broadcast is handed to a worker
 * thread, which runs the chain of smart-lock checks. An EventVpnShowLock event drives the chain of
 * firewall-page checks. Delayed runnables on the main handler reopen a page 5 s after it is shown,
 * or 1.5 s after the screen comes back on. initInstance must run before use, and unregister undoes
 * every registration made in the constructor.
 */
package com.fentedex.netmaster.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ScreenLockBoostActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.beans.ScreenLockSchedule;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventVpnShowLock;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockRanges;
import com.fentedex.netmaster.utils.PopupWindowSettings;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ScreenLockManager {

    /**
     * Values carried in the screen_type extra of the screen-boost broadcast: boost (100) when the
     * charging path takes priority, protect (90) for the firewall page, smart lock (80) for the
     * smart-lock page.
     */
    public static int boostScreenType = 100;
    public static int protectScreenType = 90;
    public static int smartLockScreenType = 80;
    /**
     * Singleton set by initInstance and cleared by unregister, so a later initInstance call builds
     * a fresh manager.
     */
    private static ScreenLockManager instance = null;
    private WifiRemoteService service;
    private SettingManager settingManager;
    /**
     * Starts true and is rewritten by each cover broadcast; while false, both show paths stop
     * before opening anything.
     */
    private boolean coverOpen = true;
    /**
     * Set by the phone listener on ringing or off-hook and cleared on idle; isCalling checks it
     * before doing the slower package lookup.
     */
    public boolean inCall = false;
    /**
     * Set true on the worker thread when a screen-off message is handled and false on screen-on;
     * screenLockEventTask reads it after its 100 ms delay.
     */
    private boolean screenOffDelayed = false;
    /**
     * True below API 21; it makes the smart-lock gap and daily-limit getters read the "_4x" keys
     * and defaults (90 min, 8 times) instead of 120 min and 5 times.
     */
    private boolean use4xSettings = false;
    private TelephonyManager telephonyManager;
    /**
     * On ringing or off-hook, sends the app's finish-lock-screen broadcast, so any open lock page
     * is closed during a call.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                    break;
            }
        }
    };
    /**
     * Bound to the worker thread's looper, so screen-off handling, including tryShowSmartLock,
     * runs off the main thread.
     */
    private Handler workHandler;
    /**
     * The screen-on branch schedules retries only when no call is detected. Screen-off is passed
     * to the worker as message 0. Each cover-state action sets coverOpen, and a closed cover sends
     * the finish-lock-screen broadcast.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOffDelayed = false;
                if (!isCalling()) {
                    scheduleScreenLockRetry();
                    scheduleSmartLockRetry();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                workHandler.sendEmptyMessage(0);
            } else if (action.equals("com.samsung.cover.OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                }
            } else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                }
            } else if (action.equals("com.huawei.android.cover.STATE")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // This action reports an int state instead of a boolean, and here only state 0
                // counts as open.
                coverOpen = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0;
                if (!coverOpen) {
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // A home-key press closes system dialogs with reason "homekey"; any open lock page
                // is then finished.
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    service.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
                }
            }
        }
    };
    /**
     * Posted 5 s after tryShowSmartLock runs. It relaunches the smart-lock page only if the screen
     * is still off, no call is detected, the charging-priority case does not hold, at least 3000
     * ms have passed since the stored smart-lock present time, and no ScreenLockBoostActivity
     * exists.
     */
    private Runnable smartLockShowTask = new Runnable() {

        @Override
        public void run() {
            // The condition !A || !B equals !(A && B), the same charging-priority test the other
            // paths use.
            if (isScreenOff(service) && !isCalling() && (!NumberFormatUtils.isPCorPBRunning(service) || !LionAppStatusManager.getInstance().isCharging())) {
                long lastShowTime = SmartLockUtils.getSmartlockLastPresentTime(service);
                long duration = System.currentTimeMillis() - lastShowTime;
                if (duration >= 3000) {
                    try {
                        if (!SmartLockUtils.isActivityExist(service, ScreenLockBoostActivity.class)) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setClass(service, SmartLockActivity.class);
                            service.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Same guards as smartLockShowTask but without the screen-off test, because it runs after
     * screen-on. BROUGHT_TO_FRONT is added to bring an existing page forward.
     */
    private Runnable smartLockRetryTask = new Runnable() {

        @Override
        public void run() {
            if (!isCalling() && (!NumberFormatUtils.isPCorPBRunning(service) || !LionAppStatusManager.getInstance().isCharging())) {
                long lastShowTime = SmartLockUtils.getSmartlockLastPresentTime(service);
                long duration = System.currentTimeMillis() - lastShowTime;
                if (duration >= 3000) {
                    try {
                        if (!SmartLockUtils.isActivityExist(service, ScreenLockBoostActivity.class)) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.setClass(service, SmartLockActivity.class);
                            service.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the manager.
     */
    private Handler mainHandler = new Handler();
    /**
     * Posted 100 ms after an EventVpnShowLock event when the screen-off switch is not 1. It shows
     * the firewall page only if the worker has marked the screen off by then; otherwise it reports
     * a block reason.
     */
    private Runnable screenLockEventTask = new Runnable() {

        @Override
        public void run() {
            if (screenOffDelayed) {
                showScreenLockPage(service);
            } else {
                reportBlockReason("屏幕未在off状态");
            }

        }

    };
    /**
     * Posted 5 s after the firewall page is started. It relaunches the page while the screen is
     * still off and at least 3000 ms have passed since the stored screen-lock present time.
     */
    private Runnable screenLockShowTask = new Runnable() {

        @Override
        public void run() {
            if (!isCalling() && isScreenOff(service) && !(NumberFormatUtils.isPCorPBRunning(service) && LionAppStatusManager.getInstance().isCharging())) {
                long lastShowTime = SmartLockUtils.getLastScreenLockPresentTime(service);
                long duration = System.currentTimeMillis() - lastShowTime;
                if (duration >= 3000) {
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(service, ScreenLockProtectActivity.class);
                        service.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Screen-on counterpart of screenLockShowTask. It skips the screen-off test and brings an
     * existing page to the front.
     */
    private Runnable screenLockRetryTask = new Runnable() {

        @Override
        public void run() {
            if (!isCalling() && !(NumberFormatUtils.isPCorPBRunning(service) && LionAppStatusManager.getInstance().isCharging())) {
                long lastShowTime = SmartLockUtils.getLastScreenLockPresentTime(service);
                long duration = System.currentTimeMillis() - lastShowTime;
                if (duration >= 3000) {
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.setClass(service, ScreenLockProtectActivity.class);
                        service.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };
    /**
     * Registers every input source the manager depends on: screen, home-key and cover broadcasts,
     * call-state changes, EventBus events (guarded against double registration), and the worker
     * thread.
     */
    private ScreenLockManager(WifiRemoteService service) {
        this.service = service;
        this.coverOpen = true;
        this.inCall = false;
        this.use4xSettings = Build.VERSION.SDK_INT < 21;
        settingManager = SettingManager.getSettingInstance(service);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("com.samsung.cover.OPEN");
        intentFilter.addAction("com.samsung.ssrm.COVER_OPEN");
        intentFilter.addAction("com.huawei.android.cover.STATE");
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        this.service.registerReceiver(screenReceiver, intentFilter);
        telephonyManager = (TelephonyManager) this.service.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
        initWorkHandler();
    }

    /**
     * Returns the existing manager when one exists and ignores the new service argument; otherwise
     * it builds one bound to that service.
     */
    public static ScreenLockManager initInstance(WifiRemoteService service) {
        if (instance != null) return instance;
        instance = new ScreenLockManager(service);
        return instance;
    }

    /**
     * The thread object is also passed as the handler callback, so its handleMessage runs on that
     * thread. Message 0 marks the screen off before trying the smart-lock page, so
     * screenLockEventTask can see the flag.
     */
    private void initWorkHandler() {
        com.fentedex.netmaster.utils.handler.MessageTimeThread mHandlerThread = new com.fentedex.netmaster.utils.handler.MessageTimeThread("BaseFragmentHandler") {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        screenOffDelayed = true;
                        tryShowSmartLock(service);
                        break;
                }
                return super.handleMessage(msg);
            }

        };
        mHandlerThread.start();
        workHandler = new Handler(mHandlerThread.getLooper(), mHandlerThread);
    }

    /**
     * Clears the singleton first, then removes each registration. Receiver removal errors are
     * swallowed so that a second call does not throw. All pending main-handler tasks are dropped
     * and the worker looper is quit.
     */
    public void unregister() {
        instance = null;
        try {
            service.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        mainHandler.removeCallbacksAndMessages(null);
        if (workHandler != null) workHandler.getLooper().quit();
    }

    /**
     * Reports a call when the listener flag is set. Otherwise it collects the packages whose
     * activities handle the CALL intent and checks whether the foreground package is one of them.
     * From API 21 it uses the first running process name; below that it uses the top task's
     * package. An empty process or task list gives false.
     */
    public boolean isCalling() {
        if (inCall) return true;
        Intent mIntent = new Intent("android.intent.action.CALL");
        List<ResolveInfo> list = service.getPackageManager().queryIntentActivities(mIntent, 1);
        if (service == null || list == null) return false;
        List<String> nameList = new ArrayList<>();
        for (ResolveInfo resolveInfo : list) {
            nameList.add(resolveInfo.activityInfo.packageName);
        }

        if (Build.VERSION.SDK_INT > 20) {
            ActivityManager mActivityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcess = mActivityManager.getRunningAppProcesses();
            if (appProcess == null || appProcess.size() == 0) return false;
            return nameList.contains(appProcess.get(0).processName);
        } else {
            ActivityManager mActivityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> appProcess = mActivityManager.getRunningTasks(1);
            if (appProcess == null || appProcess.size() == 0) return false;
            return nameList.contains(appProcess.get(0).topActivity.getPackageName());
        }

    }

    /**
     * Runs on the worker thread after screen-off, and each check returns early. The order is:
     * smart-lock switch, call, charging priority (sends a boost broadcast), cover, first-day rule,
     * firewall page already showing (sends a protect broadcast so that page wins), global popup
     * interval, popup manager call state, per-page gap, daily count, hour slot, and today's mobile
     * flow.
     */
    private void tryShowSmartLock(Context context) {
        if (!SmartLockUtils.isSmartlockOpen(context)) return;
        if (isCalling()) return;
        if ((NumberFormatUtils.isPCorPBRunning(service) && LionAppStatusManager.getInstance().isCharging())) {
            sendScreenBoost(context, boostScreenType);
            return;
        }

        if (!coverOpen) return;
        //当天
        if (!PopupWindowSettings.isSmartlockFirstdayShow(service)) {
            long smartLockFirstdayTime = SettingManager.getSettingInstance(service).getLong("inStall_time", 0);
            // The first-day rule: when first-day display is off, nothing shows within 86,400,000
            // ms (24 h) of the stored "inStall_time".
            if ((System.currentTimeMillis() - smartLockFirstdayTime) < 1000 * 60 * 60 * 24) return;
        }

        if (FirewallPolicyManager.getInstance(context).isEnableNMVPN() && SmartLockUtils.isScreenLockShowing(context)) {
            sendScreenBoost(context, protectScreenType);
            return;
        }

        long curTime = System.currentTimeMillis();
        // The shared interval across popup windows defaults to 30 × 60 × 1000 = 1,800,000 ms,
        // counted from "all_popup_window_last_show_time".
        if (!PopupWindowManager.getInstance(service).isPopupWindowShowIntervalMeet("all_popup_window_last_show_time", 0,
                "server_all_popup_window_show_interval", 30 * 60 * 1000, curTime)) {
            return;
        }
        if (PopupWindowManager.getInstance(service).isInCall()) {
            return;
        }
        // The gap is stored in seconds. With the default of 7200 s it becomes 7,200,000 ms, so a
        // page last shown 1 h ago is skipped.
        long maxShowInterval = getSmartlockShowGap() * 1000;
        long lastShowTime = SmartLockUtils.getSmartlockLastShowTime(context);
        if (curTime - lastShowTime < maxShowInterval) {
            return;
        }
        // Today's count is read against the stored present time, and the page is skipped once the
        // count reaches the daily limit (default 5, or 8 below API 21).
        long todayShowFrequency = SmartLockUtils.getSmartlockLastPresentFrequency(context, SmartLockUtils.getSmartlockLastPresentTime(context));
        if (todayShowFrequency >= getSmartlockTimesDay()) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int currentHourIn24Format = now.get(Calendar.HOUR_OF_DAY);
        if (!isSmartlockBetweenShowSlot(currentHourIn24Format)) {
            return;
        }
        Long[] flowData = TrafficManager.getInstance(context).getTodayWeekMonthMobileFlowValue(context);
        // Requires a positive first value from the mobile-flow array; a null array also blocks the
        // page.
        if (flowData == null || flowData[0] <= 0) {
            return;
        }

        try {
            // This return also skips the 5 s follow-up posted below.
            if (SmartLockUtils.isActivityExist(service, ScreenLockBoostActivity.class)) {
                return;
            }
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClass(context, SmartLockActivity.class);
            context.startActivity(intent);
            // After a successful start, the page is marked shown, its own show time is saved, and
            // the global popup time is updated, so the next attempt is limited by both the page
            // gap and the popup interval.
            SmartLockUtils.setSmartlockShown(context, true);
            sendScreenBoost(context, smartLockScreenType);
            SmartLockUtils.setSmartlockLastShowTime(context, System.currentTimeMillis());
            PopupWindowManager.getInstance(context).updatePopupWindowShowTime(System.currentTimeMillis(), "all_popup_window_last_show_time");
            logEvent("SmartLock(Service) -显示成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any earlier follow-up is removed so that only one is pending. The follow-up is posted
        // even when starting the activity threw.
        mainHandler.removeCallbacks(smartLockShowTask);
        mainHandler.postDelayed(smartLockShowTask, 5000);
    }

    /**
     * Runs on screen-on. It schedules the smart-lock relaunch only when the smart-lock page is
     * marked showing and the firewall page is not also showing with VPN enabled, so one page is
     * reopened, not both. Both pending smart-lock tasks are replaced.
     */
    private void scheduleSmartLockRetry() {
        if (SmartLockUtils.isSmartlockShowing(service) && !(FirewallPolicyManager.getInstance(service).isEnableNMVPN() && SmartLockUtils.isScreenLockShowing(service))) {
            mainHandler.removeCallbacks(smartLockRetryTask);
            mainHandler.removeCallbacks(smartLockShowTask);
            mainHandler.postDelayed(smartLockRetryTask, 1500);
        }
    }


    /**
     * Handles EventVpnShowLock only while smart lock is enabled. When the screen-off switch is 1,
     * the screen state is read directly. Otherwise the 100 ms delayed task decides from the
     * worker's screen-off flag.
     */
    public void onEvent(EventVpnShowLock message) {
        if (SmartLockUtils.isSmartlockOpen(service)) {
            if (getSwitchScreenOff() == 1) {
                if (isScreenOff(service)) {
                    showScreenLockPage(service);
                } else {
                    // The false flag means no failure count is written for this case.
                    recordBlockReason("屏幕未在off状态", false);
                }
            } else {
                mainHandler.removeCallbacks(screenLockEventTask);
                mainHandler.postDelayed(screenLockEventTask, 100);
            }
        }

    }

    /**
     * Checks run in this order, and each failure records a block reason: the active network must
     * be mobile, VPN must be supported, no call, no charging priority (which sends a boost
     * broadcast instead), and the cover must be open. It then hands off to showFirewallLockPage.
     */
    private void showScreenLockPage(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;
        mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        EventConnectionTypeChanged message = new EventConnectionTypeChanged(mNetworkInfo);
        if (message != null && !message.isMobile()) {
            LogUtils.e("ScreenLock", "showScreenLockPage - not connect mobileNet, connectType is " + message.type);
            reportBlockReason("未连接移动网络");
            return;
        }
        if (!FirewallPolicyManager.getInstance(service.getApplicationContext()).isSuppertNMVPN()) {
            LogUtils.e("ScreenLock", "showScreenLockPage - don't SuppertNMVPN");
            reportBlockReason("不支持VPN防火墙");
            return;
        }
        if (isCalling()) {
            LogUtils.e("ScreenLock", "showScreenLockPage -isCalling");
            reportBlockReason("isCalling");
            return;
        }
        if ((NumberFormatUtils.isPCorPBRunning(service) && LionAppStatusManager.getInstance().isCharging())) {
            LogUtils.e("ScreenLock", "showScreenLockPage -isPCorPBRunning&charging");
            reportBlockReason("PB&PC优先展示");
            sendScreenBoost(context, boostScreenType);
            return;
        }
        if (!coverOpen) {
            LogUtils.e("ScreenLock", "showScreenLockPage -saverActivity isn't null or cover not Open");
            reportBlockReason("!CoverOpen");
            return;
        }
        showFirewallLockPage(context);
    }

    /**
     * The second set of checks for the firewall page: VPN enabled, global popup interval, popup
     * manager call state, firewall gap, daily count, hour slot, and the flow or block threshold.
     * On success it starts ScreenLockProtectActivity, marks it shown, sends the protect broadcast
     * and schedules the 5 s relaunch.
     */
    private void showFirewallLockPage(Context context) {
        FirewallPolicyManager firewallPolicyManager = FirewallPolicyManager.getInstance(context);
        if (!firewallPolicyManager.isEnableNMVPN()) {
            LogUtils.e("ScreenLock", "showScreenLockPageImp(false)  - firewall not open");
            return;
        }
        long curTime = System.currentTimeMillis();
        if (!PopupWindowManager.getInstance(service).isPopupWindowShowIntervalMeet("all_popup_window_last_show_time", 0,
                "server_all_popup_window_show_interval", 30 * 60 * 1000, curTime)) {
            return;
        }
        if (PopupWindowManager.getInstance(service).isInCall()) {
            return;
        }
        // The gap is stored in seconds. The default of 900 s becomes 900,000 ms (15 min), so a
        // page shown 10 min ago is skipped.
        int showGap = getFirewallShowGap() * 1000;
        long lastShowTime = SmartLockUtils.getLastScreenLockPresentTime(context);
        if (curTime - lastShowTime < showGap) {
            LogUtils.e("ScreenLock", "showScreenLockPageImp(false)  - page showAgain less 1h");
            return;
        }
        long todayShowFrequency = SmartLockUtils.getTodayScreenLockShowFrequency(context);
        // The daily limit defaults to 15 and can be overridden by "firewall_times_day".
        if (todayShowFrequency >= getFirewallTimesDay()) {
            LogUtils.e("ScreenLock", "showScreenLockPageImp(false)  - page show over 8 times");
            return;
        }
        Calendar now = Calendar.getInstance();
        int currentHourIn24Format = now.get(Calendar.HOUR_OF_DAY);
        if (!isFirewallBetweenShowSlot(currentHourIn24Format)) {
            LogUtils.d("ScreenLock", "showScreenLockPageImp(false) --time is out of ShowTimeDurings");
            return;
        }

        if (!checkLockThreshold(firewallPolicyManager, true)) {
            LogUtils.d("ScreenLock", "showScreenLockPageImp(false) --unreach Threshold");
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClass(context, ScreenLockProtectActivity.class);
            context.startActivity(intent);
            SmartLockUtils.setScreenLockShown(context, true);
            sendScreenBoost(context, protectScreenType);
            logEvent("锁屏(Service) -显示成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The relaunch task is posted even if starting the activity threw.
        mainHandler.postDelayed(screenLockShowTask, 5000);
    }

    /**
     * Schedules the firewall-page relaunch 1.5 s after screen-on, only while that page is marked
     * showing and VPN is enabled.
     */
    private void scheduleScreenLockRetry() {
        if (SmartLockUtils.isScreenLockShowing(service) && FirewallPolicyManager.getInstance(service).isEnableNMVPN()) {
            mainHandler.postDelayed(screenLockRetryTask, 1500);
        }
    }

    /**
     * Other components receive the chosen screen type in the "screen_type" extra, one of 100, 90
     * or 80.
     */
    private void sendScreenBoost(Context context, int index) {
        Intent intent = new Intent("com.fentedex.netmaster.ACTION_SCREEN_BOOST");
        intent.putExtra("screen_type", index);
        context.sendBroadcast(intent);
    }

    /**
     * In flow mode the flow total is compared with settings_lock[0] first, and the block-count sum
     * is compared with settings_lock[1] only if the flow is too low. Otherwise the flow is
     * compared with settings_lock[2]. With the defaults, a flow of 300,000 misses 500,000, but
     * blocked counts {a: 2} sum to 2 ≥ 1, so the result is true.
     */
    private boolean checkLockThreshold(FirewallPolicyManager instance, boolean isFlow) {
        boolean confirm = false;
        // 1. read lock settings
        long[] settings_lock = getLockSetting(service);
        // 2. compare total data flow with the flow threshold
        Object[] result = getLastLockDataFlow(instance, service);
        long length = (long) result[0];
        if (isFlow) {
            confirm = length >= settings_lock[0];
            // 3. otherwise compare total blocked count with the block threshold
            if (!confirm) {
                Map<String, Integer> blockAppAndCount = instance.getBlockAppAndCount();
                int sumValues = 0;
                if (blockAppAndCount != null) {
                    for (String key : blockAppAndCount.keySet()) {
                        // Summing by key lookup assumes no null counts in the map.
                        sumValues += blockAppAndCount.get(key);
                    }
                }
                confirm = sumValues >= settings_lock[1];
            }
        } else {
            confirm = length >= settings_lock[2];
        }
        return confirm;
    }

    /**
     * Compares the calendar year and day of year of now and of the given time, in the default time
     * zone. Two times a year apart on the same date give different years, so the result is false.
     */
    public static boolean isToday(long when) {
        Calendar myCal = Calendar.getInstance();  // Creates calendar
        int year = myCal.get(Calendar.YEAR);    // Gets the year that is now
        int days = myCal.get(Calendar.DAY_OF_YEAR); // Gets the day that is now
        myCal.setTimeInMillis(when);    // This sets the calendar time to the given time
        boolean isSameYear = (myCal.get(Calendar.YEAR) == year);
        boolean isSameDay = (myCal.get(Calendar.DAY_OF_YEAR) == days);
        return isSameYear && isSameDay;
    }

    /**
     * Returns {total bytes, entry count} from the firewall's per-app data map, skipping null
     * values. For {a: 100, b: null, c: 50} it returns {150, 3}, and for a null map it returns {0,
     * 0}. A null manager is replaced by the application-context instance.
     */
    public static Object[] getLastLockDataFlow(FirewallPolicyManager firewallPolicyManager, Context context) {
        Object[] result = new Object[2];
        if (firewallPolicyManager == null) {
            firewallPolicyManager = FirewallPolicyManager.getInstance(context.getApplicationContext());
        }
        Map<String, Long> appDataMaps = firewallPolicyManager.getAppData();
        long size = 0;
        int mapSize = 0;
        if (appDataMaps != null) {
            mapSize = appDataMaps.size();
            for (Long appDataFlow : appDataMaps.values()) {
                if (appDataFlow != null) {
                    size += appDataFlow;
                }
            }
        }
        result[0] = size;
        result[1] = mapSize;
        return result;
    }

    /**
     * From API 20 it uses isInteractive; earlier releases use isScreenOn. Either way the result is
     * negated, so it returns true when the screen is off.
     */
    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT > 19 ? !pm.isInteractive() : !pm.isScreenOn();

    }

    /**
     * Returns three thresholds: [0] flow for flow mode, [1] blocked-count sum, [2] flow for
     * non-flow mode. Defaults of 500000, 1 and 50000 apply unless the application and its setting
     * manager are both available.
     */
    public static long[] getLockSetting(Context context) {
        long[] settings = new long[3];
        settings[0] = 500000;
        settings[1] = 1;
        settings[2] = 50000;
        ApplicationEx application = ApplicationEx.getInstance();
        if (application != null) {
            SettingManager settingManager = application.getSettingManagerInstance(context);
            if (settingManager != null) {
                settings[0] = settingManager.getLong("lock_controller_flow", 500000);
                settings[1] = settingManager.getInt("lock_controller_prevent_times", 1);
                settings[2] = settingManager.getLong("lock_controller_flow_disable", 50000);
            }
        }
        return settings;
    }

    //开关
    public int getSwitchScreenOff() {
        // A value of 1 (also the default) makes onEvent check the screen directly instead of
        // waiting for the delayed task.
        if (settingManager != null)
            return settingManager.getInt("lock_controller_swtich_screenoff", 1);
        return 1;

    }

    /**
     * Defaults to 1 and reads "lock_controller_protectkill" only when the application and its
     * setting manager both exist.
     */
    public static int getProtectKill(Context context) {
        int protect_kill = 1;
        ApplicationEx application = ApplicationEx.getInstance();
        if (application != null) {
            SettingManager settingManager = application.getSettingManagerInstance(context);
            if (settingManager != null) {
                protect_kill = settingManager.getInt("lock_controller_protectkill", 1);
            }
        }
        return protect_kill;
    }

    /**
     * Returns seconds, which tryShowSmartLock multiplies by 1000. The setting key and default
     * depend on use4xSettings.
     */
    public int getSmartlockShowGap() {
        if (settingManager != null)
            return use4xSettings ? settingManager.getInt("smartlock_show_gap_4x", 90 * 60) : settingManager.getInt("smartlock_show_gap", 120 * 60);
        else
            return use4xSettings ? 90 * 60 : 120 * 60;
    }

    /**
     * The daily limit for the smart-lock page: 5 by default, or 8 with the API-below-21 keys.
     */
    public int getSmartlockTimesDay() {
        if (settingManager != null)
            return use4xSettings ? settingManager.getInt("smartlock_times_day_4x", 8) : settingManager.getInt("smartlock_times_day", 5);
        else
            return use4xSettings ? 8 : 5;
    }

    /**
     * Hands the stored "smartlock_time_show" JSON (null when absent or when there is no setting
     * manager) and SmartLockRanges.secondaryRange to ScreenLockSchedule, which judges the hour
     * from 0 to 23.
     */
    public boolean isSmartlockBetweenShowSlot(int value) {
        String smartlockRangeJson = settingManager != null ? settingManager.getString("smartlock_time_show", null) : null;
        return new ScreenLockSchedule(smartlockRangeJson, SmartLockRanges.secondaryRange).isBetween(value);
    }

    /**
     * Returns seconds; the default of 900 means 15 minutes between firewall-page shows.
     */
    public int getFirewallShowGap() {
        if (settingManager != null)
            return settingManager.getInt("firewall_show_gap", 15 * 60);
        else
            return 15 * 60;
    }

    public int getFirewallTimesDay() {
        if (settingManager != null)
            return settingManager.getInt("firewall_times_day", 15);
        else
            return 15;
    }

    /**
     * Same as the smart-lock slot check, but it uses the "firewall_time_show" key and
     * SmartLockRanges.tertiaryRange.
     */
    public boolean isFirewallBetweenShowSlot(int value) {
        String firewallRangeJson = settingManager != null ? settingManager.getString("firewall_time_show", null) : null;
        return new ScreenLockSchedule(firewallRangeJson, SmartLockRanges.tertiaryRange).isBetween(value);
    }

    private void logEvent(String data) {
    }

    // Counts a failed show for today when the firewall is not enabled
    private void recordBlockReason(String data, boolean firewallDevice) {
        // The reason text is not stored. Only the firewallDevice flag and the VPN state decide
        // whether today's failure count is written.
        if (service != null && firewallDevice && !FirewallPolicyManager.getInstance(service.getApplicationContext()).isEnableNMVPN()) {
            SmartLockUtils.writeTodayShowFailedFrequency(service);
        }
    }

    /**
     * Passes true, so every block reason from the firewall path can count as a failure when VPN is
     * off.
     */
    private void reportBlockReason(String reason) {
        recordBlockReason(reason, true);
    }

}
