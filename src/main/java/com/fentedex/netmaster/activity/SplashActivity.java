/*
 * Runs the launch screen: it decides whether to show a splash ad and whether to play an intro
 * animation, then navigates to the what's-new, main or network-speed screen and finishes. adLoader
 * is either the ad or the no-ad controller and reports back through SplashCallback. toMian and
 * onAdShowEnd lead to goNextPage or startMain, and adsClick sets adClicked so that the next
 * onResume continues navigation. Without the intro, onStart tells the loader to proceed. With the
 * intro, its chain of animations (icon flip, title slide, description slide) ends by either
 * revealing a loaded ad or moving on.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.splash.SplashAdBase;
import com.fentedex.netmaster.splash.SplashAdBase.SplashCallback;
import com.fentedex.netmaster.splash.SplashAdController;
import com.fentedex.netmaster.splash.SplashNoAdController;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.FlipAnimation;
import com.fentedex.netmaster.view.SizeChangeLinearLayout;

public class SplashActivity extends BaseActivity implements OnClickListener, SplashCallback {

    /**
     * Set only in initSplashMode; it picks whether onStart or the end of the intro animation
     * drives navigation.
     */
    public boolean showRotateAnimation;
    private View rotateLayout;
    /**
     * True from an ad click until the next onResume, which then continues navigation and resets
     * it; while it is set, onStart skips toNormalMain.
     */
    private boolean adClicked;
    private boolean showSplashAd;
    private boolean showWhatsNew;
    private SplashAdBase adLoader;
    private LocaleUtils languageManager2;
    private View iconView;
    private View titleView;
    private View describeView;
    private SizeChangeLinearLayout titleLayout;
    private SizeChangeLinearLayout describeLayout;

    /**
     * Sends the base stats at most once per instance, even if onResume runs several times on a day
     * that has not been recorded yet.
     */
    private boolean usageSent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLanguage();

        setContentView(R.layout.activity_splash);
        // Order matters: initViews() finds the views, initSplashMode() sets showRotateAnimation
        // and creates adLoader, and initRotateAnimation() reads that flag.
        initViews();
        initSplashMode();
        initRotateAnimation();
        registerEvent(false);

        // Stores launch_number as the constant 1 on every creation rather than counting launches.
        ApplicationEx.getInstance().getGlobalSettingPreference().edit().putLong("launch_number", 1L).commit();

    }

    private void initViews() {
        rotateLayout = findViewById(R.id.rotate_animation_layout);
        iconView = findViewById(R.id.nm_icon);
        titleView = findViewById(R.id.nm_title);
        titleLayout = (SizeChangeLinearLayout) findViewById(R.id.nm_title_layout);
        describeView = findViewById(R.id.nm_describe);
        describeLayout = (SizeChangeLinearLayout) findViewById(R.id.nm_describe_layout);
    }

    private void initRotateAnimation() {

        describeLayout.setOnsizeChangeListener(new SizeChangeLinearLayout.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float w, float h) {
                // Parks the description at its layout's bottom edge, the position showDescribe()
                // animates from.
                describeView.setY(h);
            }
        });

        titleLayout.setOnsizeChangeListener(new SizeChangeLinearLayout.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float w, float h) {
                // Parks the title at its layout's bottom edge, the position showTitle() animates
                // from.
                titleView.setY(h);
            }
        });

        // The intro path records the show time, so that in the once-a-day mode of initSplashMode
        // the intro is skipped for the rest of today; the flip starts 800 ms later.
        if (showRotateAnimation) {
            StatusBarUtils.translucentStatusBar(this);
            rotateLayout.setVisibility(View.VISIBLE);

            rotateLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flipIcon();
                }
            }, 800);

            SettingManager.getSettingInstance(this).setLong("rotate_animation_show_time", System.currentTimeMillis());

            FlurryAgent.logEvent("Splash--显示转圈动画");
        } else {
            StatusBarUtils.translucentStatusBar(this, false, getResources().getColor(R.color.status_bar_color));
            rotateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * First link of the intro chain: a 1.5 s flip of the icon whose end starts showTitle, which in
     * turn starts showDescribe.
     */
    private void flipIcon() {
        FlipAnimation flipAnimation = new FlipAnimation();
        flipAnimation.setDuration(1500);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showTitle();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iconView.startAnimation(flipAnimation);
    }

    /**
     * The ValueAnimator is used only as a per-frame tick, with a placeholder object value and an
     * evaluator whose return is ignored. The evaluator moves the title itself: with a measured
     * height of 60, fraction 0 gives y 60 (at the bottom edge), 0.5 gives 30 and 1 gives 0. It
     * starts after 300 ms.
     */
    private void showTitle() {
        final ValueAnimator va = new ValueAnimator();
        va.setDuration(700);
        va.setObjectValues("");
        va.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                titleView.setY(titleLayout.getMeasuredHeight() * (1 - fraction));
                return null;
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showDescribe();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.setStartDelay(300);
        va.start();
    }

    /**
     * Slides the description up the same way with no start delay, then decides what follows the
     * intro.
     */
    private void showDescribe() {
        final ValueAnimator va = new ValueAnimator();
        va.setDuration(700);
        va.setObjectValues("");
        va.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                describeView.setY(describeLayout.getMeasuredHeight() * (1 - fraction));
                return null;
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the ad loaded during the intro, its countdown starts and the intro layout
                // shrinks away to reveal it; otherwise navigation continues. Either way the
                // rotate-animation flag is cleared.
                if (adLoader.adLoaded) {
                    adLoader.startUpdateProgress();
                    hideRotateLayout();
                } else {
                    toMian();
                }
                SettingManager.getSettingInstance(SplashActivity.this).setBoolean("key_is_splash_rotate_animation", false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * Scales the intro layout from 1 down to 0 over one second, then removes it from layout so it
     * no longer covers the ad.
     */
    private void hideRotateLayout() {
        final ValueAnimator va = new ValueAnimator();
        va.setDuration(1000);
        va.setObjectValues("");
        va.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                rotateLayout.setScaleX(1 - fraction);
                rotateLayout.setScaleY(1 - fraction);
                return null;
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                 rotateLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.start();
    }

    private void initSplashMode() {
        showSplashAd = SmartLockUtils.isShowSplashAds(this);
        showWhatsNew = SmartLockUtils.isShowWhatsNew(this);
        // Setting 0 never shows the intro, 2 (the default) shows it only when the last recorded
        // show time is not today, and any other value always shows it.
        int rotateAnimationOpen = SettingManager.getSettingInstance(this).getInt("rotate_animation_open", 2);

        if (rotateAnimationOpen == 0) {
            showRotateAnimation = false;
        } else if (rotateAnimationOpen == 2) {
            showRotateAnimation = !NumberFormatUtils.isToday(SettingManager.getSettingInstance(this).getLong("rotate_animation_show_time", 0L));
        } else {
            showRotateAnimation = true;
        }

        if (showSplashAd) {
            // In ad mode the status bar is tinted opaque light grey; otherwise it uses the app's
            // status bar colour.
            StatusBarUtils.translucentStatusBar(this, false, 0xFFCCCCCC);
            adLoader = new SplashAdController(this);
        } else {
            StatusBarUtils.translucentStatusBar(this, false, getResources().getColor(R.color.status_bar_color));
            adLoader = new SplashNoAdController(this);
        }
        adLoader.enable();
        adLoader.setCallBack(this);
    }

    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this);
        super.onStart();

        // Skipped right after an ad click, because onResume continues navigation in that case.
        if (!adClicked && adLoader != null) {
            // With the intro running, navigation is driven from the end of showDescribe()
            // instead.
            if (!showRotateAnimation) {
                adLoader.toNormalMain();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryAgent.logEvent("Splash--显示");

        // Returning from an ad that was clicked continues straight to the next page.
        if (adClicked) {
            goNextPage();
        }

        adClicked = false;

        String jumpFlag = getIntent().getStringExtra("NOTIFICATION_FLAG");
        if (jumpFlag != null && jumpFlag.equals("click_toolbar_logo")) {
            FlurryAgent.logEvent("通知栏--点击LOGO");
            // The flag is blanked after logging, so a later resume of the same intent does not log
            // the logo click again.
            getIntent().putExtra("NOTIFICATION_FLAG", "");
        }

        // When used_day_base differs from today's day of year (GMT+8), the base stats are sent on
        // a background thread so the UI thread is not blocked.
        if (((ApplicationEx) getApplication()).getGlobalSettingPreference().getInt("used_day_base", 0) != NumberFormatUtils.getTodayDayInYearGMT8()) {
                if (!usageSent) {
                    usageSent = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            StatsReporter.sendBaseData(SplashActivity.this);
                        }
                    }).start();
                }
            }



    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent();
        if (adLoader != null) {
            adLoader.onDestroy();
        }
    }

    /**
     * A JumpTag of networkProtect opens the network-speed screen; any other intent goes through
     * startMain.
     */
    private void goNextPage() {
        FlurryAgent.logEvent("Splash--GoNextPage");

        if (("networkProtect").equals(getIntent().getStringExtra("JumpTag"))) {
            startActivity(ActivityLauncher.getNetworkSpeedIntent(this, true));
            finish();
        } else {
            startMain();
        }
    }

    public void startMain() {

        // Once finish() has run, isFinishing is true, so a second call from another callback does
        // nothing and navigation happens at most once.
        if (!isFinishing()) {

            boolean fromFunctionPage = getIntent().getBooleanExtra("fromFunctionPage", false);
            // Opened from a function page, the splash just closes and returns there instead of
            // starting a new screen.
            if (fromFunctionPage) {
                finish();
            } else {
                if (showWhatsNew) {
                    ActivityLauncher.toWhatsNewActivity(this);
                } else {
                    Intent intent = ActivityLauncher.getMainIntent(this, -1, false);
                    View viewById = findViewById(R.id.big_layout);
                    // The height of big_layout is passed on to the main screen only when that view
                    // is in the layout.
                    if (viewById != null) {
                        intent.putExtra("height", viewById.getHeight());
                    }
                    startActivity(intent);
                }
            }

            finish();

        }

    }

    @Override
    public void onAdShowEnd() {
        startMain();
    }

    private void initLanguage() {
        LocaleUtils.init(getApplicationContext());
        languageManager2 = LocaleUtils.get();

        if (languageManager2 != null)
            languageManager2.refreshLanguage();
    }

    @Override
    public void toMian() {
        goNextPage();
    }

    @Override
    public void adsClick() {
        adClicked = true;
    }

    @Override
    public void updateTime(String str) {
        adLoader.updateTime(str);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) and the search key are consumed, so the splash
        // cannot be left with them; repeated back events and other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 || keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        toMian();
    }

    /**
     * A home-click event destroys the loader before navigating, so no ad keeps running behind the
     * next screen.
     */
    public void onEventMainThread(EventOnHomeClick event) {
        if (adLoader != null) {
            adLoader.onDestroy();
        }
        toMian();
    }
}
