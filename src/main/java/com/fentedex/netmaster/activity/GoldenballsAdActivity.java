/*
 * Plays a dandelion animation while a native ad loads into a container parked off-screen, then
 * slides the ad into view once either ad network reports a load. onCreate measures the screen,
 * lays the container out one screen width to the left, and builds and starts a NativeAdLoader2.
 * onResume asks the loader to refresh. Both load callbacks wait 1500 ms, then animate the
 * container and stop the dandelions. Failures do nothing, so the ad stays hidden until a tap on
 * the root layout or the ad's close button finishes the activity.
 */
package com.fentedex.netmaster.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.FlyDandelionView;

public class GoldenballsAdActivity extends Activity implements View.OnClickListener {
    private FlyDandelionView dandelionView;
    private LinearLayout adContainer;
    private RelativeLayout rootLayout;
    private ApplicationEx app;
    private NativeAdLoader2 adManager;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_goldenballs_ad);
        StatusBarUtils.translucentStatusBar(this, true);
        initView();
        initData();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adManager already exists here because onCreate, which creates it through
        // layoutAdContainer, completes before onResume.
        adManager.refreshAd();
    }

    public void initView() {
        dandelionView = (FlyDandelionView) findViewById(R.id.fly_dandelion);
        adContainer = (LinearLayout) findViewById(R.id.facebook_egg_ad);
        rootLayout = (RelativeLayout) findViewById(R.id.facebook_root);
    }

    public void initData() {
        app = (ApplicationEx) getApplication();
        measureScreen();
        layoutAdContainer();
        dandelionView.startAnimation();
    }

    public void listener() {
        rootLayout.setOnClickListener(this);
    }

    /**
     * Sizes the container to the screen width minus 16 dp and shifts it a full screen width left.
     * Example: on a 1080 px screen the left margin is −1080, so it starts fully off-screen, and
     * translating it by 1080 px plus 8 dp later leaves it 8 dp from the left edge.
     */
    private void layoutAdContainer() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
        param.width = screenWidth - DisplayUtils.dp2Px(16);
        param.leftMargin = -screenWidth;
        param.rightMargin = screenWidth;
        adContainer.setLayoutParams(param);
        // The ad is requested only after the container is laid out, so the loader fills a view
        // that is already off-screen.
        loadAd();
    }

    private int getCloseButtonSize() {
        // A stored size of 0 is taken as unset and replaced by 28 dp.
        int s = app.getAdCloseSize();
        return s == 0 ? 28 : s;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_root:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the animation before the superclass tears the activity down.
        dandelionView.stopAnimation(true);
        super.onDestroy();
    }

    private void measureScreen() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

    private void animateAdContainer() {
        int offset;
        // Right-to-left layouts move by the screen width minus 8 dp instead of plus 8 dp.
        if (LocaleUtils.isLayoutReverse(this)) {
            offset = screenWidth - DisplayUtils.dp2Px(8);
        } else {
            offset = screenWidth + DisplayUtils.dp2Px(8);
        }
        // Animates translationX from 0 to the offset over 1000 ms, sliding the container in from
        // its off-screen start.
        ObjectAnimator oa = ObjectAnimator.ofFloat(adContainer, "translationX", 0f, offset);
        oa.setDuration(1000);
        oa.start();
    }

    private void loadAd() {
        // The loader is set up field by field, with layouts, close button size, root view and
        // callback all assigned before initAd starts loading.
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = true;
        adManager.showCloseButton = true;
        AdIdConfig.setAdId(adManager, "COLORFUL_EGG");
        adManager.fbAdLayoutId = R.layout.facebook_goldenballs_native_ads;
        adManager.contentAdLayoutId = R.layout.admob_goldenballs_native_ads_content;
        adManager.installAdLayoutId = R.layout.admob_goldenballs_native_ads_install;
        adManager.closeButtonDp = getCloseButtonSize();
        adManager.rootView = findViewById(android.R.id.content);
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
                // The 1500 ms delay leaves the dandelions running for a moment after the ad is
                // ready, then slides it in.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateAdContainer();
                        dandelionView.stopAnimation(false);
                    }
                }, 1500);
            }

            @Override
            public void onAdmobFailed(int errorCode) {

            }

            @Override
            public void onFbLoaded() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateAdContainer();
                        dandelionView.stopAnimation(false);
                    }
                }, 1500);
            }

            @Override
            public void onFbFailed(int errorCode) {

            }

            @Override
            public void onClosedClick() {
                finish();
            }
        });
        adManager.initAd();
    }
}
