/*
 * Chooses and shows at most one promotional dialog per day. The dialog points the user at a speed
 * boost, the firewall or a Wi-Fi check. showAppFunctionDialog first checks the saved show time,
 * then either shows the one-shot newbie firewall dialog or asks resolveGuideType for the first
 * eligible guide, builds the dialog and records the show. resolveGuideType also fills
 * boostAppList, which the boost case then reads, so it must run before the dialog text is built.
 * Show times and the firewall count are kept in SettingManager, while the skipped-type set and the
 * mode flags are static in-memory state.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.dao.WhereBuilder;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.dialog.AppFunctionDialog;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppFunctionGuide {
    private static AppFunctionGuide instance;
    /**
     * Guide types (0 boost, 1 firewall, 2 Wi-Fi check) that resolveGuideType skips. It is filled
     * by setGuideWayAndIgnoreFunctionMode and is static, so it lasts while the class is loaded and
     * is not saved.
     */
    public static HashSet<Integer> shownFunctions = new HashSet<Integer>();
    private AppFunctionDialog guideDialog;
    /**
     * Set by hasBoostApps during resolveGuideType, then read by the boost dialog's text and by its
     * action button.
     */
    private List<AppTrafficBean> boostAppList;
    /**
     * When true, the cancel button shows the quit label and calls the listener's quittApp. When
     * false, it shows the ignore label and only dismisses the dialog.
     */
    private static boolean doubleClickQuit = true;
    private static boolean returnFromSaveResult = false;
    /**
     * One-shot flag: when set, the next showAppFunctionDialog call shows the newbie firewall
     * dialog instead of the normal choice and clears the flag.
     */
    private static boolean showNewbieGuideFirewall = false;
    private AppFunctionGuideListener guideListener;

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static AppFunctionGuide getInstance() {
        if (instance == null) {
            synchronized (AppFunctionGuide.class) {
                instance = new AppFunctionGuide();
            }
        }
        return instance;
    }

    private AppFunctionGuide() {
        // do nothing
    }

    public AppFunctionDialog getmDialog() {
        return guideDialog;
    }

    public static boolean isDoubleClickQuitShow() {
        return doubleClickQuit;
    }

    public static void setIsDoubleClickQuitShow(boolean isShown) {
        doubleClickQuit = isShown;
    }

    public static boolean isReturnFormSaveResult() {
        return returnFromSaveResult;
    }

    public static void setIsReturnFormSaveResult(boolean isShown) {
        returnFromSaveResult = isShown;
    }

    public static boolean isShowNewbieGuideFirewallDialog() {
        return showNewbieGuideFirewall;
    }

    public static void setIsShowNewbieGuideFirewallDialog(boolean isShown) {
        showNewbieGuideFirewall = isShown;
    }

    public void setOnAppFunctionGuideDialogListener(AppFunctionGuideListener listener) {
        guideListener = listener;
    }

    /**
     * Returns the guide type shown (0, 1 or 2; the newbie firewall path also returns 1). Returns
     * -2 when nothing was shown: a guide already appeared today, context is null, no type
     * qualifies, or building the dialog threw.
     */
    public int showAppFunctionDialog(final Context context) {
        // -2 is the "nothing shown" result and stays unless a later branch replaces it.
        int guideType = -2;
        if (showFunctionGuideCheck() && context != null) {
            if (showNewbieGuideFirewall) {
                // Cleared before showing, so the newbie dialog is tried only once. This path
                // returns 1 even if showFirewallGuideDialog finds its own conditions unmet and
                // shows nothing.
                showNewbieGuideFirewall = false;
                showFirewallGuideDialog(context);
                guideType = 1;
            } else {
                guideType = resolveGuideType();
                String title = null;
                String content = null;
                String action = null;
                int color = 0;
                int icon = 0;
                switch (guideType) {
                // resolveGuideType's -1 (no eligible guide) is turned into the caller-facing -2.
                case -1:
                    return -2;
                case 0:
                    // boostAppList was just filled by hasBoostApps inside resolveGuideType, which
                    // only returns 0 when that list is non-empty.
                    int boostAppSize = boostAppList.size();
                    int boostPercent = 0;
                    // The title shows the sum of the per-app boost percents. For example, two apps
                    // for which getBoostPercent gives 5 and 7 put 12 in the title and content.
                    for (int i = 0; i < boostAppSize; i++) {
                        AppTrafficBean bean = boostAppList.get(i);
                        boostPercent += NumberFormatUtils.getBoostPercent(bean.traffic);
                    }
                    title = context.getString(R.string.app_function_guide_network_speed_title, boostPercent);
                    color = R.color.color_app_function_guide_title;
                    content = context.getString(R.string.app_function_guide_network_speed_content, boostPercent);
                    icon = R.drawable.guide_network_speed;
                    action = context.getString(R.string.app_function_guide_network_speed_action);
                    break;
                case 1:
                    title = context.getString(R.string.app_function_guide_firewall_title);
                    color = R.color.wifi_text_red_color;
                    content = context.getString(R.string.app_function_guide_firewall_content);
                    icon = R.drawable.guide_firewall;
                    action = context.getString(R.string.app_function_guide_firewall_action);
                    break;
                case 2:
                    title = context.getString(R.string.app_function_guide_wifi_check_title);
                    color = R.color.wifi_text_red_color;
                    content = context.getString(R.string.app_function_guide_wifi_check_content);
                    icon = R.drawable.guide_wifi_check;
                    action = context.getString(R.string.app_function_guide_wifi_check_action);
                    break;
                }

                // The label follows doubleClickQuit, matching what the cancel click does below.
                String cancel = doubleClickQuit ? context.getString(R.string.quit) : context.getString(R.string.ignore);

                try {
                    // Final copy of guideType so the anonymous click listener can read it.
                    final int temp = guideType;
                    AppFunctionDialog.Builder builder = new AppFunctionDialog.Builder(context);
                    guideDialog = builder
                            .setContentView(R.layout.dialog_app_function_guide)
                            .setText(R.id.tv_title, title)
                            .setTextColor(R.id.tv_title, color)
                            .setText(R.id.tv_content, content)
                            .setText(R.id.tv_action, action)
                            .setText(R.id.tv_cancel, cancel)
                            .setImage(R.id.iv_image, icon)
                            .addAnimation(R.style.app_guide_dialog_style)
                            .setMaxWidth(DisplayUtils.dp2Px(339))
                            .setMarginLeftAndRight(DisplayUtils.dp2Px(24), DisplayUtils.dp2Px(24))
                            .setOnclickListener(R.id.tv_cancel, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // In quit mode the button only calls the listener and does not
                                    // dismiss the dialog itself. Otherwise it just closes the
                                    // dialog.
                                    if (doubleClickQuit) {
                                        if (guideListener != null) {
                                            guideListener.quittApp();
                                        }
                                    } else {
                                        if (guideDialog != null) {
                                            guideDialog.dismiss();
                                        }
                                    }
                                }
                            }).setOnclickListener(R.id.tv_action, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    switch (temp) {
                                    case 0:
                                        Intent intent;
                                        // Hands each boost app's name and traffic to the speed
                                        // boost screen. With no list, the intent is built with
                                        // null instead.
                                        if (boostAppList != null && boostAppList.size() > 0) {
                                            HashMap<String, Long> assignedBoostList = new HashMap<String, Long>();
                                            for (int i = 0; i < boostAppList.size(); i++) {
                                                AppTrafficBean bean = boostAppList.get(i);
                                                assignedBoostList.put(bean.name, bean.traffic);
                                            }

                                            intent = ActivityLauncher.getSpeedBoostIntent(context, true, assignedBoostList);
                                        } else {
                                            intent = ActivityLauncher.getSpeedBoostIntent(context, true, null);
                                        }
                                        intent.putExtra("get_all", true);
                                        context.startActivity(intent);
                                        break;
                                    case 1:
                                        ActivityLauncher.toFirewallAppList(context);
                                        break;
                                    case 2:
                                        ActivityLauncher.toCheckAll(context, 1, 2);
                                        break;
                                    }
                                    // Logged after the target screen is launched and before the
                                    // dialog is dismissed.
                                    logClickEvent(temp);
                                    if (guideDialog != null) {
                                        guideDialog.dismiss();
                                    }
                                }
                            }).show();

                    // Saving the time makes showFunctionGuideCheck refuse further dialogs while
                    // DateUtils.isSameToady matches it. The firewall count rises only for type 1,
                    // so the two-show limit covers both the normal and the newbie firewall
                    // dialogs.
                    saveFunctionGuideShowTime();
                    if (temp == 1) {
                        incrementFirewallGuideShowTimes();
                    }
                    logShownEvent(temp);
                } catch (Exception e) {
                    // Any exception while building or showing reports -2. If it happens before
                    // saveFunctionGuideShowTime, no time is saved and the next call may try again.
                    guideType = -2;
                }
            }

        }
        return guideType;
    }

    /**
     * Picks the first eligible guide in the order firewall (1), boost (0), Wi-Fi check (2),
     * skipping types in shownFunctions. Returns -1 when none qualifies or a check throws. Because
     * of short-circuiting, hasBoostApps, and so the refresh of boostAppList, only runs when the
     * firewall guide is not chosen.
     */
    private int resolveGuideType() {
        try {

            if (!shownFunctions.contains(1) && shouldShowFirewallGuide() && isVpnSupportedAndDisabled()) {
                return 1;
            } else if (!shownFunctions.contains(0) && hasBoostApps()) {
                return 0;
            } else if (!shownFunctions.contains(2) && isWifiSafe()) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sets the cancel mode and adds a type to shownFunctions, so resolveGuideType no longer offers
     * that type while the class stays loaded.
     */
    public static void setGuideWayAndIgnoreFunctionMode(boolean isDoubleClickQuit, int ignoreFunctionType) {
        doubleClickQuit = isDoubleClickQuit;
        shownFunctions.add(ignoreFunctionType);
    }

    /**
     * True only when the network type preference reports Wi-Fi and the first stored record for the
     * connected SSID has a safe test result of 0. A null connection info gives false.
     */
    private boolean isWifiSafe() {
        try {
            // 4096 marks a Wi-Fi connection
            if (ApplicationEx.getInstance().getGlobalSettingPreference().getInt("nm_current_nettype", 0) == 4096) {
                final WifiManager wm = (WifiManager) ApplicationEx.getInstance().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                if (info == null) {
                    return false;
                }
                // The SSID goes through WifiAdmin.convertValidString before it is matched against stored records.
                String ssid = WifiAdmin.convertValidString(info.getSSID());
                WhereBuilder baseQueryBuilder = new WhereBuilder();
                baseQueryBuilder.add(WifiConfigurationBeanDao.Properties.ssid.eq(ssid));
                baseQueryBuilder.build();
                List<?> list = WifiDao.queryWifiConfigurationBean(ApplicationEx.getInstance(),
                        baseQueryBuilder);

                // An empty query result makes get(0) throw; the catch below turns that, like any
                // other failure, into false.
                if (((WifiRecord) list.get(0)).getSafeTestResult() == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Refreshes boostAppList from BoostManager as a side effect. A null or empty list means the
     * boost guide is not offered.
     */
    private boolean hasBoostApps() {
        boostAppList = BoostManager.getInstance().getBoostAppList(
                ApplicationEx.getInstance().getApplicationContext(), ApplicationEx.getInstance(), null, true);

        return (boostAppList != null && boostAppList.size() > 0);
    }

    /**
     * True when FirewallPolicyManager reports isSuppertNMVPN as true and isEnableNMVPN as false.
     */
    private boolean isVpnSupportedAndDisabled() {
        FirewallPolicyManager firewallPolicyManager = FirewallPolicyManager.getInstance(ApplicationEx.getInstance());
        return (firewallPolicyManager.isSuppertNMVPN() && !firewallPolicyManager.isEnableNMVPN());
    }

    /**
     * Gate for every dialog. It is false when DateUtils.isSameToady matches the saved show time,
     * which is 0 if none was ever saved.
     */
    private boolean showFunctionGuideCheck() {
        return !DateUtils.isSameToady(getFunctionGuideShowTime());
    }

    /**
     * Rechecks the firewall spacing and count itself, so the newbie flag alone does not bypass
     * them. The dialog is not cancelable and Back is consumed, so only the two buttons close it.
     */
    private void showFirewallGuideDialog(final Context context) {
        if (shouldShowFirewallGuide() && isVpnSupportedAndDisabled()) {
            try {
                AppFunctionDialog.Builder builder = new AppFunctionDialog.Builder(context);
                guideDialog = builder
                        .setContentView(R.layout.dialog_app_function_firewall_guide)
                        .setMaxWidth(DisplayUtils.dp2Px(339))
                        .setMarginLeftAndRight(DisplayUtils.dp2Px(24), DisplayUtils.dp2Px(24))
                        .setOnCancelable(false)
                        .addAnimation(R.style.app_guide_dialog_style)
                        .setOnclickListener(R.id.tv_cancel, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (guideDialog != null) {
                                    guideDialog.dismiss();
                                }
                            }
                        }).setOnclickListener(R.id.tv_action, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityLauncher.toFirewallAppList(context);
                                logClickEvent(3);
                                if (guideDialog != null) {
                                    guideDialog.dismiss();
                                }
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                boolean consumed = false;
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    // Back shakes the root view instead of closing the dialog.
                                    // Returning true stops the default Back handling.
                                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_shake);
                                    if (guideDialog != null && animation != null) {
                                        guideDialog.getView(R.id.root).startAnimation(animation);
                                    }
                                    consumed = true;
                                }
                                return consumed;
                            }
                        }).show();

                // Updates the daily gate and the firewall time and count, so the three-day spacing
                // and the two-show limit apply to this dialog too.
                saveFunctionGuideShowTime();
                saveFirewallGuideShowTime();
                incrementFirewallGuideShowTimes();
                logShownEvent(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last dialog show time in milliseconds. Returns 0 when never saved, when SettingManager is
     * null, or on error.
     */
    private long getFunctionGuideShowTime() {
        long time = 0;
        try {
            SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            if (settingManager != null) {
                time = settingManager.getLong("app_function_guide_show_time", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    private void saveFunctionGuideShowTime() {
        SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                .getApplicationContext());
        if (settingManager != null) {
            settingManager.setLong("app_function_guide_show_time", System.currentTimeMillis());
        }
    }

    /**
     * True only when DateUtils.diffDays reports at least 3 days since the last firewall guide and
     * it has been shown fewer than 2 times. For example, one show four days ago passes, but after
     * a second show it never passes again.
     */
    private boolean shouldShowFirewallGuide() {
        try {
            if (DateUtils.diffDays(getFirewallGuideShowTime(), System.currentTimeMillis()) >= 3
                    && getFirewallGuideShowTimes() < 2) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Time of the last firewall guide. Returns 0 when never saved or on error.
     */
    private long getFirewallGuideShowTime() {
        long time = 0;
        try {
            SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            if (settingManager != null) {
                time = settingManager.getLong("app_function_firewall_guide_show_time", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    private void saveFirewallGuideShowTime() {
        try {
            SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            if (settingManager != null) {
                settingManager.setLong("app_function_firewall_guide_show_time", System
                        .currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of firewall guides shown. Returns 0 if unset or on error.
     */
    private int getFirewallGuideShowTimes() {
        int times = 0;
        try {
            SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            if (settingManager != null) {
                times = settingManager.getInt("app_function_firewall_guide_show_times", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return times;
    }

    /**
     * Adds one to the stored count. On an error the exception is printed and the count is left as
     * it was.
     */
    private void incrementFirewallGuideShowTimes() {
        try {
            SettingManager settingManager = SettingManager.getSettingInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            if (settingManager != null) {
                int times = settingManager.getInt("app_function_firewall_guide_show_times", 0);
                times++;
                settingManager.setInt("app_function_firewall_guide_show_times", times);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a guide type to a Flurry event name, where 3 is the newbie firewall dialog. Any other
     * value logs nothing.
     */
    private void logShownEvent(int guideType) {
        String event = null;
        switch (guideType) {
        case 0:
            event = "Dialog功能带量模块_Network speed显示";
            break;
        case 1:
            event = "Dialog功能带量模块_Firewall显示";
            break;
        case 2:
            event = "Dialog功能带量模块_WIFI CHECK显示";
            break;
        case 3:
            event = "Dialog功能带量模块_Newbie guide firewall显示";
            break;
        }

        if (event != null) {
            FlurryAgent.logEvent(event);
        }
    }

    /**
     * Click counterpart of logShownEvent, using the same type mapping.
     */
    private void logClickEvent(int guideType) {
        String event = null;
        switch (guideType) {
        case 0:
            event = "Dialog功能带量模块_Network speed点击";
            break;
        case 1:
            event = "Dialog功能带量模块_Firewall点击";
            break;
        case 2:
            event = "Dialog功能带量模块_Wifi check点击";
            break;
        case 3:
            event = "Dialog功能带量模块_Newbie guide firewall点击";
            break;
        }

        if (event != null) {
            FlurryAgent.logEvent(event);
        }
    }

    /**
     * Lets the host act on the quit request from the cancel button in doubleClickQuit mode.
     */
    public interface AppFunctionGuideListener {
        void quittApp();
    }
}
