/*
 * Shows the result screen after one of the app's functions finishes: a head area driven by a
 * ResultController, chosen from startFrom and intent extras, followed by either a full-height
 * native ad or a list of result cards whose first row is a smaller card-style ad. onCreate must
 * run initAd before initByStartFrom, because a shown interstitial clears enableAnim, which the
 * controllers read in their constructors; only after both does it register this activity as the
 * controller's listener. From onResume the screen races the ad against a timeout. A loaded full ad
 * slides in via startAdAnimation, while a timeout, an ad click or a shown interstitial switches
 * the single NativeAdLoader2 to the card layout and slides the cards in via runInsideCardsAnim.
 * Both layouts share scrollRoot, whose height is recomputed from headHeight, containerHeight and
 * the controller's distance, and the adAnimRunning and cardsAnimRunning flags keep the slide
 * animations from overlapping.
 */
package com.fentedex.netmaster.activity;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.SaveResultCardAdapter;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.InterstitialAdsManager;
import com.fentedex.netmaster.beans.ResultCard;
import com.fentedex.netmaster.dialog.FirewallAccessDialog;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.eventbus.message.EmptyEventQ;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.manager.ResultCardManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.ResultController;
import com.fentedex.netmaster.utils.BoostResultController;
import com.fentedex.netmaster.utils.FirewallResultController;
import com.fentedex.netmaster.utils.SpeedSuccessView;
import com.fentedex.netmaster.utils.WifiAccelerationUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.List;

public class SaveResultFullActivity extends SaveResultBaseActivity implements ResultController.SaveResultListener {
    /**
     * Completion hook for this activity's own slide animations; hideAdInside and
     * runInsideCardsAnim invoke it on the frame where the animation fraction reaches 1.
     */
    public interface AnimEndCallback {
        public void onCustomAnimEnd();
    }

    /**
     * Its layout height is rewritten by updateLayoutSizes, applyContainerHeight and
     * refreshCardsHeight to fit whichever of ad or cards is currently shown.
     */
    private View scrollRoot; // 滚动列表
    /**
     * Only its measured height is read, as the visible height from which minContentHeight and
     * containerHeight are derived.
     */
    private View scrollView; // 可视高度的滚动列表

    private View contentsWhite; // 中间白色区域

    public View getContentsWhite() {
        return contentsWhite;
    }

    private View menuIcon;

    /**
     * Stays null when no branch of initByStartFrom assigns one, for example after a failed speed
     * test; back is then allowed at once.
     */
    private ResultController resultController; // 结果页面动画控制器
    private PopupWindow popupWindow;
    // ad 广告
    private View adContainer;
    /**
     * Root the full-style ad is rendered into by setupFullAd; updateLayoutSizes forces its height,
     * and runAdSlideIn and hideAdInside animate its Y.
     */
    private ViewGroup adView;
    /**
     * One loader serves both ad styles: setupFullAd and setupCardAd swap its rootView, layouts and
     * callback. It stays null when interstitials are on but showResultAdInInterleaf is false, and
     * then updateAd does nothing.
     */
    private NativeAdLoader2 adLoader; // ad loader
    // card list
    private ListView cardList;

    /**
     * Header row of cardList that holds the card-style ad; it starts GONE and only showCardsAdView
     * makes it visible.
     */
    private View cardAdView;
    private List<ResultCard> resultCards;
    private SaveResultCardAdapter cardAdapter;

    /**
     * Row view and adapter position of the last tapped card, kept so that card can be removed
     * after an action that completes later.
     */
    private View clickedView;
    private int clickedPosition;

    private InterstitialAdsManager interstitialAds;

    /**
     * Set only by the full-style load callbacks, so a card ad loading alone leaves it false and
     * the timeout in onResume still applies.
     */
    private boolean adLoaded = false;
    private boolean interstitialEnabled = false;

    public View getAdLayout() {
        return adContainer;
    }

    public View getAdView() {
        return adView;
    }

    /**
     * Becomes true in onAnimEnd; until then onBackPressed ignores back whenever a controller
     * exists.
     */
    private boolean animEnded = false;

    /**
     * Checked by both startAdAnimation and startCardsAnimation, so clearing it blocks both slides.
     */
    public boolean animAllowed = true;
    /**
     * Passed to each controller constructor; initAd clears it when the interstitial is shown.
     */
    boolean enableAnim = true;
    /**
     * Guards animation starts and delayed runnables so nothing begins while the screen is paused.
     */
    boolean isResumed = false;
    /**
     * functionAdShown makes the ad-to-cards swap after an ad click happen once;
     * functionAdAnimating is true during that swap so onCardAdLoaded holds off.
     */
    boolean functionAdShown = false;
    boolean functionAdAnimating = false;
    /**
     * Milliseconds onResume waits for the full ad before falling back to cards; initAd raises it
     * to 7000 for startFrom 5.
     */
    long waitAdTimeout = 6000;

    int containerHeight = 0;
    int headHeight = 0;
    int minContentHeight = 0;

    /**
     * Resting Y positions captured after the first layout; the slide animations start an offset
     * below adViewY and end on it.
     */
    float adViewY = 0;

    float cardsY = 0;

    public int getMinContentHeight() {
        return minContentHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initAd, because setupFullAd and setupCardAd bind the loader to
        // adView and cardAdView, which are null until then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result_full);
        StatusBarUtils.translucentStatusBar(this);
        initViews();
        initAd();
        initByStartFrom();
        initListeners();
        // Null here when initByStartFrom built no controller, for example after a failed speed
        // test.
        if (resultController != null) {
            resultController.setSaveResultListener(this);
        }
    }

