/*
 * Drives the lock-screen panel shown while protection is on: it lazily inflates a stub, shows
 * blocked data flow and the traffic saved today, and fills a lower slot with either a native ad or
 * a ScreenLockViewManager function module, chosen by a setting. The hosting activity forwards its
 * lifecycle here. onPostResume starts the shield animation, requests an ad refresh and, at most
 * once every ten seconds, reloads blocked-app counts on a worker thread that posts them back
 * through messageHandler to setData. Once the slot content has loaded and the view is resumed, the
 * shield shrinks away while the info and ad rows slide up; restoreAdAnimation slides them back
 * down.
 */
package com.fentedex.netmaster.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.BaseFragmentActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.SerializableMap;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventCpu;
import com.fentedex.netmaster.eventbus.message.EventNetworkSpeed;
import com.fentedex.netmaster.eventbus.message.EventWifiSignals;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.ScreenLockViewManager;
import com.fentedex.netmaster.manager.ScreenTrafficSaver;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.view.LockShieldView;
import com.fentedex.netmaster.view.ScreenDateView;

import java.util.Iterator;
import java.util.Map;

public class ScreenLockOnView implements View.OnClickListener, ScreenLockViewManager.FunctionViewCallback {

    /**
     * Written by the refresh worker thread and read on click for the firewall screen; it is null
     * until a refresh completes, or when the policy manager returns null.
     */
    Map<String, Integer> blockAppAndCount;
    final Activity activity;
    final ViewStub viewStub;
    /**
     * Together with refreshing, this limits the background refresh to one run at a time and to no
     * more than one run per ten seconds.
     */
    long lastRefreshTime;
    boolean refreshing;
    /**
     * Starts at -1, so the first updateTrafficSave call redraws the views for any amount other
     * than -1.
     */
    long lastTrafficSave = -1;
    private View rootView, shieldLayout, infoLayout, adLayout;
    private TextView dataFlowText, flowSaveText, flowSaveHintText, flowSaveEmptyText;
    private ScreenDateView dateView;
    private LockShieldView shieldView;
    private boolean resumed = false;
    /**
     * adShift is how far the info and ad rows move up during the slide. extraShift is how far the
     * date view moves, and it keeps its previous value, initially 0, when the ad fits within the
     * shield height.
     */
    private int adShift = 0;
    private int extraShift = 0;
    private float shieldPivotX = 0;
    /**
     * Used only as the shield's pivot Y, so with value 0 the shield scales toward its top edge.
     */
    private float scratchFloat = 0;
    private int shieldHeight = 0;
    private int screenWidth = 0;

    private NativeAdLoader2 nativeAdLoader;

    /**
     * Set when the network boost function is clicked, so that a later onResume, with networkState
     * 0 and the panel slid up, slides it back down.
     */
    private boolean pendingNetworkBoost = false;
    private int adMeasuredHeight;
    /**
     * animationStarted keeps the slide from being scheduled twice, adLoaded marks that the slot
     * has content, adRefreshing blocks overlapping refreshAd calls, and adAnimated is true while
     * the panel is slid up.
     */
    private boolean animationStarted = false;
    private boolean adLoaded = false;
    private boolean adRefreshing = false;
    private boolean adAnimated = false;

    /**
     * 0 means no ad is loaded, 2 restricts the loader to Facebook and 3 to AdMob; any other
     * non-zero value leaves the loader's own provider flags.
     */
    private int adsSwitch;

    private FrameLayout functionLayout;

    /**
     * Compared against 0 in onResume and against 2 or 3 in updateNetworkState.
     */
    private int networkState = -1;
    private ScreenLockViewManager functionManager;

