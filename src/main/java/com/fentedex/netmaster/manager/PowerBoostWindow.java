/*
 * Shows a full-screen overlay that walks through a list of apps one at a time, opening each app's
 * system details page while PowerAccessibilityService is allowed to act, and animates the
 * progress. doBoost starts the chain: animateAppIcon brings in the head app's icon, boostNextApp
 * removes that app and opens its page, and either stopReceiver or a ForceStopCheck three seconds
 * later starts playIconDismissAnimation, which loops back. When apps runs out,
 * finishOptimizeSequence steps through wirelessOptimizeList once a second before finish records
 * counters and opens a result screen chosen by boostType. init must run before doBoost.
 */
package com.fentedex.netmaster.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.BatterySaverGridAdapter;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.domain.StringPair;
import com.fentedex.netmaster.eventbus.message.EventBoostApps;
import com.fentedex.netmaster.eventbus.message.EventClearRealTimeProtectHistTory;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.ExpandGridView;
import com.fentedex.netmaster.view.SpeedBoostCleanRote;
import com.fentedex.netmaster.view.WifiWaveView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PowerBoostWindow {
    /**
     * Running percentage shown in percentText; summed per app in boostNextApp, raised by
     * extraBoost in finishOptimizeSequence, then passed to the result screens.
     */
    private long boostedPercent;
    /**
     * Laid-out Y of the app icon, refreshed by the global layout listener in init; animateAppIcon
     * places each new icon relative to it.
     */
    public float iconY;
    private Activity activity = null;
    private WindowManager windowManager = null;

    private View rootView = null;
    private boolean simpleMode = false;

    private ExpandGridView gridView = null;
    private View gridLayout = null;
    private View optimizingLayout = null;
    private TextView improveText = null;
    private TextView optimizingText = null;
    private TextView percentText = null;

    private TextView contentText = null;
    private ImageView appIcon = null;

    private BatterySaverGridAdapter adapter = null;

    private int processCount = 0;
    private int connectionTotal = 0;
    private double batteryRatio = 0d;

    private boolean boostDone = false;

    private boolean stopReceived = false;

    private int totalApps = 0;
    private int totalConnections = 0;
    /**
     * Selects scoring and result screen: 0 sums a boost percent from traffic, 1 sums each app's
     * percent and released bytes, 2 hides the optimized row and clears RealTimeProtectTracker on
     * finish.
     */
    private int boostType = 0;
    private long releasedBytes = 0;
    /**
     * App whose stop is pending; stopReceiver clears it so a later ForceStopCheck for the same
     * package does nothing.
     */
    private AppTrafficBean currentApp = null;
    /**
     * Shared with the grid adapter and drained from the front by boostNextApp, so the grid shrinks
     * as apps are processed.
     */
    private List<AppTrafficBean> apps;
    /**
     * Package names taken in the constructor, kept because apps is empty by the time finish posts
     * EventBoostApps.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * Consumed from the front by the handler, one entry per second, after the app list is done;
     * each entry's second value is the text displayed.
     */
    private List<StringPair> wirelessOptimizeList = new ArrayList<StringPair>();

    //is from toolbar
    private boolean fromToolbar = false;

    /**
     * Added once to boostedPercent in finishOptimizeSequence.
     */
    private int extraBoost;

    private WifiWaveView waveView;

    /**
     * Takes the head of apps, adds its score per boostType, updates the labels and grid, then
     * opens its settings page and schedules a ForceStopCheck. Called from animateAppIcon's end
     * listener after it has checked apps is non-empty, so remove(0) has an element. Example for
     * type 1: percents 5 then 7 give boostedPercent 12 and the text "12%".
     */
    private void boostNextApp() {
        boostDone = false;
        stopReceived = false;
        AppTrafficBean removedApp = apps.remove(0);
        currentApp = removedApp;
        optimizingLayout.setVisibility(View.VISIBLE);
        switch (boostType) {
            case 0:
                boostedPercent += NumberFormatUtils.getBoostPercent(removedApp.traffic);
                break;
            case 1:
                boostedPercent += removedApp.percent;
                releasedBytes += removedApp.traffic;
                improveText.setText(R.string.release_cpu);
                break;
            case 2:
                rootView.findViewById(R.id.llOptimized).setVisibility(View.GONE);
                break;
        }

        optimizingText.setText(removedApp.packageName);
        percentText.setText(String.format("%d%%", boostedPercent));
        adapter.notifyDataSetChanged();

        // Hides the grid once the last app has been taken.
        if (apps.size() == 0) {
            gridLayout.setVisibility(View.GONE);
        }

        String packageName = removedApp.packageName;
        optimizingText.setText(removedApp.packageName);
        refreshAdapter();

        forceStopApp(activity, packageName);
        ForceStopCheck forceStopCheck = new ForceStopCheck(removedApp.packageName);

        // If currentApp still names this package after 3000 ms, the check runs the stop handling
        // itself so the sequence keeps moving.
        handler.postDelayed(forceStopCheck, 3000);
    }

    /**
     * Assumes apps is non-null. totalApps is fixed here, before boostNextApp drains the list;
     * totalConnections sums established and listening TCP counts, e.g. apps with 3+1 and 2+0 give
     * 6.
     */
    public PowerBoostWindow(Activity activity, List<AppTrafficBean> apps, int processCount, int connectionTotal, double batteryRatio, boolean simpleMode, int extraBoost, NativeAdLoader ad, boolean showAd) {

        this.activity = activity;

        this.apps = apps;
        this.processCount = processCount;
        this.connectionTotal = connectionTotal;
        this.batteryRatio = batteryRatio;
        this.totalApps = apps.size();

        this.simpleMode = simpleMode;

        this.extraBoost = extraBoost;
        this.ad = ad;
        this.showAd = showAd;

        for (AppTrafficBean bean : apps) {
            packageNames.add(bean.packageName);
            totalConnections += bean.getTcpEstablishedCount() + bean.getTcpListenCount();
        }
    }

    /**
     * A null list keeps the current, initially empty, list, so later size checks never see null.
     */
    public void setWirelessOptimizeList(List<StringPair> list) {
        if (list != null) {
            this.wirelessOptimizeList = list;
        }
    }

    public void setType(int type) {
        boostType = type;
    }

    /**
     * initAdapter comes before bindViews because bindViews hands the adapter to the grid.
     */
    public void init() {
        windowManager = (WindowManager) this.activity.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        rootView = activity.getLayoutInflater().inflate(R.layout.power_boost_window, null);
        initAdapter();
        bindViews();

        int pixelFormat = PixelFormat.TRANSLUCENT;
        WindowManager.LayoutParams params = null;
        // API 19 adds FLAG_TRANSLUCENT_STATUS; older levels get the same flags without it. Both
        // sizes are -1, MATCH_PARENT, so the overlay covers the screen, and being not focusable it
        // leaves key input to other windows.
        if (Build.VERSION.SDK_INT >= 19) {
            params = new WindowManager.LayoutParams(
                    -1,-1,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    pixelFormat);
        } else {
            params = new WindowManager.LayoutParams(
                    -1,-1,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    pixelFormat);
        }

        // The view is added only for a live activity, but the stop callback below is registered in
        // either case; finish later removes it.
        if (this.activity != null && !this.activity.isFinishing()) {
            windowManager.addView(rootView, params);
        }

        PowerAccessibilityService.addCallback(this.activity, stopReceiver);


        // Rereads the icon's Y after each layout pass, since the value is only meaningful once the
        // view is laid out.
        rootView.findViewById(R.id.app_icon).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iconY = rootView.findViewById(R.id.app_icon).getY();
            }
        });
    }

    private void initAdapter() {
        adapter = new BatterySaverGridAdapter(this.activity, apps);
    }

    private void bindViews() {
        gridView = (ExpandGridView) rootView.findViewById(R.id.grid_view);
        gridLayout = rootView.findViewById(R.id.grid_layout);
        improveText = (TextView) rootView.findViewById(R.id.improve_textview);
        optimizingLayout = rootView.findViewById(R.id.optimizing_layout);
        optimizingText = (TextView) rootView.findViewById(R.id.optimizing_text);
        contentText = (TextView) rootView.findViewById(R.id.content_text);
        percentText = (TextView) rootView.findViewById(R.id.text_hour_activity_main);
        percentText.setText(String.format("%d%%", 0));
        appIcon = (ImageView) rootView.findViewById(R.id.app_icon);

        // With an empty or null list the grid stays hidden and the content text keeps its layout
        // default.
        if (apps != null && apps.size() > 0) {
            gridLayout.setVisibility(View.VISIBLE);
            gridView.setAdapter(adapter);
            contentText.setText(Html.fromHtml(this.activity.getString(R.string.optimize_content_2, String.valueOf(apps.size()))));
        } else {
            gridLayout.setVisibility(View.GONE);
        }

        waveView = (WifiWaveView) rootView.findViewById(R.id.wifiWaveView);
        waveView.setCircleRadius(DisplayUtils.dp2Px(60));

        if (simpleMode) {
            rootView.findViewById(R.id.llOptimized).setVisibility(View.GONE);
        }
    }

    /**
     * Reattaches the adapter and rewrites the count text from the current, already shrunk list
     * size.
     */
    private void refreshAdapter() {
        if (apps != null) {
            gridView.setAdapter(adapter);
            contentText.setText(Html.fromHtml(this.activity.getString(R.string.optimize_content_2, String.valueOf(apps.size()))));
        }
    }

    /**
     * Marks the accessibility service as allowed to act, then takes one of three paths: run the
     * app chain, go straight to the wireless steps, or end at once with the service disabled
     * again. With apps present, their package names go to ApplicationEx before the rotation view
     * starts and the first icon animates in.
     */
    public synchronized  void doBoost() {
        PowerAccessibilityService.setCando(this.activity, true);
        if (apps != null && apps.size() > 0) {
            List<String> packageNames = new ArrayList<String>();
            for (AppTrafficBean app : apps) {
                packageNames.add(app.packageName);
            }

            ((ApplicationEx) this.activity.getApplication()).addSavePkgNameList(packageNames);

            ((SpeedBoostCleanRote) rootView.findViewById(R.id.power_boost_clean_rote)).duang();
            animateAppIcon(appIcon);
        } else if (wirelessOptimizeList.size() > 0) {
            finishOptimizeSequence();
        } else {
            PowerAccessibilityService.setCando(this.activity, false);
            finish();
        }
    }

    /**
     * Shows the head app's icon without removing it, placing it two 33dp steps below iconY, then
     * over 500 ms moves it to a translation of -33dp, doubles its scale and fades it in. The end
     * listener checks the list again before boostNextApp does the removal.
     */
    private synchronized void animateAppIcon(final View view) {
        if (apps.size() == 0) {
            return;
        }
        final AppTrafficBean removedApp = apps.get(0);
        appIcon.clearColorFilter();
        appIcon.setImageDrawable(removedApp.icon);
        // ImageView.setAlpha(int) sets the image's 0 to 255 alpha, separate from the view alpha
        // animated through "alpha"; this undoes the half-transparent grey state left by
        // playIconDismissAnimation.
        appIcon.setAlpha(255);
        appIcon.setY(iconY + DisplayUtils.dp2Px(33) * 2);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -DisplayUtils.dp2Px(33));
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 2);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 2);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(appIcon, "alpha", 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(500).setInterpolator(new AccelerateInterpolator());
        set.playTogether(animator, animatorX, animatorY, animatorAlpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (apps.size() != 0) {
                    AppTrafficBean appTrafficBean = apps.get(0);
                    appIcon.clearColorFilter();
                    appIcon.setImageDrawable(appTrafficBean.icon);
                    appIcon.setAlpha(255);

                    boostNextApp();
                }
            }
        });
        set.start();
    }

    /**
     * Greys the current icon and halves its image alpha, shrinks it back to scale 1 over 500 ms,
     * then in a second 500 ms set raises it 33dp while fading it out. When the fade ends the chain
     * continues with the next app, the wireless steps, or finish; finishActivity(1024) closes the
     * settings page forceStopApp opened with that request code.
     */
    private void playIconDismissAnimation() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the icon greyscale to mark the app as handled.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        appIcon.setColorFilter(filter);
        appIcon.setAlpha(128);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(appIcon, "scaleX", 1);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(appIcon, "scaleY", 1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(500).setInterpolator(new AccelerateInterpolator());
        set.playTogether(animatorX, animatorY);

        float f1 = appIcon.getY();
        float f2 = appIcon.getY() - DisplayUtils.dp2Px(33);
        ObjectAnimator animator = ObjectAnimator.ofFloat(appIcon, "Y", f1, f2);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(appIcon, "alpha", 1, 0);

        final AnimatorSet fadeSet = new AnimatorSet();
        fadeSet.setDuration(500).setInterpolator(new AccelerateInterpolator());
        fadeSet.playTogether(animator, animatorAlpha);

        fadeSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (boostType != 2) {
                    rootView.findViewById(R.id.llOptimized).setVisibility(View.VISIBLE);
                }
                if (apps.size() > 0) {//appIcon animation
                    animateAppIcon(appIcon);
                } else if (wirelessOptimizeList.size() > 0) {//Optimize animation
                    finishOptimizeSequence();
                    activity.finishActivity(1024);
                } else {
                    activity.finishActivity(1024);
                    activity.overridePendingTransition(0, 0);
                    PowerAccessibilityService.setCando(activity, false);
                    finish();
                }
            }
        });

        // Chains the two sets: the fade starts only after the shrink ends.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fadeSet.start();
            }
        });

        set.start();

    }

    /**
     * Runs for each stop notification passed through PowerAccessibilityService and, with null
     * arguments, from ForceStopCheck; neither argument is read. It disables the service's action
     * and clears currentApp before starting the dismiss animation.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerAccessibilityService.setCando(activity,false);
            stopReceived = true;
            currentApp = null;
            playIconDismissAnimation();
        }
    };

    /**
     * Opens the system details page for packageName with request code 1024 and no animation. From
     * API 9 it uses the standard details action with a package URI; older levels target the
     * Settings component with an extra whose key depends on API 8. A failure to start is only
     * printed, so the scheduled ForceStopCheck still advances the chain.
     */
    public void forceStopApp(Activity activity, String packageName) {
        PowerAccessibilityService.setCando(this.activity,true);
        Intent intent = new Intent();
        final int apiLevel = android.os.Build.VERSION.SDK_INT;

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (apiLevel >= 9) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        } else { // 2.2 or before
            String appPkgName = (apiLevel == 8 ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }

        try {
            activity.startActivityForResult(intent,1024);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Switches from the app chain to the wireless phase: hides the icon, content text and rotation
     * view, starts the wave after 500 ms, adds extraBoost once, e.g. 12 plus 8 shows "20%", and
     * starts the handler loop.
     */
    private void finishOptimizeSequence() {
        final SpeedBoostCleanRote boostClearRote = (SpeedBoostCleanRote) rootView.findViewById(R.id.power_boost_clean_rote);
        rootView.findViewById(R.id.app_icon).setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        optimizingLayout.setVisibility(View.VISIBLE);
        boostClearRote.setVisibility(View.GONE);
        boostClearRote.stop();

        waveView.setAlpha(1);
        waveView.postDelayed(new Runnable() {
            @Override
            public void run() {
                waveView.duang();
            }
        }, 500);
        boostedPercent += extraBoost;
        percentText.setText(String.format("%d%%", boostedPercent));
        handler.sendEmptyMessage(1);
    }

    /**
     * Created on the thread that constructs the window, so messages run on that thread's looper.
     * Message 1 shows and removes the head wireless entry and reposts itself a second later; with
     * three entries that is three updates about a second apart, and the fourth message calls
     * finish.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (wirelessOptimizeList.size() > 0) {
                        optimizingText.setText(wirelessOptimizeList.get(0).second);
                        wirelessOptimizeList.remove(0);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        optimizingText.clearAnimation();
                        PowerAccessibilityService.setCando(activity,false);
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // Treats the app as stopped if no callback arrived for it in time
    private class ForceStopCheck implements Runnable {
        String packageName = null;

        public ForceStopCheck(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Fires only if the same app is still pending; a handled stop has already set
            // currentApp to null or moved it to the next app.
            if (currentApp != null && packageName.equals(currentApp.packageName)) {
                stopReceiver.onReceive(null,null);
            }
        }
    }


    private NativeAdLoader ad;
    private boolean showAd;
    /**
     * Stops the wave, then on a pooled background thread posts the processed packages, unregisters
     * the stop callback, bumps clean and daily boost counters, stores boost time and frequency,
     * and opens a result screen for boostType. The overlay is removed and the activity finished
     * 500 ms later through gridView.postDelayed, which runs on the UI thread; errors there are
     * only printed.
     */
    public void finish() {
        if (waveView != null) {
            waveView.stop();
        }
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StickyEventMessage.postRemote(new EventBoostApps(packageNames), false);
                PowerAccessibilityService.removeCallback(activity, stopReceiver);
                int cleanTime = RatePreferences.getCleanTimes(activity);
                RatePreferences.setCleanTimes(activity, cleanTime + 1);

                int todayTimes = RatePreferences.getTodayBoostTimes(activity);
                RatePreferences.setTodayBoostTimes(activity, todayTimes + 1);

                RatePreferences.setLastBoostTime(activity, System.currentTimeMillis());
                SmartLockUtils.countBoostFrequency(activity);
                SmartLockUtils.saveBoostTime(activity);

                switch (boostType) {
                    case 0:
                        // The ad result path needs an ad supplied, loaded, and showAd set in the
                        // constructor; otherwise simpleMode picks between two result screens.
                        if (PowerBoostWindow.this.ad != null && PowerBoostWindow.this.ad.isAdLoaded() && showAd) {
                            AdResultLauncher.boostToResult(activity, PowerBoostWindow.this.ad, boostedPercent, totalApps, totalConnections, simpleMode);
                        } else {
                            if (simpleMode) {
                                ActivityLauncher
                                        .toSaveResult(
                                                activity,
                                                true,
                                                7,
                                                3,
                                                false,
                                                false,
                                                -1,
                                                -1,
                                                -1, fromToolbar, -1, boostedPercent, null, totalApps, totalConnections, false);
                            } else {
                                ActivityLauncher
                                        .toSaveResultSpeedBoost(
                                                activity,
                                                true,
                                                3,
                                                boostedPercent,
                                                fromToolbar,
                                                totalApps,
                                                totalConnections
                                        );
                            }
                        }

                        break;
                    case 1:
                        // Casts the long percent to int; releasedBytes grows only under type 1 in
                        // boostNextApp.
                        ActivityLauncher.toSaveResult(activity, 10, totalApps, (int) boostedPercent, releasedBytes);
                        break;
                    case 2:
                        ActivityLauncher.toSaveResult(activity, 12, totalApps, (int) boostedPercent, releasedBytes);
                        RealTimeProtectTracker.boostAppMap.clear();
                        StickyEventMessage.postRemote(new EventClearRealTimeProtectHistTory(), false);
                        break;
                }

                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.removeView(rootView);
                            activity.finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * Forwarded to the type 0 result screens in finish.
     */
    public void setbFromToolbar(boolean fromToolbar) {
        this.fromToolbar = fromToolbar;
    }
}
