/*
 * Keeps which module's red point is showing in persisted settings and requires more than a day
 * between dismissing a point and showing the boost point again. Code 1001 is the boost point and
 * 1002 the firewall point; showing or dismissing also posts an EventRedPointChange and sets or
 * resets the launcher badge. init stamps the first dismiss time so the boost point cannot appear
 * on the first day.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;

import com.fentedex.netmaster.eventbus.message.EventRedPointChange;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.BadgeUtil;
import com.fentedex.netmaster.utils.LogUtils;

public class RedPointManager {

    private final Context context;
    private final SettingManager settings;

    private static RedPointManager instance;

    /**
     * Creates the single instance on first call from the application context, so a passed activity
     * is not held.
     */
    public static RedPointManager getInstance (Context context) {
        if (instance == null) {
            instance = new RedPointManager(context.getApplicationContext());
        }
        return instance;
    }

    private RedPointManager(Context context) {
        this.context = context;
        this.settings = SettingManager.getSettingInstance(context);
    }

    public void init() {
        long lastDismissTime = settings.getLong("key_redpoint_last_dismiss_time", 0);
        // A zero dismiss time means first run; stamping now delays the first boost red point by a
        // full day.
        if (lastDismissTime == 0) {

            settings.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());
            settings.setInt("key_redpoint_last_module", 1001);
            LogUtils.d("RedPoint", "init dismissTime to current and lastModule to speedBoost");
        }
    }

    /**
     * Clears any firewall red point as a side effect and returns false in every case.
     */
    public boolean isShowFirewallTab() {

        tryDismissRedpointModFirewall();
        return false;
    }

    public void setShowFirewallTab(boolean isShow) {
        settings.setBoolean("key_redpoint_firewall_tab", isShow);
    }

    public boolean isShowModBoost() {
        int showModule = settings.getInt("key_redpoint_show_module", 0);
        LogUtils.d("RedPoint", "isShowModBoost, showModule:" + showModule);
        return showModule == 1001;
    }

    /**
     * Shows the boost point only when no module is showing and more than 86,400,000 ms have passed
     * since the last dismiss; e.g. dismissed 25 hours ago shows it, 23 hours ago only logs.
     */
    public void tryShowRedpointModBoost() {
        LogUtils.d("RedPoint", "tryShowRedpointModBoost");
        int  showModule = settings.getInt("key_redpoint_show_module", 0);
        if(showModule == 0) {
            long lastDismissTime = settings.getLong("key_redpoint_last_dismiss_time", 0);
            long curTime = System.currentTimeMillis();
            long timeDiff = curTime- lastDismissTime;
            if(timeDiff > 24 * 3600 * 1000) {
                LogUtils.d("RedPoint", "ShowRedpointModBoost success");
                settings.setInt("key_redpoint_show_module", 1001);
                settings.setInt("key_redpoint_last_module", 1001);
                StickyEventMessage.postRemoteAndLoal(new EventRedPointChange(1001, true), false);
                BadgeUtil.setBadgeCount(context,1);
            } else {
                LogUtils.d("RedPoint", "ShowRedpointModBoost fail, cause last dismiss time less 1Day");
            }

        } else {
            LogUtils.d("RedPoint", "ShowRedpointModBoost fail, cause currentModule is " + showModule);
        }
    }

    /**
     * Acts only while the boost point shows: resets the show-module entry, stamps the dismiss time
     * so the one-day wait restarts, notifies listeners and clears the badge.
     */
    public void tryDismissRedpointModBoost() {
        int  showModule = settings.getInt("key_redpoint_show_module", 0);
        if(showModule == 1001) {
            LogUtils.e("RedPoint", "dismissRedpointModBoost");
            settings.setString("key_redpoint_show_module", "");
            settings.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());

            StickyEventMessage.postRemoteAndLoal(new EventRedPointChange(1001, false), true);

            BadgeUtil.resetBadgeCount(context);
        }
    }

    /**
     * Same as the boost dismissal for code 1002, also clearing the firewall tab flag.
     */
    public void tryDismissRedpointModFirewall() {
        int  showModule = settings.getInt("key_redpoint_show_module", 0);
        if(showModule == 1002) {
            LogUtils.e("RedPoint", "dismissRedpointModFirewall");
            settings.setString("key_redpoint_show_module", "");
            settings.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());
            setShowFirewallTab(false);
            StickyEventMessage.postRemoteAndLoal(new EventRedPointChange(1002, false), false);
            BadgeUtil.resetBadgeCount(context);
        }
    }
}
