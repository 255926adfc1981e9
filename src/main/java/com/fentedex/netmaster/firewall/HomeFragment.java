/*
 * Drives the home tab of the main screen: a connection card for Wi-Fi, mobile data or the
 * flight/no-connection state, plus shortcut entries, device-count and data-usage summaries, native
 * and interstitial ads, a rating prompt and an app-update check. Connection changes arrive as
 * greenrobot EventBus events, and the type code is mirrored into the global preference
 * "nm_current_nettype", which most handlers re-read before branching. Background work never
 * touches views itself: the 5-second Wi-Fi Timer, the async EventBus callbacks, the update check
 * and the boost scan post numbered messages to uiHandler or post runnables to rootView. A separate
 * worker thread throttles network-type re-detection on resume. The view tree is built once in
 * onCreateView and reused, while onResume and onPause start and stop the wave animation, the
 * signal timer, ad reporting and stay-time accounting.
 */
package com.fentedex.netmaster.firewall;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.BaseActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.InterstitialAdLoader;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dialog.UpdateDialog;
import com.fentedex.netmaster.dialog.UpdateDownloadDialog;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.utils.emoji.EmojiFormatter;
import com.fentedex.netmaster.rating.RatingDialog;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventFlightmodeChanged;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventOpenWifi;
import com.fentedex.netmaster.eventbus.message.EventRedPointChange;
import com.fentedex.netmaster.eventbus.message.EventWifiInfoChanged;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventShowTestToast;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.RedPointManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.utils.BadgeUtil;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.SignalUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.SystemStatsManager;
import com.fentedex.netmaster.utils.WifiAccelerationUtils;
import com.fentedex.netmaster.utils.handler.MessageTimeThread;
import com.fentedex.netmaster.view.HomePageScrollView;
import com.fentedex.netmaster.view.MarkToast;
import com.fentedex.netmaster.view.RedTipFontIconView;
import com.fentedex.netmaster.view.SignalView;
import com.fentedex.netmaster.view.SizeChangeLinearLayout;
import com.fentedex.netmaster.view.WaveView;
import com.fentedex.netmaster.view.WifiView;
import com.fentedex.ad.update.AppUpdater;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.androidquery.AQuery;
import de.greenrobot.event.EventBus;
import com.fentedex.netmaster.dao.WhereBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

/**
 * Several paths cast getActivity() to MainActivity: isHomeTabSelected, updateAD and the
 * flight-mode handler. The fragment therefore has to be hosted by MainActivity for those paths to
 * work.
 */
public class HomeFragment extends Fragment {

    /**
     * Non-null only while the Wi-Fi polling timer is running. stopWifiSignalTimer resets it to
     * null, and refreshNetworkCard and the connection-change handler treat null as "not running",
     * so they never start a second timer.
     */
    private Timer signalTimer;
    private AppUpdater.UpdateDialogProvider appUpdateDialogProvider;
    private AppUpdater appUpdater;
    private UpdateDownloadDialog updateDownloadDialog;
    private ApplicationEx app = null;
    private AQuery viewFinder = null;
    /**
     * Local copy of the connection type code. Nearly every handler overwrites it from the
     * "nm_current_nettype" preference before branching, so that preference is the value that
     * actually decides the UI.
     */
    private int networkType = 0;
    /**
     * Set from EventWifiStateChanged. hideWifiView only hides the Wi-Fi icon while this is false.
     */
    private boolean wifiEnabling = false;
    private int wifiRssi = 0;
    /**
     * Written by the Timer thread in createWifiSignalTimer and read on the main thread in
     * uiHandler case 1, where "0%" is replaced by the not-tested text.
     */
    private String wifiSpeedPercent;
    private int minHeight = 0;
    private WifiInfo wifiInfo;
    private InterstitialAdLoader interstitialAd;
    private boolean adLoaded;

    /**
     * Number of devices from the last scan. It is reset to 0 when the card switches to the mobile
     * or flight state, and the scan handler only updates it while on Wi-Fi.
     */
    private int deviceCount = 0;
    /**
     * Whole days since the stored install time, computed once in onCreate. The data-usage card
     * shows weekly figures on Saturdays only when this is above 0.
     */
    private int installDays;
    private TextView dataUsageText;
    private RatingDialog ratingDialog;
    /**
     * Guards against stacking rating dialogs across resumes. It is set before showing and cleared
     * only by the dialog's dismiss listener.
     */
    private boolean ratingShowing = false;
    /**
     * True only when stopWifiSignalTimer actually cancelled a running timer. onResume then
     * recreates the timer, so a timer that was never started is not started by a resume.
     */
    private boolean wifiTimerPaused = false;

    private NativeAdLoader2 homeNativeAd;
    private NativeAdLoader2 homeBottomNativeAd;
    /**
     * Lets onResume skip the worker's network re-detection on the very first resume, because the
     * sticky events delivered on registration already cover that case.
     */
    private boolean firstResume = true;
    float density;

    private SizeChangeLinearLayout bigLayout;
    private View titleLayout;
    private TextView wifiStatusText;
    private TextView optimizeText;
    private View centerCircle;
    private View smallCircle;
    private WaveView bigCircle;
    /**
     * Position of the small circle, captured on the first resume where it is still 0. It is not
     * read anywhere else in this class.
     */
    float smallCircleX;
    float smallCircleY;
    private WifiManager wifiManager;
    private WifiView wifiView;
    private SignalView signalView;
    private View flightView;
    private TextView deviceCountText;
    private TextView processInfoDescribe;
    private LinearLayout pcAdLayout;
    private View wifiLayout;
    private View boostLayout;
    private TextView homepageBoostPercent;
    private LinearLayout lionAdLayout;
    private HomePageScrollView scrollView;
    private AdItem lionAdData;
    private RedTipFontIconView networkBoostIcon;
    private RedTipFontIconView networkProtectIcon;
    /**
     * Operator/type name taken from EventConnectionTypeChanged for the three mobile codes. It is
     * null until such an event arrives, in which case the card shows the not-open text.
     */
    private String mobileType = null;

