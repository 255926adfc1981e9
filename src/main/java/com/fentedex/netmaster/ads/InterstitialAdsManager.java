/*
 * Decides for each request whether the result-page interstitial may be loaded and at which stage
 * it may be shown, then loads and shows it through one lazily built InterstitialAdLoader.
 * requestInterstitialAds posts to a background MessageTimeThread, which re-rolls eligibility from
 * server settings. For a must-load request, that thread forwards to a handler on the thread that
 * built the manager, where the ad is loaded. Loader callbacks record the load time and whether the
 * ad opened, and showInterstitialAds shows the ad only when the caller's stage matches showStage.
 */
package com.fentedex.netmaster.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.handler.MessageTimeThread;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class InterstitialAdsManager {
    private Context context;
    /**
     * Set by the AdMob and Facebook loaded callbacks and starts at 0; showInterstitialAds checks
     * it against a one-hour interval.
     */
    private long lastLoadTime;
    private Handler handler;
    private InterstitialAdsListener listener;
    private int showStage = 0;  //记录插屏广告显示的点（是启动加载的，播放完动画播放的，默认0为启动加载的）
    private boolean interstitialShown = false;
    /**
     * True when the last refreshEligibility passed its checks and roll, not when an ad has
     * arrived; loadInterstitialAds requires it.
     */
    private boolean adLoaded = false;
    private InterstitialAdLoader interstitialAd;

    public InterstitialAdsManager(Context context) {
        this.context = context;
        initWorkerThread();
    }

    private void initWorkerThread() {
        // refreshEligibility runs on every message, so even a request that ends up not loading
        // resets the flags and re-rolls the stage.
        MessageTimeThread mMessageTimeThread = new MessageTimeThread("NativeInterstitialAdsHandler") {

            @Override
            public boolean handleMessage(Message msg) {
                if (refreshEligibility()) {
                    boolean loaded = (Boolean) msg.obj;
                    if (loaded) {
                        String where = msg.getData().getString("where");
                        // Pending load messages are dropped, so only the newest where value
                        // reaches handleLoadMessage.
                        messageHandler.removeMessages(0);
                        Message message = new Message();
                        message.what = 0;
                        message.obj = where;
                        messageHandler.sendMessage(message);
                    } else {
                        // An eligible request that is not a must-load only builds and initialises
                        // the loader; no ad is loaded.
                        ensureInterstitialAd();
                    }
                }
                return super.handleMessage(msg);
            }
        };

        mMessageTimeThread.start();
        handler = new Handler(mMessageTimeThread.getLooper(), mMessageTimeThread);
    }

    public boolean isInterstitialAdsShowSucceed() {
        return interstitialShown;
    }

    public boolean isLoadInterstitialAds() {
        return adLoaded;
    }

    /**
     * Changes the stage only when the compensation switch (default 1) is on; otherwise a missed
     * show leaves showStage unchanged.
     */
    private void setShowStage(int showStage) {
        if (SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_save_result_interstitial_ads_compensation_show_switch", 1) == 1) {
            this.showStage = showStage;
        }

    }

    /**
     * isMustLoad travels as msg.obj and where travels in the bundle. Pending what-0 messages are
     * removed first, so rapid calls collapse into the last one.
     */
    public void requestInterstitialAds(boolean isMustLoad, String where) {
        if (null != handler) {
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = isMustLoad;
            msg.getData().putString("where", where);
            handler.removeMessages(0);
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the manager.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String where = (String) msg.obj;
            handleLoadMessage(where);
            super.handleMessage(msg);
        }
    };

    private void handleLoadMessage(String where) {
        ensureInterstitialAd();
        loadInterstitialAds(where);
    }

    /**
     * Builds the loader only once, configures it for RESULT_INTERSTITIAL, attaches the callbacks
     * and calls initAd; later calls do nothing.
     */
    private void ensureInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAdLoader();
            interstitialAd.context = context;
            AdIdConfig.setAdId(interstitialAd, "RESULT_INTERSTITIAL");
            interstitialAd.setCallback(new InterstitialAdLoader.InterstitialCallbacks() {
                @Override
                public void onAdmobLoaded() {
                    super.onAdmobLoaded();
                    FlurryAgent.logEvent("结果页插屏-onAdmobLoaded");
                    LogUtils.d("TAG_INTERSTITIALADS", " Loaded_Admob");
                    // The listener is notified only if one has been set.
                    lastLoadTime = System.currentTimeMillis();
                    if (listener != null)
                        listener.interstitialAdsLoaded();
                }

                @Override
                public void onAdmobOpened() {
                    super.onAdmobOpened();
                    LogUtils.d("TAG_INTERSTITIALADS", " onAdmobOpened");
                    FlurryAgent.logEvent("结果页插屏-onAdmobOpened");
                    interstitialShown = true;

                }

                @Override
                public void onAdmobClosed() {
                    super.onAdmobClosed();
                    LogUtils.d("TAG_INTERSTITIALADS", " onAdmobClosed");
                    FlurryAgent.logEvent("结果页插屏-onAdmobClosed");
                }

                @Override
                public void onAdmobClicked() {
                    super.onAdmobClicked();
                    LogUtils.d("TAG_INTERSTITIALADS", " onAdmobClicked");
                    FlurryAgent.logEvent("结果页插屏-onAdmobClicked");
                }

                @Override
                public void onAdmobFailed(int errorCode) {
                    super.onAdmobFailed(errorCode);
                    LogUtils.d("TAG_INTERSTITIALADS", " onAdmobFailed, errorCode:" + errorCode);
                    FlurryAgent.logEvent("结果页插屏-onAdmobFailed");
                }

                @Override
                public void onFbLoaded() {
                    super.onFbLoaded();
                    LogUtils.d("TAG_INTERSTITIALADS", " Loaded_Fb");
                    lastLoadTime = System.currentTimeMillis();
                    if (listener != null)
                        listener.interstitialAdsLoaded();

                }

                @Override
                public void onFbOpend() {
                    super.onFbOpend();
                    interstitialShown = true;
                }
            });
            interstitialAd.initAd();
        }
    }

    public void loadInterstitialAds(String where) {
        // Loads only when the loader exists and the latest eligibility roll passed; each load is
        // logged to Flurry with the where parameter.
        if (interstitialAd != null && adLoaded) {
            Map<String, String> p = new HashMap<>();
            p.put("where", where);
            FlurryAgent.logEvent("结果页插屏-loadAd", p);
            LogUtils.e("TAG_INTERSTITIALADS", "loadInterstitialAds from " + where);
            interstitialAd.loadAd();
        }
    }

    /**
     * Shows the ad only when DateUtils.isMeetTimeInterval(lastLoadTime, 3,600,000) is false, the
     * caller's stage equals showStage, and the loader reports an ad ready. A shown ad sets
     * showStage to -1. A miss moves the stage to 1: with stage 0 and no ad ready at launch, a
     * later call with 1 can still show it.
     */
    public boolean showInterstitialAds(int showInterstitialWhere) {
        boolean res = false;
        if (!DateUtils.isMeetTimeInterval(lastLoadTime, 60 * 60 * 1000L)) {
            if (interstitialAd != null && (showStage == showInterstitialWhere) && interstitialAd.isAdLoaded()) {
                showStage = -1;
                interstitialAd.showAd();
                res = true;
            } else {
                setShowStage(1);
            }
        }
        return res;
    }

    /**
     * Resets the flags and the stage before every check. Eligibility needs four things: the server
     * switch on (default 0, off), no newbie firewall dialog, and either the old-user switch
     * (default 1) or matching install times. The start ratio is then rolled for stage 0, and
     * failing that the end ratio for stage 1. Example: start 30 and end 50 give stage 0 with
     * chance 0.30, stage 1 with 0.70*0.50 = 0.35, and no ad with 0.35. The defaults of 100 always
     * pick stage 0.
     */
    private boolean refreshEligibility() {
        interstitialShown = false;
        adLoaded = false;
        showStage = -1;

        SettingManager setting = SettingManager.getSettingInstance(ApplicationEx.getInstance());
        boolean adSwitchOn = (setting.getInt("server_save_result_interstitial_ads_switch", 0) == 1);
        boolean isOldUser = (setting.getInt("server_save_result_interstitial_ads_old_switch", 1) == 1);
        long installTime = setting.getLong("inStall_time", System.currentTimeMillis());
        long v = setting.getLong("install_time_interstitial_ads", System.currentTimeMillis());
        boolean isNew = (installTime == v);

        boolean adAllowed = adSwitchOn && !AppFunctionGuide.isShowNewbieGuideFirewallDialog() && (isOldUser || isNew);

        if (!adAllowed) {
            return adLoaded;
        }
        if (rollPercentage(setting.getInt("server_save_result_interstitial_ads_show_start_ratio", 100))) {
            showStage = 0;
            adLoaded = true;
        } else if (rollPercentage(setting.getInt("server_save_result_interstitial_ads_show_end_ratio", 100))) {
            showStage = 1;
            adLoaded = true;
        } else {
            adLoaded = false;
        }

        return adLoaded;
    }


    public static boolean showResultAdInInterleaf() {
        return SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_show_result_ad_in_interleaf", 1) == 1;
    }


    /**
     * Draws a number from 1 to 100 and passes when the draw is at most percentage, so 0 never
     * passes and 100 always does; for example, percentage 30 with a draw of 42 fails.
     */
    private boolean rollPercentage(int percentage) {
        Random rand = new Random();
        int rolled = rand.nextInt(100) + 1; // 1--100
        LogUtils.d("TAG_INTERSTITIALADS", rolled + "==" + percentage + "==" + (rolled <= percentage));
        return rolled <= percentage;
    }

    public interface InterstitialAdsListener {
        void interstitialAdsLoaded();
    }

}
