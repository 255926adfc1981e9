/*
 * Splash controller that shows a native ad: enable inflates the ad layout once and starts loading
 * through NativeAdLoader2. Either load callback cancels toMainRunnable and, unless the activity is
 * showing its rotate animation, starts a background countdown. The countdown posts skip-button
 * text to the main thread and then reports onAdShowEnd. A click or open cancels the pending move
 * and sets adClicked, so the countdown no longer reports its end. toNormalMain waits 4.5 s and
 * moves on only if both ad containers are still GONE; destroyed stops all of these paths.
 */
package com.fentedex.netmaster.splash;

import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SplashActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashAdController extends SplashAdBase {
    private View splashAdView;
    private NativeAdLoader2 adLoader;
    private View nativeAdContainer;
    private View admobAdContainer;
    private TextView skipText;
    private boolean adClicked;
    /**
     * volatile because the countdown thread reads it.
     */
    private volatile boolean destroyed;
    /**
     * A new pool is made each time the countdown starts; onDestroy shuts it down so the sleeping
     * thread is interrupted.
     */
    private ExecutorService threadPool;

    public SplashAdController(SplashActivity activity) {
        super(activity);
    }

    @Override
    public void toNormalMain() {
        if (handler != null) {
            // Posts its own Runnable rather than toMainRunnable, so
            // removeCallbacks(toMainRunnable) does not cancel it; the destroyed check inside is
            // what stops it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null && !destroyed) {
                        if (nativeAdContainer != null && nativeAdContainer.getVisibility() == View.GONE
                                && admobAdContainer != null && admobAdContainer.getVisibility() == View.GONE) {
                            callback.toMian();
                        }
                    }
                }
            }, 4500);
        }
    }

    /**
     * Does nothing after the first call, so ads are requested only once per controller.
     */
    public void enable() {
        if (splashAdView == null) {
            splashAdView = ((ViewStub) activity.findViewById(R.id.vstub_splash_ads)).inflate();
            skipText = (TextView) splashAdView.findViewById(R.id.tv_skip_text);
            skipText.setOnClickListener(activity);
            nativeAdContainer = splashAdView.findViewById(R.id.nativeAdContainer);
            admobAdContainer = splashAdView.findViewById(R.id.layout_admob);
            loadAds();
        }
    }

    /**
     * Needs enable to have run, because skipText is set there; the time string is parsed as HTML.
     */
    public void updateTime(String time) {
        skipText.setVisibility(View.VISIBLE);
        skipText.setText(Html.fromHtml(time));
    }

    private void loadAds() {
        adLoader = new NativeAdLoader2();
        adLoader.setOnlyViewClickable(false);
        adLoader.activity = activity;
        adLoader.showBigImage = true;
        adLoader.adChoicesBottomMargin = DisplayUtils.dp2Px(6);
        /************* Ad Config **************/
        AdIdConfig.setAdId(adLoader, "SPLASH");
        adLoader.fbAdLayoutId = R.layout.facebook_native_full_ads;
        adLoader.contentAdLayoutId = R.layout.admob_native_ads_full_content;
        adLoader.installAdLayoutId = R.layout.admob_native_ads_full_install;
        adLoader.rootView = activity.findViewById(android.R.id.content);
        adLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onFbLoaded() {
                SettingManager.getSettingInstance(activity).setLong("show_splash_time_flag", System.currentTimeMillis());

                adLoaded = true;

                if (handler != null) {
                    handler.removeCallbacks(toMainRunnable);
                }

                // While the activity shows its rotate animation, the countdown is not started
                // here.
                if (!activity.showRotateAnimation) {
                    startUpdateProgress();
                }
                LogUtils.debug("enlogs", "SplashActivity onFbLoaded.");
            }

            @Override
            public void onFbFailed(int errorCode) {
            }

            @Override
            public void onFbClicked() {
                if (handler != null) {
                    handler.removeCallbacks(toMainRunnable);
                }

                if (callback != null) {
                    callback.adsClick();
                }

                // Keeps the countdown from reporting onAdShowEnd.
                adClicked = true;
            }

            @Override
            public void onAdmobLoaded() {
                adLoaded = true;
                SettingManager.getSettingInstance(activity).setLong("show_splash_time_flag", System.currentTimeMillis());

                if (handler != null) {
                    handler.removeCallbacks(toMainRunnable);
                }

                if (!activity.showRotateAnimation) {
                    startUpdateProgress();
                }

            }

            @Override
            public void onAdmobFailed(int errorCode) {

            }

            @Override
            public void onAdmobOpened() {
                if (handler != null) {
                    handler.removeCallbacks(toMainRunnable);
                }

                if (callback != null) {
                    callback.adsClick();
                }

                adClicked = true;
            }
        });
        adLoader.initAd();
        adLoader.refreshAd();
    }


    public void startUpdateProgress() {
        if (splashAdView != null) {
            Runnable updateProgress = new Runnable() {
                public void run() {
                    try {
                        // Timeline: wait 3000 ms, then post "3", "2", "1" and "0" one second apart
                        // (at 3, 4, 5 and 6 s), then call onAdShowEnd at 7 s. That last call runs
                        // on this background thread, not through the handler.
                        Thread.sleep(4000L * 3 / 4);
                        for (int i = 3; i >= 0; i--) {
                            final int secondsLeft = i;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!destroyed) {
                                        callback.updateTime(String.format(activity.getString(R.string.skip), "" + secondsLeft));
                                    }
                                }
                            });
                            Thread.sleep(4000L / 4);

                        }
                        if (!adClicked && !destroyed){
                            callback.onAdShowEnd();
                        }
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts the sleep, which ends the countdown here without
                        // reporting the end.
                        e.printStackTrace();
                    }
                }
            };
            threadPool = Executors.newCachedThreadPool();
            threadPool.execute(updateProgress);

        }
    }

    public void onDestroy() {
        // Cancels toMainRunnable and stops the countdown thread and the delayed check from
        // toNormalMain.
        destroyed = true;
        if (handler != null) {
            handler.removeCallbacks(toMainRunnable);
        }
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
    }
}