    /**
     * Starts the worker thread here, before any onResume can send message 0 to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationEx) getActivity().getApplication();
        // When the install-time key is absent, the current time is used as the install time.
        installDays = DateUtils.getDistanceInstallTime(SettingManager.getSettingInstance(getActivity()).getLong("inStall_time", System.currentTimeMillis()));
        initHandler();
    }
    /**
     * True from onResume to onPause. autoFling and setUserVisibleHint use it to decide whether to
     * act now or defer.
     */
    boolean resumed = false;
    /**
     * Inflated once and kept for the fragment's lifetime. A later onCreateView returns the same
     * tree without re-running any of the init calls.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // Only the first call builds views, wires clicks and creates ad loaders. Repeating these
        // would register duplicate loaders and listeners.
        if (rootView == null) {
            // Inflated with a null parent, so the root's layout_* attributes only take effect once
            // the container adds the view.
            rootView = inflater.inflate(R.layout.fragment_home, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, the whole page is pushed down by 26dp of top padding.
                rootView.setPadding(0, DisplayUtils.dp2Px(26), 0, 0);
            }
            viewFinder = new AQuery(rootView);
            // The order matters: initView must fill the view fields first, because initData uses
            // networkProtectIcon and scrollView, and the ad loaders receive rootView.
            initView();
            initData();
            initNativeAd();
            initBottomNativeAd();
            initInterstitialAd();

            // AQuery's clicked(handler, "name") looks up and invokes a public method with that
            // name taking a View. Renaming onSpeedBoost, onMenu and the others silently breaks
            // these clicks.
            viewFinder.id(R.id.speed_booster).clicked(this, "onSpeedBoost");
            viewFinder.id(R.id.yellow_card_button).clicked(this, "onSpeedBoost");
            viewFinder.id(R.id.rl_sideslip_menu).clicked(this, "onMenu");
            viewFinder.id(R.id.personal_hotspot).clicked(this, "onPersonalHotspot");
            viewFinder.id(R.id.anti_rub_network).clicked(this, "onAntiRubNetwork");
            viewFinder.id(R.id.data_usage_report).clicked(this, "onDataUsageReport");
            viewFinder.id(R.id.network_speed).clicked(this, "onNetworkSpeed");
            viewFinder.id(R.id.process_info_layout).clicked(this, "onProcessInfo");
            viewFinder.id(R.id.retry_button_layout).clicked(this, "onTestTotal");

            // registerSticky immediately delivers the last sticky event of each subscribed type,
            // which fills the card on first show. The isRegistered check matters because EventBus
            // refuses a second registration of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().registerSticky(this);

        }
        return rootView;
    }

    /**
     * times stays 0 unless the last recorded boost falls on the current day. This keeps a stale
     * count from yesterday from counting toward the rating prompt.
     */
    @Override
    public void onResume() {
        int times = 0;
        super.onResume();

        // Starts a stay-time interval only when the ViewPager has marked this page visible. The
        // matching end is in onPause or setUserVisibleHint.
        if (userVisible) {
            stayStartTime = System.currentTimeMillis();
        }
        if (!firstResume) {
            // Asks the worker thread to re-detect the network type. The worker itself drops
            // requests that come within 5 seconds of the last handled one.
            workerHandler.sendEmptyMessage(0);
        }
        firstResume = false;
        resumed = true;

        // Seeds the CPU line from a direct read. EventRefreshToolsBarData later replaces it with
        // the live total.
        processInfoDescribe.setText(Html.fromHtml(getString(R.string.process_info_detail, SystemStatsManager.readCpuAverageRatio(false))));
        updateAD();
        bigCircle.startWave(1000, 1, getResources().getColor(R.color.main_page_circle_white_color3), 1);
        visible = true;

        // Resumes the Wi-Fi polling only if onPause or onDestroy stopped a running timer.
        if (wifiTimerPaused) {
            createWifiSignalTimer();
            wifiTimerPaused = false;
        }

        // The rating prompt is considered only while the user has agreed to it and it has been
        // shown at most twice in total.
        if (RatePreferences.getIsAgreeShowDialog(getActivity()) && RatePreferences.getTotalRateShowTimes(getActivity()) <= 2) {
            int cleanTimes = RatePreferences.getCleanTimes(getActivity().getApplicationContext());
            int boostTime = RatePreferences.getTodayBoostTimes(getActivity().getApplicationContext());
            long lastTime = RatePreferences.getLastBoostTime(getActivity().getApplicationContext());
            // Compares whole UTC day indexes. For example, lastTime = 129,600,000 ms gives day 1
            // and now = 190,080,000 ms gives day 2, so 2 > 1 resets today's boost count to 0 and
            // times stays 0.
            if (System.currentTimeMillis() / 86400000 > lastTime / 86400000) {
                RatePreferences.setTodayBoostTimes(getActivity().getApplicationContext(), 0);
            } else {
                times = boostTime;
            }

            // Example: with 3 cleans, the over-data flag set and 1 boost today, the second clause
            // passes. With 10 or more cleans, the prompt shows regardless of boosts.
            if (cleanTimes >= 10 || (RatePreferences.isOverData(getActivity()) && times >= 1)) {
                if (!ratingShowing) {
                    ratingShowing = true;
                    showRatingDialog();
                }
            }
        }
        if (smallCircleX == 0) {
            smallCircleX = smallCircle.getX();
            smallCircleY = smallCircle.getY();
        }

        // Runs on every resume, so each resume builds a new download dialog and a new AppUpdater
        // on a background thread.
        checkUpdate();
        initLionAd();
        // onAdShowBegin here and onAdShowSuccess in onPause bracket one display of lionAdData on
        // the "HOME_PAGE" placement.
        if (lionAdData != null) {
            AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onAdShowBegin("HOME_PAGE", lionAdData.id);
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending uiHandler message so no timer, EventBus or update message reaches
        // views after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (viewFinder != null) viewFinder.clear();
        // Also sets wifiTimerPaused if a timer was running, but nothing resumes it after destroy.
        stopWifiSignalTimer();

        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            // Quitting the looper ends the worker thread created in initHandler. The message
            // removal just before discards a pending throttled request.
            workerHandler.getLooper().quit();
        }
    }

    /**
     * Stops the wave and the polling before calling super, so no pulse animation or 5-second tick
     * runs while paused.
     */
    @Override
    public void onPause() {
        bigCircle.stopWave();
        stopWifiSignalTimer();
        super.onPause();
        if (userVisible) {
            recordStayTime();
        }
        this.resumed = false;
        // Reports the lion ad as shown only when the activity is staying alive, not when the pause
        // comes from finishing.
        if (lionAdData != null && getActivity() != null && !getActivity().isFinishing()) {
            AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onAdShowSuccess("HOME_PAGE", lionAdData);
        }
        // Turns off pulseCircle until the next onResume, so signal updates stop animating the
        // center circle.
        visible = false;
    }

