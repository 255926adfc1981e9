/*
 * Lets the user set up and switch a portable Wi-Fi hotspot, and shows its state, the number of
 * connected clients and warnings about the SIM or mobile data. onCreate binds the views, loads the
 * saved hotspot configuration and the password-switch preference, and then registers for sticky
 * EventBus events; onDestroy must unregister. Button clicks check the input and call WifiApManager
 * to open or close the hotspot, then start the opened or closed animation. The state-change events
 * later re-enable the buttons. The firstLaunch flag is shared by the click handler and the event
 * handlers, so events that arrive before the first click do not re-enable Wi-Fi or the open
 * button.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiApClientsChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiApStateChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.WifiApManager;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.WaterWaveView;

import de.greenrobot.event.EventBus;

public class PortableHotspotActivity extends BaseActivity implements View.OnClickListener {

	private WaterWaveView waveView;
	private WifiManager wifiManager;
	private WifiApManager hotspotManager;
	private ActionBar actionBar;
	private EditText ssidInput;
	private EditText passInput;
	private LinearLayout passSwitchLayout;
	private ImageView passSwitchIcon;
	private Button openButton;
	private Button closeButton;
	private LinearLayout openStateLayout;
	private LinearLayout closeStateLayout;
	private LinearLayout circleLayout;
	private LinearLayout infoLayout;
	private TextView ssidText;
	private TextView passText;
	private TextView connectedCountText;
	private TextView errorInfoText;
	private TextView dataInfoText;
	/**
	 * Default SSID and password, kept when WifiApManager returns no stored configuration.
	 */
	private String ssid = "WiFiAp";
	private String password = "12345678";
	/**
	 * Mirrors the "is_set_ap_pass" preference, which defaults to true; onClick reads it again from
	 * preferences on every click.
	 */
	private boolean passEnabled = true;
	/**
	 * Whether this screen believes the hotspot is on: taken from isWifiApEnabled at start, then
	 * set by the open and close results. The AP-disabled event checks it before it animates the
	 * closed state.
	 */
	private boolean hotspotEnabled = false;
	/**
	 * Stays true until the first click here, or until onHotspotOpened's UI runnable runs.
	 */
	private boolean firstLaunch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protable_hotspot);
		StatusBarUtils.translucentStatusBar(this);
		initLanguage();
		initData();
		initListeners();
		// Registration comes after the views are bound, because sticky events are delivered right
		// away and their handlers touch those views.
		EventBus.getDefault().registerSticky(this);
	}

	private void initLanguage() {
		this.connectedCountText = (TextView) findViewById(R.id.tv_wifi_ap_connected_count);
		this.actionBar = (ActionBar) findViewById(R.id.actionbar);
		this.ssidInput = (EditText) findViewById(R.id.et_protable_ssid);
		this.passInput = (EditText) findViewById(R.id.et_protable_pass);
		this.passSwitchLayout = (LinearLayout) findViewById(R.id.ll_pass_switch);
		this.passSwitchIcon = (ImageView) findViewById(R.id.iv_pass_switch);
		this.openButton = (Button) findViewById(R.id.btn_open_protable);
		this.closeButton = (Button) findViewById(R.id.btn_close_protable);
		this.openStateLayout = (LinearLayout) findViewById(R.id.wifi_ap_open_state);
		this.closeStateLayout = (LinearLayout) findViewById(R.id.wifi_ap_close_state);
		this.circleLayout = (LinearLayout) findViewById(R.id.wifi_ap_circle);
		this.infoLayout = (LinearLayout) findViewById(R.id.wif_ap_info);
		this.ssidText = (TextView) findViewById(R.id.tv_ap_ssid);
		this.passText = (TextView) findViewById(R.id.tv_ap_pass);
		this.waveView = (WaterWaveView) findViewById(R.id.wifi_ap_wave);
		this.errorInfoText = (TextView) findViewById(R.id.tv_hotspot_error_info);
		this.dataInfoText = (TextView) findViewById(R.id.tv_hotspot_data_info);
		// Aligns the input text to the right for right-to-left layouts and to the left otherwise.
		if (LocaleUtils.isLayoutReverse(this)) {
            this.passInput.setGravity(Gravity.RIGHT);
            this.ssidInput.setGravity(Gravity.RIGHT);
        } else {
            this.passInput.setGravity(Gravity.LEFT);
            this.ssidInput.setGravity(Gravity.LEFT);
        }
	}

	private void initData() {
		waveView.setWaveColor(getResources().getColor(R.color.button_green_color));
		waveView.setFillWaveSourceShapeRadius(DisplayUtils.dp2Px(24));
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		hotspotManager = new WifiApManager(this);
		WifiConfiguration wifiConfiguration = hotspotManager.getWifiApConfiguration();
		if (null != wifiConfiguration) {
			this.ssid = wifiConfiguration.SSID;
			this.password = wifiConfiguration.preSharedKey;
		}
		ssidInput.setText(this.ssid);
		passInput.setText(this.password);
		// showApState only acts when the hotspot is already on; otherwise the layout stays in its
		// initial closed form.
		this.hotspotEnabled = hotspotManager.isWifiApEnabled();
		showApState(this.hotspotEnabled);
		passEnabled = getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE)
				.getBoolean("is_set_ap_pass", true);
		updatePassVisibility(passEnabled);

	}

	private void initListeners() {
		openButton.setOnClickListener(this);
		passSwitchLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		actionBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PortableHotspotActivity.this.onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent("个人热点页面");
		if (isEnterToolsbar())
			FlurryAgent.logEvent("个人热点页面--工具栏");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * When the screen was opened from the toolbar, the main screen is launched before this one
	 * finishes.
	 */
	@Override
	public void onBackPressed() {
		 if (isEnterToolsbar()) {
			 ActivityLauncher.toMain(this, 0);
		 }
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The first click clears firstLaunch, so later AP-disabled events turn Wi-Fi back on and
		// Wi-Fi-enabled events re-enable the open button.
		if (firstLaunch) {
			firstLaunch = false;
		}
		passEnabled = getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE)
				.getBoolean("is_set_ap_pass", true);
		switch (v.getId()) {
		case R.id.ll_pass_switch:
			// Flips the icon, the field visibility and the stored preference together; for
			// example, stored true hides the password field, shows the off icon and stores false.
			updatePassVisibility(!passEnabled);
			getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
					.putBoolean("is_set_ap_pass", !passEnabled).commit();
			break;
		case R.id.btn_open_protable:
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					v.getWindowToken(), 0);
			ssid = ssidInput.getText().toString();
			// The SSID must be 4 to 30 characters long: "Home" passes, "abc" gets the prompt and
			// nothing is opened.
			if (ssid.length() < 4 || ssid.length() > 30 || TextUtils.isEmpty(ssid)) {
				Toast.makeText(getApplicationContext(), R.string.protable_fill_name_prompt, Toast.LENGTH_SHORT).show();
				return;
			}
			if (passEnabled) {
				password = passInput.getText().toString();
				// A password needs at least 8 characters; with the switch off, an empty password
				// is passed together with passEnabled false.
				if (password.length() < 8 || TextUtils.isEmpty(password)) {
					Toast.makeText(this, R.string.protable_fill_pass_prompt, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				password = "";
			}
			// On failure hotspotEnabled becomes false and only a toast is shown; the layout is
			// unchanged.
			hotspotEnabled = hotspotManager.openWifiAp(ssid, password, passEnabled);
			if (hotspotEnabled){
				showOpenedState();
			}else{
				Toast.makeText(this, R.string.protable_hotspot_open_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_close_protable:
			if (hotspotEnabled) {
				// The flag becomes false only when closeWifiAp returns true; if closing fails, it
				// stays true and the opened layout remains.
				hotspotEnabled = hotspotManager.closeWifiAp() ? false : true;
				if (!hotspotEnabled){
					showClosedState();
				}
			}
			break;
		}

	}

	private void updatePassVisibility(boolean isEnable) {
		if (isEnable) {
			passSwitchIcon.setBackgroundResource(R.drawable.ic_switch_on);
			passInput.setVisibility(View.VISIBLE);
		} else {
			passSwitchIcon.setBackgroundResource(R.drawable.ic_switch_off);
			passInput.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示已开启的状态
	 */
	private void showApState(boolean isEnable) {
		// Used at startup for a hotspot that is already running: it shows the opened layout at
		// once with no animation, and it does nothing for false.
		if (isEnable) {
			openStateLayout.setVisibility(View.INVISIBLE);
			circleLayout.setVisibility(View.VISIBLE);
			closeStateLayout.setVisibility(View.VISIBLE);
			ssidText.setText(ssid);
			passText.setText(password);
		}
	}

	/**
	 * 显示已开启的状态
	 */
	private void showOpenedState() {
		openStateLayout.setVisibility(View.INVISIBLE);
		circleLayout.setVisibility(View.VISIBLE);
		closeStateLayout.setVisibility(View.VISIBLE);
		// measure(0, 0) gives unspecified size specs, so the layout reports its natural height
		// before layout. For example, at 3x density with a height of 300px, offset = 600 + 300 =
		// 900. The top margin becomes -900 and animateView then translates 0 to 900, so the layout
		// slides down into place.
		closeStateLayout.measure(0, 0);
		int height = closeStateLayout.getMeasuredHeight();
		int offset = DisplayUtils.dp2Px(200) + height;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) closeStateLayout.getLayoutParams();
		params.topMargin = -offset;
		closeStateLayout.setLayoutParams(params);
		closeStateLayout.setVisibility(View.VISIBLE);
		ssidText.setText(ssid);
		passText.setText(password);
		// The close button stays disabled with the "opening" text until the AP-enabled event runs
		// onHotspotOpened.
		closeButton.setBackgroundResource(R.color.button_green_color);
		closeButton.setText(getResources().getString(R.string.protable_open_in));
		closeButton.setEnabled(false);
		animateView(closeStateLayout, offset);
	}

	/** 隐藏热点显示开启界面 */
	private void showClosedState() {
		closeStateLayout.setVisibility(View.GONE);
		openStateLayout.setVisibility(View.VISIBLE);
		// The open button stays gray and disabled until the Wi-Fi-enabled event re-enables it.
		openButton.setEnabled(false);
		openButton.setText(R.string.protable_hotspot_wifi_open);
		openButton.setBackgroundResource(R.drawable.shape_gray_bg);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openStateLayout.getLayoutParams();
		// getHeight gives laid-out sizes, which are 0 if layout hasn't happened yet. For example,
		// info 200 and circle 600 give a bottom margin of -400 and a top margin of 100 - 600 =
		// -500.
		final int infoHeight = infoLayout.getHeight();
		int circleHeight = circleLayout.getHeight();
		params.bottomMargin = -infoHeight * 2;
		params.topMargin = infoHeight / 2 - circleHeight;
		openStateLayout.setLayoutParams(params);
		// The single dummy value makes the evaluator run once per frame with the animated
		// fraction; its return value is ignored. Each frame shrinks the circle from scale 1 to 0,
		// fades the open layout in, and moves it up by (infoHeight/2 - dimen) * fraction.
		final ValueAnimator closeAni = new ValueAnimator();
		closeAni.setDuration(1500);
		closeAni.setObjectValues(new Object());
		closeAni.setEvaluator(new TypeEvaluator() {
			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				circleLayout.setScaleX(1 - fraction);
				circleLayout.setScaleY(1 - fraction);
				openStateLayout.setAlpha(fraction);
				int value = (int) getResources().getDimension(R.dimen.protable_hotspot_magin_top);
				openStateLayout.setTranslationY(-(infoHeight / 2 - value) * fraction);
				return null;
			}
		});
		closeAni.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Restores full scale before hiding the circle, so the next showOpenedState shows
				// it at normal size.
				circleLayout.setScaleX(1f);
				circleLayout.setScaleY(1f);
				circleLayout.setVisibility(View.INVISIBLE);
			}
		});
		closeAni.start();
	}

	/**
	 * Fades the view in from alpha 0 to 1 and moves it by end * fraction pixels over 1500ms, using
	 * the same per-frame evaluator trick as showClosedState.
	 */
	private void animateView(final View view, final int end) {
		final ValueAnimator closeAni = new ValueAnimator();
		closeAni.setDuration(1500);
		closeAni.setObjectValues(new Object());
		closeAni.setEvaluator(new TypeEvaluator() {

			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				view.setAlpha(fraction);
				view.setTranslationY(end * fraction);
				return null;
			}
		});
		closeAni.start();
	}

	/**
	 * Called from onEvent, so it runs on the posting thread. After the first launch it blocks that
	 * thread for one second before queueing the close-button update on the UI thread.
	 */
	private void onHotspotOpened() {
		if (!firstLaunch) {
			SystemClock.sleep(1000);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				firstLaunch = false;
				closeButton.setBackgroundColor(getResources().getColor(R.color.button_yellow_color));
				closeButton.setEnabled(true);
				closeButton.setText(getResources().getString(R.string.protable_close));
			}
		});
	}

	/**
	 * With the onEvent name, EventBus delivers on the posting thread, so view changes go through
	 * runOnUiThread.
	 */
	public void onEvent(EventWifiApStateChanged event) {
		// 13: hotspot enabled, 11: hotspot disabled
		if (event.state == 13) {
			onHotspotOpened();
		} else if (event.state == 11) {
			// Once a click has happened, the end of the hotspot turns Wi-Fi back on; the matching
			// EventWifiStateChanged then re-enables the open button.
			if (!firstLaunch) {
				wifiManager.setWifiEnabled(true);
			}
			// After a user close, the flag is already false and showClosedState has already run,
			// so this skips a second animation; it still animates when the hotspot turns off some
			// other way.
			if (hotspotEnabled) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showClosedState();
					}
				});
			}

		}
	}

	public void onEvent(final EventWifiApClientsChanged event) {
		final int clientCount = event.clientCount;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				connectedCountText.setText(String.valueOf(clientCount));
			}
		});

	}

	public void onEvent(EventWifiStateChanged event) {
		// The counterpart of disabling the button in showClosedState, skipped before any click.
		if (event.state == WifiManager.WIFI_STATE_ENABLED && !firstLaunch) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					openButton.setText(R.string.protable_open);
					openButton.setBackgroundResource(R.drawable.shape_green_bg);
					openButton.setEnabled(true);
				}
			});

		}
	}

	/**
	 * Runs on the main thread, so it changes views directly. One code shows the SIM error only
	 * when the SIM is abnormal. Three codes hide both messages. Two codes show the mobile-data
	 * notice when the SIM is normal and the SIM error otherwise. Other codes are ignored.
	 */
	public void onEventMainThread(EventConnectionTypeChanged event) {
		switch (event.type) {
		case 4096:
			if (!NetworkUtils.isSimNormal(this)) {
				showSimError();
			}
			break;
		case 8193:
		case 8194:
		case 8196:
			errorInfoText.setVisibility(View.GONE);
			dataInfoText.setVisibility(View.GONE);
			break;
		case 268435457:
		case 268435458:
			if (NetworkUtils.isSimNormal(this)) {
				dataInfoText.setText(getResources().getString(R.string.protable_hotspot_mobile_data_not_open));
				dataInfoText.setVisibility(View.VISIBLE);
			} else {
				showSimError();
			}
			break;
		}
	}

	/**
	 * Disables the open button; in this class, only the Wi-Fi-enabled event enables it again.
	 */
	private void showSimError() {
		errorInfoText.setText(getResources().getString(R.string.protable_hotspot_sim_exception));
		errorInfoText.setVisibility(View.VISIBLE);
		openButton.setBackgroundResource(R.drawable.shape_gray_bg);
		openButton.setEnabled(false);
	}

}
