/*
 * Shows the result screen after an optimization run: handleResultType fills the title and
 * description from intent extras, then either plays a staged native-ad reveal (when the
 * "result_page" loader already holds an ad) or hides the ad area and lists result cards. Card taps
 * go through onCardAction, which either turns a setting on and removes the tapped card in place,
 * starts the firewall VPN flow, or launches another screen and finishes. The ad reveal is a chain
 * of animators, each queuing the next on the shared handler after it ends. The chain ends in an
 * endlessly repeating button blink, which onDestroy cancels along with the firewall receiver.
 */
package com.fentedex.netmaster.activity;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.SaveResultCardAdapter;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.beans.ResultCard;
import com.fentedex.netmaster.dialog.FirewallAccessDialog;
import com.fentedex.netmaster.dialog.LoadingDialog;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallVpnManager;
import com.fentedex.netmaster.manager.ResultCardManager;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.utils.AnimationUtil;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.WifiAccelerationUtils;

import java.util.List;

/**
 * Hosts both the ad reveal and the card list; only one of them is set up per launch, chosen once
 * in handleResultType.
 */
public class NewResultActivity extends BaseActivity implements View.OnClickListener{

    private ListView mCardListView;
    SaveResultCardAdapter mResultAdapter;
    FirewallVpnManager mFirewallManager;
    private NativeAdLoader resultAd;
    private LoadingDialog loadingDialog;
    private LinearLayout titleLayout, describeLayout;
    private View titleContent, adImage, buttonLayout;
    private LinearLayout imgUpLeftLayout, imgUpRightLayout, imgBottomLayout;
    private ImageView imgUpLeft, imgBottom;
    private View imgUpRight, imgButton1, imgButton2;
    private TextView resultTitle, resultDescribe;
    private View describeView;
    private Handler handler;
    /**
     * Held only so onDestroy can cancel the infinitely repeating blink; it stays null when no ad
     * was shown.
     */
    private ValueAnimator blinkAnimator;
    /**
     * Set on each card tap, before onCardAction runs, so later callbacks can remove that row,
     * including the asynchronous firewall success callback.
     */
    private int clickedItemPosition;
    private View clickedItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_result);
        StatusBarUtils.setTranslucentStatusBarColor(this, 0xFF0E67A9);
        // Order matters: initLanguage binds resultTitle and resultDescribe, which handleResultType
        // writes to right away.
        initLanguage();
        handleResultType();
        initToolbar();

    }

    private void initLanguage() {
        resultTitle = (TextView) findViewById(R.id.result_title);
        resultDescribe = (TextView) findViewById(R.id.resut_describe);

    }

    /**
     * Chosen when the AdMob layout is shown, so the reveal animation targets AdMob's description
     * and image views before the shared views are bound.
     */
    private void initAdmobViews() {
        describeView = findViewById(R.id.describe_text_layout);
        adImage = findViewById(R.id.ad_big_image);
        initViews();
    }

    /**
     * Facebook counterpart of initAdmobViews; binds that network's body text and image as
     * describeView and adImage.
     */
    private void initFbViews() {
        describeView = findViewById(R.id.nativeAdBody);
        adImage = findViewById(R.id.layout_fb_image);
        initViews();
    }

    private void initViews() {
        describeLayout = (LinearLayout) findViewById(R.id.describe_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        titleContent = findViewById(R.id.title_content);
        imgUpRight = findViewById(R.id.img_up_right);
        imgUpLeft = (ImageView) findViewById(R.id.img_up_left);
        imgBottom = (ImageView) findViewById(R.id.img_bottom);
        imgButton1 = findViewById(R.id.img_button1);
        imgButton2 = findViewById(R.id.img_button2);
        buttonLayout = findViewById(R.id.button_layout);
        imgUpLeftLayout = (LinearLayout) findViewById(R.id.img_up_left_layout);
        imgUpRightLayout = (LinearLayout) findViewById(R.id.img_up_right_layout);
        imgBottomLayout = (LinearLayout) findViewById(R.id.img_bottom_layout);
    }

    private void handleResultType() {
        // Source code 1 is a speed boost, 2 is optimize all, and any other value keeps the
        // layout's default text. For example, with code 1 and boost_percent 35 the title reads the
        // optimized string followed by "35%".
        switch (getIntent().getIntExtra("where_are_you_from", 0)) {
            case 1:
                resultTitle.setText(getString(R.string.speed_boost_result_optimized)
                        + getIntent().getLongExtra("boost_percent", 1) + "%");
                resultDescribe.setText(getString(R.string.boost_describe2, "" + getIntent().getIntExtra("apps", 1),
                        "" + getIntent().getIntExtra("connects", 0)));
                // The boost description is formatted with the apps and connects counts, then
                // hidden, so only the title shows for this source.
                resultDescribe.setVisibility(View.GONE);
                break;
            case 2:
                resultTitle.setText(R.string.optimize_all);
                // Converts the current RSSI to a percent and stores it against the BSSID.
                // getSignalPercent then reads it back for that BSSID, and its result is shown
                // beside the http_speed extra, which defaults to 0.
                WifiInfo wifiInfo = new WifiAdmin(this).getConnectionInfo();
                int percent = NumberFormatUtils.levelPercent(wifiInfo.getRssi());
                WifiAccelerationUtils.saveImprove(this, wifiInfo.getBSSID(), percent);
                resultDescribe.setText(String.format(
                        getString(R.string.new_result_page_check_all),
                        NumberFormatUtils.formatNumber(this,
                                WifiAccelerationUtils.getSignalPercent(this, wifiInfo.getBSSID(), percent)) + "%",
                        NumberFormatUtils.formatSpeed(getIntent().getLongExtra("http_speed", 0))));
                break;
            default:
                break;
        }
        // Created before showResultAd, whose callbacks post delayed steps on it.
        handler = new Handler();
        // An ad is revealed only when the preloaded loader exists and has already loaded; in every
        // other case the card list is built instead.
        resultAd = ((ApplicationEx) getApplication()).adLoaderMap.get("result_page");
        if (resultAd != null) {
            if (resultAd.isAdLoaded()) {
                showResultAd(500);
            } else {
                initCardList();
            }
        } else {
            initCardList();
        }
    }

    private void initCardList() {
        mCardListView = (ListView) findViewById(R.id.lv_cars);
        // Hides the ad container, so the card list takes its place.
        findViewById(R.id.ad_layout).setVisibility(View.GONE);
        List<ResultCard> resultCardList = ResultCardManager.getInstance(this).getResulrCardList(-1);

        mResultAdapter = new SaveResultCardAdapter(this, resultCardList);
        mCardListView.setAdapter(mResultAdapter);
        mCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before dispatching, because deletePattern needs both the row view and its
                // position.
                clickedItemView = view;
                clickedItemPosition = position;
                ResultCard resultCard = (ResultCard) parent.getAdapter().getItem(position);
                if (resultCard != null) {
                    onCardAction(resultCard.type);
                }
            }
        });
    }

    /**
     * Types 0 and 7 switch a protection setting on, remove the card and toast success. Type 1
     * starts the firewall flow and removes the card only on success. Types 2, 3 and 5 open another
     * screen and finish this one. Type 6 shows the usage-access dialog. Unknown types do nothing.
     */
    private void onCardAction(int type) {
        switch (type) {
            case 6:
                FlurryAgent.logEvent("结果页面--卡片---防火墙usageAccess权限");
                FirewallAccessDialog mFirewallAccessDialog = new FirewallAccessDialog(this);
                mFirewallAccessDialog.show();
                break;
            case 0:
                FlurryAgent.logEvent("结果页面--卡片---Smartlock点击");
                SmartLockUtils.setSmartlockOpen(NewResultActivity.this, true);
                if (mResultAdapter != null && clickedItemView != null) {
                    mResultAdapter.deletePattern(clickedItemView, clickedItemPosition);
                }
                Toast.makeText(NewResultActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                FlurryAgent.logEvent("结果页面--卡片---实时防护点击");
                SmartLockUtils.setRealTimeProtectState(NewResultActivity.this, true);
                if (mResultAdapter != null && clickedItemView != null) {
                    mResultAdapter.deletePattern(clickedItemView, clickedItemPosition);
                }
                Toast.makeText(NewResultActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                FlurryAgent.logEvent("结果页面--卡片---防火墙");
                onClickFirewallOpen();
                break;
            case 2:
                FlurryAgent.logEvent("结果页面--卡片---网速保护点击");
                startActivity(ActivityLauncher.getNetworkSpeedIntent(this, true));
                NewResultActivity.this.finish();
                break;
            case 3:
                FlurryAgent.logEvent("结果页面--卡片---蹭网保护点击");
                startActivity(ActivityLauncher.getDevicesIntent(this, 7));
                NewResultActivity.this.finish();
                break;
            case 5:
                FlurryAgent.logEvent("结果页面--卡片---LionFamily");
                ActivityLauncher.toLionFamilyActivity(NewResultActivity.this);
                NewResultActivity.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * The receiver is registered before the listener is set and the VPN is opened; onDestroy
     * unregisters it whenever mFirewallManager is non-null. Loading is shown by
     * openFirewallAnimation and hidden on both success and failure.
     */
    protected void onClickFirewallOpen() {
        mFirewallManager = FirewallVpnManager.initInstance(this);
        if (mFirewallManager != null) {
            mFirewallManager.registerFirewallReceiver();
            mFirewallManager.setFirewallListener(new FirewallVpnManager.FirewallListener() {
                @Override
                public void openFirewallSuccess() {
                    StickyEventMessage.postRemote(new EventFirewallUpdataData(0, false), false);
                    hideFirewallLoading();
                    FlurryAgent.logEvent("结果页-防火墙开启成功");
                    if (mResultAdapter != null && clickedItemView != null) {
                        mResultAdapter.deletePattern(clickedItemView, clickedItemPosition);
                    }
                }

                @Override
                public void closeFirewalllSuccess() {

                }

                @Override
                public void openFirewalllFailed() {
                    Toast.makeText(NewResultActivity.this, R.string.save_result_ad_firewall_open_fail, Toast.LENGTH_SHORT).show();
                    hideFirewallLoading();
                }

                @Override
                public void authorizationSuccess() {

                }

                @Override
                public void authorizationFailed() {

                }

                @Override
                public void openFirewallAnimation() {
                    showFirewallLoading();
                }

                @Override
                public void closeFirewallAnimation() {

                }

                @Override
                public void authorizationVpn(Intent i) {
                    // The authorization intent supplied by the manager is started for a result
                    // with request code 0.
                    startActivityForResult(i, 0);
                }
            });
            FlurryAgent.logEvent("结果页-点击防火墙");
            mFirewallManager.openFirewallVpn();
            // Records the access day each time opening is requested, whether or not the firewall
            // later opens.
            FirewallPolicyManager.getInstance(NewResultActivity.this).updateVpnAccessDay();
        }
    }

    /**
     * The dialog is created once and reused. The isShowing check keeps repeated animation
     * callbacks from showing it twice.
     */
    private void showFirewallLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideFirewallLoading() {
        // Dismissal is skipped while finishing, since listener callbacks can arrive after the user
        // has left.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Non-null only if the firewall card was tapped during this activity's life.
        if (mFirewallManager != null) {
            mFirewallManager.unregisterFirewallReceiver();
        }
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
    }

    private void initToolbar() {
        findViewById(R.id.menu_about).setVisibility(View.GONE);
        findViewById(R.id.title_text).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Whichever network renders, its callback hides the other network's container and starts the
     * reveal after the delay. With the 500 ms passed in, the steps add up to
     * 500+600+100+500+100+500+600 = 2900 ms before blinking begins.
     */
    private void showResultAd(final int delay) {
        NativeAdLoader.AdCallbacks callbacks = new NativeAdLoader.AdCallbacks() {
            @Override
            public void onAdmobShow() {
                initAdmobViews();
                findViewById(R.id.nativeAdContainer).setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playAdAnimation();
                    }
                }, delay);
            }

            @Override
            public void onFbShow() {
                initFbViews();
                findViewById(R.id.layout_admob).setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playAdAnimation();
                    }
                }, delay);
            }
        };

        // The three layout ids are the Facebook style and the two AdMob styles (install and
        // content). The last argument is 16 dp converted to pixels.
        resultAd.showAd(this, findViewById(R.id.ad_layout), R.layout.facebook_big_style,
                R.layout.admob_big_style_install, R.layout.admob_big_style_content,
                callbacks, true, false, DisplayUtils.dp2Px(16));
    }

    private void playAdAnimation() {
        // The evaluator works as a per-frame hook and returns null, so it serves only for its side
        // effects. Scale rises from 0.6 to 1.0 and alpha from 0 to 1; at fraction 0.5 the scale is
        // 0.8 and alpha 0.5.
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                adImage.setScaleX(fraction * 0.4f + 0.6f);
                adImage.setScaleY(fraction * 0.4f + 0.6f);
                adImage.setAlpha(fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateTopImages();
                    }
                }, 100);
            }
        }).start();
    }

    private void animateTopImages() {
        AnimationUtil.newValueAnimator(500, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                float f = 1 - fraction;
                // Each image starts offset by its container's size and slides to coordinate 0 as f
                // falls to 0. For example, with a bottom layout 200 px high at fraction 0.25, f is
                // 0.75 and imgBottom's Y is -150.
                imgBottom.setY(-imgBottomLayout.getHeight() * f);
                imgBottom.setAlpha(fraction);
                imgUpLeft.setY(imgUpLeftLayout.getHeight() * f);
                imgUpLeft.setX(imgUpLeftLayout.getWidth() * f);
                imgUpLeft.setAlpha(fraction);
                imgUpRight.setY(imgUpRightLayout.getHeight() * f);
                imgUpRight.setX(-imgUpRightLayout.getWidth() * f);
                imgUpRight.setAlpha(fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateTitleViews();
                    }
                }, 100);
            }
        }).start();
    }

    private void animateTitleViews() {
        AnimationUtil.newValueAnimator(500, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                float f = 1 - fraction;
                // The title rises from one layout height below, while the description drops from
                // one height above; both fade in together.
                titleContent.setY(titleLayout.getHeight() * f);
                describeView.setY(-describeLayout.getHeight() * f);
                titleContent.setAlpha(fraction);
                describeView.setAlpha(fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateButtonLayout();
                    }
                }, 100);
            }
        }).start();
    }

    private void animateButtonLayout() {
        AnimationUtil.newValueAnimator(600, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Fades the buttons in over 600 ms; only when this ends does the blink start.
                buttonLayout.setAlpha(fraction);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                startButtonBlink();
            }
        }).start();
    }

    private void startButtonBlink() {
        // The chain runs on delayed posts, so this step can arrive after the user has left; it
        // returns before creating an animator that nothing would cancel.
        if (isFinishing()) {
            return;
        }
        ValueAnimator animator = AnimationUtil.newValueAnimator(1200, new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Triangle wave over each 1200 ms cycle. At fraction 0, f is 0.5, so button1 is
                // opaque and button2 clear; at 0.5 they are reversed; at 1 they are back to the
                // start, giving a smooth cross-fade.
                float f = Math.abs(fraction - 0.5f);
                imgButton1.setAlpha(f * 2);
                imgButton2.setAlpha(1 - f * 2);
                return null;
            }
        }, new AnimationUtil.AnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
            }
        });
        // The blink repeats until the activity is destroyed, where it is cancelled.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator = animator;
        animator.start();

    }

    @Override
    public void onBackPressed() {
        // When opened from the toolbar, the main screen is launched before default back handling
        // finishes this one.
        if (getIntent().getBooleanExtra("from_toolbar", false)) {
            ActivityLauncher.toMain(this, 0);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back button is registered with this listener.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
