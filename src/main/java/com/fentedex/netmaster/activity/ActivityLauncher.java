/*
 * Static helpers that build Intents for the app's screens and, in the to* variants, start them;
 * get* variants only return the Intent for the caller to start or wrap. Most start helpers do
 * nothing when the context or activity is null, and many screens share the extra keys
 * "enter_tools_bar" and "NOTIFICATION_FLAG", so every sender and reader must agree on those
 * strings. A value of -1 often means "leave this extra out", so the receiving screen falls back to
 * its own default. Most intents add FLAG_ACTIVITY_CLEAR_TOP, so an existing instance is brought
 * forward and the screens above it are finished. Only two methods touch shared state: showSplash
 * reads settings, and getToNewResultPageIntent writes into the application's ad loader map.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.beans.CpuInfoBean;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.beans.SerializableMap;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.SpeedTester;
import com.fentedex.netmaster.weather.Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityLauncher {

    public static void toMain(Context context, int fragmentIndex) {
        if (context != null)
            context.startActivity(getMainIntent(context, fragmentIndex, false));
    }

    /**
     * Same as the two-argument form, but also puts "start" so MainActivity can tell which path
     * opened it.
     */
    public static void toMain(Context context, int fragmentIndex, int start) {
        if (context != null) {
            Intent intent = getMainIntent(context, fragmentIndex, false);
            intent.putExtra("start", start);
            context.startActivity(intent);
        }
    }

    /**
     * With fragmentIndex -1 no "fragment_index" extra is written, so MainActivity uses its own
     * default tab; for example, getMainIntent(ctx, 2, false) carries fragment_index=2 and
     * enter_tools_bar=false.
     */
    public static Intent getMainIntent(Context context, int fragmentIndex, boolean isToolBar) {
        Intent intent = new Intent(context, MainActivity.class);
        if (fragmentIndex != -1) {
            intent.putExtra("fragment_index", fragmentIndex);
        }
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Same as the three-argument form plus "NOTIFICATION_FLAG"; a null flag is still written as an
     * extra with a null value.
     */
    public static Intent getMainIntent(Context context, int fragmentIndex, boolean isToolBar, String flag) {
        Intent intent = new Intent(context, MainActivity.class);
        if (fragmentIndex != -1) {
            intent.putExtra("fragment_index", fragmentIndex);
        }
        intent.putExtra("NOTIFICATION_FLAG", flag);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    public static void toAbout(Context context) {
        if (context != null)
            context.startActivity(new Intent(context, AboutActivity.class));
    }

    public static void toAppIgnoreList(Activity activity, int requestCode) {
        if (activity != null)
            activity.startActivityForResult(new Intent(activity, AppIgnoreListActivity.class), requestCode);
    }

    /**
     * Delegates with start 0 and checkAll false.
     */
    public static void toCheckAll(Context context, int checkTag) {
        toCheckAll(context, 0, checkTag, false);
    }

    public static void toCheckAll(Context context, int start, int checkTag) {
        toCheckAll(context, start, checkTag, false);
    }

    public static void toCheckAll(Context context, int start, int checkTag, boolean checkAll) {
        if (context != null) {
            context.startActivity(getCheckAllIntent(context, start, checkTag, checkAll, null, false));
        }
    }


    /**
     * No flags are added, so SplashActivity is launched as a new instance on top of the caller's
     * task.
     */
    public static Intent getToSplashIntent(Context context, String flag) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", flag);
        return intent;
    }

    /**
     * The parameter named nospeed is stored under the key "checkAll", so the two names refer to
     * the same value.
     */
    public static Intent getCheckAllIntent(Context context, int start
            , int checkTag, boolean nospeed, String notify, boolean isToolBar) {
        Intent intent = new Intent(context, CheckAllActivity.class);
        intent.putExtra("start", start);
        intent.putExtra("checkTag", checkTag);
        intent.putExtra("checkAll", nospeed);
        intent.putExtra("NOTIFICATION_FLAG", notify);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toDevices(Context context) {
        if (context != null)
            context.startActivity(getDevicesIntent(context, -1));
    }

    /**
     * toDevices passes from = -1; unlike other helpers, -1 is still written as the "from" extra
     * here.
     */
    public static Intent getDevicesIntent(Context context, int from) {
        Intent intent = new Intent(context, DevicesNeoActivity.class);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    public static Intent getDevicesIntent(Context context, int from,String flag) {
        Intent intent = new Intent(context, DevicesNeoActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("NOTIFICATION_FLAG", flag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Builds but never starts the intent, and adds no flags.
     */
    public static Intent getSpyProtect(Context context, String wifiName, int from) {
        Intent intent = new Intent(context, SpyProtectActivity.class);
        intent.putExtra("ssid", wifiName);
        intent.putExtra("from", from);
        return intent;
    }

    public static void toDeviceOffline(Context context, String wifiName) {
        // Both a null context and a null or empty SSID skip the launch entirely.
        if (context != null && !TextUtils.isEmpty(wifiName)) {
            Intent intent = new Intent(context, DeviceOfflineActivity.class);
            intent.putExtra("ssid", wifiName);
            context.startActivity(intent);
        }
    }

    public static void toCleanHistory(Context context) {
        if (context != null)
            context.startActivity(new Intent(context, CleanHistoryActivity.class));
    }

    public static void toDataUsageReport(Context context) {
        if (context != null)
            context.startActivity(getDataUsageReportIntent(context, false));
    }

    public static Intent getDataUsageReportIntent(Context context, boolean enter_tools_bar) {
        Intent intent = new Intent(context, DataUsageReportActivity.class);
        intent.putExtra("enter_tools_bar", enter_tools_bar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toGoldenballAd(Context context){
        if(context != null)
            context.startActivity(new Intent(context, GoldenballsAdActivity.class));
    }

    public static void toJunkClean(Context context, boolean from_tools_bar) {
        if (context != null) {
            Intent intent = new Intent(context, JunkCleanActivity.class);
            intent.putExtra("enter_tools_bar", from_tools_bar);
            context.startActivity(intent);
        }
    }

    public static void toPortableHotspot(Context context) {
        if (context != null)
            context.startActivity(getPortableHotspotIntent(context, false));
    }

    public static Intent getPortableHotspotIntent(Context context, boolean isToolsBar) {
        Intent intent = new Intent(context, PortableHotspotActivity.class);
        intent.putExtra("enter_tools_bar", isToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toSetting(Context context, boolean langChanged) {
        if (context != null) {
            Intent intent = new Intent(context, SettingActivity.class);
            intent.putExtra("langchanged", langChanged);
            context.startActivity(intent);
        }
    }

    /**
     * Passes a null notification flag, no speed boost data and PushToolsBar_type -1.
     */
    public static void toSpeedBoost(Context context, boolean enter_tools_bar) {
        if (context != null)
            context.startActivity(getSpeedBoostIntent(context,
                    null, null, -1, enter_tools_bar));
    }
    public static void toSpeedBoost(Activity activity, int request) {
        // Also skips the launch when the activity is already finishing, because a result could not
        // come back to it.
        if (activity != null && !activity.isFinishing()) {
            activity.startActivityForResult(getSpeedBoostIntent(activity,
                    null, null, -1,false), request);
        }
    }
    /**
     * HashMap is Serializable, so speedboost_data goes through the Serializable putExtra overload;
     * a null map is stored as a null extra.
     */
    public static Intent getSpeedBoostIntent(Context context, String notify,
                                             HashMap<String, Long> speedboost_data, int PushToolsBar_type, boolean enter_tools_bar) {
        Intent intent = new Intent(context, SpeedBoostActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", notify);
        intent.putExtra("speed_boost_data", speedboost_data);
        intent.putExtra("PushToolsBar_type", PushToolsBar_type);
        intent.putExtra("enter_tools_bar", enter_tools_bar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    /**
     * Builds the base speed boost intent, then adds one extra flag; the two overloads differ only
     * in which boolean key they add.
     */
    public static Intent getSpeedBoostIntent(Context context, boolean auto_clean,
                                             HashMap<String, Long> speedboost_data) {
        Intent intent = getSpeedBoostIntent(context, null, speedboost_data, -1, false);
        intent.putExtra("speed_boost_auto_clean", auto_clean);
        return intent;
    }

    public static Intent getSpeedBoostIntent(Context context,
                                             HashMap<String, Long> speedboost_data, boolean enter_screen_lock) {
        Intent intent = getSpeedBoostIntent(context, null, speedboost_data, -1, false);
        intent.putExtra("enter_screen_lock", enter_screen_lock);
        return intent;
    }


    /**
     * Returns the intent without starting it. Every -1 argument omits its extra; for example,
     * dns_speed=-1 leaves "dns_speed" unset while dns_speed=0 writes 0. setFlags replaces the flag
     * set, and this variant adds no CLEAR_TOP.
     */
    public static Intent toSaveResult(Context context, boolean isFromTop, int start_from,
                                      int result_type, boolean speedtest_success, boolean security_test_success,
                                      int security_step, long dns_speed, long http_speed, boolean enter_tools_bar,
                                      int state, long boost_percent, Serializable extra) {
        Intent intent = new Intent(context, SaveResultActivity.class);
        if (isFromTop)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (start_from != -1)
            intent.putExtra("start_from", start_from);
        if (result_type != -1)
            intent.putExtra("result_type", result_type);
        intent.putExtra("security_test_success", security_test_success);
        intent.putExtra("security_step", security_step);
        intent.putExtra("speed_test_success", speedtest_success);
        if (dns_speed != -1)
            intent.putExtra("dns_speed", dns_speed);
        if (http_speed != -1L)
            intent.putExtra("http_speed", http_speed);
        intent.putExtra("enter_tools_bar", enter_tools_bar);
        if (state != -1)
            intent.putExtra("state", state);
        if (boost_percent != -1)
            intent.putExtra("boost_percent", boost_percent);
        intent.putExtra("extra", extra);
        return intent;
    }

    /**
     * Same as the intent-building overload, but also writes app and connection counts and
     * "enter_screen_lock", adds CLEAR_TOP and starts the activity.
     */
    public static void toSaveResult(Context context, boolean isFromTop, int start_from, int result_type,
                                    boolean speedtest_success, boolean security_test_success, int security_step,
                                    long dns_speed, long http_speed, boolean enter_tools_bar, int state,
                                    long boost_percent, Serializable extra, int appCount, int netCount, boolean enter_screen_lock) {
        if (context != null) {
            Intent intent = new Intent(context, SaveResultActivity.class);
            // setFlags runs before the addFlags(CLEAR_TOP) below, so both flags survive; reversing
            // the order would drop CLEAR_TOP.
            if (isFromTop)
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (start_from != -1)
                intent.putExtra("start_from", start_from);
            if (result_type != -1)
                intent.putExtra("result_type", result_type);
            intent.putExtra("security_test_success", security_test_success);
            intent.putExtra("security_step", security_step);
            intent.putExtra("speed_test_success", speedtest_success);
            intent.putExtra("apps", appCount);
            intent.putExtra("connects", netCount);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (dns_speed != -1)
                intent.putExtra("dns_speed", dns_speed);
            if (http_speed != -1L)
                intent.putExtra("http_speed", http_speed);
            intent.putExtra("enter_tools_bar", enter_tools_bar);
            if (state != -1)
                intent.putExtra("state", state);
            if (boost_percent != -1)
                intent.putExtra("boost_percent", boost_percent);
            intent.putExtra("extra", extra);
            intent.putExtra("enter_screen_lock", enter_screen_lock);
            context.startActivity(intent);
        }
    }


    /**
     * Has no null check and no flags, and always marks the launch as coming from the tools bar.
     */
    public static void toSaveResult(Context context, int start_from, int appCount, int cpuPercent,
                                    long memSize) {
        Intent intent = new Intent(context, SaveResultActivity.class);
        intent.putExtra("apps", appCount);
        intent.putExtra("start_from", start_from);
        intent.putExtra("cpuPercent", cpuPercent);
        intent.putExtra("memSize", memSize);
        intent.putExtra("enter_tools_bar", true);
        context.startActivity(intent);
    }

    public static void toSaveResultCheckSpeedError(Context context, long dns_speed, boolean enter_tools_bar,
                                                   SpeedTester.SpeedTestTarget speedTestTarget) {
        // Fixed start_from 2 with a failed speed test; http_speed, state and boost_percent are all
        // -1, so those extras are omitted.
        context.startActivity(toSaveResult(context, false, 2, -1, false,
                false, -1, dns_speed, -1L, enter_tools_bar, -1, -1L, speedTestTarget));
    }

    public static void toSaveResultCheckAllNormal(Context context, int from, long dns_speed, long http_speed,
                                                  boolean enter_tools_bar, SpeedTester.SpeedTestTarget speedTestTarget) {
        // Animation is suppressed unless from is 2 and dns_speed is 0; for example, from=2 with
        // dns_speed=0 gives isFromTop false, while from=2 with dns_speed=35 gives true.
        context.startActivity(toSaveResult(context, dns_speed != 0 || from != 2,
                from, -1, true, false, -1, dns_speed, http_speed, enter_tools_bar, -1, -1L, speedTestTarget));
    }


    /**
     * start_from 3; the Integer extra becomes the Serializable "extra" value and may be null.
     */
    public static Intent getSaveResultCheckSecurityIntent(Context context, boolean security_test_success,
                                                          int security_step, boolean isToolsBar, Integer extra) {
        return toSaveResult(context, true, 3, -1,
                false, security_test_success, security_step, -1L, -1L, isToolsBar, -1, -1L, extra);
    }

    /**
     * start_from 4 and result_type 3; state is written only when it is not -1.
     */
    public static Intent getSaveResultCheckWifiIntent(Context context, int state, boolean isToolsBar) {
        return toSaveResult(context,
                true, 4, 3,
                false, false, -1, -1, -1, isToolsBar, state, -1L, null);
    }

    /**
     * start_from 1; a percent of -1 omits "boost_percent". Delegates with enter_screen_lock false.
     */
    public static void toSaveResultSpeedBoost(Context context, boolean isFromTop, int resultType, long percent, boolean enter_tools_bar, int appCount, int netCount) {
        toSaveResult(context, isFromTop, 1,
                resultType, false, false, -1, -1, -1, enter_tools_bar,
                -1, percent, null, appCount, netCount,false);
    }

    public static void toSaveResultSpeedBoost(Context context, boolean isFromTop, int resultType, long percent, boolean enter_tools_bar, int appCount, int netCount,boolean enter_screen_lock) {
        toSaveResult(context, isFromTop, 1,
                resultType, false, false, -1, -1, -1, enter_tools_bar,
                -1, percent, null, appCount, netCount,enter_screen_lock);
    }

    /**
     * Has no null check, unlike most start helpers.
     */
    public static void toProcessInfoActvivty(Context context) {
        context.startActivity(new Intent(context, ProcessInfoActivity.class));
    }

    public static Intent getProcessInfoIntent(Context context, boolean isToolBar) {
        Intent intent = new Intent(context, ProcessInfoActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    public static Intent getProcessInfoIntent(Context context, boolean isToolBar,String flag) {
        Intent intent = new Intent(context, ProcessInfoActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NOTIFICATION_FLAG", flag);
        return intent;
    }


   /**
    * The boolean IsNotify_cpu is stored under "enter_tools_bar". The Long total is passed as an
    * object, so it matches the Serializable overload and may be null.
    */
   public static Intent getProcessInfoIntentNotify(Context context, String notification_flag, boolean IsNotify_cpu, HashMap<Integer, CpuInfoBean> cpu_map_flag, Long cpu_TOTAL_PERCENT) {
       Intent intent = new Intent(context, ProcessInfoActivity.class);
       intent.putExtra("NOTIFICATION_FLAG", notification_flag);
       intent.putExtra("enter_tools_bar", IsNotify_cpu);
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       intent.putExtra("cpu_map_flag",cpu_map_flag);
       intent.putExtra("cpu_TOTAL_PERCENT", cpu_TOTAL_PERCENT);
       return intent;
   }


    public static void toNetworkSpeed(Context context) {
        if (context != null)
            context.startActivity(getNetworkSpeedIntent(context,false));
    }

    public static Intent getNetworkSpeedIntent(Context context, boolean isToolBar) {
        Intent intent = new Intent(context, NetworkSpeedActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    public static Intent getNetworkSpeedIntent(Context context, boolean isToolBar,String flag) {
        Intent intent = new Intent(context, NetworkSpeedActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.putExtra("NOTIFICATION_FLAG", flag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The lists are cast so they use the Serializable putExtra overload, which needs the list
     * objects passed in to implement Serializable.
     */
    public static void toDataUsageReportDetail(Activity activity, List<TrafficRankInfo> trafficInfoList, List<String> blackList, String dateSelect, int RequestCode) {
        if(activity!=null || trafficInfoList == null) {
            Intent intent = new Intent(activity, DataUsageReportDetailActivity.class);
            intent.putExtra("trafficInfo", (Serializable) trafficInfoList);
            intent.putExtra("blockList", (Serializable) blackList);
            intent.putExtra("date", dateSelect);
            activity.startActivityForResult(intent, RequestCode);
        }
    }

    public static void toNewsList(Context context, boolean enter_tools_bar) {
        // Starts the news list with no address.
        if (context != null)
            context.startActivity(getNewsListIntent(context,null, enter_tools_bar));
    }

    public static Intent getNewsListIntent(Context context, Address address, boolean isToolBar) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("address",address);
        return intent;
    }

    public static Intent getNewsDetailIntent(Context context, String id, boolean isToolBar) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("enter_tools_bar", isToolBar);
        return intent;
    }
    /**
     * Unlike the other builders, returns null for a null context, so callers must check the result
     * before using it.
     */
    public static Intent getNewsToastIntent(Context context, Address address, ArrayList<HubiiArticle> list, String notification_flag){
        if(context == null){
            return null;
        }else{
            Intent intent = new Intent(context,NewsToastActivity.class);
            intent.putExtra("address",address);
            intent.putExtra("NOTIFICATION_FLAG",notification_flag);
            intent.putParcelableArrayListExtra("newsList",list);
            return intent;
        }
    }

    public static void toDataUsage(Context context) {
        if (context != null)
            context.startActivity(getDataUsageIntent(context,false));
    }

    public static Intent getDataUsageIntent(Context context, boolean isToolBar) {
        Intent intent = new Intent(context, DataUsageActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toDataPlanSetting(Activity activity, int requestCode) {
        if (activity != null)
            activity.startActivityForResult(getDataPlanIntent(activity, false), requestCode);
    }

    public static Intent getDataPlanIntent(Context context, boolean isToolBar) {
        Intent intent = new Intent(context, DataPlanSettingActivity.class);
        intent.putExtra("enter_tools_bar", isToolBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toFirewallAppList(Context context) {
        if (context != null) {
            context.startActivity(getFirewallAppListIntent(context, false));
        }
    }

    /**
     * Uses an empty map and page 0, so the firewall screen opens without screen-lock log data.
     */
    public static Intent getFirewallAppListIntent(Context context, boolean start_form_bar) {
        return getFirewallIntent(context, new SerializableMap(new HashMap<>()), start_form_bar, 0);
    }

    public static Intent getFirewallAppListIntent(Context context, String flag,boolean isToolBar){
        Intent intent = new Intent(context,FireWallManagerActivity.class);
        intent.putExtra("enter_tools_bar",isToolBar);
        intent.putExtra("NOTIFICATION_FLAG",flag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getFirewallIntent(Context context,
                                           SerializableMap map, boolean enter_tools_bar, int page) {
        Intent intent = new Intent(context, FireWallManagerActivity.class);
        intent.putExtra("enter_tools_bar", enter_tools_bar);
        intent.putExtra("page", page);
        // The map goes through a Bundle under "firewall_screen_lock_log", and putExtras merges
        // that bundle into the intent's extras.
        Bundle bundle = new Bundle();
        bundle.putSerializable("firewall_screen_lock_log", map);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toLanguageActivity(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, LanguageActivity.class), requestCode);
        }
    }
    public static void toWhatsNewActivity(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, WhatsNewActicity.class));
        }
    }

    public static void toLionFamilyActivity(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, LionFamilyActivity.class));
        }
    }

    /**
     * tabIndex -1 omits "fragment_index". FLAG_ACTIVITY_NEW_TASK is needed when the intent is
     * started from a context that is not an Activity.
     */
    public static Intent getFirewallIntent(Context context, int tabIndex, boolean enter_tools_bar, boolean isNewIntent) {
        Intent intent = new Intent(context, FireWallManagerActivity.class);
        if (tabIndex != -1) {
            intent.putExtra("fragment_index", tabIndex);
        }
        intent.putExtra("enter_tools_bar", enter_tools_bar);
        if (isNewIntent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    public static void toGuideActivity(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, GuideActivity.class));
        }
    }

    public static void showSplash(Intent intent, Context context) {
        // The splash screen shows only when three things are all true: the setting
        // "from_toolbar_splash_show" is 1 (its default), the intent carries "show_splash_page"
        // true, and enough time has passed.
        boolean show_splash = SettingManager.getSettingInstance(context).getInt("from_toolbar_splash_show", 1) == 1;
        boolean from_functionpage = intent.getBooleanExtra("show_splash_page", false);
        // The gap is measured in hours converted to milliseconds; with the default 1.0 the
        // threshold is 3,600,000 ms. Math.abs also counts a clock set backwards as elapsed time.
        // The timestamp is only read here.
        boolean setup_time = Math.abs(System.currentTimeMillis() -
                SettingManager.getSettingInstance(context).getLong("show_splash_time_flag", 0L)) > SettingManager.getSettingInstance(context).getFloat("splash_distance_time", 1.0F) * 3600.0F * 1000.0F;
        if (show_splash && from_functionpage && setup_time) {
            // Clears the flag on the caller's intent so that a second call with the same intent
            // does not start the splash again.
            intent.putExtra("show_splash_page", false);
            Intent splash_intent = new Intent(context, SplashActivity.class);
            splash_intent.putExtra("fromFunctionPage", true);
            context.startActivity(splash_intent);
        }
    }


    public static Intent getPopupWindowWifiSignalActivityIntent(Context context) {

        Intent intent = new Intent(context, ScreenWifiSignalToastActivity.class);
        // NEW_TASK lets this start from a non-Activity context such as a receiver or service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Screen lock scanning WiFi page.
     *
     * @param context the context used to start the activity.
     * @param isAddNewTask whether FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP are added to the intent.
     */
    public static void toScreenWifiScanActivity(Context context, boolean isAddNewTask) {
        // No null check; the intent's flags depend on isAddNewTask.
        context.startActivity(getToLockScanActivityIntent(context,isAddNewTask));
    }

    public static void toOpenRealTimeProtectActivity(Context context){
        context.startActivity(new Intent(context, OpenRealTimeProtectActivity.class));
    }

    /**
     * Screen lock scanning WiFi page.
     *
     * @param context the context used to start the activity.
     */
    public static void toScreenWifiScanActivity(Context context) {
        toScreenWifiScanActivity(context,true);
    }

    /**
     * Without isAddNewTask the intent has no flags, so it must then be started from an Activity
     * context.
     */
    public static Intent getToLockScanActivityIntent(Context context, boolean isAddNewTask) {
        Intent intent = new Intent(context, ScreenWifiScanActivity.class);
        if (isAddNewTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getToScreenWifiBoostActivityIntent(Context context) {
        Intent intent = new Intent(context, ScreenWifiBoostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;

    }

    /**
     * The ad loader is not placed in the intent. It goes into the application's adLoaderMap under
     * "result_page" and replaces any earlier entry. fromScreenLock is stored under "from_toolbar".
     */
    public static Intent getToNewResultPageIntent(Activity activity,NativeAdLoader nativeAdLoader,int whereAreYouFrom,boolean fromScreenLock){
        Intent intent = new Intent(activity, NewResultActivity.class);
        intent.putExtra("from_toolbar",fromScreenLock);
        intent.putExtra("where_are_you_from",whereAreYouFrom);
        ((ApplicationEx)activity.getApplication()).adLoaderMap.put("result_page",nativeAdLoader);
        return intent;
    }

    public static void toRealTimeProtectHistory(Context context){
        context.startActivity(new Intent(context, RealTimeProtectHistoryActivity.class));
    }
}
