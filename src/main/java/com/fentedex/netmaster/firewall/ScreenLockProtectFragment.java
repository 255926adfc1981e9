/*
 * Runs a full-screen page shown over the keyguard that displays either an "on" panel (VPN enabled)
 * or an "off" panel, plus the battery level, time, notification count and a settings menu. Views
 * are built once in onCreateView, and the onStart/onResume flags drive a posted task that picks
 * the panel each time the page returns to the foreground. A broadcast receiver registered in
 * onCreate feeds battery and minute-tick updates. EventBus subscriptions from onCreate to
 * onDestroy forward network, CPU and Wi-Fi events to the on panel and let other code close the
 * hosting activity. Stay time is measured between resume or visibility and pause or hiding.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventCpu;
import com.fentedex.netmaster.eventbus.message.EventFinishScreenLock;
import com.fentedex.netmaster.eventbus.message.EventNetworkSpeed;
import com.fentedex.netmaster.eventbus.message.EventWifiSignals;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.utils.ScreenLockOffView;
import com.fentedex.netmaster.utils.ScreenLockOnView;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ScreenBattryView;
import com.fentedex.netmaster.view.ScreenLockWeatherView;

import java.util.Timer;

import de.greenrobot.event.EventBus;

public class ScreenLockProtectFragment extends Fragment {

    /**
     * Only stores the listener; nothing in this class calls it.
     */
    public void init(final ScreenLockListener listener) {
        this.listener = listener;
    }

    public interface ScreenLockListener {
    }

    private View rootView;

    private ScreenLockOnView onPanel;

    private ScreenLockOffView offPanel;

    private ScreenLockWeatherView weatherView;

    private Timer timer;

    private ScreenLockListener listener;

    private ScreenBattryView batteryView;

    private TextView notifiCountView;
    /**
     * Kept apart from the view so a count set before onCreateView is shown once the view exists.
     */
    private int notifiCount = 0;

    /**
     * Computed once in onCreate and used only to add pre-Lollipop variants of the resume analytics
     * events.
     */
    private boolean isPreLollipop = false;

    // Set in onStart, consumed once by resumeTask
    boolean started = false;

    /**
     * True between onResume and onPause; resumeTask and setUserVisibleHint check it.
     */
    boolean resumed = false;

    private View menuButton;
    Handler handler = new Handler();

    private FontIconView slideIcon1;
    private FontIconView slideIcon2;
    private FontIconView slideIcon3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onStart, so battery and time updates keep arriving while
        // stopped, until onDestroy unregisters.
        isPreLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        registerBatteryReceiver();
        // The isRegistered check keeps a repeated onCreate on the same instance from registering
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These flags let the activity window show over the lock screen, dismiss a non-secure
        // keyguard, and hide the status bar.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // rootView is cached, so a later onCreateView on the same fragment returns the same tree
        // without rebuilding panels or listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_screen_lock_protect, null);

            onPanel = new ScreenLockOnView(getActivity(), (ViewStub) rootView.findViewById(R.id.vstub_screen_lock_protect_on));
            offPanel = new ScreenLockOffView(getActivity(), (ViewStub) rootView.findViewById(R.id.vstub_screen_lock_protect_off));

            // Must run after both panels exist, because refreshTimeViews calls each of them
            // without a null check.
            refreshTimeViews();

            slideIcon1 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_1);
            slideIcon2 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_2);
            slideIcon3 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_3);

            batteryView = (ScreenBattryView) rootView.findViewById(R.id.battry_view);
            // Kept invisible until the first battery broadcast gives a real level.
            batteryView.setVisibility(View.INVISIBLE);

            weatherView = (ScreenLockWeatherView) rootView.findViewById(R.id.weather_view);
            weatherView.setVisibility(View.GONE);

            notifiCountView = (TextView) rootView.findViewById(R.id.tv_notification_count);
            updateNotifiCount();

            View notifiView = rootView.findViewById(R.id.rl_notification);
            // The notification row is hidden on API 18 and lower, but its click listener is still
            // attached.
            if (Build.VERSION.SDK_INT <= 18) {
                notifiView.setVisibility(View.GONE);
            }
            notifiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The click does nothing unless the host is a ScreenLockProtectActivity.
                    if (activity != null && activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).gotoNotification();
                    }
                }
            });

            // Enables the on panel early when the VPN is on; resumeTask later settles which panel
            // is visible.
            if (FirewallPolicyManager.getInstance(getActivity().getApplicationContext()).isEnableNMVPN()) {
                onPanel.enable();
                onPanel.refreshAd();
            }

            menuButton = rootView.findViewById(R.id.font_icon_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingPopup(v);
                }
            });
        }
        return rootView;
    }

    /**
     * Safe to call before the view exists: updateNotifiCount skips the view while it is null.
     */
    public void setNotifiCount(int count) {
        notifiCount = count;
        updateNotifiCount();
    }

    private void updateNotifiCount() {
        if (notifiCountView != null) {
            // Zero or a negative count hides the badge; for example 3 shows "3", 0 hides it.
            if (notifiCount > 0) {
                notifiCountView.setVisibility(View.VISIBLE);
                notifiCountView.setText(String.valueOf(notifiCount));
            } else {
                notifiCountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }


    // Runs once after start + resume: logs the visit and shows the on or off panel
    private Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            // Needs both flags. Clearing started makes the task run once per start: pause then
            // resume without a stop leaves started false, so the panels are not re-chosen.
            if (resumed && started) {
                FlurryAgent.logEvent("锁屏页 -onResume");
                started = false;
                refreshTimeViews();
                Activity activity = getActivity();
                if (activity != null) {
                    // The VPN state is read fresh here, so a change made while the page was
                    // stopped is picked up on return.
                    boolean isOn = FirewallPolicyManager.getInstance(activity.getApplicationContext()).isEnableNMVPN();
                    if (!isOn) {
                        FlurryAgent.logEvent("锁屏页(未开启) -onResume");
                        if (isPreLollipop) {
                            FlurryAgent.logEvent("锁屏页(未开启) -onResume(4.x)");
                        }
                    } else {
                        FlurryAgent.logEvent("锁屏页(已开启) -onResume");
                        if (isPreLollipop) {
                            FlurryAgent.logEvent("锁屏页(已开启) -onResume(4.x)");
                        }
                    }
                    // Exactly one panel is enabled; the menu button, whose only action is the
                    // disable popup, shows only with the on panel.
                    if (isOn) {
                        onPanel.enable();
                        onPanel.onPostResume();
                        offPanel.hide();
                        menuButton.setVisibility(View.VISIBLE);
                    } else {
                        onPanel.hide();
                        offPanel.enable();
                        offPanel.setData();
                        menuButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // A stay period starts here only if the page is already visible; otherwise
        // setUserVisibleHint starts it.
        if (isUserVisible) {
            stayStartTime = System.currentTimeMillis();
        }

        if (onPanel != null) {
            onPanel.setOnResume(true);
            // The on panel gets its own onResume only when enabled; setOnResume is passed either
            // way.
            if (onPanel.isEnable()) {
                onPanel.onResume();
            }
        }

        // Removing first keeps at most one copy queued if onResume runs again before the task has
        // run.
        handler.removeCallbacks(resumeTask);

        // Posting defers the panel switch until after onResume returns, when the handler's looper
        // runs the task.
        handler.post(resumeTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Ends the stay period only if it was visible; a hidden page already reported in
        // setUserVisibleHint.
        if (isUserVisible) {
            reportStayTime();
        }
        if (onPanel != null) {
            onPanel.setOnResume(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing started here stops a resumeTask still queued from switching panels after the
        // page has stopped.
        started = false;
        cancelTimer();
        if (onPanel != null) {
            onPanel.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (onPanel != null) {
            onPanel.onDestroy();
        }
    }

    public void onEventMainThread(EventFinishScreenLock event) {
        // Skips an activity already finishing, so a repeated event does not call finish twice.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    private void cancelTimer() {
        // Nulling the field makes a second call a no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private BroadcastReceiver batteryReceiver = null;

    private void registerBatteryReceiver() {
        Activity activity = getActivity();
        // The null check keeps one receiver at most; a repeated call while registered does
        // nothing.
        if (activity != null && batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Both extras are read as floats so the division is fractional: level 45
                        // with scale 100 gives 0.45, not 0. Missing extras default to 0 over 100.
                        float current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        float total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        batteryView.setVisibility(View.VISIBLE);
                        batteryView.setBattry(current / total);
                    } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                        // ACTION_TIME_TICK arrives each minute, keeping both panels' clocks
                        // current while the receiver is registered.
                        refreshTimeViews();
                    }

                }
            };

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            activity.registerReceiver(batteryReceiver, intentFilter);
        }
    }

    public void unregisterReceiver() {
        Activity activity = getActivity();
        // Nulling after unregistering lets registerBatteryReceiver register a new receiver later
        // and makes a repeated call harmless.
        if (activity != null && batteryReceiver != null) {
            activity.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    private void refreshTimeViews() {
        onPanel.refreshTime();
        offPanel.refreshTime();
    }

    final int colorCount = 10;
    int colorIndex = 0;

    /**
     * Message code 2 advances the slide-arrow colors one step per message received.
     */
    Handler colorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                cycleSlideColors();
            }
        }
    };

    // Per-step colors of the three slide arrows
    final int[] colors1 = new int[]{0x77ffffff, 0x55ffffff,
            0x33ffffff, 0x22ffffff, 0x11ffffff, 0x44ffffff, 0xffffffff,
            0xddffffff, 0xbbffffff, 0x99ffffff,
    };
    /**
     * Each colors array holds colorCount (10) white values with different alpha, one per step for
     * its arrow.
     */
    final int[] colors2 = new int[]{0xaaffffff, 0x88ffffff,
            0x66ffffff, 0x55ffffff, 0x44ffffff, 0x33ffffff, 0x22ffffff,
            0xffffffff, 0xeeffffff, 0xeeffffff,
    };
    final int[] colors3 = new int[]{0xddffffff, 0xeeffffff,
            0xffffffff, 0xccffffff, 0x99ffffff, 0x77ffffff, 0x66ffffff,
            0x33ffffff, 0x66ffffff, 0x88ffffff,
    };

    /**
     * The null check on slideIcon1 stands for all three icons, which are assigned together in
     * onCreateView.
     */
    private void cycleSlideColors() {
        if (slideIcon1 != null) {
            // The index is incremented before use, so the first call shows step 1. From colorIndex
            // 9 it becomes 10 and 10 % 10 = 0, wrapping to the first entry.
            colorIndex++;
            int i = colorIndex % colorCount;
            slideIcon1.setTextColor(colors1[i]);
            slideIcon2.setTextColor(colors2[i]);
            slideIcon3.setTextColor(colors3[i]);
        }
    }

    PopupWindow settingPopup = null;

    int xOffset;
    int yOffset;

    /**
     * The popup and its offsets are built on the first call only and reused afterwards.
     */
    private void showSettingPopup(View v) {
        if (settingPopup == null) {
            Context context = getContext();
            View windowView = LayoutInflater.from(context).inflate(R.layout.layout_lock_setting_window, null);
            windowView.findViewById(R.id.tv_disable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        FlurryAgent.logEvent("锁屏页--弹出关闭对话框");

                        // Dismissed before the dialog opens so the popup does not stay on screen
                        // above it.
                        settingPopup.dismiss();

                        ScreenLockDisableDialog disableDialog = new ScreenLockDisableDialog(activity, new ScreenLockDisableDialog.DisableListener() {
                            @Override
                            public void doDisable() {
                                if (getActivity() != null) {
                                    FlurryAgent.logEvent("锁屏页--对话框确定关闭");
                                    // Confirming turns the smart lock setting off and hides the
                                    // menu button. The page stays open and the VPN state is left
                                    // unchanged.
                                    SmartLockUtils.setSmartlockOpen(getActivity(), false);
                                    if (menuButton != null) {
                                        menuButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                        disableDialog.setContent(R.string.smartlock_disable_hint);
                        disableDialog.show();
                    }
                }
            });
            // The last argument makes the popup focusable, so it takes key input such as Back
            // while shown.
            settingPopup = new PopupWindow(windowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            settingPopup.setTouchable(true);
            settingPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets each touch reach the popup content normally.
                    return false;
                }
            });
            // A background together with outside-touchable lets a touch outside the popup dismiss
            // it.
            settingPopup.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
            settingPopup.setOutsideTouchable(true);
            xOffset = DisplayUtils.dp2Px(4);
            // The offsets shift the popup 4dp right and 16dp up from its default position below
            // the menu button.
            yOffset = -DisplayUtils.dp2Px(16);
        }

        // Prevents a second showAsDropDown while the popup is already on screen.
        if (!settingPopup.isShowing()) {
            settingPopup.showAsDropDown(v, xOffset, yOffset);
        }
    }

    private void reportStayTime() {
        // Passes the start time; StatsReporter computes the duration from it.
        StatsReporter.statisticsStayTime("ScreenLockProtectFragment", stayStartTime);
    }

    private long stayStartTime = 0;
    private boolean isUserVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isUserVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes only open or close a stay period while resumed, so onResume and
        // onPause handle the other cases.
        if (resumed) {
            if (isVisibleToUser) {
                stayStartTime = System.currentTimeMillis();
            } else {
                reportStayTime();
            }
        }

    }

    public void onEventMainThread(EventNetworkSpeed eventNetworkSpeed) {
        // Network, CPU and Wi-Fi events reach the on panel only while it exists and is enabled; in
        // every other state they are dropped.
        if (onPanel != null && onPanel.isEnable()) {
            LogUtils.d("TAG_FUNCTION", "发送信息更新网速");
            onPanel.updateNetworkSpeed(eventNetworkSpeed);
        }
    }

    public void onEventMainThread(EventConnectionTypeChanged eventConnectionTypeChanged) {
        if (onPanel != null && onPanel.isEnable()) {
            onPanel.updateNetworkState(eventConnectionTypeChanged);
        }
    }

    public void onEventMainThread(EventCpu eventCpu) {
        if (onPanel != null && onPanel.isEnable()) {
            onPanel.updateCpu(eventCpu);
        }
    }

    public void onEventMainThread(EventWifiSignals eventWifiSignals) {
        if (onPanel != null && onPanel.isEnable()) {
            onPanel.upDateWifSignals(eventWifiSignals);
        }
    }
}
