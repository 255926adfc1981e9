/*
 * Runs a staged Wi-Fi check screen and shows its result. onCreate binds the views, starts the wave
 * view, fills four step names and starts NetworkCheckThread. That thread reads the active network
 * on each pass and posts codes to the main-thread handler. The handler swaps the step label and
 * the progress and finish indicators, then calls showResult for a final or early-exit result. The
 * menu icon opens a popup that can turn off real-time protection through a confirmation dialog.
 * The ad loader is configured once in onCreate and refreshed on every onResume.
 */
package com.fentedex.netmaster.activity;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.beans.TestItem;
import com.fentedex.netmaster.dialog.ScreenLockDisableDialog;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.view.HookView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.util.ArrayList;
import java.util.List;

public class ScreenWifiSignalToastActivity extends BackToMainActivity implements View.OnClickListener {

    /**
     * Step labels; the thread posts indexes 0 to 3 into this list, so it must be filled before the
     * thread starts.
     */
    private List<TestItem> toolItems = new ArrayList<TestItem>();
    /**
     * Makes the analytics event fire only on the first onResume of this instance, not on later
     * returns to the screen.
     */
    private boolean            logged = false;

    private View                                signalLayout;

    private View                                listLayout;
    private View                                finishLayout;
    private View                                progressLayout;
    private TextView                            nameText;
    private TextView                            resultText;
    private HookView                            resultView;