    /**
     * Looks up every view this class drives. It must run before initData and before any event
     * handler dereferences these fields.
     */
    public void initView() {
        networkBoostIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_boost_icon);
        networkProtectIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_protect_icon);
        bigLayout = (SizeChangeLinearLayout) rootView.findViewById(R.id.big_layout);
        scrollView = (HomePageScrollView) rootView.findViewById(R.id.home_page_scrollView);
        titleLayout = rootView.findViewById(R.id.title_layout);
        wifiStatusText = (TextView) rootView.findViewById(R.id.text_wifi_checked_activity_main);
        optimizeText = (TextView) rootView.findViewById(R.id.optimize_text);

        centerCircle = rootView.findViewById(R.id.center_circle);
        smallCircle = rootView.findViewById(R.id.small_circle);
        bigCircle = (WaveView) rootView.findViewById(R.id.big_circle);

        wifiView = (WifiView) rootView.findViewById(R.id.wifiView);
        wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        // The Wi-Fi icon is configured with 4 as its count and the mobile icon below with 3. Both
        // start at state 0, and the uiHandler signal cases later set their state.
        wifiView.setNUMBER(4);
        wifiView.setState(0);

        signalView = (SignalView) rootView.findViewById(R.id.signalView);
        signalView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        signalView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        signalView.setNUMBER(3);
        signalView.setState(0);

        flightView = rootView.findViewById(R.id.flightView);
        deviceCountText = (TextView) rootView.findViewById(R.id.tv_wifi_device2);
        dataUsageText = (TextView) rootView.findViewById(R.id.tv_report_des);
        // Reads the last scan without consuming it, so the device count shows even before the
        // sticky event is delivered to onEventMainThread. This path writes the plain formatted
        // number, not the HTML sentence.
        final EventScanWifiDeviceUpdate lastInfo = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
        if (lastInfo != null) {
            deviceCount = lastInfo.devices.size();
            String strDeviceCount = NumberFormatUtils.formatNumber(getActivity(), deviceCount);
            deviceCountText.setText(strDeviceCount);
        }

        processInfoDescribe = (TextView) rootView.findViewById(R.id.process_info_describe);
        pcAdLayout = (LinearLayout) rootView.findViewById(R.id.pc_ad_layout);
        wifiLayout = rootView.findViewById(R.id.wifi_layout);
        boostLayout = rootView.findViewById(R.id.boost_layout);
        homepageBoostPercent = (TextView) rootView.findViewById(R.id.homepage_boost_percent);
    }

    /**
     * Takes the first network type straight from ConnectivityManager through WifiAdmin.getType.
     * Later updates come from the preference and EventBus.
     */
    public void initData() {
        networkType = WifiAdmin.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        networkProtectIcon.setShowRedTip(false, false);
        // When the boost red point is due, the icon gets a red tip and the page auto-scrolls.
        // Otherwise the launcher badge count is reset.
        if (RedPointManager.getInstance(getActivity()).isShowModBoost()) {
            networkBoostIcon.setShowRedTip(true, true, 5, 5);
            autoFling();
        } else {
            networkBoostIcon.setShowRedTip(false, false);
            BadgeUtil.resetBadgeCount(getActivity());
        }
        // Obtained from the application context, so the timer and refreshNetworkCard do not hold
        // on to the activity through the WifiManager.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scrollView.setScrollViewListener(new HomePageScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(int x, int y) {

            }

            @Override
            public void onPullToLoad() {
                // Pulling to the end of the scroll view starts an interstitial load. The loader
                // callbacks later report the outcome back through scrollView.loadADEnds.
                if (interstitialAd != null) {
                    interstitialAd.loadAd();
                }
            }

            @Override
            public void showAd(int type) {
                // Types 1 and 2 match the source codes the interstitial callbacks pass to
                // loadADEnds. Either one shows the ad, but only once it has loaded.
                switch (type) {
                    case 1:
                    case 2:
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.showAd();
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Polls the Wi-Fi connection every 5 seconds, starting after 1 second. The run method executes
     * on the Timer's own thread, so it only computes values and hands them to uiHandler.
     */
    public void createWifiSignalTimer() {
        signalTimer = new Timer();
        signalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (app != null) {
                    // Re-reads the stored type on each tick, so a switch away from Wi-Fi takes
                    // effect at the next tick without restarting the timer.
                    networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
                }
                if (networkType == 4096) {
                    if (getActivity() != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            try {
                                // For locales whose string ends in "ar" or "tr", the percent
                                // string is placed before the number; otherwise it follows the
                                // number.
                                String locale = LocaleUtils.getLocale(getActivity()).toString().toLowerCase();
                                if (locale.endsWith("ar") || locale.endsWith("tr")) {
                                    wifiSpeedPercent = getActivity().getString(R.string.percent) + NumberFormatUtils.formatNumber(getActivity(), NumberFormatUtils.levelPercentAndSingleImprove(getActivity(), wifiInfo.getRssi(), wifiInfo.getBSSID()));
                                } else {
                                    wifiSpeedPercent = NumberFormatUtils.formatNumber(getActivity(), NumberFormatUtils.levelPercentAndSingleImprove(getActivity(), wifiInfo.getRssi(), wifiInfo.getBSSID())) + getActivity().getString(R.string.percent);
                                }
                            } catch (Exception e) {
                            }
                            wifiRssi = wifiInfo.getRssi();
                            // Case 1 maps wifiRssi to a bar level on the main thread and pulses
                            // the circle.
                            uiHandler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    // When not on Wi-Fi, the tick only pulses the circle. An empty message has
                    // arg1 0, so case 3 leaves the mobile bars unchanged.
                    uiHandler.sendEmptyMessage(3);
                }
            }
        }, 1000, 5000L);
    }

    /**
     * Cancelling a Timer discards its scheduled task, so a new Timer must be created to resume
     * polling. Setting the field to null is what makes that happen.
     */
    private void stopWifiSignalTimer() {
        if (signalTimer != null) {
            signalTimer.cancel();
            signalTimer = null;
            wifiTimerPaused = true;
        }
    }

    /**
     * This Handler binds to the looper of the thread that constructs the fragment. Every
     * background source funnels its view updates through it by message code: 1 Wi-Fi signal, 2
     * card refresh, 3 mobile signal, 4 hide Wi-Fi icon, 6 update dialog, 999 download progress.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every message once the activity is gone or finishing, because each case
            // touches views or builds dialogs.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if ("0%".equals(wifiSpeedPercent)) {
                        wifiSpeedPercent = getString(R.string.wifi_not_test);
                    }
                    // calculateSignalLevel with 5 levels yields a value from 0 to 4, which becomes
                    // the Wi-Fi icon state.
                    wifiView.setState(WifiManager.calculateSignalLevel(wifiRssi, 5));
                    pulseCircle();
                    break;
                case 2:
                    refreshNetworkCard();
                    break;
                case 3:
                    // Only messages carrying a positive strength, from
                    // EventMobilSignalStrengthsChanged, change the mobile bars. The timer's empty
                    // messages only pulse the circle.
                    if (msg.arg1 > 0) {
                        signalView.setState(SignalUtils.getSignalLevel(msg.arg1, 3));
                    }
                    pulseCircle();
                    break;
                case 4:
                    hideWifiView();
                    break;
                // Sent by the checkUpdate thread once appUpdater reports an update is available.
                // appUpdater is assigned on that thread before the message is sent.
                case 6:
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        final UpdateDialog updateDialog = new UpdateDialog(getActivity());
                        Display display = getActivity().getWindowManager().getDefaultDisplay(); //Get screen size
                        WindowManager.LayoutParams params = updateDialog.getWindow().getAttributes(); //Gets the current dialog box property parameters
                        params.width = display.getWidth();
                        updateDialog.getWindow().setAttributes(params); //Set the width of the dialog box for the full screen width
                        updateDialog.setTitle(appUpdater.getUpdateInfo().getTitle());
                        updateDialog.setDescription(appUpdater.getUpdateInfo().getDescription());
                        updateDialog.setOnUpdateListener(new UpdateDialog.UpdateListener() {
                            @Override
                            public void updateApp() {
                                appUpdater.update();
                                updateDialog.dismiss();
                            }

                            @Override
                            public void CancleupdateApp() {
                                // On a forced update, cancelling terminates the whole process
                                // instead of only closing the dialog.
                                if (appUpdater.getUpdateInfo().isForceUpdate()) {
                                    System.exit(0);
                                } else {
                                    updateDialog.dismiss();
                                }
                            }
                        });
                        updateDialog.show();
                    }
                    break;
                // Reads appUpdater's current progress into the download dialog. uiHandler was
                // handed to AppUpdater in checkUpdate.
                case 999:
                    updateDownloadDialog.setProgress(appUpdater.getProgress());
                    break;
            }
        }
    };
    private boolean initialized = false;

    /**
     * Reached through the AQuery binding on the retry button and through the listeners
     * refreshNetworkCard sets on optimizeText and smallCircle. The id check only chooses which
     * Flurry event to log.
     */
    public void onTestTotal(View view) {
        logFbEvent("home_allcheck_click");
        if (view.getId() == R.id.optimize_text) {
            FlurryAgent.logEvent("首页点击按钮测试");
        } else if (view.getId() == R.id.small_circle) {
            FlurryAgent.logEvent("首页点击圆圈测试");
        } else if (view.getId() == R.id.retry_button_layout) {
            FlurryAgent.logEvent("首页点击重新扫描测试");
        }

        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        // For the no-connection code, the action depends on the airplane-mode setting. If it is
        // on, the system Settings screen opens; if it is off, the main activity moves to tab 2 and
        // an EventOpenWifi is posted.
        if (networkType == 268435458) {
            if (android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    // Failures to start Settings are swallowed, so the click simply does nothing.
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                }
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityLauncher.toMain(getActivity(), 2);
                    EventBus.getDefault().post(new EventOpenWifi());
                }
            }
        } else if (networkType == 4096) {
            // On Wi-Fi, the check-all screen opens with arguments 1, 0 and true. Every other type
            // falls through to the 1, 1 variant.
            ActivityLauncher.toCheckAll(getActivity(), 1, 0, true);
        } else {
            ActivityLauncher.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * Acts on Wi-Fi or on any code with the 0x2000 bit set. For example, 8194 (0x2002) & 0x2000 =
     * 0x2000 passes, while 268435458 (0x10000002) & 0x2000 = 0 is ignored.
     */
    public void onSpeedTestAction(View view) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == 4096 || (networkType & 0x2000) != 0) {
            FlurryAgent.logEvent("首页网速测试点击");
            logFbEvent("home_speedtest_click");
            ActivityLauncher.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * The signal-boost screen only opens on Wi-Fi. Clicks in any other state are silently ignored.
     */
    public void onWifiSignal(View view) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            FlurryAgent.logEvent("首页信号加强点击");
            logFbEvent("home_signalcheck_click");
            ActivityLauncher.toCheckAll(getActivity(), 3);
        }
    }

    /**
     * The security check only starts on Wi-Fi. It is wired to the card when the current network's
     * stored record has no passing check from today.
     */
    public void onSecurityCheckAction(View view) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            FlurryAgent.logEvent("首页安全检测点击");
            logFbEvent("home_securitycheck_click");
            ActivityLauncher.toCheckAll(getActivity(), 1, 2);
        }
    }

    /**
     * The two entry points differ: the yellow card builds the speed-boost intent itself and adds
     * "get_all" = true, while the speed booster row uses the plain launcher call.
     */
    public void onSpeedBoost(View view) {
        if (view.getId() == R.id.yellow_card_button) {
            FlurryAgent.logEvent("首页点击黄色卡片进入网速优化");
            Intent intent = ActivityLauncher.getSpeedBoostIntent(getActivity(), null, null, -1, false);
            intent.putExtra("get_all", true);
            getActivity().startActivity(intent);
        } else if (view.getId() == R.id.speed_booster) {
            FlurryAgent.logEvent("首页点击网速优化");
            ActivityLauncher.toSpeedBoost(getActivity(), false);
        }
        logFbEvent("home_speedboost_click");
    }

    public void onPersonalHotspot(View view) {
        FlurryAgent.logEvent("首页点击个人热点");
        ActivityLauncher.toPortableHotspot(getActivity());
    }

    public void onAntiRubNetwork(View view) {
        FlurryAgent.logEvent("首页点击蹭网测试");
        logFbEvent("home_devices_click");
        ActivityLauncher.toDevices(getActivity());
    }

    public void onDataUsageReport(View view) {
        FlurryAgent.logEvent("首页点击流量报表");
        ActivityLauncher.toDataUsageReport(getActivity());
    }

    public void onNetworkSpeed(View view) {
        FlurryAgent.logEvent("首页点击实时网速");
        ActivityLauncher.toNetworkSpeed(getActivity());
        // Opening the live-speed screen also clears the protect icon's red tip.
        networkProtectIcon.setShowRedTip(false, false);
    }

    public void onProcessInfo(View view) {
        FlurryAgent.logEvent("首页点击实时进程");
        ActivityLauncher.toProcessInfoActvivty(getActivity());
    }

    public void onPcAdLayout(View view) {
        FlurryAgent.logEvent("首页点击PC导量");
        int promotionApp = 1;
        SmartLockUtils.switchPreomoteApp(getActivity(), promotionApp, true);
    }

    /**
     * While Wi-Fi is being enabled, the icon stays visible so the card does not flicker during the
     * transition.
     */
    private void hideWifiView() {
        if (!wifiEnabling) {
            wifiView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the shared type field from the preference. The argument is not read.
     */
    private void refreshNetworkType(int networkType) {
        if (app != null) {
            this.networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
    }

    /**
     * Rebuilds the whole connection card from the stored type. Each branch sets the icon
     * visibility, colors, status text, button text and the click target of both optimizeText and
     * smallCircle, so every branch must reassign both listeners.
     */
    private void refreshNetworkCard() {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        refreshNetworkType(networkType);
        // 4096 is wifi, 268435458 no connection, the 0x2000 bit marks mobile data
        if (networkType == 4096) {
            signalView.setVisibility(View.GONE);
            flightView.setVisibility(View.GONE);
            wifiView.setVisibility(View.VISIBLE);
            // Read on the main thread here, independently of the timer's own read. A null result
            // leaves the card as it was.
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }

            String ssid = WifiAdmin.convertValidString(wifiInfo.getSSID());
            // Entering the Wi-Fi state starts polling if no timer is running.
            if (signalTimer == null) {
                createWifiSignalTimer();
            }

            List<WifiRecord> list = null;
            WhereBuilder qb = null;
            // Builds a query matching the saved record by SSID. Exceptions are printed, and a
            // failed build leaves qb null for the DAO call.
            try {
                qb = new WhereBuilder();
                qb.add(WifiConfigurationBeanDao.Properties.ssid.eq(ssid));
                qb.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                list = WifiDao.queryWifiConfigurationBean(ApplicationEx.getInstance(), qb);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The record state picks one of five outcomes. The first to match wins: not checked
            // and no speed history, not checked, needs signal improvement, no speed history, or
            // all good.
            if (list != null && list.size() > 0 && list.get(0) != null) {
                int percent = NumberFormatUtils.levelPercent(wifiInfo.getRssi());
                // A check counts only if the stored result is 5 and was taken today. A result of 5
                // from yesterday therefore sends the card back to a "not checked" state.
                boolean checked = list.get(0).getSafeTestResult() == 5 && NumberFormatUtils.thisTimeIsToday(list.get(0).getSafeTestTime());
                // Example: a network not yet marked improved at a signal of 60% gives needImprove
                // = true (60 < 75). At 80% it is false even when not improved.
                boolean needImprove = !WifiAccelerationUtils.isImproved(getActivity(), list.get(0).getRSSID()) && percent < 75;
                boolean hasSpeedHistory = list.get(0).getHistorySpeed() > 0;
                // Neither checked nor speed-tested: yellow "not checked" card, naming the SSID
                // when the record has one, with the full check as the action.
                if (!checked && !hasSpeedHistory) {
                    wifiLayout.setVisibility(View.VISIBLE);
                    boostLayout.setVisibility(View.GONE);
                    wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_yellow_color1));
                    wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_yellow_color2));
                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                    optimizeText.setText(R.string.main_text_optimize_button);
                    if (!TextUtils.isEmpty(list.get(0).getSsid())) {
                        wifiStatusText.setText(String.format(getString(R.string.wifi_is_not_checked_name), list.get(0).getSsid()));
                    } else {
                        wifiStatusText.setText(R.string.wifi_is_not_checked);
                    }
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onTestTotal(view);
                        }
                    };
                    optimizeText.setOnClickListener(onClickListener);
                    smallCircle.setOnClickListener(onClickListener);
                } else if (!checked) {
                    wifiLayout.setVisibility(View.VISIBLE);
                    boostLayout.setVisibility(View.GONE);
                    wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_red_color1));
                    wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_red_color2));
                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg3);
                    optimizeText.setText(R.string.scan_wifi);
                    wifiStatusText.setText(R.string.wifi_danger);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSecurityCheckAction(view);
                        }
                    };
                    optimizeText.setOnClickListener(onClickListener);
                    smallCircle.setOnClickListener(onClickListener);
                } else if (needImprove) {
                    wifiLayout.setVisibility(View.VISIBLE);
                    boostLayout.setVisibility(View.GONE);
                    wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_red_color1));
                    wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_red_color2));
                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg3);
                    optimizeText.setText(R.string.improve_signal);
                    wifiStatusText.setText(R.string.signal_bad);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onWifiSignal(view);
                        }
                    };
                    optimizeText.setOnClickListener(onClickListener);
                    smallCircle.setOnClickListener(onClickListener);
                } else if (!hasSpeedHistory) {
                    wifiLayout.setVisibility(View.VISIBLE);
                    boostLayout.setVisibility(View.GONE);
                    wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_red_color1));
                    wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_red_color2));
                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg3);
                    optimizeText.setText(R.string.check_speed);
                    wifiStatusText.setText(R.string.speed_not_check);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSpeedTestAction(view);
                        }
                    };
                    optimizeText.setOnClickListener(onClickListener);
                    smallCircle.setOnClickListener(onClickListener);
                } else {
                    // All checks pass. The card turns green right away, while the boost layout is
                    // decided on a pooled thread because collecting the app list runs off the main
                    // thread.
                    Executors.newCachedThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<AppTrafficBean> list = BoostManager.getInstance().getBoostAppList(getActivity(), ApplicationEx.getInstance(), null, true);
                            boolean boost = false;
                            for (AppTrafficBean bean : list) {
                            }
                            final HashMap<String, String> whiteListIgnorePg = SmartLockUtils.getWhiteListAppIgnorePg();
                            for (AppTrafficBean bean : list) {
                                // Apps in the smart-lock white list or in either firewall list are
                                // unpinned. Any other app is pinned and makes the boost layout
                                // appear.
                                if (whiteListIgnorePg.containsKey(bean.packageName) || FirewallUtils.whiteList.contains(bean.packageName) || FirewallUtils.ignoreList.contains(bean.packageName)) {
                                    bean.pinned = false;
                                } else {
                                    bean.pinned = true;
                                    boost = true;
                                }
                            }
                            final boolean hasBoost = boost;
                            // Results go back to the main thread through rootView.post, because
                            // views can only be changed there.
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasBoost) {
                                        int percentage = 0;
                                        for (AppTrafficBean bean : list) {
                                            if (bean.pinned) {
                                                // The shown figure is the sum of the per-app boost
                                                // percents of pinned apps. For example, two pinned
                                                // apps scoring 7 and 5 show 12.
                                                percentage += NumberFormatUtils.getBoostPercent(bean.traffic);
                                            }
                                        }
                                        homepageBoostPercent.setText(String.format(rootView.getResources().getString(R.string.homepage_boost_percent), percentage + ""));
                                        wifiLayout.setVisibility(View.GONE);
                                        boostLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        wifiLayout.setVisibility(View.VISIBLE);
                                        boostLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });

                    wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_green_color2));
                    wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_green_color1));
                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);
                    optimizeText.setText(R.string.main_text_optimize_button2);
                    if (TextUtils.isEmpty(list.get(0).getSsid())) {
                        wifiStatusText.setText(R.string.wifi_is_safe);
                    } else {
                        wifiStatusText.setText(String.format(getString(R.string.wifi_is_safe_name), list.get(0).getSsid()));
                    }
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onTestTotal(view);
                        }
                    };
                    optimizeText.setOnClickListener(onClickListener);
                    smallCircle.setOnClickListener(onClickListener);
                }
            } else {
                // No saved record for this SSID: same yellow "not checked" card as above, but
                // without the SSID in the text.
                wifiLayout.setVisibility(View.VISIBLE);
                boostLayout.setVisibility(View.GONE);
                wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_yellow_color1));
                wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_yellow_color2));
                optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                optimizeText.setText(R.string.main_text_optimize_button);
                wifiStatusText.setText(R.string.wifi_is_not_checked);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTestTotal(view);
                    }
                };
                optimizeText.setOnClickListener(onClickListener);
                smallCircle.setOnClickListener(onClickListener);
            }
        } else if (networkType == 268435458) {
            wifiLayout.setVisibility(View.VISIBLE);
            boostLayout.setVisibility(View.GONE);
            wifiView.setVisibility(View.GONE);
            signalView.setVisibility(View.GONE);
            flightView.setVisibility(View.VISIBLE);

            wifiStatusText.setText(R.string.flighting_mode);
            optimizeText.setText(R.string.shutdown_flight);
            optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);
            deviceCountText.setText(R.string.rub_network_mobile_describe);
            deviceCount = 0;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.toMain(getActivity(), 2);
                }
            };
            optimizeText.setOnClickListener(onClickListener);
            smallCircle.setOnClickListener(onClickListener);
        } else if ((networkType & 0x2000) != 0) {
            wifiLayout.setVisibility(View.VISIBLE);
            boostLayout.setVisibility(View.GONE);
            wifiView.setVisibility(View.GONE);
            signalView.setVisibility(View.VISIBLE);
            flightView.setVisibility(View.GONE);

            // With no operator name yet, the label is just the not-open text, and no generation
            // suffix is added below.
            String mobileTypeText = mobileType != null ? mobileType : getString(R.string.not_open);
            // Example: mobileType "Net" with code 8196 gives "Net 4G". An unlisted mobile code
            // appends the network string instead.
            switch (networkType) {
                case 8193:
                    if (mobileType != null) {
                        mobileTypeText = mobileTypeText + " 2G";
                    }
                    optimizeText.setText(R.string.main_text_optimize_button_2G);
                    break;
                case 8194:
                    if (mobileType != null) {
                        mobileTypeText = mobileTypeText + " 3G";
                    }
                    optimizeText.setText(R.string.main_text_optimize_button_3G);
                    break;
                case 8196:
                    if (mobileType != null) {
                        mobileTypeText = mobileTypeText + " 4G";
                    }
                    optimizeText.setText(R.string.main_text_optimize_button_4G);
                    break;
                default:
                    // The network word is added only if the name does not already contain
                    // "network" in any case. For example, "Home Network" stays unchanged.
                    if (mobileType != null && !mobileTypeText.toLowerCase().contains("network")) {
                        mobileTypeText = mobileTypeText + " " + getString(R.string.network);
                    }
                    optimizeText.setText(R.string.main_text_optimize_button_mobile);
                    break;
            }
            wifiStatusText.setText(mobileTypeText);
            optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);

            deviceCountText.setText(R.string.rub_network_mobile_describe);
            deviceCount = 0;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSpeedTestAction(view);
                }
            };
            optimizeText.setOnClickListener(onClickListener);
            smallCircle.setOnClickListener(onClickListener);
        } else {
            // Any other code shows the flight icon but keeps the previous texts and click targets.
            wifiLayout.setVisibility(View.VISIBLE);
            boostLayout.setVisibility(View.GONE);
            wifiView.setVisibility(View.GONE);
            signalView.setVisibility(View.GONE);
            flightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The type is first written to the preference, because the timer and the click handlers read
     * it from there. commit() writes synchronously, so a read right after already sees the new
     * value.
     */
    public void onEventMainThread(EventConnectionTypeChanged message) {
        networkType = message.type;
        if (app != null) {
            app.getGlobalSettingPreference().edit().putInt("nm_current_nettype", networkType).commit();
        }
        // The three mobile codes (0x2001, 0x2002, 0x2004) store the operator name used by
        // refreshNetworkCard. Wi-Fi starts polling if needed.
        switch (message.type) {
            case 268435457:
            case 268435458:
                LogUtils.error("EventConnectionTypeChanged", "TYPE_NONE");
                break;
            case 4096:
                LogUtils.error("EventConnectionTypeChanged", "TYPE_WIFI");
                if (signalTimer == null) {
                    createWifiSignalTimer();
                }
                break;
            case 8193:
            case 8194:
            case 8196:
                mobileType = message.typeName;
                LogUtils.error("EventConnectionTypeChanged", "TYPE_GPRS");
                break;
            default:
                break;
        }

        // If the default ad data has not been fetched yet and a network is now available, one
        // fetch is triggered.
        if (getActivity() != null) {
            AdManager adManager = AdManager.getInstance(getActivity().getApplicationContext());
            boolean isOK = adManager.isDataOK("DEFAULT");
            if (!isOK && NetworkUtils.isNetworkAvailable(getActivity())) {
                //如果广告的数据还没有拿到，去拿一次
                adManager.initAdData(false);
            }
        }

        // Sent as a message rather than called directly, so the refresh runs after this event
        // handler returns.
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Message 4 hides the Wi-Fi icon unless Wi-Fi is in the middle of being enabled.
     */
    public void onEventMainThread(EventWifiStateChanged message) {
        wifiEnabling = message.isEnable();
        LogUtils.error("EventWifiStateChanged", "mWifiEnabling = " + wifiEnabling);
        uiHandler.sendEmptyMessage(4);
    }

    /**
     * Scan results are ignored unless the stored type is Wi-Fi. A count of 0 leaves the current
     * text in place.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate message) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            deviceCount = message.devices.size();
            if (deviceCount > 0) {
                String strDeviceCount = NumberFormatUtils.formatNumber(getActivity(), deviceCount);
                // One device gets its own sentence without a number. Two or more use the plural
                // sentence with the formatted count.
                if (deviceCount > 1) {
                    deviceCountText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, strDeviceCount)));
                } else {
                    deviceCountText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
                }
            }
        }
    }

    public void onEventMainThread(EventRedPointChange data) {
        //判断是否是当前事件
        if (data != null && data.position == 1001) {
            if (data.visible) {
                if (networkBoostIcon != null) {
                    networkBoostIcon.setShowRedTip(true, true, 5, 5);
                }
            } else {
                if (networkBoostIcon != null) {
                    networkBoostIcon.setShowRedTip(false, false);
                }
            }
        }
    }

    public void onEventMainThread(EventRefreshToolsBarData message) {
        if (processInfoDescribe != null && message != null) {
            // The CPU line is refreshed from the event's live total, replacing the value read in
            // onResume.
            processInfoDescribe.setText(Html.fromHtml(getString(R.string.process_info_detail, message.cpuInfo.getTotalCpuPercent())));
        }
    }

    /**
     * Delivered on a background thread by EventBus, so it only asks uiHandler to rebuild the card.
     */
    public void onEventAsync(EventWifiInfoChanged message) {
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Acts only when flight mode is turned on and the stored type is already the no-connection
     * code. It switches MainActivity's pager to page 1, then shows the flight icon and texts.
     */
    public void onEventMainThread(EventFlightmodeChanged message) {
        if (message.enabled) {
            LogUtils.error("EventFlightmodeChanged", "Flymode");
            if (app != null) {
                networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
            }
            if (networkType == 268435458) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ViewPager viewpager = ((MainActivity) getActivity()).getViewpager();
                    if (viewpager != null) {
                        viewpager.setCurrentItem(1);
                    }
                }
                refreshNetworkType(networkType);
                wifiView.setVisibility(View.GONE);
                signalView.setVisibility(View.GONE);
                flightView.setVisibility(View.VISIBLE);

                wifiStatusText.setText(R.string.flighting_mode);
                optimizeText.setText(R.string.shutdown_flight);
                optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);
            }
        }
    }

    /**
     * Delivered on a background thread. The strength travels in arg1 so that uiHandler case 3 can
     * map it onto the three mobile bars.
     */
    public void onEventAsync(EventMobilSignalStrengthsChanged message) {
        LogUtils.error("EventMobilSignalStrengthsChanged", "Signal = " + message.signalStrength);
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = message.signalStrength;
        uiHandler.sendMessage(msg);
    }

    /**
     * The usage text only changes while the SIM is reported normal. runOnUiThread runs the block
     * immediately because this handler is already on the main thread.
     */
    public void onEventMainThread(final EventTodayWeekMonthFolw flow) {
        if (getActivity() != null && NetworkUtils.isSimNormal(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Saturdays after the install day show the week total. Other days show today's
                    // total. A total of 0 shows the generic description.
                    if (DateUtils.isSaturday() && installDays > 0) {
                        if (flow.weekFlow > 0) {
                            Spanned text = Html.fromHtml(EmojiFormatter.FormatEmoji(getString(R.string.data_usage_week_title, FileSizeUtils.formatFileSize(getActivity(), flow.weekFlow))));
                            dataUsageText.setText(text);
                        } else {
                            dataUsageText.setText(R.string.data_usage_report_des);
                        }
                    } else {
                        if (flow.todayFlow > 0) {
                            Spanned text = Html.fromHtml(EmojiFormatter.FormatEmoji(getString(R.string.data_usage_today_title, FileSizeUtils.formatFileSize(getActivity(), flow.todayFlow))));
                            dataUsageText.setText(text);
                        } else {
                            dataUsageText.setText(R.string.data_usage_report_des);
                        }
                    }
                }
            });
        }
    }

    public void onEventMainThread(EventShowTestToast event) {
        if (getActivity() != null) {
            MarkToast.makeText(getActivity(), "123", 10000).show();
        }
    }

    /**
     * True between onResume and onPause. pulseCircle only animates while it is set.
     */
    private boolean visible;

    /**
     * Fades the center circle 1 to 0.3 to 1 over 500 ms on every signal message, then restarts the
     * big circle's wave.
     */
    private void pulseCircle() {
        if (visible) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(centerCircle, "alpha", 1.0f, 0.3f, 1.0f);
            anim.setDuration(500);
            anim.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    if (getActivity() != null) {
                        // The end callback can fire after the fragment is detached, so
                        // getActivity() is checked before getResources() is used.
                        bigCircle.setInnerRadius(68);
                        bigCircle.startWave(1000, 1, getResources().getColor(R.color.main_page_circle_white_color3), 1);
                    }
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }
            });
            anim.start();
        }
    }

    /**
     * The Flurry event is logged before the activity check, so it is recorded even when no dialog
     * can be shown.
     */
    private void showRatingDialog() {
        FlurryAgent.logEvent("评分对话框-显示");
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A single dialog instance is reused. Its dismiss listener clears ratingShowing, so
        // onResume may show it again later.
        if (ratingDialog == null) {
            ratingDialog = new RatingDialog(getActivity());
            ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ratingShowing = false;
                }
            });
        }
        if (!ratingDialog.isShowing()) {
            ratingDialog.show();
        }
    }

    /**
     * Creates the interstitial loader used by the scroll view's pull-to-load and showAd callbacks.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAdLoader();
        interstitialAd.context = getActivity();
        AdIdConfig.setAdId(interstitialAd, "HOME_BOTTOM_INTERSTITIAL");
        interstitialAd.setCallback(new InterstitialAdLoader.InterstitialCallbacks() {

            @Override
            public void onAdmobLoaded() {
                LogUtils.error("Homefragment", "onInterAdmobLoaded");
                // Admob outcomes are reported to the scroll view with source 2 and Facebook
                // outcomes with source 1. Those are the types showAd accepts.
                scrollView.loadADEnds(true, 2);
            }

            @Override
            public void onAdmobFailed(int code) {
                LogUtils.error("Homefragment", "onInterAdmobFailed = " + code);
                scrollView.loadADEnds(false, 2);
            }

            @Override
            public void onFbLoaded() {
                LogUtils.error("Homefragment", "onInterFbLoaded");
                scrollView.loadADEnds(true, 1);
            }

            @Override
            public void onFbFailed(int code) {
                LogUtils.error("Homefragment", "onInterFbFailed = " + code);
                scrollView.loadADEnds(false, 1);
            }
        });
        interstitialAd.initAd();
    }

    /**
     * Top native ad bound to rootView. Its loaded callbacks set adLoaded and change the title
     * layout's minimum height.
     */
    private void initNativeAd() {
        homeNativeAd = new NativeAdLoader2();
        homeNativeAd.activity = getActivity();
        homeNativeAd.showBigImage = true;
        AdIdConfig.setAdId(homeNativeAd, "HOME");
        homeNativeAd.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        homeNativeAd.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        homeNativeAd.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        homeNativeAd.rootView = rootView;
        homeNativeAd.adChoicesBottomMargin = DisplayUtils.dp2Px(8);
        homeNativeAd.setCallback(new NativeAdLoader2.AdEventCallback() {

            @Override
            public void onAdmobLoaded() {
                LogUtils.error("Homefragment", "onAdmobLoaded");
                adLoaded = true;
                // Sets the title's minimum height to minHeight minus 30dp.
                titleLayout.setMinimumHeight(minHeight - DisplayUtils.dp2Px(30));
            }

            @Override
            public void onAdmobFailed(int code) {
                LogUtils.error("Homefragment", "onAdmobFailed = " + code);
            }

            @Override
            public void onFbLoaded() {
                LogUtils.error("Homefragment", "onFbLoaded");
                adLoaded = true;
                titleLayout.setMinimumHeight(minHeight - DisplayUtils.dp2Px(30));
            }

            @Override
            public void onFbFailed(int code) {
                LogUtils.error("Homefragment", "onFbFailed = " + code);
            }
        });
        homeNativeAd.initAd();
    }

    /**
     * Bottom native ad, identical in layout to the top one except for its placement and the
     * container ids below. Its callbacks only log.
     */
    private void initBottomNativeAd() {
        homeBottomNativeAd = new NativeAdLoader2();
        homeBottomNativeAd.activity = getActivity();
        homeBottomNativeAd.showBigImage = true;
        AdIdConfig.setAdId(homeBottomNativeAd, "HOME_BOTTOM");
        homeBottomNativeAd.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        homeBottomNativeAd.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        homeBottomNativeAd.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        homeBottomNativeAd.rootView = rootView;
        homeBottomNativeAd.fbContainerId = R.id.nativeAdContainer2;
        homeBottomNativeAd.admobContainerId = R.id.layout_admob2;
        homeBottomNativeAd.setCallback(new NativeAdLoader2.AdEventCallback() {

            @Override
            public void onAdmobLoaded() {
                LogUtils.error("Homefragment", "onAdmobLoaded");
            }

            @Override
            public void onAdmobFailed(int code) {
                LogUtils.error("Homefragment", "onAdmobFailed = " + code);
            }

            @Override
            public void onFbLoaded() {
                LogUtils.error("Homefragment", "onFbLoaded");
            }

            @Override
            public void onFbFailed(int code) {
                LogUtils.error("Homefragment", "onFbFailed = " + code);
            }
        });
        homeBottomNativeAd.initAd();
    }

    private void checkUpdate() {
        updateDownloadDialog = new UpdateDownloadDialog(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay(); //获取屏幕大小
        android.view.WindowManager.LayoutParams params = updateDownloadDialog.getWindow().getAttributes(); //获取当前对话框属性参数
        params.width = display.getWidth();//设置对话框的宽度为全屏宽度
        updateDownloadDialog.getWindow().setAttributes(params);
        updateDownloadDialog.setOnUpdateDownloadListener(new UpdateDownloadDialog.DownloadListener() {

            @Override
            public void cancleDoenload() {
                // Cancelling the download dialog cancels the update in progress.
                appUpdater.cancelUpdate();
            }
        });

        // AppUpdater asks this provider for its progress dialog, and the provider hands back the
        // dialog built just above.
        appUpdateDialogProvider = new AppUpdater.UpdateDialogProvider() {

            @Override
            public Dialog getDialog() {
                return updateDownloadDialog;
            }
        };

        final SharedPreferences prefs = getActivity().getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        final Locale locale = Locale.getDefault();
        // AppUpdater is constructed and queried on a new thread. The UI step is left to uiHandler
        // message 6.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appUpdater = new AppUpdater(getActivity(), prefs, uiHandler, appUpdateDialogProvider, locale);
                if (appUpdater.isUpdatable()) {
                    uiHandler.sendEmptyMessage(6);
                }
            }
        }).start();
    }

    /**
     * Refills the lion banner on every resume when the activity is alive and a network is
     * available. Otherwise the slot is hidden.
     */
    public void initLionAd() {
        if (getActivity() != null && !getActivity().isFinishing() && NetworkUtils.isNetworkAvailable(getActivity())) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Removing the old children first keeps repeated resumes from stacking banners.
            pcAdLayout.removeAllViews();
            // inflate with a non-null root attaches the layout and returns that root. lionAdLayout
            // is therefore pcAdLayout itself, not the inflated child.
            lionAdLayout = (LinearLayout) inflater.inflate(R.layout.fentedex_banner_ad_big, pcAdLayout);
            boolean loadSuccess = LionAdUtils.inflateLionFamilyAdView(getActivity(), lionAdLayout, null);
            if (loadSuccess) {
                pcAdLayout.setVisibility(View.VISIBLE);
            } else {
                pcAdLayout.setVisibility(View.GONE);
            }
        } else {
            pcAdLayout.setVisibility(View.GONE);
        }
    }

    private boolean isHomeTabSelected() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The home tab is position 0 of MainActivity's pager.
            return ((MainActivity) getActivity()).currentPosition == 0;
        }
        return false;
    }

    /**
     * Native ads refresh only while the home tab is selected.
     */
    public void updateAD() {
        if (isHomeTabSelected()) {
            if (homeNativeAd != null) {
                homeNativeAd.refreshAd();
            }
            if (homeBottomNativeAd != null) {
                homeBottomNativeAd.refreshAd();
            }
        }
    }

    private void logFbEvent(String event) {
        Activity activity = getActivity();
        // The Facebook event is logged only when the host extends BaseActivity.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).fbLog(event);
        }
    }

    /**
     * When resumed, the scroll view flings at once. Otherwise it is flagged to do so itself.
     */
    public void autoFling() {
        if (resumed) {
            scrollView.fling(1);
        } else {
            scrollView.setFirst(true);
        }
    }

    private Handler workerHandler;

    /**
     * The worker thread's Handler uses the thread as its callback. Message 0 is handled at most
     * once per 5000 ms: a second request 3 s after the first is dropped and does not reset the
     * timestamp.
     */
    private void initHandler() {
        MessageTimeThread thread = new MessageTimeThread("HomeHandler") {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (System.currentTimeMillis() - getMsgLastHandleMessageTime(0) > 5000) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // The current type is computed off the main thread, then passed to
                                // StickyEventMessage.postRemoteAndLoal with true.
                                EventConnectionTypeChanged request = NetworkUtils.getCurrentNetworkType(getActivity());
                                if (request != null) {
                                    StickyEventMessage.postRemoteAndLoal(request, true);
                                }
                            }
                            setHandleMessageTime(0);
                        }
                        break;
                }
                return super.handleMessage(msg);
            }
        };
        thread.start();
        workerHandler = new Handler(thread.getLooper(), thread);
    }

    /**
     * Start of the current visible-and-resumed interval. recordStayTime reports from this value,
     * so it must be set before any matching report.
     */
    private long stayStartTime = 0L;
    private boolean userVisible = false;

    private void recordStayTime() {
        StatsReporter.statisticsStayTime("HomeFragment", stayStartTime);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        // Intervals are only tracked while resumed. For example, page shown at 0 s and swiped away
        // at 30 s reports an interval starting at 0 s. Changes while paused only update
        // userVisible for the next onResume.
        if (resumed) {
            if (isVisibleToUser) {
                stayStartTime = System.currentTimeMillis();
            } else {
                recordStayTime();
            }
        }
    }
}
