/*
 * Shows a small window that spins a blade image while it sends a boost request over the event bus,
 * then replaces the animation with a result panel and a native ad. Shared flags coordinate the
 * flow. startBoostAnimation sets animStarted and calls requestBoost, which registers for the
 * result event. onEventMainThread fills in the text and sets resultReceived, and a 3.5-second
 * timer sets delayElapsed. Both paths call tryShowResult, which acts only when all three flags are
 * set, so the panel appears after whichever comes last. onNewIntent resets the views and flags so
 * that onResume can run the sequence again.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.eventbus.message.EventNormalBoost;
import com.fentedex.netmaster.eventbus.message.EventNormalBoostResult;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class BoostShortcutsActivity extends BaseActivity {

	private ImageView bladeView;
	private View boostAnimView;
	private TextView titleView;
	private TextView contentView;
	private View resultView;
	private View rootView;
	private ImageView closeView;

	private Animation rotateAnimation;
	private NativeAdLoader2 adLoader;

	/**
	 * Guards startBoostAnimation against a second start in the same cycle, because onResume can
	 * run more than once.
	 */
	private boolean animStarted = false;
	private boolean delayElapsed = false;
	/**
	 * boostRequested stays true from requestBoost until a result arrives; the 8.5-second timer
	 * checks it to tell whether a result is still missing.
	 */
	private boolean boostRequested = false, resultReceived = false;
	/**
	 * Set by either ad-loaded callback. The close button and the 5-second auto-finish both depend
	 * on it.
	 */
	private boolean adReady = false;
	/**
	 * Handler with an empty handleMessage, so it only runs posted Runnables;
	 * removeCallbacksAndMessages(null) drops every pending timer at once.
	 */
	private final WeakActivityHandler timerHandler = new WeakActivityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NOT_TOUCH_MODAL sends touches outside this window to the windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE events.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		this.setTheme(R.style.Shortcut);

		setContentView(R.layout.boost_shortcut_activity);
		initLanguage();
		// initAd creates and configures adLoader, so it must run before refreshAd.
		initAd();
		adLoader.refreshAd();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		cancelAnimations();
		// Clears the 3.5-, 8.5- and 5-second timers from the previous cycle so none of them fires
		// into the new one.
		timerHandler.removeCallbacksAndMessages(null);
		// tryShowResult shrank this view to scale 0, so it is restored before it is shown again.
		boostAnimView.setScaleY(1f);
		boostAnimView.setScaleX(1f);
		resultView.setVisibility(View.INVISIBLE);
		boostAnimView.setVisibility(View.VISIBLE);
		// Clearing animStarted lets the next onResume call startBoostAnimation again.
		animStarted = false;
		delayElapsed = false;
		boostRequested = false;
		resultReceived = false;
		if (!adReady) {
			adLoader.refreshAd();
		}

	}

	private void initLanguage() {
		rootView = findViewById(R.id.fl_root);
		boostAnimView = findViewById(R.id.fl_boost_anim);
		bladeView = (ImageView) findViewById(R.id.iv_anim_blade);
		resultView = findViewById(R.id.ll_result);
		resultView.setVisibility(View.INVISIBLE);
		titleView = (TextView) findViewById(R.id.tv_title);
		contentView = (TextView) findViewById(R.id.tv_content);
		closeView = (ImageView) findViewById(R.id.iv_close);

		// Posted so it runs after layout, when the measured width is known. The image width is the
		// panel width minus 28dp; for example, a 360px panel at density 2 gives 360 - 56 = 304px.
		// This replaces the 328dp default set in initAd.
		resultView.post(new Runnable() {
			@Override
			public void run() {
				if (null != adLoader) {
					adLoader.customImageWidth = resultView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dp28);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Deferred until the blade view has been laid out before the rotation starts.
		bladeView.post(new Runnable() {
			@Override
			public void run() {
				startBoostAnimation();
			}
		});

		FlurryAgent.logEvent("ShortCut-AutoBoost");

	}

	@Override
	protected void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		System.gc();
		super.onDestroy();
	}

	private void startBoostAnimation() {
		if (animStarted) {
			return;
		}
		animStarted = true;
		delayElapsed = false;
		requestBoost();

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.shortcut_rotate);
		rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		try {
			bladeView.startAnimation(rotateAnimation);
		} catch (Exception e) {

		}

		// Sets a minimum display time for the animation. A result that arrives at 1s is shown at
		// 3.5s; one that arrives at 5s is shown at once.
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				delayElapsed = true;
				tryShowResult();
			}
		}, 3500);
		// if no result has arrived yet, show an empty one
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If boostRequested is still true, no result has arrived. A zero result then takes
				// the percent <= 0 branch, which shows the optimized-already title and hides the
				// content text.
				if (boostRequested) {
					delayElapsed = true;
					onEventMainThread(new EventNormalBoostResult(0, 0, 0));
				}
			}
		}, 8500);

	}

	private void requestBoost() {
		boostRequested = true;
		resultReceived = false;
		// onEventMainThread unregisters after each result, so every cycle registers again here.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		StickyEventMessage.postRemote(new EventNormalBoost(), true);
		LogUtils.error("BoostShortcutsActivity", "send Event to operate");

	}

	public void onEventMainThread(EventNormalBoostResult eventNormalBoostResult) {

		if (eventNormalBoostResult == null) {
			LogUtils.error("BoostShortcutsActivity", "event is null");
		} else {
			// Only logs; an unrequested result is still applied below.
			if (!boostRequested) {
				LogUtils.error("BoostShortcutsActivity", "event is not sended yet.");
			}

			LogUtils.error("BoostShortcutsActivity", "appSize:" + eventNormalBoostResult.appSize + " , percent:" + eventNormalBoostResult.percent
					+ " , connectSize:" + eventNormalBoostResult.connectSize);
			// Unregisters after the first result, so later results are ignored until the next
			// requestBoost.
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
			resultReceived = true;
			boostRequested = false;
			// A positive percent shows the formatted number plus the percent string in green after
			// the result title, and fills the content text with appSize and connectSize.
			if (eventNormalBoostResult.percent > 0) {
				String percentText = (NumberFormatUtils.formatNumber(this, eventNormalBoostResult.percent) + getString(R.string.percent));
				titleView.setText(
						Html.fromHtml(getString(R.string.speed_boost_result_optimized) + "<font color=#80BC20>" + percentText + "</font>"));
				contentView.setText(getString(R.string.boost_describe2, eventNormalBoostResult.appSize, eventNormalBoostResult.connectSize));
				contentView.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(Html.fromHtml(getString(R.string.speed_boost_result_perfect)));
				contentView.setVisibility(View.GONE);
			}
			tryShowResult();
		}

	}

	private void tryShowResult() {
		if (animStarted && resultReceived && delayElapsed) {

			// Cleared first, so a second call from the timer or the event cannot start the
			// transition twice.
			resultReceived = false;
			// Shrinks the animation over 500ms. When that ends, the result panel grows from 0 to
			// full size over 600ms after a 400ms delay.
			boostAnimView.animate().scaleX(0).scaleY(0).setDuration(500).setInterpolator(new AccelerateInterpolator())
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {

							cancelAnimations();

							boostAnimView.setVisibility(View.GONE);

							resultView.setVisibility(View.VISIBLE);
							resultView.setScaleX(0f);
							resultView.setScaleY(0f);
							resultView.animate().scaleX(1).scaleY(1).setDuration(600).setInterpolator(new DecelerateInterpolator())
									.setStartDelay(400).setListener(null).start();

							closeView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clicks do nothing until an ad has loaded.
									if (adReady) {
										finish();
									}
								}
							});

							// If no ad has loaded 5 seconds after the panel appears, the activity
							// closes by itself.
							timerHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!adReady && !isFinishing()) {
										BoostShortcutsActivity.this.finish();
									}
								}
							}, 5000);

						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					}).start();
		}
	}

	/**
	 * Can be called more than once: rotateAnimation is set to null, so later calls skip the blade
	 * and only cancel the two view animators.
	 */
	private void cancelAnimations() {
		if (null != rotateAnimation) {
			rotateAnimation.cancel();
			bladeView.clearAnimation();
			rotateAnimation = null;
		}

		boostAnimView.animate().cancel();
		resultView.animate().cancel();
	}

	private void initAd() {
		View adRootView = findViewById(R.id.ll_ad_root);
		if (null == adRootView) {
			return;
		}
		adLoader = new NativeAdLoader2();
		adLoader.activity = this;
		adLoader.showBigImage = true;
		adLoader.showSocialLink = true;
		// Starting width only; the post in initLanguage replaces it with the measured panel width.
		adLoader.customImageWidth = DisplayUtils.dp2Px(328);
		AdIdConfig.setAdId(adLoader, "NEWS");
		adLoader.fbAdLayoutId = R.layout.facebook_result_native_full_ads;
		adLoader.contentAdLayoutId = R.layout.admob_result_native_ads_full_content;
		adLoader.installAdLayoutId = R.layout.admob_result_native_ads_full_install;
		int padding = getResources().getDimensionPixelSize(R.dimen.dp14);
		adRootView.setPadding(padding, 0, padding, 0);
		adLoader.rootView = adRootView;
		adLoader.setCallback(new NativeAdLoader2.AdEventCallback() {
			@Override
			public void onAdmobLoaded() {
				LogUtils.error("BoostShortcutsActivity", "onAdmobLoaded");
				// Both ad networks' load callbacks do the same thing: show the close button and
				// set adReady.
				closeView.setVisibility(View.VISIBLE);
				adReady = true;
			}

			@Override
			public void onAdmobFailed(int errorCode) {
				LogUtils.error("BoostShortcutsActivity", "onAdmobFailed = " + errorCode);
			}

			@Override
			public void onFbLoaded() {
				LogUtils.error("BoostShortcutsActivity", "onFbLoaded");
				closeView.setVisibility(View.VISIBLE);
				adReady = true;
			}

			@Override
			public void onFbClicked() {
				// Clicking the ad also closes this window.
				fbAdLog();
				if (!isFinishing()) {
					finish();
				}
			}

			@Override
			public void onFbFailed(int errorCode) {
				LogUtils.error("BoostShortcutsActivity", "onFbFailed = " + errorCode);
			}
		});
		adLoader.initAd();
	}

	private static class WeakActivityHandler extends Handler {
		private final WeakReference<BoostShortcutsActivity> activityRef;

		public WeakActivityHandler(BoostShortcutsActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}
}