    private View signalView;
    private View closeIcon;
    private View menuIcon;
    private PopupWindow menuWindow;
    private WifiWaveView waveView;
    /**
     * Popup offsets, computed once when the popup is first built and reused on every later show.
     */
    private int xOffset;
    private int yOffset;
    private NativeAdLoader2 adManager;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_screen_wifi_signal_toast);
        // Views must be bound first, because startSignalCheck uses waveView and nameText and
        // setListeners uses the icons.
        initLanguage();
        startSignalCheck();
        setListeners();
        initAd();
    }

    private void initLanguage() {
        signalLayout = findViewById(R.id.layout_signal);
        waveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        listLayout = findViewById(R.id.rl_list_info);
        finishLayout = findViewById(R.id.isFinish);
        progressLayout = findViewById(R.id.pb);
        nameText = (TextView) findViewById(R.id.name);
        resultText = (TextView) findViewById(R.id.tv_result);
        resultView = (HookView) findViewById(R.id.result_view);
        signalView = findViewById(R.id.signal_view);
        closeIcon = findViewById(R.id.font_icon_close);
        menuIcon = findViewById(R.id.font_icon_menu);
    }

    private void startSignalCheck() {
        // Posting defers the call until the view is attached to the window.
        waveView.post(new Runnable() {
            @Override
            public void run() {
                waveView.duang();
            }
        });

        initToolItems();
        // Shows step 0 right away, before the thread's first message arrives.
        nameText.setText(toolItems.get(0).getName());
        new NetworkCheckThread().start();
    }

    private void setListeners() {
        closeIcon.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!logged) {
            logged = true;
            FlurryAgent.logEvent("PopupWindowFunction--信号加强显示");
        }
        if (adManager != null) {
            adManager.refreshAd();
        }
    }

    private void initToolItems() {
        TestItem toolItem = new TestItem();
        toolItem.setName(getString(R.string.wireless_module_calibration));
        toolItems.add(toolItem);

        toolItem = new TestItem();
        toolItem.setName(getString(R.string.optimized_wireless_module));
        toolItems.add(toolItem);

        toolItem = new TestItem();
        toolItem.setName(getString(R.string.optimal_allocation));
        toolItems.add(toolItem);

        toolItem = new TestItem();
        toolItem.setName(getString(R.string.optimize_network_connection));
        toolItems.add(toolItem);
    }

    /**
     * Makes four passes, each lasting 500 + random(0..1200) + 500 ms, so 1000 to 2200 ms; a full
     * run takes about 4 to 8.8 s. The network is re-read on every pass, so losing the connection
     * or moving to mobile data mid-run ends it early with -3 or -4 and no -2.
     */
    class NetworkCheckThread extends Thread {

        public void run() {
            try {
                for (int i = 0; i < 4; i++) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        handler.sendEmptyMessage(-3);
                        return;
                    } else {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            handler.sendEmptyMessage(-4);
                            return;
                        }
                    }

                    // Non-negative what is a step index, which the handler uses to look up the
                    // label in toolItems.
                    Message message = Message.obtain();
                    message.what = i;
                    handler.sendMessage(message);
                    long sleepTime = (long) (Math.random() * 1200);
                    Thread.sleep(500 + sleepTime);
                    handler.sendEmptyMessage(-1);
                    Thread.sleep(500);
                }
                handler.sendEmptyMessage(-2);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Negative codes report a step finished or the final result; other codes are the index of the step in progress.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both early exits paint the hook view yellow with a false state. The -2 branch
                // leaves the hook view's color and state as they are.
                case -4:
                    resultView.setCircleColor(getResources().getColor(R.color.button_yellow_color));
                    resultView.setState(false);
                    resultText.setText(getString(R.string.network_3g));
                    showResult();
                    break;
                case -3:
                    resultView.setCircleColor(getResources().getColor(R.color.button_yellow_color));
                    resultView.setState(false);
                    resultText.setText(getString(R.string.not_connect));
                    showResult();
                    break;
                case -2:
                    resultText.setText(getString(R.string.no_need_improve));
                    showResult();
                    break;
                case -1:
                    finishLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    break;
                // Only indexes 0 to 3 reach here, which matches the four entries added by
                // initToolItems.
                default:
                    TestItem toolItem = toolItems.get(msg.what);
                    nameText.setText(toolItem.getName());
                    finishLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.font_icon_close:
                FlurryAgent.logEvent("PopupWindowFunction--信号加强--点击ActionBar");
                onBackPressed();
                break;
            case R.id.font_icon_menu:
                FlurryAgent.logEvent("PopupWindowFunction--信号加强--关闭菜单点击");
	            // The closing-menu analytics event above is logged on every menu tap, even if the
	            // popup is already showing.
	            showMenu(v);
                break;
        }
    }

	private void showMenu(View anchorView) {
		try {

			// The popup is built lazily on the first tap and then reused.
			if (menuWindow == null) {

				View view = LayoutInflater.from(this).inflate(R.layout.layout_lock_setting_window, null);
				view.findViewById(R.id.tv_disable).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FlurryAgent.logEvent("PopupWindowFunction--信号加强--关闭Dialog显示");
								// The popup is dismissed before the dialog opens, so the two never
								// show together.
								menuWindow.dismiss();
								ScreenLockDisableDialog dialog = new ScreenLockDisableDialog(ScreenWifiSignalToastActivity.this,
										new ScreenLockDisableDialog.DisableListener() {
											public void doDisable() {
												FlurryAgent.logEvent("PopupWindowFunction--信号加强--关闭Dialog点击确认关闭");
												// Persists the choice, then hides and disables the
												// menu icon so the popup cannot be reopened on this
												// screen.
												SettingManager.getSettingInstance(ScreenWifiSignalToastActivity.this).setRealTimeProtect(false);
												if (menuIcon != null) {
													menuIcon.setVisibility(View.INVISIBLE);
													menuIcon.setEnabled(false);
												}
											}
										});
								dialog.setContent(R.string.setting_real_time_protect_disable_hint);
								dialog.set_NM_icon();
								dialog.show();
							}
						});

				// The last argument makes the popup focusable, so it takes key input while open.
				menuWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				menuWindow.setTouchable(true);
				menuWindow.setTouchInterceptor(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves every touch to the popup's normal handling.
						return false;
					}
				});

				// A background is set together with outside-touchable, so a tap outside the popup
				// can dismiss it.
				menuWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
				menuWindow.setOutsideTouchable(true);
				xOffset = DisplayUtils.dp2Px(8);
				yOffset = -DisplayUtils.dp2Px(8);
			}
			// Prevents a second show call on a popup that is already visible.
			if (!menuWindow.isShowing()) {

				menuWindow.showAsDropDown(anchorView, xOffset, yOffset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Replaces the signal animation and step list with the result view, then grows the result text
     * from scale 0 to full size over one second.
     */
    private void showResult() {
        signalView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        resultText.setScaleX(0);
        resultText.setScaleY(0);
        resultText.setVisibility(View.VISIBLE);
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        // A single dummy value is enough here. The evaluator is used only as a per-frame callback:
        // it receives the interpolated fraction from 0 to 1, applies it as the scale, and its
        // return value is ignored.
        animator.setObjectValues(new Object());
        animator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                resultText.setScaleX(fraction);
                resultText.setScaleY(fraction);
                return null;
            }
        });

        animator.start();
    }

    private void initAd() {
        // Every field is assigned before initAd() is called. rootView is the activity's content
        // root, where the loader can place the ad.
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = true;
        AdIdConfig.setAdId(adManager, "WIFI_CONNECTED");
        adManager.fbAdLayoutId = R.layout.facebook_no_icon_native_ads;
        adManager.contentAdLayoutId = R.layout.admob_no_icon_bottom_native_ads_content;
        adManager.installAdLayoutId = R.layout.admob_no_iocn_bottom_native_ads_install;
        adManager.rootView = findViewById(android.R.id.content);
        // The callbacks are empty, so load success or failure changes nothing on this screen.
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int errorCode) {
            }

            @Override
            public void onFbLoaded() {

            }

            @Override
            public void onFbFailed(int errorCode) {

            }
        });
        adManager.initAd();
    }
}
