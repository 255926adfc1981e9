/*
 * Shows the result screen reached after one of the app's network tasks and fills it according to
 * the integer startFrom. The screen is either a failure or summary view built for that value, or,
 * when dismissLoadingIfReady approves, an immediate hand-off of the same extras to
 * SaveResultFullActivity. onCreate finds the views, builds the result view, starts a native ad
 * load unless a branch set skipAd, and picks one promotion banner: smart lock, firewall, or the
 * LionAd banner. Heights measured in posted runnables feed prepareAdAnim, so the result view can
 * scroll an arriving ad into place. A praise icon pops in with a delayed scale animation, and that
 * animation is coordinated with the result view's own animation.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventResultPageClosed;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.utils.DataPlanResultView;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.ResultController;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.SpeedFailedView;
import com.fentedex.netmaster.utils.SpeedTestFailedController;
import com.fentedex.netmaster.utils.SpeedTester;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.share.GooglePlayUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.FontIconView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SaveResultActivity extends SaveResultBaseActivity {

	/**
	 * Views found in initLanguage; every later step assumes that lookup has already run.
	 */
	private View rootView;
	private View contentView;
	/**
	 * Set only by the ad callbacks, to whichever ad layout loaded; startAdAnimation waits until it
	 * is non-null.
	 */
	private View adView;
	private View scrollRoot;
	private View scrollView;
	private View adContainer;
	private ImageView pariseShareView;
	private ViewGroup adViewGroup;
	private SpeedFailedView resultViewFiller;
	private NativeAdLoader2 nativeAdLoader;
	/**
	 * Set by either ad callback. startAdAnimation needs it together with resumed, so the animation
	 * starts on whichever of load or resume comes last.
	 */
	private boolean adLoaded = false;
	/**
	 * Set by the failure, security and acceleration branches of showLoadingDialog, which runs
	 * before onCreate and onResume read it.
	 */
	private boolean skipAd = false;
	/**
	 * Chosen by showLoadingDialog. It stays null for the speed-test and failure paths, which
	 * blocks the ad animation and the head-height adjustment.
	 */
	private ResultController resultView;
	private LinearLayout lionAdLayout;
	/**
	 * Guards the AdManager show begin and show success calls; nothing in this class assigns it.
	 */
	private AdItem lionAd;
	/**
	 * Non-null once the banner has been inflated, which makes initLionAd a no-op on every later
	 * resume.
	 */
	private LinearLayout lionAdContainer;
	private LinearLayout functionAdLayout;//防火墙等功能广告容器
	/**
	 * Once true, initLionAd hides the LionAd banner, so only one promotion appears.
	 */
	private boolean firewallAdShown = false;//是否已经展示防火墙广告

	/**
	 * Makes startAdAnimation run at most once even though both onResume and the ad callbacks call
	 * it.
	 */
	private boolean adAnimStarted = false;
	/**
	 * Filled by adjustScrollHeight after layout and reused by prepareAdAnim to size the scroll
	 * root for the ad.
	 */
	int contentHeight = 0;
	int scrollHeight = 0;
	int resultHeadHeight = 0;
	/**
	 * True from the moment the pop animation is scheduled until it finishes or is cancelled; it
	 * stops startPariseShareAnim from scheduling twice.
	 */
	boolean pariseShareAnimRunning = false;
    /**
     * Grows the icon from its current scale (0 after initPariseShare) to 1.2 about its
     * bottom-right corner over 500 ms, then settles it to 1 over another 500 ms. It does nothing
     * if the flag was cleared before it ran.
     */
    private  Runnable pariseShareRunnable = new Runnable() {
        @Override
        public void run() {
            if (pariseShareAnimRunning) {
                ViewPropertyAnimator viewPropertyAnimator = pariseShareView.animate();
                // Pivots are set from the measured size, so the runnable must run after layout; it
                // is posted after a delay for this reason.
                pariseShareView.setPivotX(pariseShareView.getMeasuredWidth());
            	pariseShareView.setPivotY(pariseShareView.getMeasuredHeight());
                viewPropertyAnimator.scaleX(1.2f).scaleY(1.2f).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						pariseShareView.animate().scaleX(1).scaleY(1).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Leaving the scale at exactly 1 is what keeps
								// startPariseShareAnim from starting again, because that method
								// only acts when scaleX differs from 1.
								pariseShareAnimRunning = false;
								pariseShareView.setScaleX(1);
								pariseShareView.setScaleY(1);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
						// A cancel during the grow phase only clears the flag. The scale stays
						// where it stopped, so a later startPariseShareAnim can retry.
						pariseShareAnimRunning=false;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				}).start();
            }
        }
    };
    /**
     * Read from RatePreferences in initPariseShare; updatePariseShareVisibility depends on it
     * having been set first.
     */
    private boolean shouldShowParise = false;

    public View getAdLayout() {
        return adContainer;
    }

    public ImageView getPariseShareView() {
        return pariseShareView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result);
        StatusBarUtils.translucentStatusBar(this);

        // When the result needs no extra screen, all intent extras are forwarded and this activity
        // finishes before any view lookup, so none of the fields below are initialised on that
        // path.
        if (dismissLoadingIfReady()) {
            Intent intent = new Intent(SaveResultActivity.this, SaveResultFullActivity.class);
            Bundle b = getIntent().getExtras();
            intent.putExtras(b);
            startActivity(intent);
            finish();
            return;
        }

        // Must come before showLoadingDialog, because the init*View methods use resultViewFiller,
        // adViewGroup and shouldShowParise, which are set here.
        initLanguage();

        showLoadingDialog();
        // skipAd is only meaningful here because showLoadingDialog has just run the branch that
        // may set it.
        if (!skipAd) {
            loadNativeAd();
        }

        // The promotions are mutually exclusive. The smart lock ad wins, then the firewall ad;
        // only when neither shows does the LionAd layout stay visible for initLionAd to fill on
        // resume.
        if (!showSmartlockAdIfNeeded()) {
            if (shouldShowFirewallAd(startFrom)) {
                functionAdLayout.setVisibility(View.VISIBLE);
                lionAdLayout.setVisibility(View.GONE);
                showFirewallAd();
            }
            else {
                functionAdLayout.setVisibility(View.VISIBLE);
                lionAdLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            lionAdLayout.setVisibility(View.GONE);
            functionAdLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Despite its name, this method looks up the views, wires the back button, creates the failure
     * filler and schedules the scroll measurement.
     */
    private void initLanguage() {
        rootView = findViewById(R.id.llt_root);
        scrollRoot = findViewById(R.id.ll_scroll_root);
        scrollView = findViewById(R.id.scroll_view);
        pariseShareView = (ImageView) findViewById(R.id.iv_action_praise_share);
        adViewGroup = (ViewGroup) findViewById(R.id.ll_adview);
        contentView = findViewById(R.id.ll_content_view);
        adContainer = findViewById(R.id.ll_ad_container);
        lionAdLayout = (LinearLayout) findViewById(R.id.pc_ad_layout);
        functionAdLayout = (LinearLayout) findViewById(R.id.function_ad_layout);

        ((ActionBar)findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The filler is created here rather than found in the layout; showFailedStatus and the
        // security branch fill it.
        resultViewFiller = new SpeedFailedView(this);
        // Only posts a runnable. The measurement happens after layout, by which time
        // showLoadingDialog has already set resultView.
        adjustScrollHeight();

        initPariseShare();
    }

    /**
     * Logs an analytics event, records an entry in AppFunctionGuide.shownFunctions and builds the
     * result view for each startFrom. Values with no case (such as 7) leave resultView null and
     * the page without a result view.
     */
    private void showLoadingDialog() {
        switch (startFrom) {
            case 2:
                FlurryAgent.logEvent("结果页面--速度测试");
                AppFunctionGuide.shownFunctions.add(-1);
                initSpeedTestView();
                break;
            case 3:
                FlurryAgent.logEvent("结果页面--安全检测");
                AppFunctionGuide.shownFunctions.add(0);
                initSecurityView();
                break;
            case 4:
                FlurryAgent.logEvent("结果页面--WIFI加速");
                AppFunctionGuide.shownFunctions.add(-1);
                initWifiAccelView();
                break;
            case 5:
                FlurryAgent.logEvent("结果页面--综合测试");
                AppFunctionGuide.shownFunctions.add(2);
                initComprehensiveView();
                break;
            case 6:
                FlurryAgent.logEvent("结果页面--数据套餐");
                AppFunctionGuide.shownFunctions.add(-1);
                initDataPlanView();
                break;
            case 8:
                FlurryAgent.logEvent("结果页面--防火墙");
                AppFunctionGuide.shownFunctions.add(1);
                initFirewallView();
                break;
            case 9:
				FlurryAgent.logEvent("结果页面--防火墙_推荐APP");
				AppFunctionGuide.shownFunctions.add(1);
				initFirewallRecommendView();
				break;
        }
    }

    @Override
    public void onBackPressed() {
        // Either of these entry modes sends the user to the main screen first; the activity is
        // finished in every case.
        if (isEnterToolsbar() || isEnterSmartLock()) {
			ActivityLauncher.toMain(this, -1);
		}

		finish();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryAgent.logEvent("结果页面");
        // Skips the refresh when no ad load was started, in which case nativeAdLoader is still
        // null.
        if (!skipAd) {
            if (nativeAdLoader != null)
                nativeAdLoader.refreshAd();
        }

        // Posted so that both animations see measured views after the resume layout pass.
        scrollRoot.post(new Runnable() {
            @Override
            public void run() {
                startAdAnimation();
                startPariseShareAnim();
            }
        });

        // Runs on each resume but only inflates once; see lionAdContainer.
        initLionAd();
        if (lionAd != null)
            AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onAdShowBegin(
                    "RESULT_PAGE", lionAd.id);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed stops startAdAnimation from starting while the activity is in the
        // background.
        resumed = false;

        if (lionAd != null)
            AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onAdShowSuccess(
                    "RESULT_PAGE", lionAd);
    }

    @Override
    protected void onDestroy() {
        // Posted before super.onDestroy so subscribers learn the page closed while this activity
        // still exists.
        EventResultPageClosed emptyEvent = new EventResultPageClosed();
        EventBus.getDefault().post(emptyEvent);
        super.onDestroy();
    }

    /**
     * 是否直接跳转到完整结果页面
     */
    private boolean dismissLoadingIfReady() {
        // Returns true when the result is complete enough to go straight to
        // SaveResultFullActivity; startFrom values 1, 10, 11 and 12 always go.
        boolean dismiss = false;
        if (startFrom == 1
                || startFrom == 11) {
            dismiss = true;
        } else if (startFrom == 2) {
            // For value 2 the switch needs the speed_test_success flag set and a positive
            // http_speed; with the flag but an http_speed of 0 this page shows the failure view.
            long http_speed = getIntent().getLongExtra("http_speed", 0L);
            boolean speedTestFailed = getIntent().getBooleanExtra("speed_test_success", false);
            if (speedTestFailed && http_speed > 0) {
                dismiss = true;
			}
        } else if (startFrom == 3) {
            boolean securityTestFailed = getIntent().getBooleanExtra("security_test_success", false);
            if (securityTestFailed) {
                dismiss = true;
			}
        } else if (startFrom == 4) {
            // Only state 5 is checked. Because the two signal tests together cover every value
            // above 5, this passes for any signal above 5 percent or when the BSSID matches the
            // one stored under KEY_BSSID; for example, a signal of 3 percent on a new BSSID stays
            // on this page.
            if (getIntent().getIntExtra("state", 0) == 5) {
                WifiAdmin wifiAdmin = new WifiAdmin(this);
                WifiInfo currentInfo = wifiAdmin.getConnectionInfo();
                int currentSignal = NumberFormatUtils.levelPercent(currentInfo.getRssi());
                SharedPreferences sp = getSharedPreferences("wifiAcceleration", 0);
                if (currentSignal >= 95
                        || sp.getString("KEY_BSSID", "").equals(
                        currentInfo.getBSSID())
                        || (currentSignal < 95
                            && currentSignal > 5)) {
                    dismiss = true;
				}
            }
        } else if (startFrom == 5) {
            // Any positive http_speed counts as a finished comprehensive test, whatever the other
            // extras say.
            long http_speed = getIntent().getLongExtra("http_speed", 0L);
            if (http_speed > 0) {
                dismiss = true;
			}
        } else if (startFrom == 10 || startFrom == 12) {
            dismiss = true;
        }

        return dismiss;
    }

    private void initSpeedTestView() {
        showSpeedTestFailed();
        // The speed-test path always uses the failure filler, so no result controller is kept.
        resultView = null;
    }

    private void initSecurityView() {
        int security_step = getIntent().getIntExtra("security_step", -1);
        Integer extra = getIntent().getIntExtra("extra", -1);
        // Only step 1 with extra 0 or 1 is a failure. Extra 0 fills type 2 and extra 1 fills type
        // 1; every other combination gets a controller and hides the ad.
        if (security_step == 1 && (extra == 0 || extra == 1)) {
			showFailedStatus();
			if (extra == 0) {
				resultViewFiller.fillView(2, null);
			} else if (extra == 1) {
				resultViewFiller.fillView(1, null);
			}
			resultView = null;
        } else {
			SpeedTestFailedController resultSecurityController = new SpeedTestFailedController(this);
			resultSecurityController.setContentSecurity(security_step);

            resultView = resultSecurityController;

            skipAd = true;
            adViewGroup.setVisibility(View.GONE);
        }
    }

    private void initWifiAccelView() {
        // States 5, 6 and 7 map to accel contents 8, 6 and 7. Any other state leaves resultView
        // null, but the ad is skipped in all cases.
        switch (getIntent().getIntExtra("state", 0)) {
            case 5:
                SpeedTestFailedController resultSignalController = new SpeedTestFailedController(this);
                resultSignalController.setContentAccel(8);

                resultView = resultSignalController;

                break;
            case 6:
                SpeedTestFailedController resultSignalController2 = new SpeedTestFailedController(this);
                resultSignalController2.setContentAccel(6);

                resultView = resultSignalController2;

                break;
            case 7:
                SpeedTestFailedController resultSignalController3 = new SpeedTestFailedController(this);
                resultSignalController3.setContentAccel(7);

                resultView = resultSignalController3;

                break;
        }

        skipAd = true;
        adViewGroup.setVisibility(View.GONE);
    }

    private void initComprehensiveView() {
        showSpeedTestFailed();
    }

    private void initDataPlanView() {
        // screenWidth comes from the base activity; the total defaults to -1 when the extra is
        // missing.
        DataPlanResultView dataPlanResultView = new DataPlanResultView(this, screenWidth);
        dataPlanResultView.setContentDataPlan(getIntent().getLongExtra("data_plan_total_value", -1));

        resultView = dataPlanResultView;

        // The praise icon's visibility is set here and in the firewall-recommend branch only;
        // other branches keep what initPariseShare decided.
        updatePariseShareVisibility();
    }

    private void initFirewallView() {
        // A missing extra is treated as enabled.
        boolean isEnabled = getIntent().getBooleanExtra("nm_vpn_is_enabled", true);
        DataPlanResultView firewallResultView = new DataPlanResultView(this, screenWidth);
		firewallResultView.setContentFirewall(isEnabled);

        resultView = firewallResultView;
    }

	 private void initFirewallRecommendView() {
		 DataPlanResultView firewallResultView = new DataPlanResultView(this, screenWidth);
		 firewallResultView.setContentFirewallRecommend();

		 resultView = firewallResultView;

		 updatePariseShareVisibility();
	 }
    
    /**
     * Switches the page to the failure background and status-bar colour and shows the filler. It
     * also sets skipAd, so no native ad loads on any failure path.
     */
    private void showFailedStatus() {
        rootView.setBackgroundResource(R.drawable.shape_bg_result_failed);
        resultViewFiller.setVisibility(View.VISIBLE);
        StatusBarUtils.setTranslucentStatusBarColor(this, Color.parseColor("#ef8721"));

        skipAd = true;
        adViewGroup.setVisibility(View.GONE);
    }

    /**
     * Picks the failure filler type. Type 3 is used when the connection looks unstable; otherwise
     * type 4 is used when DNS resolved (positive dns_speed), and type 5 when it did not.
     */
    private void showSpeedTestFailed() {
        FlurryAgent.logEvent("结果页面-测速失败");
        SpeedTester.SpeedTestTarget info;
        Serializable objExtra = getIntent().getSerializableExtra("extra");
        if (objExtra instanceof SpeedTester.SpeedTestTarget) {
            info = (SpeedTester.SpeedTestTarget) objExtra;
        } else {
            // A missing or foreign extra becomes a default target with success false and null url
            // and tag, so later code can read its fields without a null check.
            info = null;
        }
        if (info == null) {
            info = new SpeedTester.SpeedTestTarget(false, null, null);
        }

        long dnsSpeed = getIntent().getLongExtra("dns_speed", 0);

        boolean networkUnstable = false;
        // Uses the last sticky connection-type event; with no event posted, networkUnstable stays
        // false.
        EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if (event != null) {
            LogUtils.debug("SaveResultActivity", "event.type:" + event.type
                    + ", info.isMobileOrWifi:" + info.success);
            // A successful target on a non-mobile connection counts as unstable. A failed target
            // counts as unstable on any connection type other than 4096.
            if (info.success) {
                if (!event.isMobile()) {
                    networkUnstable = true;
                }
            } else {
                if (event.type != 4096) {
                    networkUnstable = true;
                }
            }
        }

        // Called before choosing the type so the failure background and skipAd apply to every
        // outcome below.
        showFailedStatus();

        int fillViewType;

        if (networkUnstable) {
            fillViewType = 3;
        } else if (dnsSpeed > 0) {
            LogUtils.debug("SaveResultActivity", "结果页面--速度测试失败-SITE_ERROR:" + info.url);
            String placeCode = LocaleUtils.getCountry2Ways(this, java.util.Locale.getDefault());
            Map<String, String> params = new HashMap<String, String>();
            // The logged site is the url alone when no country code is found, otherwise the url
            // and tag joined by a dash.
            params.put("Speed measuring site", info != null ? (TextUtils.isEmpty(placeCode) ? info.url
                    : (info.url + " - " + info.tag)) : "speedInfo for failure");
            FlurryAgent.logEvent("结果页面--测速站点", params);
            fillViewType = 4;
        } else {
            LogUtils.debug("SaveResultActivity", "结果页面--速度测试失败-ERROR");
            fillViewType = 5;
        }

        resultViewFiller.fillView(fillViewType, info);
    }

    /**
     * Starts at most once, and only after the ad has loaded, the activity is resumed, a result
     * view exists and the ad view was found; the post lets the ad view be measured first.
     */
    public void startAdAnimation() {
        if (adLoaded && resumed && resultView != null
        		&& adView != null && !adAnimStarted) {
        	
        	adAnimStarted = true;
        	
        	adView.post(new Runnable() {
                @Override
                public void run() {
                    prepareAdAnim(resultView.distance);
                    resultView.startAdAnimation();
                }
            });
        }
    }

    /**
     * After layout, grows the scroll root so the content can scroll up to just below the result
     * head. For example, a 1000 px scroll view, a 300 px head and 900 px of content leave h = 700,
     * so the height becomes 1000 + 200 = 1200. With 600 px of content it stays 1000.
     */
    private void adjustScrollHeight() {
        scrollRoot.post(new Runnable() {
            @Override
            public void run() {
                // The head height stays 0 when there is no result view, in which case the whole
                // scroll height is available to the content.
                if (resultView != null) {
                    resultHeadHeight = resultView.getResultHeadHeight();
                }
                contentHeight = contentView.getMeasuredHeight();
                int MeasuredHeight = scrollView.getMeasuredHeight();
                int h = MeasuredHeight - resultHeadHeight;
                if (contentHeight > h) {
                    scrollHeight = MeasuredHeight + (contentHeight - h);
                } else {
                    scrollHeight = MeasuredHeight;
                }
                scrollRoot.getLayoutParams().height = scrollHeight;
                scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
                scrollRoot.invalidate();
            }
        });
    }

    /**
     * Extends the scroll root by however much the ad plus content would overflow after scrolling
     * by distance. With scrollHeight 1200, head 300, content 900, ad 400 and distance 100: i = 400
     * + 900 - (900 + 100) = 300, so the height becomes 1500. A zero or negative overflow leaves it
     * unchanged.
     */
    public void prepareAdAnim(int distance) {
        int adHeight = 0;
        if (adView != null) {
            adHeight = adView.getMeasuredHeight();
        }
        int h = scrollHeight - resultHeadHeight;
        int i = adHeight + contentHeight - (h + distance);
        if (i > 0) {
            scrollRoot.getLayoutParams().height = scrollHeight + i;
            scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
            scrollRoot.invalidate();
        }
    }

    /**
     * All loader fields must be set before initAd, which is called last.
     */
    private void loadNativeAd() {
        nativeAdLoader = new NativeAdLoader2();
        nativeAdLoader.activity = this;
        nativeAdLoader.showBigImage = true;
        nativeAdLoader.showSocialLink = true;
        AdIdConfig.setAdId(nativeAdLoader, "RESULT");

        nativeAdLoader.fbAdLayoutId = R.layout.facebook_result_native_ads;
        nativeAdLoader.contentAdLayoutId = R.layout.admob_result_native_ads_content;
        nativeAdLoader.installAdLayoutId = R.layout.admob_result_native_ads_install;
        // The dp14 margin is doubled to cover both sides of the ad card.
        nativeAdLoader.horizontalPadding = getResources().getDimensionPixelSize(R.dimen.dp14) * 2;
        nativeAdLoader.rootView = findViewById(android.R.id.content);
        nativeAdLoader.flashEnabled = true;

        nativeAdLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
                LogUtils.error("SaveResultActivity", "onAdmobLoaded");

                adLoaded = true;
                if (!isFinishing()) {
                    // Each network inflates into a different container id, and adView must point
                    // at the one that was filled so its height can be measured.
                    adView = findViewById(R.id.layout_admob);
                    startAdAnimation();
                }
            }

            @Override
            public void onAdmobFailed(int error) {
                LogUtils.error("SaveResultActivity", "onAdmobFailed = " + error);
            }

            @Override
            public void onAdmobOpened() {
                super.onAdmobOpened();
            }

            @Override
            public void onFbLoaded() {
                LogUtils.error("SaveResultActivity", "onFbLoaded");

                adLoaded = true;
                if (!isFinishing()) {
                    adView = findViewById(R.id.nativeAdContainer);
                    startAdAnimation();
                }
                // Loads and clicks are logged under a per-entry event for startFrom values 1 and 4
                // to 8 only; other values log nothing here.
                if (startFrom == 6) {
					FlurryAgent.logEvent("套餐结束页面--FB加载");
				} else if (startFrom == 8) {
					FlurryAgent.logEvent("防火墙结束页面--FB加载");
				}
				else if(startFrom == 7){
					FlurryAgent.logEvent("优化消息结束页面--FB加载");
				}else if(startFrom == 4){
					FlurryAgent.logEvent("信号结束页面--FB加载");
				}else if(startFrom == 1){
					FlurryAgent.logEvent("优化结束页面--FB加载");
				}else if(startFrom == 5){
					FlurryAgent.logEvent("综合结束页面--FB加载");
				}
            }
            
            @Override
            public void onFbClicked() {
            	fbAdLog();
            	if (startFrom == 6) {
					FlurryAgent.logEvent("套餐结束页面--FB点击");
				} else if (startFrom == 8) {
					FlurryAgent.logEvent("防火墙结束页面--FB点击");
				}
				else if(startFrom == 7){
					FlurryAgent.logEvent("优化消息结束页面--FB点击");
				}else if(startFrom == 4){
					FlurryAgent.logEvent("信号结束页面--FB点击");
				}else if(startFrom == 1){
					FlurryAgent.logEvent("优化结束页面--FB点击");
				}else if(startFrom == 5){
					FlurryAgent.logEvent("综合结束页面--FB点击");
				}
            }

            @Override
            public void onFbFailed(int error) {
                LogUtils.error("SaveResultActivity", "onFbFailed = " + error);
            }
        });

        nativeAdLoader.initAd();
    }

    public void initLionAd() {
        // Checked on every resume. A lost connection or a shown firewall ad hides the banner even
        // after it was inflated.
        if (!NetworkUtils.isNetworkAvailable(this) || isFinishing() || firewallAdShown) {
            lionAdLayout.setVisibility(View.GONE);
            return;
        }
        
        if (lionAdContainer != null) {
            return;
        }

        // Visibility here reflects the onCreate decision; a layout hidden there is never filled.
        if(lionAdLayout.getVisibility() == View.VISIBLE) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a root attaches the banner to lionAdLayout and returns that root, so
			// lionAdContainer is lionAdLayout itself.
			lionAdContainer = (LinearLayout) inflater.inflate(R.layout
					.fentedex_banner_ad, lionAdLayout);
			
			// When nothing can be inflated into the container, the whole layout is hidden rather
			// than left empty.
			if(!LionAdUtils.inflateLionFamilyAdView(this, lionAdContainer, new LionAdUtils.LionFamilyClickListener() {
				@Override
				public void lionFamilyClick() {
					// A click on the banner leaves the page through the same path as the back
					// button.
					onBackPressed();
				}
			})) {
				lionAdLayout.setVisibility(View.GONE);
			}
        } else {
            lionAdLayout.setVisibility(View.GONE);
        }
    }

    public void onPowerClean(View v) {
        // Launches the app when it is installed. Because getLaunchIntentForPackage can return
        // null, the catch also covers a package without a launcher activity, which is only
        // printed.
        if (NumberFormatUtils.isAppInstalled(this, "com.fentedex.powerclean")) {
            PackageManager packageManager = getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.fentedex.powerclean");
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=com.fentedex.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Dsave_result");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The store link is pinned to the Play Store app when that app is present. When no
                // activity can handle the market link, the same details are opened as a web link,
                // and any error there is ignored.
                if (NumberFormatUtils.isAppInstalled(this, "com.android.vending")) {
                    goToMarket.setPackage("com.android.vending");
                }
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e3) {
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.fentedex.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Dsave_result");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        }
    }

    private void showFirewallAd() {
        if (isFinishing())
            return;
        FlurryAgent.logEvent("结果页-展示防火墙AD");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the banner to functionAdLayout, which is why the later lookups search that
        // layout.
        LinearLayout firewallAdContainer = (LinearLayout) inflater.inflate(R.layout
                .firewall_banner_ad, functionAdLayout);
        functionAdLayout.findViewById(R.id.ll_firewall_banner_ad).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickFirewallOpen();
                    }
                });
        TextView description = (TextView) functionAdLayout.findViewById(R.id.firewall_ad_description);
        description.setText(getString(R.string.save_result_ad_firewall_des) + getString(R.string.firewall_ad_show_des));

        initFirewallFunc();

        // Set last, so a finishing activity never marks the ad as shown; initLionAd reads this
        // flag on resume.
        firewallAdShown = true;
    }

    @Override
    protected void changeFirewallAdEnable() {
        // The null check covers pages where the firewall banner was never inflated.
        final View adLayout = functionAdLayout.findViewById(R.id.ll_firewall_banner_ad);
        if (adLayout != null) {
            adLayout.setEnabled(false);
            adLayout.setClickable(false);

            final FontIconView iconView = (FontIconView) adLayout.findViewById(R.id.font_icon_img);
            final View descriptionView = adLayout.findViewById(R.id.firewall_ad_description);
            descriptionView.setVisibility(View.INVISIBLE);

            rotateYAnimation(iconView);
            // The 350 ms delay gives rotateYAnimation time to turn the icon before the success
            // colour and title replace the description.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iconView.setBackgroundResource(R.drawable.shape_firewall_green_circle);
                    descriptionView.setVisibility(View.GONE);
                    TextView titleView = (TextView) adLayout.findViewById(R.id.firewall_ad_title);
                    titleView.setText(R.string.save_result_ad_firewall_open_success_des);
                }
            }, 350);
        }
    }

    /**
     * 是否展示防火墙广告
     */
    private boolean shouldShowFirewallAd(int startFrom) {
        FirewallPolicyManager firewallPolicyManager = FirewallPolicyManager.getInstance(SaveResultActivity.this);
        // True only when the VPN was not accessed today, the device supports it, and startFrom is
        // 1 to 5.
        return !firewallPolicyManager.isAccessVpnToday() && firewallPolicyManager.isSuppertNMVPN()
                && (startFrom == 3
                || startFrom == 4
                || startFrom == 5
                || startFrom == 1
                || startFrom == 2);
    }

    View smartlockView;

    /**
     * 判断是否已经开启智能锁功能，如果没有开启则显示智能锁推荐广告
     */
    private boolean showSmartlockAdIfNeeded() {
        boolean isShow = false;
        if (!SmartLockUtils.isSmartlockOpen(this)) {
            isShow = true;
            FlurryAgent.logEvent("结果页-展示快充AD");

            ViewStub smartlockAdStub = (ViewStub) findViewById(R.id.vstub_smartlock);
            smartlockView = smartlockAdStub.inflate();

            final FontIconView iconView = (FontIconView) smartlockView.findViewById(R.id.font_icon_img);
            iconView.setText(R.string.icon_firewall_add_app);
            final TextView titleView = (TextView) smartlockView.findViewById(R.id.firewall_ad_title);
            final TextView descriptionView = (TextView) smartlockView.findViewById(R.id.firewall_ad_description);
            titleView.setText(R.string.setting_smartlock_name);
            descriptionView.setText(R.string.setting_smartlock_des);

            smartlockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("结果页-点击快充AD");

                    // Disabled first so repeated taps cannot save the setting or start the
                    // animation again.
                    smartlockView.setEnabled(false);
                    smartlockView.setClickable(false);

                    SmartLockUtils.setSmartlockOpen(SaveResultActivity.this, true);

                    descriptionView.setText("");
                    rotateYAnimation(iconView);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iconView.setBackgroundResource(R.drawable.shape_firewall_green_circle);
                            descriptionView.setText(R.string.setting_smartlock_open_success);
                        }
                    }, 350);
                }
            });
        }
        return isShow;
    }

    /**
     * Skipped when the icon is gone. It schedules only while the icon is not at full scale and no
     * pop is pending, and defers to the result view's animation when that is running.
     */
    public void startPariseShareAnim() {
    	if (pariseShareView.getVisibility() == View.GONE) {
			return;
		}
        LogUtils.error("SaveResult", "try startPariseShareAnim");
        if (pariseShareView.getScaleX() != 1 && !pariseShareAnimRunning) {
            boolean isAnimRunning = resultView != null ? resultView.isAnimRunning() : false;
            if(isAnimRunning) {
                LogUtils.error("SaveResult", "startPariseShareAnim fail, cause ad is running");
            }
            else {
                LogUtils.error("SaveResult", "startPariseShareAnim");
                pariseShareAnimRunning = true;
                handler.removeCallbacks(pariseShareRunnable);
                // Any earlier pending pop is removed so only one is queued; comprehensive results
                // wait 3000 ms and others 1500 ms.
                handler.postDelayed(pariseShareRunnable, startFrom == 5 ? 3000 : 1500);
            }
        }
    }

    /**
     * A cancel in the grow phase resets the icon to 0 so a later start can retry. A cancel past
     * full size snaps it to 1, which stops further starts; at exactly 1 nothing is changed.
     */
    public void cancelPariseShareAnim() {
        if (pariseShareView.getScaleX() < 1 && pariseShareAnimRunning) {
            pariseShareAnimRunning = false;
            handler.removeCallbacks(pariseShareRunnable);
            pariseShareView.animate().cancel();
            pariseShareView.setScaleX(0);
            pariseShareView.setScaleY(0);
        } else if (pariseShareView.getScaleX() > 1 && pariseShareAnimRunning) {
            pariseShareAnimRunning = false;
            handler.removeCallbacks(pariseShareRunnable);
            pariseShareView.animate().cancel();
            pariseShareView.setScaleX(1);
            pariseShareView.setScaleY(1);
        }
    }

    private void initPariseShare() {
        // Comprehensive results drop the bottom margin; this cast assumes the icon sits in a
        // RelativeLayout.
        if (startFrom == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pariseShareView.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }
        // Starting at scale 0 keeps the icon invisible until the pop animation grows it.
        pariseShareView.setScaleX(0);
        pariseShareView.setScaleY(0);
        shouldShowParise = RatePreferences.getIsAgreeShowDialog(this);
        if (shouldShowParise) {
            pariseShareView.setImageResource(R.drawable.icon_parise);
            pariseShareView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String myPackageName = getApplicationContext().getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, GooglePlayUtils
                                .getGooglePlay(myPackageName));
                        // Targets the Play Store activity by class; if that fails, a plain view
                        // intent lets the system pick a handler.
                        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                        startActivity(intent);
                        System.gc();
                    } catch (Exception e) {
                        String myPackageName = getApplicationContext().getPackageName();
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, GooglePlayUtils.getGooglePlay(myPackageName));
                        startActivity(intent1);
                    }
                    markDialog(SaveResultActivity.this);
                    // After a click the preference is cleared, so later result pages hide the
                    // icon.
                    RatePreferences.setAgreeShowDialog(SaveResultActivity.this, false);
                }
            });
        } else {
            pariseShareView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the flag read in initPariseShare, so it must run after initLanguage.
     */
    private void updatePariseShareVisibility() {
        if (shouldShowParise) {
            pariseShareView.setVisibility(View.VISIBLE);
        } else {
            pariseShareView.setVisibility(View.GONE);
        }
    }
}
