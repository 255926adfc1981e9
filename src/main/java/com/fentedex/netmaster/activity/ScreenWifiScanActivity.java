/*
 * Shows a live real-time protection screen. A LockScanView is fed app data from a
 * RealTimeProtectTracker, and a timer refreshes it every five seconds while the activity is
 * resumed. The badge count comes from the tracker's static boostAppMap, and
 * EventReaTimeProtectData messages add package and speed entries to that same map. The onCreate
 * order matters: views are bound before the tracker setup touches lockScanView, and the tracker
 * exists before onResume starts the timer that uses it. Menu, history, info and back buttons are
 * routed through onClick, and a native ad loader fills the ad area.
 */
package com.fentedex.netmaster.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.dialog.RealTimeProtectDialog2;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.eventbus.message.EventGetRealTimeProtectHistory;
import com.fentedex.netmaster.eventbus.message.EventReaTimeProtectData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.LockScanView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenWifiScanActivity extends BackToMainActivity implements View.OnClickListener {
    private LockScanView    lockScanView;
    private NativeAdLoader2 adLoader;

    /**
     * Limits the display event to one log per activity instance.
     */
    private boolean           resumeLogged         = false;
    int                       xOffset;
    int                       yOffset;
    PopupWindow               popupWindow          = null;
    /**
     * Created once in onCreate and then used from the timer thread for speeds, the shown app and
     * the protection time text.
     */
    private RealTimeProtectTracker protectManager;
    private TextView              timeLengthView;
    private TextView              boostCountText;
    private TextView              boostCountIcon;
    /**
     * At most one live timer: it is started in onResume, cancelled in onPause and replaced
     * whenever it is restarted.
     */
    private Timer                 refreshTimer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_wifi_scan);
        StatusBarUtils.setTranslucentStatusBarColor(this, 0xff031928);
        initLanguage();
        initProtectManager();
        setupClickListeners();
        initAd();
        // Paired with unregisterEvent in onDestroy, so this registration spans the activity's
        // whole lifetime rather than resume to pause.
        registerEvent(false);
    }


    private void initLanguage() {
        lockScanView = (LockScanView)findViewById(R.id.lock_scan_view);

        timeLengthView = (TextView) findViewById(R.id.time_length);
        boostCountText = (TextView) findViewById(R.id.boost_count_text);
        boostCountIcon = (TextView) findViewById(R.id.boost_count_icon);
    }

    private void initProtectManager() {
        // The third argument is the stored "support" flag, which defaults to true if it was never
        // written; duang is then called on the scan view once the view is bound.
        protectManager = new RealTimeProtectTracker(this, (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SettingManager.getSettingInstance(this).getBoolean("support", true));
        lockScanView.duang();
    }

    private void setupClickListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
        findViewById(R.id.more_about_layout).setOnClickListener(this);
        findViewById(R.id.protect_history_layout).setOnClickListener(this);
        findViewById(R.id.more_about_layout).setVisibility(View.VISIBLE);
    }

    private void startRefreshTimer() {
        // A cancelled Timer cannot accept new tasks, so a fresh one is made each time. Cancelling
        // the old one first stops repeated resumes from leaving two refresh loops running.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        // The first run comes after 10 ms, then runs repeat with a 5000 ms fixed delay between
        // them.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Any exception from a tick is swallowed, which keeps the Timer thread alive for
                // later ticks, since an uncaught exception would end it.
                try {
                    // refreshSpeed runs on the timer's background thread; only the view updates
                    // are posted to the main thread through lockScanView.
                    protectManager.refreshSpeed();
                    lockScanView.post(new Runnable() {
                        @Override public void run() {
                            lockScanView.setAppData(protectManager.getShowApp(), ScreenWifiScanActivity.this);
                            timeLengthView.setText(protectManager.getProtectTimeString(ScreenWifiScanActivity.this));
                            // The badge is red when the shared map holds at least one boosted app
                            // and green when it is empty; the text shows the size, so 3 entries
                            // display "3".
                            if (RealTimeProtectTracker.boostAppMap.size() > 0) {
                                boostCountText.setBackgroundResource(R.drawable.shape_circle_red2);
                                boostCountIcon.setBackgroundResource(R.drawable.shape_circle_red1);
                            } else {
                                boostCountText.setBackgroundResource(R.drawable.shape_circle_green2);
                                boostCountIcon.setBackgroundResource(R.drawable.shape_circle_green1);
                            }
                            boostCountText.setText(RealTimeProtectTracker.boostAppMap.size() + "");
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 10, 5 * 1000);
    }

    @Override protected void onResume() {
        super.onResume();

        if(adLoader != null) {
            adLoader.refreshAd();
            adLoader.showButtonFlashAnimation();
        }

        if (!resumeLogged) {
            resumeLogged = true;
            FlurryAgent.logEvent("实时保护——展示");
        }

        // Posted on every resume, not only the first, and before the refresh timer starts.
        StickyEventMessage.postRemote(new EventGetRealTimeProtectHistory(), false);
        startRefreshTimer();
    }

    @Override protected void onPause() {
        super.onPause();
        if(adLoader != null) {
            adLoader.stopButtonFlashAnimation();
        }
        // Stops the refresh ticks while the screen is not in front; the next onResume creates a
        // new timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override protected void onDestroy() {
        unregisterEvent();
        super.onDestroy();
    }

    /**
     * Event-bus handler that parses protectContent as a JSON array of objects and adds each
     * package_name string and speed long to the static boostAppMap. An empty array adds nothing. A
     * malformed entry throws JSONException and ends the loop, but entries before it stay added.
     */
    public void onEvent(EventReaTimeProtectData eventReaTimeProtectData) {
        try {
            JSONArray jsonArray = new JSONArray(eventReaTimeProtectData.protectContent);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                RealTimeProtectTracker.addBoostAppToMap(jsonObject.getString("package_name"), jsonObject.getLong("speed"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_about:

                final View anchor = findViewById(R.id.menu_about);
                showMenu(anchor);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.protect_history_layout:
                // Leaves for the history screen; this activity stays in the back stack unless
                // ActivityLauncher does otherwise.
                ActivityLauncher.toRealTimeProtectHistory(this);
                break;
            case R.id.more_about_layout:
                // The info layout, made visible in setupClickListeners, opens
                // RealTimeProtectDialog2.
                new RealTimeProtectDialog2(this).show();
                break;
        }
    }

    private void showMenu(final View view) {
        FlurryAgent.logEvent("ScreenWifiScan--显示菜单");
        final View contentView = LayoutInflater.from(this).inflate(R.layout.layout_lock_setting_window, null);
        // The current state is read from the "real_time_protect_switch" boolean, defaulting to
        // false. When it is true the item confirms before disabling; otherwise it is relabelled
        // and enables protection directly.
        boolean isProtectEnabled = SettingManager.getSettingInstance(this).getBoolean("real_time_protect_switch", false);
        if (isProtectEnabled) {
            contentView.findViewById(R.id.tv_disable).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FlurryAgent.logEvent("ScreenWifiScan--点击禁用");
                    // setRealTimeProtect(false) runs only when the dialog calls doDisable; the
                    // popup closes as soon as the dialog is shown.
                    ScreenLockDisableDialog dialog = new ScreenLockDisableDialog(ScreenWifiScanActivity.this, new ScreenLockDisableDialog.DisableListener() {
                        @Override public void doDisable() {
                            FlurryAgent.logEvent("ScreenWifiScan--关闭弹窗保护");
                            SettingManager.getSettingInstance(ScreenWifiScanActivity.this).setRealTimeProtect(false);
                        }
                    });
                    dialog.setContent(R.string.setting_real_time_protect_disable_hint);
                    dialog.set_NM_icon();
                    dialog.show();
                    popupWindow.dismiss();
                }
            });
        } else {
            TextView tvDisable = (TextView)contentView.findViewById(R.id.tv_disable);
            tvDisable.setText(R.string.screen_lock_enable);
            contentView.findViewById(R.id.tv_disable).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FlurryAgent.logEvent("ScreenWifiScan--开启弹窗保护");
                    SettingManager.getSettingInstance(ScreenWifiScanActivity.this).setRealTimeProtect(true);
                    popupWindow.dismiss();
                }
            });
        }

        // Focusable popup: with outside touch enabled and a transparent background drawable,
        // tapping elsewhere dismisses it, and the touch interceptor passes every event on.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);
        // An 8 dp offset in pixels on each axis places the popup 8 dp left of and 8 dp above the
        // menu button's bottom-left corner.
        xOffset = DisplayUtils.dp2Px(8);
        yOffset = -DisplayUtils.dp2Px(8);
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(view, -xOffset, yOffset);
        }
    }


    /**
     * All loader fields, keyed by WIFI_SAFE, are set before initAd. onResume refreshes the ad and
     * starts the button flash, and onPause stops the flash.
     */
    private void initAd() {
        adLoader = new NativeAdLoader2();
        adLoader.activity = this;
        adLoader.showBigImage = true;

        AdIdConfig.setAdId(adLoader, "WIFI_SAFE");

        adLoader.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        adLoader.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        adLoader.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        adLoader.rootView = findViewById(R.id.ad_layout);
        adLoader.flashEnabled = true;
        // Raises the AdChoices icon 8 dp, converted to pixels for this screen's density.
        adLoader.adChoicesBottomMargin = DisplayUtils.dp2Px(8);

        adLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {

            }

            @Override
            public void onAdmobFailed(int adType) {

            }

            @Override
            public void onFbLoaded() {

            }

            @Override
            public void onFbFailed(int adType) {

            }
        });

        adLoader.initAd();
    }
}