    public ScreenLockOnView(Activity activity, ViewStub viewStub) {
        this.viewStub = viewStub;
        this.activity = activity;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isEnable() {
        return rootView != null;
    }

    public void enable() {
        if (rootView == null) {
            rootView = viewStub.inflate();
            shieldLayout = rootView.findViewById(R.id.fl_shield);
            shieldView = (LockShieldView) rootView.findViewById(R.id.lock_shield_view);
            infoLayout = rootView.findViewById(R.id.ll_protect_on_info);
            // The info row stays invisible until setData fills it.
            infoLayout.setVisibility(View.INVISIBLE);
            dataFlowText = (TextView) rootView.findViewById(R.id.tv_protect_on_dataflow);
            adLayout = rootView.findViewById(R.id.ll_adview);
            dateView = (ScreenDateView) rootView.findViewById(R.id.screen_date_view);
            flowSaveText = (TextView) rootView.findViewById(R.id.tv_flow_save);
            flowSaveHintText = (TextView) rootView.findViewById(R.id.tv_flow_save_hint);
            flowSaveEmptyText = (TextView) rootView.findViewById(R.id.tv_flow_save_empty);
            functionLayout = (FrameLayout) rootView.findViewById(R.id.layout_function);
            dataFlowText.setOnClickListener(this);
            flowSaveHintText.setOnClickListener(this);
            flowSaveText.setOnClickListener(this);
            // Integer division sets the pivot to the horizontal centre (a 1081 px screen gives
            // 540), so together with pivot Y 0 the shield shrinks toward its top middle.
            shieldPivotX = screenWidth / 2;
            shieldLayout.setPivotX(shieldPivotX);
            shieldLayout.setPivotY(scratchFloat);

            SettingManager settingManager = SettingManager.getSettingInstance(activity);
            int smartlock_app_function = settingManager.getInt("smartlock_app_function", 0);
            adsSwitch = settingManager.getInt("smartlock_ads_switch", 1);
            // A non-zero smartlock_app_function fills the slot with the function module, and in
            // that case no ad loads whatever adsSwitch says.
            if (smartlock_app_function != 0) {
                initFunctionModule2();
            } else {
                if (adsSwitch != 0)
                    initAd();
            }

            // Today's saved traffic is shown at once instead of waiting for the first setData.
            updateTrafficSave(ScreenTrafficSaver.getTodayTrafficSave());
        }
        rootView.setVisibility(View.VISIBLE);

    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
            // The shield animator is stopped when the panel is hidden so it does not keep running
            // off screen.
            shieldView.stopAnimator();
        }
    }


    public void refreshTime() {
        if (isEnable()) {
            dateView.updateTime();
        }
    }

    @Override
    public void onClick(View v) {
        // All three data views open the firewall screen with the latest blocked-app map and then
        // dismiss the lock screen.
        switch (v.getId()) {

            case R.id.tv_protect_on_dataflow:
            case R.id.tv_flow_save_hint:
            case R.id.tv_flow_save:
                FlurryAgent.logEvent("锁屏页 -点击锁屏数据区域");
                if (activity == null || activity.isFinishing())
                    return;

                // The map comes from the latest background refresh and may still be null if no
                // refresh has completed yet.
                Intent intent = ActivityLauncher.getFirewallIntent(activity,
                                                                   new SerializableMap(blockAppAndCount),
                                                                   true,
                                                                   0);
                activity.startActivity(intent);
                activity.finish();
                if (activity instanceof ScreenLockProtectActivity)
                    ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                break;
            default:

                break;
        }

    }

    public void setOnResume(boolean resumed) {
        this.resumed = resumed;
    }

