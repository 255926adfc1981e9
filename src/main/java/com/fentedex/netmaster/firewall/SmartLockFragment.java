/*
 * Builds a lock-screen page shown over the keyguard. It holds a date view, a battery view fed by a
 * broadcast receiver, today's mobile traffic and remaining data-plan figures, and a bottom card.
 * The traffic and plan figures are loaded on a background thread. The card is either a native ad
 * or a function panel run by ScreenLockViewManager, chosen from two settings read in onCreateView.
 * When the card reports loaded content, prepareAdSlide pins the blank spacer and animateSlideUp
 * lifts the info row and card; animateSlideDown reverses the same stored offsets. onCreate
 * registers the receiver and EventBus subscriber, onResume posts resumeRunnable to refresh time,
 * ad and traffic, and onDestroy undoes the registrations.
 */
package com.fentedex.netmaster.firewall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.BaseFragmentActivity;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventCpu;
import com.fentedex.netmaster.eventbus.message.EventFinishLockScreen;
import com.fentedex.netmaster.eventbus.message.EventNetworkSpeed;
import com.fentedex.netmaster.eventbus.message.EventWifiSignals;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.ScreenLockViewManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ScreenBattryView;
import com.fentedex.netmaster.view.ScreenDateView;
import com.fentedex.netmaster.view.ScreenLockWeatherView;

import java.util.Timer;

import de.greenrobot.event.EventBus;

/**
 * Screen lock, including current date, battery information, weather and other information, and a slide to unlock the part
 */
public class SmartLockFragment extends Fragment implements OnClickListener, ScreenLockViewManager.FunctionViewCallback {

    private ScreenDateView dateView;

    private ScreenBattryView batteryView;

    private ScreenLockWeatherView weatherView;

    /**
     * Spacer above the card. prepareAdSlide copies its measured height into blankHeight and fixes
     * it as an explicit height before the card is made visible. animateSlideUp then treats that
     * height as the farthest the card may rise without the date view moving.
     */
    private View blankView;

    private View adContainer;

    private View rootView;

    /**
     * Pixel height of blankView captured in prepareAdSlide; stays 0 until some card content has
     * loaded.
     */
    private int blankHeight = 0;

    /**
     * Card height, first set to screenWidth * 230 / 344 by initAd or initFunctionView (a 1080 px
     * wide screen gives 248400 / 344 = 722). animateSlideUp later re-reads it from the container's
     * measured height.
     */
    private int adHeight = 0;

    private ScreenLockProtectFragment.ScreenLockListener listener;

    /**
     * Created only in initAd, so it stays null when the function panel is used or both switches
     * are off; updateAD and onDestroy check it for null.
     */
    private NativeAdLoader2 adManager;

    private TextView todayFlowText;

    /**
     * Group showing the remaining plan traffic; setRestFlowVisible swaps it with the setting icon.
     */
    private View restFlowLayout;
    private TextView restFlowMonthText;
    private TextView restFlowUnitText;
    private TextView dataPlanDesText;
    private FontIconView settingIcon;

    /**
     * Obtained lazily in onCreateView and set to null in onDestroy; the loader thread checks it
     * for null before querying.
     */
    private TrafficManager trafficManager;
    private SettingManager settings;

    private View menuIcon;
    /**
     * Display width in pixels, read in onCreate and used to scale the card height.
     */
    private int screenWidth = 0;
    /**
     * Popup offsets, computed once when the settings popup is first built: 8 dp right of and 8 dp
     * above the anchor's bottom-left corner.
     */
    int popupOffsetX;
    int popupOffsetY;

    private FrameLayout functionLayout;
    /**
     * Shared ScreenLockViewManager instance, set only by initFunctionView; non-null means the
     * function panel is shown instead of an ad.
     */
    private ScreenLockViewManager functionModule;

    public void init(ScreenLockProtectFragment.ScreenLockListener l) {
        listener = l;
    }

    private boolean isPreLollipop = false;

    /**
     * Arrow icons of the slide hint; cycleColors steps each through its own colour sequence.
     */
    private FontIconView slideIcon1, slideIcon2, slideIcon3;