    /**
     * Chooses between an interstitial and the in-page native ad. Without interstitials, the loader
     * is built for the full request and bound to adView. With them, slot 0 is tried first. If
     * showResultAdInInterleaf also allows an in-page ad, a shown interstitial leads to the card ad
     * only, and only when hasCardsData is true; a failed one leads to the full ad. If that flag is
     * false, no loader is created.
     */
    private void initAd() {
        FlurryAgent.logEvent("Full结果页-initAd");
        waitAdTimeout = startFrom == 5 ? 7000 : 6000;
        interstitialAds = getInterstitialAdsObj();
        if (null == interstitialAds) {
            interstitialEnabled = false;
        } else {
            interstitialEnabled = interstitialAds.isLoadInterstitialAds();
        }
        LogUtils.error("SaveResultFullActivity", "onCreate, isInterstitialAdsOpen:" + interstitialEnabled);
        if (!interstitialEnabled) {
            initAdLoader(true);
            setupFullAd("initAd_origin");
        } else {
            boolean showSucceed = interstitialAds.showInterstitialAds(0);
            if (showSucceed) {
                FlurryAgent.logEvent("Full结果页-显示插页成功");
                enableAnim = false;
            } else {
                FlurryAgent.logEvent("Full结果页-显示插页失败");
            }
            LogUtils.error("SaveResultFullActivity", "onCreate, showInterstitialAds is Success:" + showSucceed);

            if (InterstitialAdsManager.showResultAdInInterleaf()) {
                if (showSucceed) {
                    if (hasCardsData()) {
                        initAdLoader(false);
                        setupCardAd("initAd");
                    }
                } else {
                    initAdLoader(true);
                    setupFullAd("initAd");
                }
            }
        }
    }

    private void initViews() {
        scrollRoot = findViewById(R.id.ll_scroll_root);
        scrollView = findViewById(R.id.scroll_view);
        contentsWhite = findViewById(R.id.v_contents_white);

        adView = (ViewGroup) findViewById(R.id.ll_adview);
        adContainer = findViewById(R.id.ll_ad_container);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        menuIcon = findViewById(R.id.font_icon_menu);
        if (isEnterPopupWindow()) {
            menuIcon.setVisibility(View.VISIBLE);
        }
        // card list
        cardList = (ListView) findViewById(R.id.lv_cars);

        // Inflated without a parent so the ListView supplies the header's layout params, and added
        // before setAdapter, which older ListView versions require for headers.
        cardAdView = LayoutInflater.from(this).inflate(R.layout.layout_result_card_ad, null);
        cardAdView.setVisibility(View.GONE);
        cardList.addHeaderView(cardAdView);

        // cardType must be set before the card list is fetched, because it selects which cards
        // ResultCardManager returns.
        initCardType();

        resultCards = ResultCardManager.getInstance(this).getResulrCardList(cardType);
        cardAdapter = new SaveResultCardAdapter(this, resultCards);
        cardList.setAdapter(cardAdapter);

        // Posts its work to scrollRoot, so sizes are read only after the first layout pass.
        updateLayoutSizes();
    }

    /**
     * initFirewallFunc runs first for every start source. Each case logs a Flurry event, records
     * an id in AppFunctionGuide.shownFunctions and builds the matching controller. Case 12 only
     * builds its controller, and values with no case leave resultController null.
     */
    private void initByStartFrom() {
        initFirewallFunc();
        switch (startFrom) {
            case 1:
            case 7:
            case 11:
                FlurryAgent.logEvent("结果页面--网速优化");
                AppFunctionGuide.shownFunctions.add(0);
                initBoostController();
                break;
            case 2:
                FlurryAgent.logEvent("结果页面--速度测试");
                AppFunctionGuide.shownFunctions.add(-1);
                initSpeedTestController();
                break;
            case 3:
                FlurryAgent.logEvent("结果页面--安全检测");
                AppFunctionGuide.shownFunctions.add(2);
                initSecurityController();
                break;
            case 4:
                FlurryAgent.logEvent("结果页面--WIFI加速");
                AppFunctionGuide.shownFunctions.add(-1);
                initWifiAccelController();
                break;
            case 5:
                FlurryAgent.logEvent("结果页面--综合测试");
                AppFunctionGuide.shownFunctions.add(2);
                initAllController();
                break;
            case 8:
                FlurryAgent.logEvent("结果页面--防火墙开启成功--没有授权usageAccess");
                AppFunctionGuide.shownFunctions.add(1);
                initFirewallController();

                break;
            case 10:
                FlurryAgent.logEvent("结果页面--CpuBoost");
                AppFunctionGuide.shownFunctions.add(0);
                initCpuBoostController();
                break;
            case 12:
                initRealTimeController();
                break;
        }
    }

