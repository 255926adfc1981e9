package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.ScreenWifiBoostActivity;
import com.fentedex.netmaster.activity.ScreenWifiScanActivity;
import com.fentedex.netmaster.activity.ScreenWifiSignalToastActivity;
import com.fentedex.netmaster.beans.ScreenLockSchedule;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.AdContextWrapper;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.PopupWindowSettings;
import com.fentedex.netmaster.utils.SmartLockRanges;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.SpeedBoostUtils;

import java.util.Calendar;

/**
 * Singleton that decides whether a screen-on popup may be launched and launches it. Checks run
 * from broad to narrow: master switch, call state, install age, service age, hour schedule,
 * foreground app, global interval, category interval, then the per-popup switch, interval and
 * daily limit.
 */
public class PopupWindowManager {
    private static PopupWindowManager instance;
    private final SettingManager settings;
    private boolean inCall;
    private Context context;
    // popup types: 11 network speed, 12 wifi signal, 14 network speed protect
    private int popupType = -1;
    /**
     * Holds the daily count that checkDailyLimit last loaded, for whichever popup it checked. It
     * starts at -2, so an increment with no prior load gives -1, which setShowTimes refuses to
     * write.
     */
    private int showTimes = -2;
    /**
     * 11 or 14 once checkMandatoryPopup has chosen a popup, and back to -1 once that popup
     * launches. While it is set, canShowPopup skips every time, schedule and foreground check.
     */
    private int mandatoryType = -1;