    private TextView notifiCountText;
    /**
     * Last value given to setNotifiCount, kept so the badge can be drawn once the views exist.
     */
    private int notifiCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Needs getActivity(), so it registers nothing if the fragment is not attached at this
        // point.
        registerBatteryReceiver();

        // Guarded so repeated onCreate calls on the same instance register with EventBus only
        // once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**finish the lock screen**/
    public void onEventMainThread(EventFinishLockScreen e) {
        // Delivered on the main thread; finishes the host activity unless it is already finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().finish();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These flags let the page appear over the keyguard, dismiss a non-secure keyguard and
        // hide the status bar. They are added on every view creation, not only the first.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The inflated tree is kept in rootView and reused when the view is recreated, so lookups,
        // listeners and initial visibility are set only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_smartlock, null);
            initViews();
            updateTime();

            // The battery view stays hidden until the first ACTION_BATTERY_CHANGED broadcast
            // reaches the receiver; the weather view is kept gone here.
            batteryView.setVisibility(View.INVISIBLE);
            weatherView.setVisibility(View.GONE);
            updateNotifiCount();

            View view = rootView.findViewById(R.id.rl_notification);
            // The notification entry is hidden on API 18 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                view.setVisibility(View.GONE);
            }
            view.setOnClickListener(this);
            menuIcon = rootView.findViewById(R.id.font_icon_menu);
            menuIcon.setOnClickListener(this);
        }

        if (trafficManager == null)
            trafficManager = TrafficManager.getInstance(getActivity());
        if (settings == null)
            settings = SettingManager.getSettingInstance(getActivity());

        // A nonzero functionSwitch selects the function panel. Otherwise a nonzero adsSwitch
        // (default 1) selects a native ad, and if both are 0 the card stays empty. Both values are
        // read again on every view creation.
        int functionSwitch = settings.getInt("smartlock_app_function", 0);
        adsSwitch = settings.getInt("smartlock_ads_switch", 1);
        if (functionSwitch != 0)
            initFunctionView();
        else if (adsSwitch != 0) {
            initAd();
            updateAD();
        }
        return rootView;
    }

    /**
     * Binds the views of the cached rootView; must run before any method that touches these
     * fields. The info row starts invisible and updateFlowInfo reveals it once traffic data
     * exists.
     */
    private void initViews() {
        slideIcon1 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_1);
        slideIcon2 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_2);
        slideIcon3 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_3);
        batteryView = (ScreenBattryView) rootView.findViewById(R.id.battry_view);
        weatherView = (ScreenLockWeatherView) rootView.findViewById(R.id.weather_view);
        notifiCountText = (TextView) rootView.findViewById(R.id.tv_notification_count);
        dateView = (ScreenDateView) rootView.findViewById(R.id.screen_date_view);
        blankView = rootView.findViewById(R.id.v_blank);
        infosLayout = rootView.findViewById(R.id.rl_infos);
        infosLayout.setVisibility(View.INVISIBLE);
        adContainer = rootView.findViewById(R.id.ll_adview);
        todayFlowText = (TextView) rootView.findViewById(R.id.tv_dataflow_today);
        restFlowLayout = rootView.findViewById(R.id.ll_restflow);
        restFlowMonthText = (TextView) rootView.findViewById(R.id.tv_restflow_month);
        restFlowUnitText = (TextView) rootView.findViewById(R.id.tv_restflow_month_unit);
        dataPlanDesText = (TextView) rootView.findViewById(R.id.tv_dataplan_des);
        settingIcon = (FontIconView) rootView.findViewById(R.id.font_icon_setting);
        functionLayout = (FrameLayout) rootView.findViewById(R.id.layout_function);

        // The setting icon and the three plan texts share one click case, which opens the data
        // plan screen.
        settingIcon.setOnClickListener(this);
        dataPlanDesText.setOnClickListener(this);
        restFlowMonthText.setOnClickListener(this);
        restFlowUnitText.setOnClickListener(this);
    }

    /**
     * May be called before the view exists; the count is stored, and onCreateView shows it through
     * updateNotifiCount.
     */
    public void setNotifiCount(int count) {
        notifiCount = count;
        updateNotifiCount();
    }

    private void updateNotifiCount() {
        if (notifiCountText != null) {
            // Zero or a negative count hides the badge; INVISIBLE keeps its space in the layout.
            if (notifiCount > 0) {
                notifiCountText.setVisibility(View.VISIBLE);
                notifiCountText.setText(String.valueOf(notifiCount));
            } else {
                notifiCountText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set in onStart and cleared by resumeRunnable or onStop, so the resume work runs once per
     * start rather than after every pause and resume.
     */
    boolean started = false;

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. The traffic loader thread
     * sends message 1 here so its results are applied on that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateFlowInfo();
                    break;
            }
        }
    };

    private View infosLayout;

    /**
     * Written by the loader thread. Index 0 is shown as today's traffic, and indexes 0 and 2 are
     * passed to getDataPlanFlow. In planFlowValues, index 0 must be above -1 for the remaining
     * amount to show, and that amount is index 0 minus index 1.
     */
    Long[] todayFlowValues = null;
    Long[] planFlowValues = null;
    /**
     * Time the last result was applied; resumeRunnable reloads only when more than 10 seconds have
     * passed since then.
     */
    long lastFlowUpdateTime = 0;
    /**
     * Blocks a second loader thread while one runs; the thread clears it when it finishes.
     */
    boolean isFlowLoading = false;

    /**
     * Runs after message 1 and returns early while no traffic data exists. Otherwise it shows the
     * info row and today's figure, then either the remaining plan amount or the set-plan prompt.
     */
    private void updateFlowInfo() {
        FragmentActivity activity = getActivity();
        if (todayFlowValues == null || activity == null)
            return;

        infosLayout.setVisibility(View.VISIBLE);
        lastFlowUpdateTime = System.currentTimeMillis();

        //today's flow
        String s = FileSizeUtils.formatFileSize(getContext(), todayFlowValues[0]);
        todayFlowText.setText(s);
        //rest flow
        if (todayFlowValues == null) {
            setRestFlowVisible(false);
            return;
        }
        if (planFlowValues == null) {
            setRestFlowVisible(false);
            return;
        }
        // Example: plan values 3000 and 1200 give a remaining 1800, split by
        // formatFileSizeValueSuffix into a number string and a unit string. If that returns null,
        // the text shows 0.0 with the megabyte unit.
        if (planFlowValues[0] > -1) {
            setRestFlowVisible(true);
            long restFlow = planFlowValues[0] - planFlowValues[1];
            String[] strings = FileSizeUtils.formatFileSizeValueSuffix(getContext(), restFlow, true);
            if (strings != null) {
                restFlowMonthText.setText(strings[0]);
                restFlowUnitText.setText(strings[1]);
            } else {
                restFlowMonthText.setText(String.format(LocaleUtils.getLocale(activity), "%.1f", 0f));
                restFlowUnitText.setText(R.string.megabyteShort);
            }
        } else {
            setRestFlowVisible(false);
        }
    }

    /**
     * With a plan, the remaining figure is shown and the setting icon is hidden and disabled.
     * Without one, the figure is cleared and the setting icon and set-plan prompt become visible
     * and enabled. onClick reads the icon's visibility to tell the two states apart.
     */
    private void setRestFlowVisible(boolean b) {
        if (b) {
            restFlowLayout.setVisibility(View.VISIBLE);
            settingIcon.setVisibility(View.INVISIBLE);
            settingIcon.setEnabled(false);
            dataPlanDesText.setText(R.string.smartlock_flow_rest);
            dataPlanDesText.setEnabled(false);
        } else {
            restFlowLayout.setVisibility(View.INVISIBLE);
            restFlowMonthText.setText("");
            settingIcon.setVisibility(View.VISIBLE);
            settingIcon.setEnabled(true);
            dataPlanDesText.setText(R.string.smartlock_setplan_des);
            dataPlanDesText.setEnabled(true);
        }
    }

    /**
     * Posted from onResume and does work only while still resumed and started since the last stop.
     * It tries the card slide, refreshes the ad, redraws the time, then may start the traffic
     * loader.
     */
    private Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed && started) {
                started = false;
                prepareAdSlide();
                updateAD();
                updateTime();
                final Activity activity = getActivity();
                if (activity != null) {
                    FlurryAgent.logEvent("Smartlock -onResume");
                    long now = System.currentTimeMillis();
                    // Throttle with one load at a time. Example: with the last update at t = 0, a
                    // resume at 8 s skips loading and one at 12 s loads.
                    if (now - lastFlowUpdateTime > 10 * 1000 && !isFlowLoading) {
                        isFlowLoading = true;
                        // Traffic queries run off the main thread; results go into the fields and
                        // are applied through uiHandler message 1.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (trafficManager != null) {
                                    todayFlowValues = trafficManager.getTodayWeekMonthMobileFlowValue(activity);
                                    // If the today values come back null, planFlowValues keeps its
                                    // earlier value and updateFlowInfo returns early.
                                    if (todayFlowValues != null)
                                        planFlowValues = FileSizeUtils.getDataPlanFlow(settings, todayFlowValues[0], todayFlowValues[2]);
                                    uiHandler.sendEmptyMessage(1);
                                }
                                // Also reached when onDestroy has cleared trafficManager, in which
                                // case no message is sent.
                                isFlowLoading = false;
                            }
                        }).start();
                    }
                }
            }
        }


    };

    boolean isResumed = false;

    @Override
    public void onResume() {

        super.onResume();
        isResumed = true;
        // Removing before posting keeps at most one pending copy of resumeRunnable.
        uiHandler.removeCallbacks(resumeRunnable);
        uiHandler.post(resumeRunnable);

        if (functionModule != null)
            functionModule.onResume();

        // After a boost click (type 0), if the boost panel was the last one loaded and the card is
        // fully up, returning to this page slides the card down once.
        if (pendingBoost && lastFunction == 0 && slidUp) {
            pendingBoost = false;
            animateSlideDown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        if (isUserVisible) {
            pageStartTime = System.currentTimeMillis();
        }
        if (isUserVisible) {
            reportStayTime();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (functionModule != null)
            functionModule.onStop();
        started = false;
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity, so unregistering needs getActivity() to
        // still return it.
        unregisterReceiver();
        trafficManager = null;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (getActivity() != null) {
            if (pendingIntent != null)
                pendingIntent = null;
        }
        // Releases the ad loader created in initAd.
        if (adManager != null)
            adManager.finitAd();
    }

    @Override
    public void onClick(View v) {
        // Menu opens the settings popup, and the notification entry asks a SmartLockActivity host
        // to show notifications. The plan views open the data plan screen and close the lock page.
        switch (v.getId()) {
            case R.id.font_icon_menu:
                showSettingMenu(v);
                break;
            case R.id.rl_notification:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof SmartLockActivity) {
                        ((SmartLockActivity) activity).gotoNotification();
                    }
                }
                break;
            case R.id.font_icon_setting:
            case R.id.tv_restflow_month:
            case R.id.tv_restflow_month_unit:
            case R.id.tv_dataplan_des:
                // A hidden setting icon means a plan is set (see setRestFlowVisible); this only
                // chooses which analytics event is logged.
                if (settingIcon.getVisibility() != View.VISIBLE) {
                    FlurryAgent.logEvent("Smartlock-点击设置套餐");
                } else {
                    FlurryAgent.logEvent("Smartlock-点击剩餘流量");
                }
                activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Starts the data plan screen, finishes the lock activity, then tells a
                // BaseFragmentActivity host that the lock was left.
                activity.startActivity(ActivityLauncher.getDataPlanIntent(activity, true));
                activity.finish();
                if (activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).onSlideFinishLock();
                }
                break;
        }
    }

    private Timer timer;

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * cycle the colors
     */
    Handler colorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    cycleColors();
                    break;
            }
        }
    };

    private Intent pendingIntent;

    private BroadcastReceiver systemReceiver = null;

    /**
     * Creates one receiver for battery changes and minute ticks, registered on the activity.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered right after
     * registration.
     */
    private void registerBatteryReceiver() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (systemReceiver == null) {
            systemReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        if (batteryView != null) {
                            int level = intent.getIntExtra("level", 0);
                            int scale = intent.getIntExtra("scale", 100);
                            batteryView.setVisibility(View.VISIBLE);
                            // Fraction of full charge: level 45 with scale 100 gives 0.45. Missing
                            // extras default to 0 and 100, which gives 0.
                            float battry = (float) level / (float) scale;
                            batteryView.setBattry(battry);
                        }
                    } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                        // ACTION_TIME_TICK arrives once a minute while registered, keeping the
                        // clock current.
                        updateTime();
                    }

                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            activity.registerReceiver(systemReceiver, filter);
        }
    }

    /**
     * Setting systemReceiver to null makes a second call do nothing.
     */
    public void unregisterReceiver() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (systemReceiver != null) {
            activity.unregisterReceiver(systemReceiver);
            systemReceiver = null;
        }
    }

    private void updateTime() {
        if (dateView != null)
            dateView.updateTime();
    }

    /**
     * adLoaded means the card has content, adShown means the slide-up has been scheduled for that
     * content, and adRefreshing means a refresh is in flight and blocks another.
     */
    private boolean adLoaded = false, adShown = false, adRefreshing = false;

    /**
     * The loader's loaded and failed callbacks clear adRefreshing.
     */
    public void updateAD() {
        if (adManager == null || adRefreshing)
            return;
        adRefreshing = true;
        adManager.refreshAd();
    }

    final int colorCount = 10;
    int colorIndex = 0;
    /**
     * Per-icon sequences of white with differing alpha, stepped through together by cycleColors.
     */
    final int[] colors1 = new int[]{0x77FFFFFF, 0x55FFFFFF, 0x33FFFFFF, 0x22FFFFFF, 0x11FFFFFF, 0x44FFFFFF, 0xFFFFFFFF, 0xDDFFFFFF, 0xBBFFFFFF, 0x99FFFFFF};
    final int[] colors2 = new int[]{0xAAFFFFFF, 0x88FFFFFF, 0x66FFFFFF, 0x55FFFFFF, 0x44FFFFFF, 0x33FFFFFF, 0x22FFFFFF, 0xFFFFFFFF, 0xEEFFFFFF, 0xEEFFFFFF};
    final int[] colors3 = new int[]{0xDDFFFFFF, 0xEEFFFFFF, 0xFFFFFFFF, 0xCCFFFFFF, 0x99FFFFFF, 0x77FFFFFF, 0x66FFFFFF, 0x33FFFFFF, 0x66FFFFFF, 0x88FFFFFF};

    /**
     * Advances one step with the index wrapping modulo 10; colorIndex 13 uses entry 3 of each
     * array. Driven by message 2 on colorHandler.
     */
    private void cycleColors() {
        if (slideIcon1 == null)
            return;
        colorIndex++;
        int index = colorIndex % 10;
        slideIcon1.setTextColor(colors1[index]);
        slideIcon2.setTextColor(colors2[index]);
        slideIcon3.setTextColor(colors3[index]);
    }

    PopupWindow settingPopup = null;

    /**
     * Builds the popup on first use and reuses it; later calls only show it when it is not already
     * showing.
     */
    private void showSettingMenu(View anchor) {
        if (settingPopup == null) {
            Context context = getContext();
            View root = LayoutInflater.from(context).inflate(R.layout.layout_lock_setting_window, null);
            // Closes the popup and asks for confirmation. Confirming turns smart lock off and
            // hides and disables the menu icon so the popup cannot be opened again from this page.
            root.findViewById(R.id.tv_disable).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing())
                        return;
                    FlurryAgent.logEvent("Smartlock--弹出关闭对话框");
                    settingPopup.dismiss();
                    ScreenLockDisableDialog dialog = new ScreenLockDisableDialog(activity,
                            new ScreenLockDisableDialog.DisableListener() {
                                @Override
                                public void doDisable() {

                                    if (getActivity() == null)
                                        return;
                                    FlurryAgent.logEvent("Smartlock--对话框确定关闭");
                                    SmartLockUtils.setSmartlockOpen(getActivity(), false);
                                    if (menuIcon != null) {
                                        menuIcon.setVisibility(View.INVISIBLE);
                                        menuIcon.setEnabled(false);
                                    }
                                }
                            });
                    dialog.setContent(R.string.smartlock_disable_hint);
                    dialog.show();
                }
            });

            // Focusable popup, last argument true, with a transparent background and outside
            // touches enabled, so touching outside it closes it.
            settingPopup = new PopupWindow(root, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            settingPopup.setTouchable(true);
            // Returning false passes every touch on to the popup's own handling.
            settingPopup.setTouchInterceptor(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return false;
                }
            });
            settingPopup.setBackgroundDrawable(context.getResources().getDrawable(
                    android.R.color.transparent));

            settingPopup.setOutsideTouchable(true);
            popupOffsetX = DisplayUtils.dp2Px(8);
            popupOffsetY = -DisplayUtils.dp2Px(8);
        }
        if (!settingPopup.isShowing()) {
            settingPopup.showAsDropDown(anchor, popupOffsetX, popupOffsetY);
        }
    }

    /**
     * Called from resumeRunnable, from each load callback and from loadedFunction. It proceeds
     * only once per loaded content, while resumed. It pins blankView to its measured height, shows
     * the card, and posts the slide so it runs after the visibility change has been processed.
     */
    private void prepareAdSlide() {
        if (adShown || !isResumed || !adLoaded) {
            return;
        }
        blankHeight = blankView.getMeasuredHeight();

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                blankHeight);
        blankView.setLayoutParams(param);
        adContainer.setVisibility(View.VISIBLE);
        blankView.post(new Runnable() {
            @Override
            public void run() {
                if (!adShown) {
                    adShown = true;
                    animateSlideUp();
                }
            }
        });
    }

    /**
     * How far the info row and card move up; extraOffset is how far the date view also moves, 0
     * when the card fits the blank space.
     */
    private int slideOffset = 0;
    private int extraOffset = 0;

    /**
     * True from the end of a slide-up until the end of the next slide-down; it blocks a second
     * slide-up, and callers of animateSlideDown check it.
     */
    private boolean slidUp = false;

    private void animateSlideUp() {
        final Activity activity = getActivity();
        if (rootView == null || activity == null || activity.isFinishing() || slidUp) {
            return;
        }

        // The animator runs on a placeholder object; the evaluator ignores its values and
        // positions the views from the fraction alone.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(700);
        valueAnimator.setObjectValues(new Object());

        int h = blankHeight;
        final int adTopMax = h;
        int pixelSize = activity.getResources().getDimensionPixelSize(R.dimen.dp40);
        int adTopLast = h + pixelSize;
        adHeight = adContainer.getMeasuredHeight();
        // Example with blankHeight 600 and dp40 = 120 px: adTopLast is 720. A 722 px card gives
        // slideOffset 842, clamped to 720, with extraOffset 120 * 1.1 + 120 = 252. A 550 px card
        // gives 670 and extraOffset 70 * 1.1 = 77.
        slideOffset = adHeight + pixelSize;

        //若广告高度比空位高度大
        if (slideOffset > adTopMax) {
            //若广告底部超出最后位置，那么广告最终top为最后位置，额外的移动高度为超出部分的1.1倍 + 40dp
            if (slideOffset > adTopLast) {
                slideOffset = adTopLast;
                extraOffset = (int) ((slideOffset - adTopMax) * 1.1) + pixelSize;
            } else {
                //广告的底部是在空位之下若干，则广告顶部只保留1.1倍的额外移动高度
                extraOffset = (int) ((slideOffset - adTopMax) * 1.1);
            }
        }

        // Start positions are captured once, so each frame sets an absolute Y instead of adding to
        // the current one.
        final float dateY = dateView.getY();
        final float infosY = (( View ) infosLayout).getY();
        final float adY = (( View ) adContainer).getY();

        valueAnimator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                if (extraOffset != 0)
                    setEvaluator(fraction, dateView, dateY, -extraOffset);
                setEvaluator(fraction, infosLayout, infosY, -slideOffset);
                setEvaluator(fraction, adContainer, adY, -slideOffset);

                return null;
            }

        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Set only when the animation ends, so hideFunctionView and onResume ignore
                // slide-down requests made while it is still running.
                slidUp = true;
            }
        });
        valueAnimator.start();
    }

    /**
     * Moves the views back down by the slideOffset and extraOffset stored by the last slide-up,
     * starting from their current Y. It has no guard of its own and relies on callers checking
     * slidUp.
     */
    private void animateSlideDown() {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(700);
        valueAnimator.setObjectValues(new Object());

        final float dateY = dateView.getY();
        final float infosY = (( View ) infosLayout).getY();
        final float adY = (( View ) adContainer).getY();

        valueAnimator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                if (extraOffset != 0)
                    setEvaluator(fraction, dateView, dateY, extraOffset);
                setEvaluator(fraction, infosLayout, infosY, slideOffset);
                setEvaluator(fraction, adContainer, adY, slideOffset);
                return null;
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                slidUp = false;
            }
        });
        valueAnimator.start();
    }

    /**
     * Linear interpolation: startY 900, offset -720 and fraction 0.5 give Y 540.
     */
    public void setEvaluator(float fraction, View targetVoew, float startY, int offset) {
        if (targetVoew != null) {
            targetVoew.setY(startY + fraction * offset);
        }
    }

    /**
     * While resumed, becoming visible starts the stay-time clock, and becoming hidden reports the
     * time since pageStartTime.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isUserVisible = isVisibleToUser;

        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed) {
            if (isVisibleToUser) {
                pageStartTime = System.currentTimeMillis();
            } else {
                reportStayTime();
            }
        }
    }

    private int adsSwitch;

    /**
     * Sizes the card from the screen width, then configures the loader. adsSwitch 2 enables only
     * the fbEnabled path, 3 enables only admobEnabled, and other values keep the loader's
     * defaults. Load callbacks start the slide, while clicked or opened ads finish the lock
     * activity.
     */
    private void initAd() {
        adHeight = screenWidth * 230 / 344;
        adContainer.getLayoutParams().height = adHeight;
        adContainer.setLayoutParams(adContainer.getLayoutParams());
        final Activity activity = getActivity();
        adManager = new NativeAdLoader2();
        if (adsSwitch == 2) {//FB
            adManager.fbEnabled = true;
            adManager.admobEnabled = false;
        } else if (adsSwitch == 3) {//ADMOB
            adManager.fbEnabled = false;
            adManager.admobEnabled = true;
        }
        adManager.activity = activity;
        adManager.showBigImage = true;
        adManager.showSocialLink = true;
        adManager.bigPicClickable = false;
        AdIdConfig.setAdId(adManager, "DAILY_REPORT_DETAIL");
        adManager.fbAdLayoutId = R.layout.facebook_screenlock_native_ads;
        adManager.contentAdLayoutId = R.layout.admob_screenlock_native_ads_content;
        adManager.installAdLayoutId = R.layout.admob_screenlock_native_ads_install;
        adManager.rootView = adContainer;
        // Two 16 dp margins are passed as the loader's total horizontal padding.
        adManager.horizontalPadding = activity.getResources().getDimensionPixelSize(R.dimen.dp16) * 2;
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobOpened() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;
                activity.finish();

                if (activity instanceof SmartLockActivity) {
                    ((SmartLockActivity) activity).onSlideFinishLock();
                }
            }

            @Override
            public void onAdmobLoaded() {
                // adLoaded is set and adRefreshing cleared before the activity check, so later
                // refreshes are allowed and a later resume can still slide the card in.
                adLoaded = true;
                adRefreshing = false;
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;
                prepareAdSlide();
            }

            @Override
            public void onFbLoaded() {
                adLoaded = true;
                adRefreshing = false;
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;
                prepareAdSlide();
                FlurryAgent.logEvent("Smartlock--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("Smartlock--FB点击");
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                if (activity instanceof BaseFragmentActivity) {
                    BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
                    baseFragmentActivity.fbAdLog();
                }
                if (activity.isFinishing())
                    return;
                activity.finish();
                if (activity instanceof SmartLockActivity) {
                    ((SmartLockActivity) activity).onSlideFinishLock();
                }
            }

            @Override
            public void onRefreshFailed() {
                // Only unblocks refreshes; adLoaded keeps its value.
                adRefreshing = false;
            }
        });
        adManager.initAd();
    }

    private long pageStartTime = 0;

    /**
     * Reports the time elapsed since pageStartTime under this page's name.
     */
    private void reportStayTime() {
        StatsReporter.statisticsStayTime("SmartLockFragment", pageStartTime);
    }

    private boolean isUserVisible = false;


    /**
     * initiate the function view of app
     */
    private void initFunctionView() {
        // Uses the same card sizing as initAd, but clears the padding and sets a rounded white
        // background. The container is then handed to the shared ScreenLockViewManager, which
        // reports back through loadedFunction, clickAtion and hideFunctionView.
        adHeight = screenWidth * 230 / 344;
        adContainer.getLayoutParams().height = adHeight;
        adContainer.setPadding(0, 0, 0, 0);
        adContainer.setBackgroundResource(R.drawable.shape_white_round);
        adContainer.setLayoutParams(adContainer.getLayoutParams());

        functionModule = ScreenLockViewManager.getInstance(getActivity());
        functionModule.rootView = adContainer;
        functionModule.addFunctionViewActionCallBack(this);
        functionModule.initFunctionModule();
        functionModule.refreshFunctionModule();
    }

    /**
     * These EventBus handlers run on the main thread and forward data only while the function
     * panel is in use.
     */
    public void onEventMainThread(EventNetworkSpeed event) {
        if (null != functionModule)
            functionModule.updataNetworkSpeed(event.getDownloadSpeed(), event.getUploadSpedd());
    }

    public void onEventMainThread(EventConnectionTypeChanged event) {
        if (functionModule != null)
            functionModule.updateNetworkState(NetworkUtils.setNetworkState(ApplicationEx.getInstance().getApplicationContext(), event.type, event.typeName));
    }

    public void onEventMainThread(EventCpu event) {
        if (functionModule != null)
            functionModule.updateCpu(event.usage);
    }

    /**
     * receive the message when wifi signals changed
     *
     * @param event the event when wifi signals changed
     */
    public void onEventMainThread(EventWifiSignals event) {

        if (functionModule != null)
            functionModule.updateWifiSignals(event.signalLevel, event.signalStrength);
    }

    /**
     * Set by a click on type 0 and consumed in onResume to slide the card down after the user
     * returns.
     */
    private boolean pendingBoost = false;

    /**
     * Type last passed to loadedFunction; -1 until a function view loads.
     */
    private int lastFunction = -1;

    /**
     * log that a function view was shown
     *
     * @param type the function type
     */
    private void logFunctionShown(int type) {

        // Types 0 to 5 map to fixed event names; any other type logs nothing.
        String functionName = null;
        switch (type) {
            case 0:
                functionName = "SmartLock功能带量_Network boost显示";
                break;
            case 1:
                functionName = "SmartLock功能带量_Data usage显示";
                break;
            case 2:
                functionName = "SmartLock功能带量_Network speed protection显示";
                break;
            case 3:
                functionName = "SmartLock功能带量_Cpu and network speed显示";
                break;
            case 4:
                functionName = "SmartLock功能带量_Firewall显示";
                break;
            case 5:
                functionName = "SmartLock功能带量_Wifi signals显示";
                break;
        }
        if (functionName != null)
            FlurryAgent.logEvent(functionName);
    }

    /**
     * log the click on the function view
     *
     * @param type the function type
     */
    @Override
    public void clickAtion(int type) {

        // Click types 31 and 32 are used in place of shown type 3. Only type 0 sets pendingBoost;
        // unknown types log nothing.
        String functionName = null;
        switch (type) {
            case 0:
                pendingBoost = true;
                functionName = "SmartLock功能带量_Network boost点击";
                break;
            case 1:
                functionName = "SmartLock功能带量_Data usage点击";
                break;
            case 2:
                functionName = "SmartLock功能带量_Network speed protection点击";
                break;
            case 32:
                functionName = "SmartLock功能带量_Network speed点击";
                break;
            case 31:
                functionName = "SmartLock功能带量_Cpu点击";
                break;
            case 4:
                functionName = "SmartLock功能带量_Firewall点击";
                break;
            case 5:
                functionName = "SmartLock功能带量_Wifi signals点击";
                break;
        }

        if (functionName != null)
            FlurryAgent.logEvent(functionName);
    }

    @Override
    public void loadedFunction(int type) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        logFunctionShown(type);
        lastFunction = type;
        adLoaded = true;
        adShown = false;
        prepareAdSlide();
    }

    @Override
    public void hideFunctionView() {
        if (slidUp) {
            FlurryAgent.logEvent("SmartLock功能带量_Wifi signals隐藏");
            animateSlideDown();
        }
    }
}
