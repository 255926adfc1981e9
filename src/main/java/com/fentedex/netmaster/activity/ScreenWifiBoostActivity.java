/*
 * Runs a one-time network boost screen. On creation it sums a boost percentage from BoostManager's
 * app list. On the first resume it spins the blade view while counting the percentage label up to
 * that total. When the spin ends, the blade shrinks, a hook view grows in its place, the result
 * text changes and BoostManager.lastBoostTime is stamped. A menu button opens a popup that toggles
 * real-time protection, and a native ad loader fills the ad area and refreshes on every resume.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.eventbus.message.EventNormalBoost;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;

import java.util.List;

public class ScreenWifiBoostActivity extends BackToMainActivity implements View.OnClickListener {
    private TextView boostTextView;
    private View    bladeView, hookView;
    private TextView boostPercentView;
    /**
     * Target percentage for the count-up; it is accumulated once in loadBoostData and afterwards
     * only read by the animation evaluator.
     */
    private int     boostTotal;

    private NativeAdLoader2 adLoader;

    /**
     * Keeps the display event to one log per activity instance, although onResume runs on every
     * return to the screen.
     */
    private boolean  resultLogged      = false;
    /**
     * Guards startBoostAnimation so that a later resume does not restart the spin and count-up.
     */
    private boolean  animationStarted  = false;
    int              xOffset;
    int              yOffset;
    /**
     * Most recent menu popup. The item listeners read this field when clicked, and it is assigned
     * before the popup is shown, so before any click can reach them.
     */
    PopupWindow      popupWindow       = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_wifi_boost);
        StatusBarUtils.setTranslucentStatusBarColor(this, 0xc0000000);
        // View lookups must come first, because loadBoostData scales hookView and the animations
        // use all four views.
        initLanguage();
        loadBoostData();
        initAd();
    }


    private void initLanguage() {
        bladeView = findViewById(R.id.blade_view);
        hookView = findViewById(R.id.hook_view);
        boostPercentView = (TextView) findViewById(R.id.boost_percent);
        boostTextView = (TextView) findViewById(R.id.boost_text);
    }


    private void loadBoostData() {
        // The hook starts at zero scale, so it stays hidden until the second half of
        // startScaleAnimation.
        hookView.setScaleX(0);
        hookView.setScaleY(0);
        StickyEventMessage.postRemote(new EventNormalBoost(), true);
        List<AppTrafficBean> list = BoostManager.getInstance().getBoostAppList(this, (ApplicationEx) getApplication(), null, true);
        for (AppTrafficBean appInfo : list) {
            // Each app adds the percentage NumberFormatUtils derives from its traffic value; the
            // sum is not clamped in this method.
            boostTotal = boostTotal + NumberFormatUtils.getBoostPercent(appInfo.traffic);
        }
        if (boostTotal == 0) {  //没有可优化的应用时取 5~9 的随机值
            // Math.random() lies in [0,1), so the expression lies in [5,10) and the int cast
            // yields 5 to 9; for example, 0.73 gives 8.65, which is stored as 8.
            boostTotal = (int) ((Math.random() * 5) + 5);
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Posting moves the start out of onResume onto a later main-thread pass.
        bladeView.post(new Runnable() {
            @Override public void run() {
                startBoostAnimation();
            };
        });

        // adLoader is built in onCreate, so it exists here, and the ad is refreshed on every
        // resume, not only the first.
        adLoader.refreshAd();
        if(!resultLogged) {
            resultLogged = true;
            FlurryAgent.logEvent("PopupWindowFunction--网速优化显示");
        }
    }


    private void startBoostAnimation() {
        if (!animationStarted) {
            animationStarted = true;
            final String percentFormat = getString(R.string.wifi_signals);
            final ValueAnimator animator = new ValueAnimator();
            // With a single object value the animator only supplies timing. The evaluator ignores
            // its start and end objects, updates views from the fraction v as a side effect, and
            // returns null.
            animator.setObjectValues("");
            animator.setDuration(5000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setEvaluator(new TypeEvaluator() {
                @Override public Object evaluate(float v, Object o, Object o2) {
                    // v is the accelerate-decelerate fraction from 0 to 1, so the blade makes 14
                    // full turns (5040 degrees) over 5 seconds, slower at both ends.
                    bladeView.setRotation(360 * v * (7 + 7));
                    // With boostTotal 8 and v 0.5, the value 4 is put into the wifi_signals format
                    // string; the full total appears only when v reaches 1.
                    boostPercentView.setText(String.format(percentFormat, (int) (boostTotal * v)));
                    return null;
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {

                }

                // Completion starts the blade-to-hook swap, shows the optimized message and
                // records the boost time in BoostManager's static field.
                @Override public void onAnimationEnd(Animator animation) {
                    startScaleAnimation();
                    boostTextView.setText(R.string.speed_boost_result_optimized);
                    BoostManager.lastBoostTime  = System.currentTimeMillis();
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            });
            // The 5-second spin begins one second after this posted start runs.
            bladeView.postDelayed(new Runnable() {
                @Override public void run() {
                    animator.start();
                }
            }, 1000);
        }
    }


    /**
     * Runs a one-second, two-phase swap using the same null-returning evaluator: the blade shrinks
     * during the first half and the hook grows during the second.
     */
    private void startScaleAnimation() {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues("");
        animator.setDuration(1000);
        animator.setEvaluator(new TypeEvaluator() {
            @Override public Object evaluate(float v, Object o, Object o2) {
                if (v < 0.5F) {
                    // At v = 0.25 the blade is at half size.
                    bladeView.setScaleX(1 - v * 2);
                    bladeView.setScaleY(1 - v * 2);
                } else {
                    // At v = 0.75 the hook is at half size, and it reaches full size 1 at the end.
                    hookView.setScaleX(v * 2 - 1);
                    hookView.setScaleY(v * 2 - 1);
                }
                return null;
            }
        });
        animator.start();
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
            default:
                break;
        }
    }

    private void showMenu(final View view) {
        FlurryAgent.logEvent("ScreenWifiBoost--显示菜单");
        final View contentView = LayoutInflater.from(this).inflate(R.layout.layout_lock_setting_window, null);

        // The popup's single item depends on the stored protection flag. When it is on, the item
        // confirms through a dialog before turning it off; when it is off, the item is relabelled
        // and turns protection on directly.
        boolean isProtectEnabled = SettingManager.getSettingInstance(this).getRealTimeProtect(false);
        if (isProtectEnabled) {
            contentView.findViewById(R.id.tv_disable).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FlurryAgent.logEvent("ScreenWifiBoost--点击禁用");
                    // Protection is switched off only if the dialog calls doDisable; the popup is
                    // dismissed as soon as the dialog is shown, whatever the user then chooses.
                    ScreenLockDisableDialog dialog = new ScreenLockDisableDialog(ScreenWifiBoostActivity.this, new ScreenLockDisableDialog.DisableListener() {
                        @Override public void doDisable() {
                            FlurryAgent.logEvent("ScreenWifiBoost--关闭弹窗保护");
                            SettingManager.getSettingInstance(ScreenWifiBoostActivity.this).setRealTimeProtect(false);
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
                    FlurryAgent.logEvent("ScreenWifiBoost--开启弹窗保护");
                    SettingManager.getSettingInstance(ScreenWifiBoostActivity.this).setRealTimeProtect(true);
                    popupWindow.dismiss();
                }
            });
        }

        // The true argument makes the popup focusable. Together with outside touch and a
        // background drawable, a tap outside closes it, and the interceptor returning false leaves
        // touches to the popup's normal handling.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);
        // Both offsets are 8 dp in pixels, so the popup is drawn 8 dp left of and 8 dp above the
        // anchor's bottom-left corner and overlaps the menu button.
        xOffset = DisplayUtils.dp2Px(8);
        yOffset = -DisplayUtils.dp2Px(8);
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(view, -xOffset, yOffset);
        }
    }

    /**
     * Every loader field, including the SCREEN_IN ad id and the three layout ids, is set before
     * initAd; the callbacks are empty, so load results change nothing on this screen.
     */
    private void initAd() {
        adLoader = new NativeAdLoader2();
        adLoader.activity = this;
        adLoader.showBigImage = true;

        AdIdConfig.setAdId(adLoader, "SCREEN_IN");

        adLoader.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        adLoader.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        adLoader.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        adLoader.rootView = findViewById(R.id.ad_layout);
        adLoader.flashEnabled = true;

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