    public void onPostResume() {
        if (isEnable()) {
            shieldView.startAnimator();
            // Retried here because the ad or function content may have loaded before the activity
            // was resumed.
            tryStartAdAnimation();


            refreshAd();
            // A refresh runs only when more than 10,000 ms have passed since the last one finished
            // and none is running; a resume 8 s after the last refresh skips it.
            if (System.currentTimeMillis() - lastRefreshTime > 10 * 1000 && !refreshing) {
                refreshing = true;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        FirewallPolicyManager policyManager = FirewallPolicyManager.getInstance(activity.getApplicationContext());
                        Object[] results = ScreenLockManager.getLastLockDataFlow(policyManager, activity);

                        Map<String, Integer> map = policyManager.getBlockAppAndCount();
                        // size counts the blocked apps and attempts sums their per-app counts, so
                        // {a:3, b:2} gives size 2 and attempts 5; both stay 0 when the map is
                        // null.
                        int size = 0, attempts = 0;
                        if (map != null) {
                            size = map.size();
                            Iterator<String> iterator = map.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                attempts += map.get(key);
                            }
                        }
                        blockAppAndCount = map;

                        // what = 1 is the only code messageHandler acts on, and obj must be the
                        // Long from results[0] for its cast.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = results[0];
                        msg.arg1 = size;
                        msg.arg2 = attempts;
                        messageHandler.sendMessage(msg);

                        // The timestamp is taken after the work, so the ten-second window counts
                        // from completion.
                        lastRefreshTime = System.currentTimeMillis();
                        refreshing = false;
                    }
                }).start();
            }
        }
    }

    public void onResume() {
        if (functionManager != null) {
            functionManager.onResume();
        }
        // The panel is slid back down only after a network boost click, when networkState is 0 and
        // the panel is currently up.
        if (pendingNetworkBoost && networkState == 0 && adAnimated) {
            pendingNetworkBoost = false;
            restoreAdAnimation();
        }
    }

    public void onStop() {
        if (isEnable())
            shieldView.stopAnimator();

        if (functionManager != null) {
            functionManager.onStop();
        }
    }


    public void onDestroy() {
        if (nativeAdLoader != null)
            nativeAdLoader.finitAd();
    }

    /**
     * Called on the main thread through messageHandler with the data flow, the blocked app count
     * and the summed attempts.
     */
    public void setData(long lastLockedDataFlow, int lastLockedAppCount, int attempts) {
        if (isEnable()) {
            infoLayout.setVisibility(View.VISIBLE);
            // Saved traffic is recorded through ScreenTrafficSaver only when something was
            // blocked; with zero flow and zero attempts only a locale-formatted zero kilobyte
            // label is shown.
            if (lastLockedDataFlow > 0 || attempts > 0) {
                String[] transAxisStr = FileSizeUtils.formatFileSizeValueSuffix(activity, lastLockedDataFlow, true);
                if (transAxisStr == null)
                    transAxisStr = new String[]{String.format(LocaleUtils.getLocale(activity), "%.1f", 0f), activity.getString(R.string.kilobyteShort)};
                dataFlowText.setText(Html.fromHtml(transAxisStr[0] + transAxisStr[1]));
                updateTrafficSave(ScreenTrafficSaver.saveTraffic(lastLockedDataFlow, attempts, activity));
            } else {
                String traffic = String.format(LocaleUtils.getLocale(activity), "%.1f", 0f);
                dataFlowText.setText(Html.fromHtml(traffic + activity.getString(R.string.kilobyteShort)));
            }


        }

    }


    /**
     * Redraws only when the value changes. A positive amount shows the formatted value with its
     * hint, while zero or less shows the empty text; INVISIBLE, unlike GONE, keeps the hidden
     * views' space so the layout does not shift.
     */
    private void updateTrafficSave(long trafficSaved) {

        if (lastTrafficSave != trafficSaved) {
            lastTrafficSave = trafficSaved;
            if (lastTrafficSave > 0) {
                flowSaveHintText.setVisibility(View.VISIBLE);
                flowSaveText.setVisibility(View.VISIBLE);
                flowSaveEmptyText.setVisibility(View.INVISIBLE);
                String[] vals = FileSizeUtils.formatFileSizeValueSuffix(activity, trafficSaved, true);
                String text = vals[0] + vals[1];
                flowSaveText.setText(text);

            } else {
                flowSaveHintText.setVisibility(View.INVISIBLE);
                flowSaveText.setVisibility(View.INVISIBLE);
                flowSaveEmptyText.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * adRefreshing stays set until a loaded or failed callback clears it, and calls made in
     * between are ignored.
     */
    public void refreshAd() {
        if (isEnable() && nativeAdLoader != null && !adRefreshing) {
            adRefreshing = true;
            nativeAdLoader.refreshAd();
        }
    }

    /**
     * Needs all three: the slide not yet started, the view resumed and the slot content loaded.
     * The shield is fixed at its current measured height before the ad row becomes visible, and
     * the slide is posted so it runs after the next layout pass has measured the ad row.
     */
    private void tryStartAdAnimation() {
        if (!animationStarted && resumed && adLoaded) {

            shieldHeight = shieldLayout.getMeasuredHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, shieldHeight);
            shieldLayout.setLayoutParams(params);
            adLayout.setVisibility(View.VISIBLE);
            shieldLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because several loaded callbacks can post runnables before the
                    // first one runs.
                    if (!animationStarted) {
                        animationStarted = true;
                        startAdAnimation();
                    }
                }
            });

        }
    }

    private void startAdAnimation() {
        LogUtils.d("TAG_FUNCTION", "startAdAnimation");
        if (rootView == null || activity == null || activity.isFinishing() || adAnimated)
            return;
        LogUtils.d("TAG_FUNCTION", "-startAdAnimation");
        //animation
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        // One dummy object value is enough to drive the animator; the custom evaluator does all
        // the work from the fraction and returns null.
        animator.setObjectValues(new Object());
        int shieldaHeight = shieldHeight;
        int shelfHeight = adMeasuredHeight = adLayout.getMeasuredHeight();
        int shelfOverHeight = activity.getResources().getDimensionPixelSize(R.dimen.dp40);
        // For example, with shield 300, ad 280 and overlap 40, adShift is 320, which is above 300
        // but within the maxShift of 340, so extraShift becomes (int)(20*1.1) = 22. With an ad of
        // 400, adShift 440 is capped to 340 and extraShift becomes (int)(40*1.1) + 40 = 84.
        int maxShift = shieldaHeight + shelfOverHeight;
        adShift = shelfHeight + shelfOverHeight;
        if (adShift > shieldaHeight) {
            if (adShift > maxShift) {
                adShift = maxShift;
                extraShift = (int) ((adShift - shieldaHeight) * 1.1) + shelfOverHeight;
            } else {
                extraShift = (int) ((adShift - shieldaHeight) * 1.1);
            }

        }
        // Start positions are captured once, so each frame sets an absolute Y instead of adding to
        // the last one.
        final float dateY = dateView.getY();
        final float infoY = infoLayout.getY();
        final float adY = adLayout.getY();
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // The shield's scale falls from 1 to 0 as the fraction goes from 0 to 1.
                float progress = 1 - fraction;
                shieldLayout.setScaleX(progress);
                shieldLayout.setScaleY(progress);
                if (extraShift != 0) {
                    setEvaluator(fraction, dateView, dateY, -extraShift);
                }
                setEvaluator(fraction, infoLayout, infoY, -adShift);
                setEvaluator(fraction, adLayout, adY, -adShift);
                return null;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once this is set, startAdAnimation returns early until restoreAdAnimation clears
                // it.
                adAnimated = true;
            }
        });
        animator.start();
    }


    /**
     * Moves the date, info and ad rows down by the same shifts over 700 ms, starting from their
     * current Y; the shield's scale is left as it is.
     */
    private void restoreAdAnimation() {
        //animation
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(700);
        animator.setObjectValues(new Object());

        final float dateY = dateView.getY();
        final float infoY = infoLayout.getY();
        final float adY = adLayout.getY();
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                if (extraShift != 0) {
                    setEvaluator(fraction, dateView, dateY, extraShift);
                }
                setEvaluator(fraction, infoLayout, infoY, adShift);
                setEvaluator(fraction, adLayout, adY, adShift);

                return null;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                adAnimated = false;
            }
        });
        animator.start();

    }

    /**
     * Linear move to y + shift * fraction: a start of 500 with shift -340 at fraction 0.5 gives
     * 330. Null views are skipped.
     */
    public void setEvaluator(float fraction, View view, float y, int shift) {
        if (view != null) {
            view.setY(y + shift * fraction);
        }
    }


    private void initAd() {

        // The slot keeps a 344:230 width-to-height ratio, so a 1080 px wide screen gives
        // 1080*230/344 = 722 after integer division.
        int adHeight = (screenWidth * 230) / 344;
        adLayout.getLayoutParams().height = adHeight;
        adLayout.setLayoutParams(adLayout.getLayoutParams());

        nativeAdLoader = new NativeAdLoader2();
        // Only 2 and 3 change the provider flags.
        if (adsSwitch == 2){
            nativeAdLoader.fbEnabled = true;
            nativeAdLoader.admobEnabled = false;

        } else if (adsSwitch == 3){
            nativeAdLoader.fbEnabled = false;
            nativeAdLoader.admobEnabled = true;

        }

        nativeAdLoader.activity = activity;
        nativeAdLoader.showBigImage = true;
        nativeAdLoader.showSocialLink = false;

        AdIdConfig.setAdId(nativeAdLoader, "LOCK_SCREEN");
        nativeAdLoader.fbAdLayoutId = R.layout.facebook_screenlock_no_iocn_bootom_native_ads;
        nativeAdLoader.contentAdLayoutId = R.layout.admob_screenlock_no_icon_bottom_native_ads_content;
        nativeAdLoader.installAdLayoutId = R.layout.admob_screenlock_no_iocn_bottom_native_ads_install;

        nativeAdLoader.rootView = adLayout;
        nativeAdLoader.horizontalPadding = activity.getResources().getDimensionPixelSize(R.dimen.dp16) * 2;
        nativeAdLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
                adLoaded = true;
                adRefreshing = false;
                if(!activity.isFinishing()) {
                    tryStartAdAnimation();
                }
            }

            @Override
            public void onAdmobOpened() {

                // Opening or clicking an ad also dismisses the lock screen.
                if (activity == null || activity.isFinishing())
                    return;

                activity.finish();
                if (activity instanceof ScreenLockProtectActivity)
                    ((ScreenLockProtectActivity) activity).onSlideFinishLock();
            }

            @Override
            public void onFbLoaded() {
                adLoaded = true;
                adRefreshing = false;
                if(!activity.isFinishing()) {
                    tryStartAdAnimation();
                }
                FlurryAgent.logEvent("锁屏保护开启页--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("锁屏保护开启页--FB点击");

                if (activity == null)
                    return;
                // The click is logged through the activity before the finishing check, so it is
                // logged even when the activity is already finishing.
                if (activity instanceof BaseFragmentActivity)
                    ((BaseFragmentActivity) activity).fbAdLog();
                if (activity.isFinishing())
                    return;
                activity.finish();
                if (activity instanceof ScreenLockProtectActivity)
                    ((ScreenLockProtectActivity) activity).onSlideFinishLock();
            }

            @Override
            public void onRefreshFailed() {
                // A failed refresh only unblocks refreshAd; adLoaded keeps its value.
                adRefreshing = false;
            }
        });
        nativeAdLoader.initAd();


    }

    /**
     * Reuses the ad slot as the container for the function module, sized with the same ratio and
     * given a rounded white background. This view registers as the callback so that loadedFunction
     * can start the slide.
     */
    private void initFunctionModule2() {
        adMeasuredHeight = (screenWidth * 230) / 344;
        adLayout.getLayoutParams().height = adMeasuredHeight;
        adLayout.setPadding(0, 0, 0, 0);
        adLayout.setBackgroundResource(R.drawable.shape_white_round);

        adLayout.setLayoutParams(adLayout.getLayoutParams());
        functionManager = ScreenLockViewManager.getInstance(activity);
        functionManager.rootView = adLayout;
        functionManager.addFunctionViewActionCallBack(this);
        functionManager.initFunctionModule();
        functionManager.refreshFunctionModule();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, and
     * messages from the worker thread are handled there.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                setData((long) msg.obj, msg.arg1, msg.arg2);
            }
        }
    };


    /**
     * Events are forwarded only when networkState is 2 or 3.
     */
    public void updateNetworkState(EventConnectionTypeChanged event) {
        if (networkState == 2 || networkState == 3) {
            ScreenLockViewManager.getInstance(activity).updateNetworkState(
                    NetworkUtils.setNetworkState(ApplicationEx.getInstance().getApplicationContext(), event.type, event.typeName));
        }
    }


    /**
     * Acts only once a function module exists, and fetches the manager instance again before
     * forwarding the download and upload speeds.
     */
    public void updateNetworkSpeed(EventNetworkSpeed event) {
        if (functionManager != null) {
            functionManager = ScreenLockViewManager.getInstance(activity);
            functionManager.updataNetworkSpeed(event.getDownloadSpeed(), event.getUploadSpedd());
        }

    }


    public void updateCpu(EventCpu event) {
        if (functionManager != null)
            functionManager.updateCpu(event.usage);
    }

    public void upDateWifSignals(EventWifiSignals event) {

        if (functionManager != null)
            functionManager.updateWifiSignals(event.signalLevel, event.signalStrength);
    }


    /**
     * Maps function indexes to analytics event names, and index 0 (network boost) also sets
     * pendingNetworkBoost. Unknown indexes log nothing.
     */
    @Override
    public void clickAtion(int functionIndex) {
        String eventCode = null;
        switch (functionIndex) {
            case 5:
                eventCode = "SmartLock功能带量_Wifi signals点击";
                break;
            case 4:
                eventCode = "SmartLock功能带量_Firewall点击";
                break;
            case 1:
                eventCode = "SmartLock功能带量_Data usage点击";
                break;
            case 2:
                eventCode = "SmartLock功能带量_Network speed protection点击";
                break;
            case 0:
                pendingNetworkBoost = true;
                eventCode = "SmartLock功能带量_Network boost点击";
                break;
            case 31:
                eventCode = "SmartLock功能带量_Cpu点击";
                break;
            case 32:
                eventCode = "SmartLock功能带量_Network speed点击";
                break;
            default:
        }

        if (eventCode != null) {
            FlurryAgent.logEvent(eventCode);
        }
    }

    /**
     * For the shown events, index 3 covers cpu and network speed together, while clicks use 31 and
     * 32 for them.
     */
    private void logFunctionShown(int functionIndex) {

        String eventCode = null;
        switch (functionIndex) {
            case 5:
                eventCode = "SmartLock功能带量_Wifi signals显示";
                break;
            case 4:
                eventCode = "SmartLock功能带量_Firewall显示";
                break;
            case 1:
                eventCode = "SmartLock功能带量_Data usage显示";
                break;
            case 2:
                eventCode = "SmartLock功能带量_Network speed protection显示";
                break;
            case 0:
                eventCode = "SmartLock功能带量_Network boost显示";
                break;
            case 3:
                eventCode = "SmartLock功能带量_Cpu and network speed显示";
                break;
        }

        if (eventCode != null) {
            FlurryAgent.logEvent(eventCode);
        }
    }

    /**
     * Resetting animationStarted lets newly loaded function content schedule the slide again;
     * startAdAnimation still returns early while the panel is already up.
     */
    @Override
    public void loadedFunction(int functionIndex) {
        if (activity != null && !activity.isFinishing()) {
            logFunctionShown(functionIndex);
            adLoaded = true;
            animationStarted = false;
            tryStartAdAnimation();
        }
    }

    @Override
    public void hideFunctionView() {
        // The panel slides back down only if it is currently up.
        if (adAnimated) {
            FlurryAgent.logEvent("SmartLock功能带量_Wifi signals隐藏");
            restoreAdAnimation();
        }


    }

}