    private PopupWindowManager(Context context) {
        this.context = context;
        settings = SettingManager.getSettingInstance(this.context);
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both set inCall, so a popup is held back from the first ring until
        // the line is idle again.
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        inCall = false;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        inCall = true;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        inCall = true;
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static PopupWindowManager getInstance(Context context) {
        if (instance == null) synchronized (PopupWindowManager.class) {
            instance = new PopupWindowManager(context);
        }
        return instance;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isMandatoryShowNetworkSpeed() {
        return mandatoryType == 11;
    }

    public boolean isMandatoryShowNetworkSpeedProtect() {
        return mandatoryType == 14;
    }

    /**
     * Only type 1 leads to a popup. The whole check and launch runs under the class lock, the same
     * one checkMandatoryPopup takes, so mandatoryType and showTimes cannot change halfway through
     * a decision.
     */
    public void checkPopupWindow(int type) {
        synchronized (PopupWindowManager.class) {
            if (context != null) {
                long currentTime = System.currentTimeMillis();
                if (canShowPopup(type, currentTime)) {
                    switch (type) {
                        case 1:
                            showSpeedOrProtectPopup(currentTime);
                            break;
                    }
                }
            }
        }
    }

    private void showSpeedOrProtectPopup(long currentTime) {
        // A pending mandatory protect popup skips the speed popup. Otherwise the speed popup is
        // tried first, and the protect popup only when the speed popup did not launch.
        if (isMandatoryShowNetworkSpeedProtect() || !showNetworkSpeedPopup(currentTime)) {
            showNetworkSpeedProtectPopup(currentTime);
        }
    }

    private boolean showNetworkSpeedPopup(long currentTime) {
        if (canShowNetworkSpeedPopup(false, currentTime)) {
            popupType = 11;
            if (launchPopupActivity()) {
                mandatoryType = -1;
                LogUtils.d("TAG_POPUP_WINDOW", "network speed is show");
                updatePopupWindowShowTime(currentTime, "all_popup_window_last_show_time", "popup_window_category_screen_on_last_show_time", "network_speed_popup_window_show_time");
                showTimes++;
                setShowTimes(showTimes, "network_speed_popup_window_show_times");
                return true;
            }
        }
        return false;
    }

    private void showNetworkSpeedProtectPopup(long currentTime) {
        if (canShowNetworkSpeedProtectPopup(false, currentTime)) {
            popupType = 14;
            if (launchPopupActivity()) {
                mandatoryType = -1;
                LogUtils.d("TAG_POPUP_WINDOW", "network speed protect is show");
                updatePopupWindowShowTime(currentTime, "all_popup_window_last_show_time", "popup_window_category_screen_on_last_show_time", "popup_window_network_speed_protect_last_show_time");
                showTimes++;
                setShowTimes(showTimes, "popup_window_network_speed_protect_last_show_times");
            }
        }
    }

    /**
     * Returns false for an unknown type or when one of the three popup activities already exists.
     * With the keyguard locked, the intent is handed to ApplicationEx instead of started, but this
     * still returns true, so the popup is counted and timestamped as shown. Type 13 starts nothing
     * yet returns true.
     */
    private boolean launchPopupActivity() {
        Intent intent = null;
        switch (popupType) {
            case 12:
                if (!isPopupActivityShowing()) {
                    intent = ActivityLauncher.getPopupWindowWifiSignalActivityIntent(context);
                    if (AdContextWrapper.isKeyguardLocked(context)) ApplicationEx.getInstance().setLockIntent(intent);
                    else context.startActivity(intent);
                } else return false;
                break;
            case 11:
                if (!isPopupActivityShowing()) {
                    intent = ActivityLauncher.getToScreenWifiBoostActivityIntent(context);
                    if (AdContextWrapper.isKeyguardLocked(context)) ApplicationEx.getInstance().setLockIntent(intent);
                    else context.startActivity(intent);
                } else return false;
                break;
            case 14:
                if (!isPopupActivityShowing()) {
                    intent = ActivityLauncher.getToLockScanActivityIntent(context, true);
                    if (AdContextWrapper.isKeyguardLocked(context)) ApplicationEx.getInstance().setLockIntent(intent);
                    else context.startActivity(intent);
                } else return false;
                break;
            case 13:
                break;
            default:
                return false;
        }
        // With this option on, every launched popup is also recorded as a smart lock presentation.
        if (PopupWindowSettings.isPopupwindowShowtimesAddSmartlockShowtimesOn(context)) {
            SmartLockUtils.writeSmartlockLastPresentFrequency(context);
        }
        return true;
    }

    private boolean isPopupActivityShowing() {
        return SmartLockUtils.isActivityExist(context, ScreenWifiSignalToastActivity.class, ScreenWifiBoostActivity.class, ScreenWifiScanActivity.class);
    }

    private long getSettingLong(String key, long defaultValue) {
        long value = defaultValue;
        if (settings != null) value = settings.getLong(key, defaultValue);
        return value;
    }

    private int getIntSetting(String key, int defaultValue) {
        int value = defaultValue;
        if (settings != null) value = settings.getInt(key, defaultValue);
        return value;
    }

    private int getSettingInt(String key, int defaultValue) {
        int value = defaultValue;
        if (settings != null) value = settings.getInt(key, defaultValue);
        return value;
    }

    private boolean getBooleanSetting(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (settings != null) value = settings.getBoolean(key, defaultValue);
        return value;
    }

    /**
     * Every key gets the same timestamp, so the global, category and per-popup intervals all
     * restart together.
     */
    public void updatePopupWindowShowTime(long currentTime, String... keys) {
        if (settings != null) for (String key : keys) {
            settings.setLong(key, currentTime);
        }
    }

    private void setShowTimes(int showTimes, String... keys) {
        if (settings != null) {
            for (String key : keys) {
                // -1 means no count was loaded, so nothing is written.
                if (showTimes != -1) settings.setInt(key, showTimes);
            }
        }
    }

    private boolean isInShowHours(int now) {
        String showHours = null;
        if (settings != null) showHours = settings.getString("server_popup_window_time_show", null);
        // now is an hour of day, 0 to 23. showHours is null when settings is null or the server
        // value is absent.
        ScreenLockSchedule screenLockSchedule = new ScreenLockSchedule(showHours, SmartLockRanges.A_DAY);
        return screenLockSchedule.isBetween(now);
    }

    private boolean isSwitchOn(String key, int defaultValue) {
        return getSettingInt(key, defaultValue) == 1;
    }

    private boolean isSettingEnabled(String key, boolean defaultValue) {
        return getBooleanSetting(key, defaultValue);
    }

    /**
     * The absolute value keeps the gap positive if the clock moved backwards. A missing key with
     * default 0 gives a gap equal to currentTime itself, so any interval counts as met.
     */
    private long getElapsedSince(long currentTime, String key, long defaultValue) {
        return Math.abs(currentTime - getSettingLong(key, defaultValue));
    }

    public boolean isPopupWindowShowIntervalMeet(String lastShowKey, long lastShowDef,
                                                 String intervalKey, long intervalDef,
                                                 long currentTime) {
        return isIntervalElapsed(getElapsedSince(currentTime, lastShowKey, lastShowDef),
                intervalKey, intervalDef);
    }

    /**
     * now is an elapsed duration, not a timestamp. It is compared against the stored interval.
     */
    private boolean isIntervalElapsed(long now, String key, long defaultValue) {
        return now >= getSettingLong(key, defaultValue);
    }

    private boolean checkDailyLimit(String currentCountKey, String limitKey, int defaultLimit) {
        boolean can = true;
        // Today is judged by the last show of any popup, not this one. If nothing was ever shown,
        // the default is now, so it counts as today and the count of 0 stays under the limit.
        if (DateUtils.isSameToady(getSettingLong("all_popup_window_last_show_time",
                System.currentTimeMillis()))) {
            showTimes = getIntSetting(currentCountKey, 0);
            if (showTimes >= getIntSetting(limitKey, defaultLimit)) can = false;
        } else if (getIntSetting(currentCountKey, 0) != 0) {
            LogUtils.d("TAG_POPUP_WINDOW", "reset times");
            showTimes = 0;
            setShowTimes(0, "signal_popup_window_show_times",
                    "network_speed_popup_window_show_times",
                    "wifi_check_activity_show_times",
                    "popup_window_network_speed_protect_last_show_times");
        }
        return can;
    }

    /**
     * mandatoryType is cleared first so that canShowPopup runs its full gating. isDebug true lets
     * a zero boost percent through once 10 hours have passed. The speed popup is preferred over
     * the protect popup.
     */
    boolean checkMandatoryPopup() {
        boolean shouldShowPopup = false;
        synchronized (PopupWindowManager.class) {
            mandatoryType = -1;
            long currentTime = System.currentTimeMillis();
            if (canShowPopup(1, currentTime)) {
                if (canShowNetworkSpeedPopup(true, currentTime)) {
                    mandatoryType = 11;
                    shouldShowPopup = true;
                } else if (canShowNetworkSpeedProtectPopup(true, currentTime)) {
                    mandatoryType = 14;
                    shouldShowPopup = true;
                }
            }
        }
        return shouldShowPopup;
    }

    private boolean canShowPopup(int type, long currentTime) {
        boolean can = false;
        // The master switch defaults to off. When off, no popup is shown, not even a mandatory
        // one.
        if (!isSettingEnabled("real_time_protect_switch", false)) {
            LogUtils.d("TAG_POPUP_WINDOW", "real time protect switch close");
        } else if (inCall) {
            return false;
        } else if (isMandatoryShowNetworkSpeed() || isMandatoryShowNetworkSpeedProtect()) {
            can = true;
        } else {
            if (!PopupWindowSettings.isPopwindowFirstdayPopup(context) &&
                    Math.abs(DateUtils.getInStallTime() - System.currentTimeMillis()) < 86400000L) {
                LogUtils.d("TAG_POPUP_WINDOW", "24 hours limit");
                return false;
            }
            // 60000 ms is one minute after the service was created.
            if (Math.abs(currentTime - WifiRemoteService.getInstance().getCreateTime()) < 60000L) {
                LogUtils.d("TAG_POPUP_WINDOW", "Service one min");
                return false;
            }
            if (!isInShowHours(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
                LogUtils.d("TAG_POPUP_WINDOW", "时段限制");
                return false;
            }
            if (SmartLockUtils.isProcessForeground(context, true)) {
                LogUtils.d("TAG_POPUP_WINDOW", "is Process Foreground");
                return false;
            }
            long nowBySince1Stall = getElapsedSince(currentTime, "inStall_time", 0);
            // 1800000 ms is 30 minutes since install. The server interval since any popup also
            // defaults to 30 minutes.
            if (!(nowBySince1Stall > 1800000L) || !isPopupWindowShowIntervalMeet("all_popup_window_last_show_time", 0, "server_all_popup_window_show_interval", 1800000L, currentTime)) {
                LogUtils.d("TAG_POPUP_WINDOW", "time interval 30 min");
                return false;
            }
            switch (type) {
                case 1:
                    // 3600000 ms is one hour between popups of the screen-on category.
                    if (!isPopupWindowShowIntervalMeet("popup_window_category_screen_on_last_show_time", 0, "server_same_category_popup_window_show_interval", 3600000L, currentTime)) {
                        LogUtils.d("TAG_POPUP_WINDOW", "POPUP_WINDOW_CATEGORY_SCREEN_ON同类1小时限制");
                        return false;
                    }
                    break;
            }
            can = true;
        }
        return can;
    }

    private boolean canShowNetworkSpeedPopup(boolean isDebug, long currentTime) {
        boolean can = false;
        LogUtils.d("TAG_POPUP_WINDOW", "" + isDebug);
        if (!isSwitchOn("server_network_speed_popup_window_switch", 1)) {
            LogUtils.d("TAG_POPUP_WINDOW", "network speed switch close");
        } else {
            if (!isMandatoryShowNetworkSpeed()) {
                // 18000000 ms is 5 hours between speed popups. The daily limit defaults to 2.
                if (!isPopupWindowShowIntervalMeet("network_speed_popup_window_show_time", 0, "server_network_speed_popup_window_show_interval", 18000000L, currentTime)) {
                    LogUtils.d("TAG_POPUP_WINDOW", "network speed Interval not Meet");
                    return can;
                }
                if (!checkDailyLimit("network_speed_popup_window_show_times", "server_network_speed_popup_window_show_times", 2)) {
                    LogUtils.d("TAG_POPUP_WINDOW", "network speed tiems limit");
                    return can;
                }
            }
            // With a zero boost percent, the normal path never shows the speed popup. The
            // mandatory check allows it once 36000000 ms (10 hours) have passed since the last
            // one.
            if (SpeedBoostUtils.getSpeedBootPercent(context) <= 0) {
                LogUtils.d("TAG_POPUP_WINDOW", "network speed boostPercent is zero");
                if (isDebug) {
                    if (!isPopupWindowShowIntervalMeet("network_speed_popup_window_show_time", 0,
                            "server_network_speed_popup_window_max_show_interval", 36000000L, currentTime)) {
                        LogUtils.d("TAG_POPUP_WINDOW", "network speed boostPercent 10 hours not meet");
                        return can;
                    }
                } else {
                    return false;
                }
            }
            can = true;
        }
        return can;
    }

    private boolean canShowNetworkSpeedProtectPopup(Boolean isDebug, long currentTime) {
        boolean can = false;
        LogUtils.d("TAG_POPUP_WINDOW", "" + isDebug);
        if (!isSwitchOn("server_popup_window_network_speed_protect_switch", 1)) {
            LogUtils.d("TAG_POPUP_WINDOW", "network speed protect switch close");
        } else {
            if (!isMandatoryShowNetworkSpeedProtect()) {
                // 7200000 ms is 2 hours between protect popups. The daily limit defaults to 5.
                if (!isPopupWindowShowIntervalMeet("popup_window_network_speed_protect_last_show_time", 0, "server_popup_window_network_speed_protect_show_interval", 7200000L, currentTime)) {
                    LogUtils.d("TAG_POPUP_WINDOW", "network speed protect tiem  Interval not Meet");
                    return can;
                }
                // This count key must match the one written after a show and the one in the daily
                // reset list.
                if (!checkDailyLimit("popup_window_network_speed_protect_last_show_times", "server_popup_window_network_speed_protect_show_times", 5)) {
                    LogUtils.d("TAG_POPUP_WINDOW", "network speed protect tiems limit");
                    return can;
                }
            }
            can = true;
        }
        return can;
    }
}