    private void initListeners() {
        // position counts the header ad row, so the stored position subtracts getHeaderViewsCount;
        // tapping the second card gives position 2 and clickedPosition 1. The header was added
        // with no data, so getItem returns null for it and a tap on the ad row is ignored.
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickedView = view;
                int cardPosition = position - cardList.getHeaderViewsCount();
                clickedPosition = cardPosition;
                ResultCard resultCard = (ResultCard) parent.getAdapter().getItem(position);
                if (resultCard != null) {
                    handleCardClick(resultCard.type);
                }

            }
        });
        // Every re-layout of the list, such as a card being removed or the ad header appearing,
        // recomputes the container height. post defers this so the new measured height is read
        // after the layout pass instead of requesting layout during one.
        cardList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                cardList.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCardsHeight();
                    }
                });
            }
        });
        menuIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
    }

    private int popupXOffset;
    private int popupYOffset;

    /**
     * Creates the menu popup lazily on the first tap and reuses it afterwards. Its only action
     * opens ScreenLockDisableDialog; confirming that dialog switches off real-time protection
     * through SettingManager.
     */
    private void showPopupWindow(View anchor) {
        try {
            if (popupWindow == null) {
                View view = LayoutInflater.from(this).inflate(R.layout.layout_lock_setting_window, null);
                view.findViewById(R.id.tv_disable).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("PopupWindowFunction--结果页--关闭Dialog显示");
                        popupWindow.dismiss();
                        ScreenLockDisableDialog dialog = new ScreenLockDisableDialog(SaveResultFullActivity.this, new ScreenLockDisableDialog.DisableListener() {
                            @Override
                            public void doDisable() {
                                FlurryAgent.logEvent("PopupWindowFunction--结果页--关闭Dialog点击确认关闭");
                                SettingManager.getSettingInstance(SaveResultFullActivity.this).setRealTimeProtect(false);
                                if (menuIcon != null) {
                                    // INVISIBLE keeps the icon's space in the action bar, and
                                    // disabling it stops further taps.
                                    menuIcon.setVisibility(View.INVISIBLE);
                                    menuIcon.setEnabled(false);
                                }

                            }
                        });
                        dialog.setContent(R.string.setting_real_time_protect_disable_hint);
                        dialog.show();
                    }
                });
                // Focusable so the window takes key events; with outside touch enabled and a
                // background set, a tap outside the window dismisses it.
                popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets every touch reach the popup's normal handling.
                        return false;
                    }
                });
                popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popupWindow.setOutsideTouchable(true);

                // Computed once with the window: the popup drops down 8dp to the right of and 8dp
                // above the anchor's bottom-left corner.
                popupXOffset = DisplayUtils.dp2Px(8);
                popupYOffset = -DisplayUtils.dp2Px(8);
            }
            // isShowing keeps a second tap from showing the same window twice.
            if (!popupWindow.isShowing()) {
                popupWindow.showAsDropDown(anchor, popupXOffset, popupYOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // While a controller exists and its animation has not ended, back is swallowed so the head
        // animation cannot be cut off.
        if (animEnded || resultController == null) {
            if (isEnterToolsbar() || isEnterSmartLock() || isEnterPopupWindow()) {
                // When the screen was reached from the toolbar, smart lock or a popup, the main
                // screen is started, with the long splash disabled, before this one finishes.
                Intent i = ActivityLauncher.getMainIntent(this, -1, false);
                i.putExtra("long_time_show_splash", false);
                startActivity(i);
            }

            finish();
            FlurryAgent.logEvent("Full结果页-onBackPressed");
            if (interstitialAds != null) {
                // Slot 1 is a second interstitial attempt as the screen closes; its result is only
                // logged.
                if (interstitialAds.showInterstitialAds(1)) {
                    FlurryAgent.logEvent("Full结果页-插页补偿显示成功");
                }
            }
        }
    }

    /**
     * Does not call super, so no view hierarchy state is written to the bundle and a recreated
     * screen is rebuilt from onCreate alone.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Drives the ad-or-cards decision on each resume: it refreshes the ad, starts the wait
     * animation and ad slide, swaps to cards after an ad click, arms the no-ad timeout, and for
     * source 8 reveals the cards directly.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;

        FlurryAgent.logEvent("结果页面");

        // For source 8, each resume removes the clicked card once usage access is granted; other
        // sources request an ad refresh instead.
        if (startFrom == 8) {
            onUsageAccessGranted();
        } else {
            updateAd();
        }
        // The instanceof test is also false for null; the boost controller gets the screenWidth
        // field through its own resume hook.
        if (resultController != null && resultController instanceof BoostResultController) {
            ((BoostResultController) resultController).onResume(screenWidth);
        }

        if (interstitialEnabled) {//开启插页
            boolean showSucceed = interstitialAds.isInterstitialAdsShowSucceed();
            boolean isWaitAnimRunning = isWaitAnimRunning();
            // With a shown interstitial the full ad is skipped: if the head has not animated and
            // no wait animation is running, the cards start 500ms later.
            if (showSucceed && resultController != null && !resultController.isAnimRunned() && !isWaitAnimRunning) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCardsAnimation();
                    }
                }, 500);

            } else {
                // Posted so the root is laid out first. startAdAnimation returns early until the
                // ad has loaded; the load callback and onWaitAnimEnd try again later.
                if (!adAnimStarted) {
                    scrollRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultController != null) resultController.startWaitAnim();
                            startAdAnimation();
                        }
                    });

                }
            }
        } else {
            if (!adAnimStarted) {
                scrollRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultController != null) resultController.startWaitAnim();
                        startAdAnimation();
                    }
                });
            }
        }
        // After returning from a full-ad click, and only once, the full ad slides down and the
        // cards slide up into its place over 800ms. The isResumed check drops the swap if the user
        // left again within the 500ms delay.
        if (adClicked && !functionAdShown && cardList.getVisibility() != View.VISIBLE) {

            LogUtils.error("SaveResultFullActivity", "onResume -hide ad, show functionAd");

            functionAdShown = true;

            if (hasCardsData() && adView.getVisibility() == View.VISIBLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed) {
                            functionAdAnimating = true;
                            hideAdInside(new AnimEndCallback() {
                                @Override
                                public void onCustomAnimEnd() {
                                    // The container switches to the cards height before the list
                                    // starts moving.
                                    applyContainerHeight(true);

                                    runInsideCardsAnim(800, new AnimEndCallback() {
                                        @Override
                                        public void onCustomAnimEnd() {
                                            functionAdAnimating = false;
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, 500);
            }
        }

        // Fallback when the full ad is late. If it has not loaded after waitAdTimeout (6000 or
        // 7000ms), and the head animation has neither run nor is running when this is armed, the
        // loader is moved to the card ad and the cards are shown. adLoaded is read again when the
        // timer fires.
        if ((startFrom != 8) && !adLoaded && resultController != null && !resultController.isAnimRunned() && !resultController.isAnimRunning()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!adLoaded) {
                        if (hasCardsData()) {
                            setupCardAd("waitAd_timeOver");
                        }
                        startCardsAnimation();
                    }
                }
            }, waitAdTimeout);
        }
        // Source 8 shows no full ad: the controller plays its animation carrying cards, and 500ms
        // later the cards slide in. Once revealCardsAfterDelay has set cardsRevealed, later
        // resumes skip this.
        if (startFrom == 8 && !cardsRevealed) {
            adContainer.setVisibility(View.VISIBLE);
            resultController.hasCards = true;
            resultController.startAdAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealCardsAfterDelay();
                }
            }, 500);
        }
    }

    private boolean isWaitAnimRunning() {
        if (resultController != null) {
            return resultController.isWaitAnimRunning();
        } else return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        // Posts an EmptyEventQ on the default EventBus before releasing the interstitial object
        // held by the base class.
        de.greenrobot.event.EventBus.getDefault().post(new EmptyEventQ());
        releaseInterstitialAdsObj();
        super.onDestroy();
    }

    /**
     * Sources with no case here, such as 5 and 11, keep the field's initial -1; only source 8
     * selects type 6, the usage-stats card.
     */
    private void initCardType() {
        switch (startFrom) {
            case 1:
            case 2: // 速度测试
            case 3: // 安全检测
            case 4:
            case 7:
            case 10: // cpu boost
            case 12:
                cardType = -1;
                break;
            case 8:
                cardType = 6;// usage stats
                break;
        }
    }

    private int cardType = -1;

    /**
     * Types 2, 3 and 5 open another screen and finish this one. Types 0 and 7 switch a feature on
     * in place, remove the tapped card and show a toast. Type 1 goes through onClickFirewallOpen,
     * and type 6 opens FirewallAccessDialog, whose card is removed later in onResume. Other types
     * do nothing.
     */
    private void handleCardClick(int type) {
        switch (type) {
            case 1:// 防火墙
                FlurryAgent.logEvent("结果页面--卡片---防火墙");
                onClickFirewallOpen();
                break;
            case 2:// 速度保护
                FlurryAgent.logEvent("结果页面--卡片---网速保护点击");
                startActivity(ActivityLauncher.getNetworkSpeedIntent(this, true));
                finish();
                break;
            case 3:// 蹭网保护
                FlurryAgent.logEvent("结果页面--卡片---蹭网保护点击");
                startActivity(ActivityLauncher.getDevicesIntent(this, 7));
                finish();
                break;
            case 5:// lionfamily
                FlurryAgent.logEvent("结果页面--卡片---LionFamily");
                ActivityLauncher.toLionFamilyActivity(this);
                finish();
                break;
            case 0:// smartlock
                FlurryAgent.logEvent("结果页面--卡片---Smartlock点击");
                SmartLockUtils.setSmartlockOpen(this, true);
                if (cardAdapter != null && clickedView != null) {
                    cardAdapter.deletePattern(clickedView, clickedPosition);
                }
                Toast.makeText(this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                break;
            case 7:// real time protect
                FlurryAgent.logEvent("结果页面--卡片---实时防护点击");
                SmartLockUtils.setRealTimeProtectState(this, true);
                if (cardAdapter != null && clickedView != null) {
                    cardAdapter.deletePattern(clickedView, clickedPosition);
                }
                Toast.makeText(this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                FlurryAgent.logEvent("结果页面--卡片---防火墙usageAccess权限");
                new FirewallAccessDialog(this).show();
                break;
        }
    }


    @Override
    protected void changeFirewallAdEnable() {
        if (cardAdapter != null && clickedView != null) {
            cardAdapter.deletePattern(clickedView, clickedPosition);//删除具体位置数据项
        }
    }

    private void onUsageAccessGranted() {
        // clickedView is cleared after the removal so the stored row is not used again.
        if (SmartLockUtils.isUsageStatsPermissionGranted(this)) {
            cardAdapter.deletePattern(clickedView, clickedPosition);
            clickedView = null;
        }
    }

    @Override
    public void onAnimEnd() {
        animEnded = true;
        if (resultController.hasCards && cardAdView.getVisibility() != View.VISIBLE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCardsAdView("onControllerAnim End");
                }
            }, 200);
        }
    }

    /**
     * Picks the boost layout in order: result_type 1 (the default) uses the percent content;
     * otherwise a start_from extra of 7 uses connects; otherwise apps 0 uses the percent content,
     * with result_type 11 reading boost_percent with default 1. Any other apps count uses
     * SpeedSuccessView with percent, apps and connects. Example: result_type 11 and apps 0 give
     * setContent(boost_percent or 1).
     */
    private void initBoostController() {
        int resultType = getIntent().getIntExtra("result_type", 1);
        if (resultType == 1) {
            BoostResultController controller = new BoostResultController(this, enableAnim);
            controller.setContent(resultType, getIntent().getLongExtra("boost_percent", 0));
            resultController = controller;
        } else if (getIntent().getIntExtra("start_from", 0) == 7) {
            BoostResultController controller = new BoostResultController(this, enableAnim);
            controller.setContent(getIntent().getIntExtra("connects", 0));
            resultController = controller;
        } else if (getIntent().getIntExtra("apps", 0) == 0) {
            BoostResultController controller = new BoostResultController(this, enableAnim);
            if (resultType == 11) {
                controller.setContent(getIntent().getLongExtra("boost_percent", 1));
            } else
                controller.setContent(resultType, getIntent().getLongExtra("boost_percent", 0));
            resultController = controller;
        } else {
            SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
            controller.setContentSpeedBoost(getIntent().getLongExtra("boost_percent", 0), getIntent().getIntExtra("apps", 0), getIntent().getIntExtra("connects", 0), this);
            resultController = controller;
        }
    }

    /**
     * Only a reported success with http_speed above 0 builds a controller; otherwise
     * resultController stays null.
     */
    private void initSpeedTestController() {
        long httpSpeed = getIntent().getLongExtra("http_speed", 0);
        if (getIntent().getBooleanExtra("speed_test_success", false) && httpSpeed > 0) {
            SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
            controller.setContentSpeed(httpSpeed, getIntent().getLongExtra("dns_speed", 0));
            resultController = controller;
        }
    }

    private void initSecurityController() {
        if (getIntent().getBooleanExtra("security_test_success", false)) {
            SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
            controller.setContentSecurity();
            resultController = controller;
        }
    }

    /**
     * Only state 5 builds a controller, and the signal percent picks the mode. At 95 or more it
     * uses mode 1 and stores the BSSID with improve 0. Otherwise, a BSSID stored earlier gives
     * mode 2 with no write. Otherwise, above 5 it uses mode 3 and stores the BSSID with
     * percentLevelImprove. Example: 80 on a new network gives mode 3; a new network at 5 or below
     * leaves resultController null.
     */
    private void initWifiAccelController() {
        switch (getIntent().getIntExtra("state", 0)) {
            case 5:
                WifiAdmin wifiAdmin = new WifiAdmin(this);
                WifiInfo wifiInfo = wifiAdmin.getConnectionInfo();
                int percentRssi = NumberFormatUtils.levelPercent(wifiInfo.getRssi());
                SharedPreferences preferences = getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
                SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
                if (percentRssi >= 95) {
                    controller.setContentAccel(1, percentRssi);
                    resultController = controller;
                    SharedPreferences.Editor editor1 = preferences.edit();
                    editor1.putString("KEY_BSSID", wifiInfo.getBSSID());
                    editor1.putInt("improve", 0);
                    editor1.apply();
                } else if (preferences.getString("KEY_BSSID", "").equals(wifiInfo.getBSSID())) {
                    controller.setContentAccel(2, percentRssi);
                    resultController = controller;
                } else if (percentRssi < 95 && percentRssi > 5) {
                    controller.setContentAccel(3, percentRssi);
                    resultController = controller;
                    SharedPreferences.Editor editor1 = preferences.edit();
                    editor1.putString("KEY_BSSID", wifiInfo.getBSSID());
                    editor1.putInt("improve", WifiAccelerationUtils.percentLevelImprove(percentRssi));
                    editor1.apply();
                }
                break;
        }

    }

    private void initAllController() {
        final long httpSpeed = getIntent().getLongExtra("http_speed", 0);
        SpeedSuccessView controller = new SpeedSuccessView(this, true, screenWidth, enableAnim);
        controller.setContentAll(httpSpeed);
        resultController = controller;
        SharedPreferences sharedPreference = com.fentedex.netmaster.ApplicationEx.getInstance().getGlobalSettingPreference();
        // FirstChecked moves from 0 to 1 and from 2 to 3; any other value is left unchanged.
        switch (sharedPreference.getInt("FirstChecked", 0)) {
            case 0:
                sharedPreference.edit().putInt("FirstChecked", 1).apply();
                break;
            case 2:
                sharedPreference.edit().putInt("FirstChecked", 3).apply();
                break;
        }
    }

    private void initCpuBoostController() {
        SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
        controller.setCpuBoost(getIntent().getIntExtra("apps", 0), getIntent().getIntExtra("cpuPercent", 0), getIntent().getLongExtra("memSize", 0));
        resultController = controller;
    }

    private void initRealTimeController() {
        SpeedSuccessView controller = new SpeedSuccessView(this, false, screenWidth, enableAnim);
        controller.setRealTimeProtectBoost(getIntent().getIntExtra("apps", 0));
        resultController = controller;
    }

    private void initFirewallController() {
        FirewallResultController firewallResultController = new FirewallResultController(this);
        // enable() is called on the firewall controller before it becomes resultController.
        firewallResultController.enable();

        resultController = firewallResultController;
    }

    /**
     * Runs after layout. Example: visible height 1200 and head 400 give minContentHeight 800 and
     * containerHeight 1200. With a head of 1500, minContentHeight is -300 and containerHeight
     * grows to 1500, so the head always fits.
     */
    private void updateLayoutSizes() {
        scrollRoot.post(new Runnable() {
            @Override
            public void run() {
                if (resultController != null) {
                    headHeight = resultController.getResultHeadHeight();
                }

                adViewY = adView.getY();
                cardsY = cardList.getY();

                int realHeight = scrollView.getMeasuredHeight();
                minContentHeight = realHeight - headHeight;
                if (minContentHeight < 0) { //当中间可视区域高度太矮
                    containerHeight = realHeight + (0 - minContentHeight);
                } else {//内容滚动初始高度
                    containerHeight = realHeight;
                }
                if (resultController != null) {
                    updateCardsHeight(resultController.distance);
                }

                // The root first gets containerHeight; the ad gets the area below the head plus
                // the controller's distance and 2dp.
                scrollRoot.getLayoutParams().height = containerHeight;
                scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
                scrollRoot.invalidate();

                adView.getLayoutParams().height = minContentHeight + (resultController != null ? resultController.distance : 0) + DisplayUtils.dp2Px(2);
                adView.setLayoutParams(adView.getLayoutParams());
                adView.invalidate();

            }
        });
    }

    private int cardsTargetHeight = 0;
    private int adTargetHeight = 0;

    /**
     * Container height for the cards layout. Example: list 1000, container 1200, head 400,
     * distance 100 give offset 1000 - 900 = 100, so cardsTargetHeight is 1300; a shorter list
     * keeps 1200. It also hides the list until a cards animation shows it.
     */
    private void updateCardsHeight(int controllerD) {
        int listHeight = cardList.getMeasuredHeight();
        int offset = listHeight - (containerHeight - headHeight + controllerD);
        if (offset > 0) {
            cardsTargetHeight = containerHeight + offset;
        } else {
            cardsTargetHeight = containerHeight;
        }
        hideCardList();
    }

    /**
     * Same rule as updateCardsHeight but for the ad: an ad taller than the space below the head
     * grows adTargetHeight by the excess, otherwise it stays containerHeight.
     */
    public void prepareAdAnim(int controllerD) {
        int adHeight = adView != null ? adView.getMeasuredHeight() : 0;
        int offset = adHeight - (containerHeight - headHeight + controllerD);
        if (offset > 0) {
            adTargetHeight = containerHeight + offset;
        } else {
            adTargetHeight = containerHeight;
        }
    }

    /**
     * Applies one of the two precomputed targets; the matching prepare step must run first or the
     * previous value is used.
     */
    private void applyContainerHeight(boolean isCardsLayout) {
        if (isCardsLayout) {
            scrollRoot.getLayoutParams().height = cardsTargetHeight;
            scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
            scrollRoot.invalidate();
        } else {
            scrollRoot.getLayoutParams().height = adTargetHeight;
            scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
            scrollRoot.invalidate();
        }
    }

    /**
     * Called when the wait animation ends; retries the ad slide, which still returns early if the
     * ad has not loaded.
     */
    public void onWaitAnimEnd() {
        startAdAnimation();
    }

    private boolean adAnimStarted = false;
    private boolean adAnimRunning = false;
    private boolean cardsAnimRunning = false;
    private float cardsStartY = 0;
    private boolean cardsRevealed = false;
    private boolean adClicked = false;
    private float adStartY = 0;

    public void startAdAnimation() {
        // Runs only when the full ad is loaded, the screen is resumed, a controller exists,
        // neither the cards nor the controller are animating, and the list is not shown.
        if (animAllowed && adLoaded && isResumed && resultController != null && !cardsAnimRunning && !resultController.isAnimRunning() && cardList.getVisibility() != View.VISIBLE) {
            LogUtils.error("SaveResultFullActivity", "startAdAnimation real");
            adAnimStarted = true;
            hideCardList();
            // INVISIBLE rather than GONE keeps adView measured for prepareAdAnim in the posted
            // step.
            adView.setVisibility(View.INVISIBLE);
            final Runnable beforeStartAnim = new Runnable() {
                @Override
                public void run() {
                    LogUtils.error("SaveResultFullActivity", "startAdAnimation run");
                    prepareAdAnim(resultController.distance);
                    applyContainerHeight(false);
                    // If the head has already animated, the ad slides in by itself; otherwise the
                    // controller runs its animation with the ad, hasCards set to false.
                    if (resultController.isAnimRunned()) {
                        if (cardList.getVisibility() == View.VISIBLE) {
                            hideCardList();
                            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setDuration(300);
                            cardList.startAnimation(fadeOut);
                        }

                        adView.setVisibility(View.VISIBLE);
                        runAdSlideIn();
                    } else {
                        LogUtils.error("SaveResultFullActivity", "startAdAnimation-controllerAnim");
                        adContainer.setVisibility(View.VISIBLE);
                        resultController.hasCards = false;
                        resultController.startAdAnimation();
                    }
                }
            };
            adView.post(beforeStartAnim);
        }
    }

    /**
     * Moves the ad from one offset below its resting Y back to it over 1000ms. Example: adViewY
     * 400, minContentHeight 800 and distance 100 give offset 900, so the ad goes from 1300 to 400.
     */
    private void runAdSlideIn() {
        adAnimRunning = true;
        int offset = minContentHeight + (resultController != null ? resultController.distance : 0);
        adStartY = adViewY + offset;
        adView.setY(adStartY);
        // animation
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        // A single dummy value with a custom evaluator turns the evaluator into a per-frame
        // callback; it moves adView directly and its return value is unused.
        animator.setObjectValues(new Object());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                adView.setY(adStartY - offset * fraction);
                if (fraction == 1) {
                    adAnimRunning = false;
                }
                return null;
            }
        });
        animator.start();
    }

    private void hideCardList() {
        cardList.setVisibility(View.GONE);
    }


    /**
     * Reverse of runAdSlideIn: it moves the ad down by the same offset from its current Y over
     * 600ms, then sets it GONE and calls the callback. If an ad slide is still running, nothing
     * happens and the callback is never invoked.
     */
    private void hideAdInside(final AnimEndCallback runnable) {
        if (!adAnimRunning) {
            LogUtils.error("SaveResultFullActivity", "runInsideAdHideAnim-real");
            adAnimRunning = true;
            int offset = minContentHeight + (resultController != null ? resultController.distance : 0);
            adStartY = adView.getY();
            // animation
            ValueAnimator animator = new ValueAnimator();
            animator.setDuration(600);
            animator.setObjectValues(new Object());
            animator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    adView.setY(adStartY + offset * fraction);
                    if (fraction == 1) {
                        adAnimRunning = false;
                        adView.setVisibility(View.GONE);
                        if (runnable != null) {
                            runnable.onCustomAnimEnd();

                        }
                    }
                    return null;
                }
            });
            animator.start();
        }
    }

    public void showCards() {
        cardList.setVisibility(View.VISIBLE);
    }

    public boolean hasCardsData() {
        return cardList.getAdapter().getCount() > 0;
    }

    /**
     * Runs only with card rows, while resumed, with a controller that is not animating and no ad
     * slide running. GONE becomes INVISIBLE so the list is measured before the posted step sets
     * the cards height.
     */
    private void startCardsAnimation() {
        if (hasCardsData() && animAllowed && isResumed && resultController != null && !resultController.isAnimRunning() && !adAnimRunning) {
            LogUtils.error("SaveResultFullActivity", "startCardsAnimation -real");
            if (cardList.getVisibility() == View.GONE) {
                cardList.setVisibility(View.INVISIBLE);
            }
            adView.setVisibility(View.GONE);
            cardList.post(new Runnable() {
                @Override
                public void run() {
                    applyContainerHeight(true);

                    // If the head has already animated, the cards slide in here; otherwise the
                    // controller animates with hasCards true and onAnimEnd later shows the ad
                    // header.
                    if (resultController.isAnimRunned()) {
                        showCards();
                        runInsideCardsAnim(1000, null);
                    } else {
                        LogUtils.error("SaveResultFullActivity", "startCardsAnimation-controllerAnim");
                        adContainer.setVisibility(View.VISIBLE);
                        resultController.hasCards = true;
                        resultController.startAdAnimation();
                    }
                }
            });
        }
    }

    /**
     * Slides the list up from one offset below adViewY over the given duration; with offset 900
     * and adViewY 400 it goes from 1300 to 400. It does nothing, and skips the callback, when the
     * list is already visible.
     */
    private void runInsideCardsAnim(int duration, final AnimEndCallback callback) {
        if (cardList.getVisibility() != View.VISIBLE) {
            LogUtils.error("SaveResultFullActivity", "runInsideCardsAnim-real");
            cardsAnimRunning = true;
            int offset = minContentHeight + (resultController != null ? resultController.distance : 0);
            cardsStartY = adViewY + offset;
            cardList.setY(cardsStartY);
            // show and anim
            showCards();
            ValueAnimator animator = new ValueAnimator();
            animator.setDuration(duration);
            animator.setObjectValues(new Object());
            animator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    cardList.setY(cardsStartY - offset * fraction);
                    if (fraction == 1) {
                        cardsAnimRunning = false;
                        if (callback != null) {
                            callback.onCustomAnimEnd();
                        }
                        // The card ad header is revealed 200ms after the slide ends, which also
                        // covers a card ad that loaded mid-animation.
                        if (cardAdView.getVisibility() != View.VISIBLE) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCardsAdView("onInsideCardAnim End");
                                }
                            }, 200);
                        }
                    }
                    return null;
                }
            });
            animator.start();
        }
    }

    /**
     * Same formula as updateCardsHeight plus 2dp, applied at once: list 1000 with container 1200,
     * head 400 and distance 100 gives 1300 + 2dp. If resultController is null the dereference
     * throws and the catch leaves the height unchanged.
     */
    private void refreshCardsHeight() {
        try {
            int listHeight = cardList.getMeasuredHeight();
            int offset = listHeight - (containerHeight - headHeight + resultController.distance);
            if (offset > 0) {
                cardsTargetHeight = containerHeight + offset;
            } else {
                cardsTargetHeight = containerHeight;
            }
            cardsTargetHeight += DisplayUtils.dp2Px(2);
            applyContainerHeight(true);
        } catch (Exception e) {
        }
    }

    /**
     * Used only by source 8; without card rows nothing is shown and cardsRevealed stays false.
     */
    private void revealCardsAfterDelay() {
        if (hasCardsData()) {
            adView.setVisibility(View.GONE);
            cardList.post(new Runnable() {
                @Override
                public void run() {
                    cardsRevealed = true;
                    applyContainerHeight(true);
                    runInsideCardsAnim(1000, null);
                }
            });
        }
    }

    /**
     * adRefreshing keeps a request from being issued while one is in flight; the load and failure
     * callbacks clear it.
     */
    private void updateAd() {
        LogUtils.debug("SaveResultFullActivity", "updateAd");
        if (adLoader != null) {
            if (!adRefreshing) {
                LogUtils.error("SaveResultFullActivity", "refreshAd");
                adRefreshing = true;
                adLoader.refreshAd();
            }
        }
    }

    /* ad */
    boolean adRefreshing = false;

    /**
     * Builds a fresh loader with big image, social link and flash enabled, sets its ad ID, then
     * calls initAd; isFullRequest picks between the full and card IDs.
     */
    private void initAdLoader(boolean isFullRequest) {
        adLoader = new NativeAdLoader2();
        adLoader.activity = this;
        adLoader.showBigImage = true;
        adLoader.showSocialLink = true;
        adLoader.flashEnabled = true;

        configureAdId(isFullRequest);
        adLoader.initAd();
    }

    /**
     * Example: enter_screen_lock true gives "FUNCTION_IN"; otherwise entry from the Wi-Fi
     * connection or screen-lock popup gives "SCREEN_IN"; otherwise "RESULT". A card request always
     * gives "RESULT_CARD".
     */
    private void configureAdId(boolean isFullRequest) {
        String adId = null;

        if (isFullRequest) {
            boolean enterFromLock = getIntent().getBooleanExtra("enter_screen_lock", false);
            adId = enterFromLock ? "FUNCTION_IN" : isEnterPopupWindowWifiConnection() || isEnterPopupWindowScreenLock() ? "SCREEN_IN" : "RESULT";
        } else {
            adId = "RESULT_CARD";
        }

        AdIdConfig.setAdId(adLoader, adId);
    }

    private void setupFullAd(String where) {
        // The rootView comparison makes a repeat call a no-op; the callback set here replaces any
        // earlier one.
        if (adLoader != null && adView != null && adView != adLoader.rootView) {
            flurryLogParam("Full结果页-setStyleFull", "where", where);

            LogUtils.error("SaveResultFullActivity", "setAd2Full -real");
            adLoader.rootView = adView;

            adLoader.fbAdLayoutId = R.layout.facebook_result_native_full_ads_neo;
            adLoader.contentAdLayoutId = R.layout.admob_result_native_ads_full_neo_content;
            adLoader.installAdLayoutId = R.layout.admob_result_native_ads_full_neo_install;
            adLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
                @Override
                public void onAdmobLoaded() {
                    LogUtils.error("SaveResultFullActivity", "onAdmobLoaded");
                    adLoaded = true;
                    adRefreshing = false;
                    // isFinishing avoids animating a closing screen, and adAnimStarted stops a
                    // refreshed ad from restarting the slide.
                    if (!isFinishing() && !adAnimStarted) {
                        startAdAnimation();
                    }
                }

                @Override
                public void onFbLoaded() {
                    LogUtils.error("SaveResultFullActivity", "onFbLoaded");
                    String fbId = adLoader.resultFbPlacementId == null ? "null" : adLoader.resultFbPlacementId;
                    logFbLoad("", "styleFull_id" + fbId);
                    adLoaded = true;
                    adRefreshing = false;
                    if (!isFinishing() && !adAnimStarted) {
                        startAdAnimation();
                    }
                }

                @Override
                public void onAdmobOpened() {
                    onFullAdClicked();
                }

                @Override
                public void onFbClicked() {
                    onFullAdClicked();
                    fbAdLog();
                    String fbId = adLoader.resultFbPlacementId == null ? "null" : adLoader.resultFbPlacementId;
                    logFbClick("", "styleFull_id" + fbId);
                }

                @Override
                public void onRefreshFailed() {
                    LogUtils.error("SaveResultFullActivity", "onRefreshFailed");
                    adRefreshing = false;
                }
            });
        }
    }

    /**
     * Marks the click for onResume and, when there are card rows, moves the loader to the card
     * layout and ID, then requests a card ad at once.
     */
    private void onFullAdClicked() {
        adClicked = true;
        if (adLoader != null && hasCardsData()) {
            setupCardAd("onFullAdClick");
            configureAdId(false);
            adLoader.resetLastRefreshTime();
            updateAd();
        }
    }

    /**
     * Always logs the generic load event with its where parameter; sources 7, 4, 1 and 5 also log
     * a source-specific event, with suffix "(card)" marking the card style.
     */
    private void logFbLoad(String suffix, String where) {
        flurryLogParam("Full结果页--FB加载", "where", where);
        if (startFrom == 7) {
            FlurryAgent.logEvent("优化消息结束页面" + suffix + "--FB加载");
        } else if (startFrom == 4) { // wifi 信号
            FlurryAgent.logEvent("信号结束页面" + suffix + "--FB加载");
        } else if (startFrom == 1) {
            FlurryAgent.logEvent("优化结束页面" + suffix + "--FB加载");
        } else if (startFrom == 5) {// 综合扫描
            FlurryAgent.logEvent("综合结束页面" + suffix + "--FB加载");
        }
    }

    private void logFbClick(String suffix, String where) {
        flurryLogParam("Full结果页--FB点击", "where", where);

        if (startFrom == 7) {
            FlurryAgent.logEvent("优化消息结束页面" + suffix + "--FB点击");
        } else if (startFrom == 4) { // wifi 信号
            FlurryAgent.logEvent("信号结束页面" + suffix + "--FB点击");
        } else if (startFrom == 1) {
            FlurryAgent.logEvent("优化结束页面" + suffix + "--FB点击");
        } else if (startFrom == 5) {// 综合扫描
            FlurryAgent.logEvent("综合结束页面" + suffix + "--FB点击");
        }
    }

    /**
     * Mirror of setupFullAd for the list header. Its callbacks never set adLoaded, so a card ad
     * cannot trigger the full-ad slide.
     */
    private void setupCardAd(String where) {
        if (adLoader != null && cardAdView != null && cardAdView != adLoader.rootView) {
            flurryLogParam("Full结果页-setStyleCard", "where", where);

            LogUtils.error("SaveResultFullActivity", "setAd2Card -real");
            adLoader.rootView = cardAdView;

            adLoader.fbAdLayoutId = R.layout.facebook_result_native_card_ads;
            adLoader.contentAdLayoutId = R.layout.admob_result_native_card_ads_content;
            adLoader.installAdLayoutId = R.layout.admob_result_native_card_ads_install;

            // Two 8dp and two 12dp dimensions, 40dp in total; at density 2 this is 16*2 + 24*2 =
            // 80 pixels.
            adLoader.customImageWidth = getResources().getDimensionPixelSize(R.dimen.dp8) * 2 + getResources().getDimensionPixelSize(R.dimen.dp12) * 2;

            adLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
                @Override
                public void onAdmobLoaded() {
                    LogUtils.error("SaveResultFullActivity", "onAdmobLoaded-card");
                    onCardAdLoaded();
                }

                @Override
                public void onFbLoaded() {
                    LogUtils.error("SaveResultFullActivity", "onFbLoaded-card");
                    String fbId = adLoader.resultFbPlacementId == null ? "null" : adLoader.resultFbPlacementId;
                    logFbLoad("(card)", "styleCard_id" + fbId);
                    onCardAdLoaded();
                }

                @Override
                public void onFbClicked() {
                    fbAdLog();
                    String fbId = adLoader.resultFbPlacementId == null ? "null" : adLoader.resultFbPlacementId;
                    logFbClick("(card)", "styleCard_id" + fbId);
                }

                @Override
                public void onRefreshFailed() {
                    LogUtils.error("SaveResultFullActivity", "onRefreshFailed-card");
                    adRefreshing = false;
                }
            });
        }
    }

    private void onCardAdLoaded() {
        LogUtils.error("SaveResultFullActivity", "onCardAdLoaded");
        adRefreshing = false;
        // The header is shown at once only when no cards or ad-swap animation is running and the
        // controller is not mid-animation with cards; otherwise the end of runInsideCardsAnim or
        // onAnimEnd shows it.
        boolean noAnims = !cardsAnimRunning && !functionAdAnimating && (resultController == null || !resultController.hasCards || !resultController.isAnimRunning());
        if (noAnims) {
            showCardsAdView("onCardAdLoaded");
        }
    }

    /**
     * response only names the caller in the debug log. Showing the header changes the list layout,
     * so the layout listener recomputes the container height.
     */
    private void showCardsAdView(String response) {
        LogUtils.debug("SaveResultFullActivity", "showCardsAdView by " + response);
        cardAdView.setVisibility(View.VISIBLE);
    }

}
