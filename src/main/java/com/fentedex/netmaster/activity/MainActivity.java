/*
 * Hosts the main screen: a drawer menu, a tab bar and a pager of up to four fragments (home,
 * firewall, Wi-Fi list, data plan). The firewall page exists only when the VPN firewall is
 * supported, so tab numbers are translated to pager positions through toAdapterIndex and
 * toDisplayIndex. onCreate wires the views, builds the pager, binds clicks by method name through
 * AQuery and starts a background handler thread. onResume re-selects a tab from the intent's
 * fragment_index extra and posts message 2 to that thread, which may open the function-guide
 * dialog. Bus events keep the Wi-Fi icon, red dots and guide dialog in step, and back must be
 * pressed twice within two seconds to quit.
 */
package com.fentedex.netmaster.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.fentedex.ad.cache.AdListener2;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.FragmentListAdapter;
import com.fentedex.netmaster.dialog.AppFunctionDialog;
import com.fentedex.netmaster.firewall.DataPlanFragment;
import com.fentedex.netmaster.firewall.FirewallFragment2;
import com.fentedex.netmaster.firewall.HomeFragment;
import com.fentedex.netmaster.firewall.WifiConnectFragment;
import com.fentedex.netmaster.eventbus.message.EventCloseNewsPages;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.eventbus.message.EventRedPointChange;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.eventbus.message.LanguageChangedEvent;
import com.fentedex.netmaster.eventbus.message.EventMainCreated;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.FlagEvent;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.RedPointManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.SpeedTester;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.share.GooglePlayUtils;
import com.fentedex.netmaster.utils.shortcut.ShortcutUtils;
import com.fentedex.netmaster.utils.shortcut.ShortcutUtils.ShortcutException;
import com.fentedex.netmaster.utils.handler.MessageTimeThread;
import com.fentedex.netmaster.view.NotScrollViewPager;
import com.fentedex.netmaster.weather.Address;
import com.fentedex.netmaster.weather.DataCallback;
import com.fentedex.netmaster.weather.WeatherManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Also acts as the guide listener for AppFunctionGuide; it is registered in listener(), and
 * quittApp is its exit callback.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AppFunctionGuide.AppFunctionGuideListener {
	private SettingManager	settings;
	private NotScrollViewPager		viewPager;
	private AdListener2 adListener;
	private List<Fragment>	fragments;
	private HomeFragment	homeFragment;
	private FirewallFragment2	firewallFragment;
	private WifiConnectFragment		wifiListFragment;
	private DataPlanFragment		dataPlanFragment;
	private TextView		homeTabText, wifiListTabText, dataPlanTabText, firewallTabText;
	private View homeRedPoint, firewallRedPoint;
	private LinearLayout    leftDrawer;
	private DrawerLayout    drawerLayout;
	private FrameLayout		goldenballsAdLayout;
	ImageView wifiIcon;
	private android.net.wifi.WifiManager wifiManager;
	private RotateAnimation	rotateAnimation;
	private FragmentListAdapter	pagerAdapter;
	/**
	 * Display index of the selected tab (0 home, 1 firewall, 2 Wi-Fi list, 3 data plan), never a
	 * raw pager position; onPageSelected converts before storing, and the red-point handler reads
	 * it.
	 */
	public int					currentPosition;
	/**
	 * Two back presses closer together than this many milliseconds quit the app.
	 */
	private final long exitIntervalMillis = 2000L;
	private ApplicationEx app3 = null;
	private ImageView adEggImage;
	private com.androidquery.AQuery  viewQuery = null;
	/**
	 * Time of the last back press that only showed the quit hint; 0 means none yet.
	 */
	private long lastBackPressTime = 0L;
	/**
	 * Keeps the daily stats upload to at most one per activity instance, even across repeated
	 * onResume calls.
	 */
	private boolean dataSent = false;
	/**
	 * Used to drop golden-ball clicks that come within one second of the last accepted one.
	 */
	private long lastGoldenballsClickTime = 0L;
	private View lionFamilyHitLayout;
	private View firewallButton;
	/**
	 * Handler bound to the looper of the thread made in startHandlerThread, so its messages run
	 * off the UI thread; stays null if that thread has not been started.
	 */
	private Handler homeHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes a few lines below.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		StatusBarUtils.translucentStatusBar(this, true);
		settings = SettingManager.getSettingInstance(this);
		app3 = (ApplicationEx) getApplication();
		setContentView(R.layout.activity_main);
		// Started before any onResume, so sendHomeMessage finds homeHandler already set.
		startHandlerThread();
		
		checkVpnServiceState();
		try {
	        // Any failure of the conversion report is swallowed, so startup continues regardless.
	        AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(),
	                "870455137", "YVnqCMTWqmsQ4a6InwM", "0.00", false);
	    } catch ( Exception e ) {
	        // do nothing
	    }
		viewPager = (NotScrollViewPager) findViewById(R.id.viewpager);
		homeTabText = (TextView) findViewById(R.id.img_home);
		firewallTabText = (TextView) findViewById(R.id.img_firewall);
		wifiListTabText = (TextView) findViewById(R.id.img_wifilist);
		dataPlanTabText = (TextView) findViewById(R.id.img_plan);
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		goldenballsAdLayout = (FrameLayout)findViewById(R.id.goldenballs_ad);
		wifiIcon = (ImageView) findViewById(R.id.wifi_selecter);
		adEggImage = (ImageView) findViewById(R.id.iv_ad_egg);
		lionFamilyHitLayout = findViewById(R.id.layout_lion_family_hit);
		homeRedPoint = findViewById(R.id.v_redpoint_home);
		firewallRedPoint = findViewById(R.id.v_redpoint_firewall);
		homeRedPoint.setVisibility(View.GONE);
		// The firewall dot starts visible only when the VPN firewall is enabled and the stored
		// flag still asks for the firewall tab to be marked.
		if(FirewallPolicyManager.getInstance(MainActivity.this).isEnableNMVPN() && RedPointManager.getInstance(MainActivity.this).isShowFirewallTab()) {
			firewallRedPoint.setVisibility(View.VISIBLE);
		}else{
			firewallRedPoint.setVisibility(View.GONE);
		}
		// On API 21 and later the status bar was made translucent above, so the top action row is
		// pushed 26dp down to sit below it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			View topActionView = findViewById(R.id.ll_top_action);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topActionView.getLayoutParams();
			params.topMargin = DisplayUtils.dp2Px(26);
			topActionView.setLayoutParams(params);
		}
		firewallButton = findViewById(R.id.btn_firewall);
		wifiManager = (android.net.wifi.WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Sets the initial icon from the current radio state; transitional states count as the
		// state being entered, and an unknown state keeps the layout's default image.
		switch (wifiManager.getWifiState()) {
		case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
		case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
			wifiIcon.setImageResource(R.drawable.wifi_off);
			break;
		case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
		case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
			wifiIcon.setImageResource(R.drawable.wifi_on);
			break;
		}
		
		// 255 is the default when the extra is absent; any value of 4 or more, including that
		// default, opens the home tab (0).
		int i = getIntent().getIntExtra("fragment_index", 255);
		setupViewPager(i >= 4 ? 0 : i);
		viewQuery = new com.androidquery.AQuery(this);
		// AQuery binds each button to the named public method of this activity, so renaming
		// onHome, onFirewallAction and the other handlers breaks these clicks without a compile
		// error.
		viewQuery.id(R.id.btn_home).clicked(this, "onHome");
		viewQuery.id(R.id.btn_firewall).clicked(this, "onFirewallAction");
		viewQuery.id(R.id.btn_wifilist).clicked(this, "onWifiConnectionAction");
		viewQuery.id(R.id.bt_plan).clicked(this, "onDataPlanAction");
		viewQuery.id(R.id.menu_settings).clicked(this, "onSettings");
		viewQuery.id(R.id.menu_about).clicked(this, "onAbout");
		viewQuery.id(R.id.menu_play).clicked(this, "onRate");
		viewQuery.id(R.id.goldenballs_ad).clicked(this, "onGoldenballsAd");
		viewQuery.id(R.id.rl_sideslip_menu).clicked(this, "openSideslip");
		viewQuery.id(R.id.menu_lion_family).clicked(this, "onLionFamily");
		viewQuery.id(R.id.real_time_protect).clicked(this, "realTimeProtect");
		registerEvent(true);
		initData();
		try {
			// Both outcomes, and a thrown exception, still call SpeedTester.getSwitchFromServer;
			// without a location it receives 0.0, 0.0 as coordinates.
			WeatherManager.initInstance(this).getLocationAddress(new DataCallback<Address>(){
				@Override
				public void onSuccess( Address data ){
					LogUtils.d("Network_Master", data.latitude + "," + data.longitude);
					SpeedTester.getSwitchFromServer(MainActivity.this, data.latitude, data.longitude);
					Map<String, String> map = new HashMap<String, String>();
					map.put("Locate request", "To locate success");
					FlurryAgent.logEvent("主页面--定位请求", map);
				}

				@Override
				public void onFailure( int code, String msg ){
					LogUtils.d("Network_Master", "failed");
					SpeedTester.getSwitchFromServer(MainActivity.this, 0.0, 0.0);
					Map<String, String> map = new HashMap<String, String>();
					map.put("Locate request", "To locate failure");
					FlurryAgent.logEvent("主页面--定位请求", map);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			SpeedTester.getSwitchFromServer(MainActivity.this, 0.0, 0.0);
		}
		listener();
		
		// Posts EventCloseNewsPages; the same post is repeated in onNewIntent.
		StickyEventMessage.postRemoteAndLoal(new EventCloseNewsPages(), false); // 进首页时，发布信息
		
		initVpnDatabase();
		
		// Posted after the pager, fragments and event registration are in place.
		EventBus.getDefault().post(new EventMainCreated());
		
		ActivityLauncher.showSplash(getIntent(), this);
	}
	
	public void listener() {
		// On the first loaded ad the home fragment builds its ad view, then the AdManager
		// singleton's listener is cleared so later loads do not call back again.
		adListener = new AdListener2() {
			@Override
			public void onAdLoaded() {
				homeFragment.initLionAd();
				AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).setListener(null);
			}

			@Override
			public void onAdError(String error) {

			}
		};
		// Toggles Wi-Fi from its current state: disabled turns it on, enabled turns it off, each
		// posting a FlagEvent with the new on or off value. The icon is set at once, and the
		// EventWifiStateChanged handler corrects it once the radio reports its real state.
		wifiIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				if (wifiManager != null) {
					switch (wifiManager.getWifiState()) {
					// While the radio is changing, a tap only refreshes the icon and never calls
					// setWifiEnabled.
					case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
						wifiIcon.setImageResource(R.drawable.wifi_off);
						break;
					case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
						wifiManager.setWifiEnabled(true);
						
						EventBus.getDefault().post(new FlagEvent(true));
						
						wifiIcon.setImageResource(R.drawable.wifi_on);

						FlurryAgent.logEvent("主页--WiFi开");
						break;
					case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
						wifiIcon.setImageResource(R.drawable.wifi_on);
						break;
					case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
						wifiManager.setWifiEnabled(false);

						EventBus.getDefault().post(new FlagEvent(false));
						
						wifiIcon.setImageResource(R.drawable.wifi_off);

						FlurryAgent.logEvent("主页--WiFi关");
						break;
					case android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN:
						wifiIcon.setImageResource(R.drawable.wifi_on);
						break;
					}
				}
			}
			
		});
		com.fentedex.netmaster.manager.AppFunctionGuide.getInstance().setOnAppFunctionGuideDialogListener(this);
	}
	
	/**
	 * Keeps the Wi-Fi icon in step with radio changes made outside this screen or after a toggle
	 * settles.
	 */
	public void onEventMainThread( EventWifiStateChanged msg ){
		if( msg.isEnable()){
			wifiIcon.setImageResource(R.drawable.wifi_on);
		}else{
			wifiIcon.setImageResource(R.drawable.wifi_off);
		}
	}
	
	/**
	 * Position 1002 is the firewall tab's dot and 1001 the home tab's dot. A dot for the tab now
	 * on screen is not shown: for the firewall tab the stored flag is cleared instead, and for
	 * home only the fling runs.
	 */
	public void onEventMainThread( EventRedPointChange event ){
		LogUtils.d("RedPoint", "onEventRedPointChange:"+ (event == null ? "null" : "module "+event.position + (event.visible ? " show" : " dismiss")));
		if( event != null ){
			if( event.position == 1002 ){
				if( event.visible ){
					// Example: with the firewall tab open (currentPosition 1), a show request for
					// 1002 clears the flag so the dot does not return later.
					if(currentPosition == 1) {
						RedPointManager.getInstance(this).setShowFirewallTab(false);
					}else{
						firewallRedPoint.setVisibility(View.VISIBLE);
					}
				}else{
					firewallRedPoint.setVisibility(View.GONE);
				}
			}else
			if( event.position == 1001 ){
				if( event.visible ){
					
					
					if( currentPosition != 0 )
						homeRedPoint.setVisibility(View.VISIBLE);
					
					if( homeFragment != null ){
						// autoFling runs on any show request for the home dot, even while the home
						// tab is on screen.
						homeFragment.autoFling();
					}
				}else{
					homeRedPoint.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogLevel(Log.VERBOSE);

	}
	@Override
	protected void onResume() {
		super.onResume();
		
		enableAppBar();
		// Runs on every resume with the activity's current intent; the extra is removed once used,
		// so later resumes do not switch tabs again.
		selectFragmentFromIntent(getIntent());
		
		// Plays the short wobble built in initData on the golden-ball view each time the screen
		// resumes.
		goldenballsAdLayout.startAnimation(rotateAnimation);
		FlurryAgent.logEvent("显示主窗体");
		// The upload runs when the stored used_day differs from today's day of the year in GMT+8;
		// dataSent is set first, so a second resume before used_day changes does not start another
		// thread.
		if (app3.getGlobalSettingPreference().getInt("used_day", 0) != NumberFormatUtils.getTodayDayInYearGMT8() && !dataSent) {
			dataSent = true;
			// StatsReporter calls run on a plain worker thread, keeping them off the UI thread.
			new Thread(new Runnable(){

				@Override
				public void run() {
					StatsReporter.sendMainData(MainActivity.this);
					StatsReporter.uploadNotifyCation(MainActivity.this);
				}
				
			}).start();
		}
		updateLionFamilyHit();
		
		// Lets the background thread decide whether to show the function-guide dialog (message 2
		// in startHandlerThread).
		sendHomeMessage();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the already running activity repeats the news-page close and tab
		// selection that onCreate and onResume do.
		StickyEventMessage.postRemoteAndLoal(new EventCloseNewsPages(), false); // 进首页时，发布信息
		checkVpnServiceState();
		selectFragmentFromIntent(intent);
	}
	
	/**
	 * Only display indexes 0 to 3 are acted on; they are mapped to pager positions, so with no
	 * firewall page display 2 opens position 1. The Flurry event depends on whether the intent
	 * came from the toolbar or the save-result screen.
	 */
	private void selectFragmentFromIntent(Intent intent) {
		int index = intent.getIntExtra("fragment_index", 255);
		if (index < 4 && index >= 0) {
			// Removes the extra so the same intent, read again on the next onResume, no longer
			// forces this tab.
			intent.removeExtra("fragment_index");
			viewPager.setCurrentItem(toAdapterIndex(index), false);
			if (isEnterToolsbar(intent)) {
				if (index == 0) {
					FlurryAgent.logEvent("首页--工具栏");
				} else if (index == 3) {
					FlurryAgent.logEvent("套餐--工具栏");
				} else if (index == 2) {
					FlurryAgent.logEvent("WIFI列表--工具栏");
				} else if (index == 1) {
					FlurryAgent.logEvent("防火墙--工具栏");
				}
			} else if (isEnterSaveResult(intent)) {
				if (index == 1) {
					FlurryAgent.logEvent("防火墙--结果页引导");
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Closes the drawer so the screen does not come back with it still open.
		closeSlideslip();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewQuery.clear();
		adListener = null;
		// Undoes the event registration made in onCreate.
		unregisterEvent();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onBackPressed() {
		
		// Example: presses at 10000 ms and 11500 ms are 1500 ms apart, under 2000, so the second
		// quits; a third press after 13000 ms would only show the hint again.
		long time = new Date().getTime();
		// An open drawer takes the press and is closed; lastBackPressTime is left unchanged, so
		// that press never counts toward quitting.
		if (closeSlideslip()) {
			return;
		}
		if (time - lastBackPressTime < exitIntervalMillis) {
			FlurryAgent.logEvent("ExitApplication");
			// Once the double-press quit has been seen before, the guide dialog is offered first
			// and the app quits only when it returns -2. The first time, the flag is set and the
			// app quits at once.
			if (com.fentedex.netmaster.manager.AppFunctionGuide.isDoubleClickQuitShow()) {
				int result = com.fentedex.netmaster.manager.AppFunctionGuide.getInstance().showAppFunctionDialog(this);
				if (result == -2)
					quittApp();
			} else {
				com.fentedex.netmaster.manager.AppFunctionGuide.setIsDoubleClickQuitShow(true);
				quittApp();
			}
		} else {
			lastBackPressTime = time;
			// Skips the toast while the activity is already finishing.
			if (!isFinishing())
				Toast.makeText(this, getResources().getString(R.string.quithint), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each tab handler highlights its own label with color1, greys the others with color2 and
	 * jumps to its page without animation; onPageSelected then repaints the same labels.
	 */
	public void onWifiConnectionAction( View view ){
		FlurryAgent.logEvent("WIFI链接点击");
		fbLog("home_tab_wifi_click");
		homeTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		wifiListTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
		firewallTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		dataPlanTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		// Goes through toAdapterIndex because the Wi-Fi page moves from position 2 to 1 when the
		// firewall page is absent.
		viewPager.setCurrentItem(toAdapterIndex(2),false);
	}

	public void onDataPlanAction( View view ){
		FlurryAgent.logEvent("流量套餐点击");
		fbLog("home_tab_dataplan_click");
		homeTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		firewallTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		wifiListTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		dataPlanTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
		viewPager.setCurrentItem(toAdapterIndex(3),false);
	}
	public void onHome( View view ){
		FlurryAgent.logEvent("首页点击");
		homeTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
		homeRedPoint.setVisibility(View.GONE);
		firewallTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		wifiListTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		dataPlanTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		// Home is always pager position 0, so no index mapping is needed.
		viewPager.setCurrentItem(0,false);
	}


	public void onFirewallAction( View view ){
		FlurryAgent.logEvent("防火墙点击");
		fbLog("home_tab_firewall_click");
		homeTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		firewallTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
		// Opening the firewall tab clears its red dot right away.
		this.firewallRedPoint.setVisibility(View.GONE);
		wifiListTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		dataPlanTabText.setTextColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
		viewPager.setCurrentItem(1,false);
	}
	
	/**
	 * When real-time protection is already on, a Wi-Fi scan screen opens; otherwise the screen
	 * that turns protection on opens.
	 */
	public void realTimeProtect(View view){
		if(SettingManager.getSettingInstance(this).getRealTimeProtect(false)) {
			ActivityLauncher.toScreenWifiScanActivity(this,false);
		}else {
			ActivityLauncher.toOpenRealTimeProtectActivity(this);
		}
	}
	
	public void onSettings(View v) {
		FlurryAgent.logEvent("设置点击");
		ActivityLauncher.toSetting(this,false);
	}

	public void onAbout(View v) {
		FlurryAgent.logEvent("关于点击");
		ActivityLauncher.toAbout(this);
	}

	public void onRate( View view ){

		FlurryAgent.logEvent("评分点击");

		// Tries the store app's own browser activity first; if that start throws, the same VIEW
		// intent is sent without a fixed class so any handler can open it.
		try {
			String mPackageName = getApplicationContext().getPackageName();
			Intent localIntent = new Intent("android.intent.action.VIEW", GooglePlayUtils.getGooglePlay(mPackageName));
			localIntent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			startActivity(localIntent);
			System.gc();
		} catch (Exception localException) {
			String mPackageName = getApplicationContext().getPackageName();
			Intent localIntent = new Intent("android.intent.action.VIEW", GooglePlayUtils.getGooglePlay(mPackageName));
			startActivity(localIntent);
		}
		// Runs on both paths, so the rate prompt is not offered again after the user has gone to
		// rate.
		RatePreferences.setAgreeShowDialog(this, false);
		return;
	}

	/**
	 * 加速球点击事件
	 * 
	 * @param view
	 */
	public void onGoldenballsAd(View view) {
		FlurryAgent.logEvent("金蛋点击");
		fbLog("golden_ball_click");
		long now = System.currentTimeMillis();
		// Example: clicks at 5000 ms and 5800 ms are 800 ms apart, so only the first opens the ad
		// screen; a click at 6100 ms is accepted.
		if (now - lastGoldenballsClickTime > 1000) {
			lastGoldenballsClickTime = now;
			ActivityLauncher.toGoldenballAd(this);
		}
		
	}

	public void onLionFamily(View v) {
		FlurryAgent.logEvent("LionFamily点击");
		// Records the first click; updateLionFamilyHit reads this on the next resume to hide the
		// hint badge.
		if( !SmartLockUtils.isClickLionFamily(this) ){
			SmartLockUtils.setLastLionFamilyClick(this, true);
		}
		
		ActivityLauncher.toLionFamilyActivity(this);
	}

	public void openSideslip(View v) {
		if (!drawerLayout.isDrawerOpen(leftDrawer))
		drawerLayout.openDrawer(leftDrawer);
	}

	/**
	 * Returns whether the drawer was open; onBackPressed uses that to decide if the press was
	 * consumed.
	 */
	public boolean closeSlideslip() {
		boolean result = drawerLayout.isDrawerOpen(leftDrawer);
		if (result) {
			drawerLayout.closeDrawer(leftDrawer);
		}
		return result;
	}
	

	/**
	 * Pages are added in display order, and the firewall page only when VPN is supported, giving
	 * four pages or three. That is why tab numbers go through toAdapterIndex and toDisplayIndex.
	 */
	private void setupViewPager(int currentItem) {
		fragments = new ArrayList<Fragment>();
		
		homeFragment = new HomeFragment();
		fragments.add(homeFragment);
		
		if(isVpnSupported()) {
			firewallFragment = new FirewallFragment2();
			fragments.add(firewallFragment);
		}
		
		wifiListFragment = new WifiConnectFragment();
		fragments.add(wifiListFragment);

		dataPlanFragment = new DataPlanFragment();
		fragments.add(dataPlanFragment);
		
		pagerAdapter = new FragmentListAdapter(getFragmentManager(), fragments, this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected( int current ){
				// Converts the pager position to a tab number, so the cases below use the same
				// numbering with or without a firewall page; case 1 is reached only when that page
				// exists.
				currentPosition = toDisplayIndex(current);
				switch (currentPosition) {
				case 0:
					if (homeFragment != null) {
						homeFragment.updateAD();
						FlurryAgent.logEvent("首页--显示");
						firewallRedPoint.setVisibility(View.GONE);
					}
					break;
				case 1:
					if (firewallFragment != null) {
						firewallFragment.updateFirewallStateOrInfo();
						// Showing the firewall page also asks the data-plan fragment to check for
						// the usage-access permission, then requests VPN consent if the firewall
						// is enabled.
						dataPlanFragment.checkUsageAccessPermissionMessage();
						prepareVpnService();
						FlurryAgent.logEvent("防火墙--显示");
						firewallRedPoint.setVisibility(View.GONE);
						// Clears the stored flag so the firewall dot is not restored on the next
						// launch.
						RedPointManager.getInstance(MainActivity.this).setShowFirewallTab(false);
					}
					
					break;
				case 2:
					if (wifiListFragment != null) {
						FlurryAgent.logEvent("WIFI链接--显示");
					}
					
					break;
				case 3:
					if (dataPlanFragment != null) {
						FlurryAgent.logEvent("流量套餐--显示");
						dataPlanFragment.checkUsageAccessPermissionMessage();
					}
					
					break;
				default:
					break;
				}
				// Both the tab icon views and their text labels are repainted from
				// currentPosition, so programmatic page changes highlight the right tab too.
				homeTabText.setTextColor(getResources().getColor(currentPosition == 0 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				firewallTabText.setTextColor(getResources().getColor(currentPosition == 1 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				wifiListTabText.setTextColor(getResources().getColor(currentPosition == 2 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				dataPlanTabText.setTextColor(getResources().getColor(currentPosition == 3 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				((TextView)findViewById(R.id.txt_home)).setTextColor(getResources().getColor(currentPosition == 0 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				((TextView)findViewById(R.id.txt_firewall)).setTextColor(getResources().getColor(currentPosition == 1 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				((TextView)findViewById(R.id.txt_wifilist)).setTextColor(getResources().getColor(currentPosition == 2 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
				((TextView)findViewById(R.id.txt_plan)).setTextColor(getResources().getColor(currentPosition == 3 ? R.color.main_page_wifi_blue_color1 : R.color.main_page_wifi_blue_color2));
			}

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ){
				if( firewallFragment != null)
					firewallFragment.setAlphaViewPage(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged( int state ){
				
			}

			
		});
		// Uses currentPosition, which is 0 at this point in onCreate; the requested tab is applied
		// on onResume through selectFragmentFromIntent.
		viewPager.setCurrentItem(currentPosition, false);
		// With at most four pages, a limit of 4 keeps every fragment alive, so their views survive
		// tab switches.
		viewPager.setOffscreenPageLimit(4);
	}

	public void initData() {

		if (isVpnSupported()) {
			// The firewall tab button is hidden exactly when the pager has no firewall page,
			// keeping buttons and pages aligned.
			firewallButton.setVisibility(View.VISIBLE);
		} else {
			firewallButton.setVisibility(View.GONE);
		}
		// Pivot types of 1 (Animation.RELATIVE_TO_SELF) put the pivot at the view's horizontal
		// centre and bottom edge, so it swings between +5 and -5 degrees. Six reversed repeats of
		// 60 ms give seven passes, about 420 ms of wobble.
		rotateAnimation = new RotateAnimation(5.0f, -5.0f, 1, 0.5F, 1,1.0F );
		rotateAnimation.setRepeatCount(6);
		rotateAnimation.setDuration(60);
		rotateAnimation.setRepeatMode(Animation.REVERSE);
		createCleanShortcut();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one prepareVpnService passes to startActivityForResult; such
		// results are forwarded to the data-plan fragment, and other codes are ignored.
		switch (requestCode) {
			case 0:
				if(dataPlanFragment!=null){
					dataPlanFragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				break;
		}
	}
	
	public ViewPager getViewpager(){
		return viewPager;
	}
	
	/**
	 * A language change closes this screen so it is rebuilt with the new locale.
	 */
	public void onEventMainThread(LanguageChangedEvent event) {
		finish();
	}
	
	@Override
	public void onClick( View v ){
		switch( v.getId() ){
		case R.id.close_item:
			// The close item leads to the data-plan tab, mapped to position 2 when there is no
			// firewall page.
			viewPager.setCurrentItem(toAdapterIndex(3), false);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Example without the firewall page: 0 stays 0, 2 becomes 1, 3 becomes 2. Display 1 is
	 * returned unchanged, so in that layout it lands on the Wi-Fi page.
	 */
	private int toAdapterIndex(int displayIndex) {
		return !isVpnSupported() && displayIndex > 1 ? displayIndex - 1 : displayIndex;
	}
	
	/**
	 * Inverse of toAdapterIndex: without the firewall page, positions 1 and 2 become tabs 2 and 3,
	 * so tab 1 is never produced.
	 */
	private int toDisplayIndex(int adapterIndex) {
		return !isVpnSupported() && adapterIndex > 0 ? adapterIndex + 1 : adapterIndex;
	}
	
	private boolean isVpnSupported() {
		return FirewallPolicyManager.getInstance(this).isSuppertNMVPN();
	}
	
	/**
	 * VpnService.prepare returns an intent only when the user still has to approve the VPN; the
	 * consent screen then opens with request code 0. Exceptions from prepare or the launch are
	 * swallowed.
	 */
	private void prepareVpnService() {
		if(isVpnSupported()) {
			if(FirewallPolicyManager.getInstance(this).isEnableNMVPN()) {
				try{
					Intent intent = VpnService.prepare(this);
					if (intent != null) {
						startActivityForResult(intent, 0);
					}
				}catch(Exception e) {
					
				}
			}
		}
	}
	
	// init the vpn data or firewall if need
	private void initVpnDatabase(){
		// The work runs on a new thread and seeds the policy database only when it holds no rows,
		// so later launches leave existing rules untouched.
		if( isVpnSupported() ){
			new Thread(new Runnable(){
				@Override
				public void run(){
					FirewallPolicyManager fpm = FirewallPolicyManager.getInstance(MainActivity.this);
					long count = fpm.dataCount();
					if( count == 0){
						fpm.initDB();
					}
				}
			}).start();
		}
	}
	
	public void enableAppBar(){
		// Defaults to true when the setting is absent; when it is false, the pager's swiping and
		// the tab buttons are left as they are.
		if( settings!=null && settings.getBoolean("fireall_first_remind_dialog_is_open", true) ){
			viewPager.setScrollAble(true);
			viewQuery.id(R.id.btn_home).enabled(true);
			viewQuery.id(R.id.btn_firewall).enabled(true);
			viewQuery.id(R.id.btn_wifilist).enabled(true);
			viewQuery.id(R.id.bt_plan).enabled(true);
		}
	}
	
	/**
	 * The flag is committed before the install call, so the shortcut is attempted only once per
	 * stored preferences, even if the install does not succeed.
	 */
	private void createCleanShortcut(){
		ApplicationEx app = ApplicationEx.getInstance();
		boolean isCreated = app.getGlobalSettingPreference().getBoolean("create_clean_short_cut", false);
		if( !isCreated ){
			app.getGlobalSettingPreference().edit().putBoolean("create_clean_short_cut", true).commit();
			ShortcutUtils.installShortcut(this, BoostShortcutsActivity.class.getName(), R.drawable.icon_shortcut_boost, getString(R.string.boost));
		}
	}
	
	private void updateLionFamilyHit(){
		// The hint badge stays visible until the Lion Family item has been clicked once.
		if( SmartLockUtils.isClickLionFamily(this) ){
			lionFamilyHitLayout.setVisibility(View.GONE);
		}else{
			lionFamilyHitLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// Currently does nothing.
	public void checkVpnServiceState(){
	}
	
	private void sendHomeMessage(){
		// Message 2 is a no-op when the handler thread has not been set up.
		if( homeHandler != null )
			homeHandler.sendEmptyMessage(2);
	}

	private void startHandlerThread(){
		// handleMessage runs on this thread's looper, not the UI thread, and passes each message
		// on to the superclass after its own case.
		MessageTimeThread hdThread = new MessageTimeThread("HomeHandler"){
			@Override
			public boolean handleMessage( Message msg ){
				switch (msg.what) {
					// Starts the VPN service only if it is supported and enabled, the device is on
					// mobile data and no VPN is active now.
					case 0 :
						FirewallPolicyManager policyManager = FirewallPolicyManager.getInstance(MainActivity.this);
						boolean isMobile = NetworkUtils.isMobile(MainActivity.this);
						if (policyManager.isSuppertNMVPN() && isMobile && policyManager.isEnableNMVPN() && !NetworkUtils.isVpnUsed()) {
							VpnService.prepare(MainActivity.this);
							policyManager.startVpnService(MainActivity.this, isMobile);
						}
						break;
					case 1 :
						final Intent intent = ShortcutUtils.getShortCutIntent(MainActivity.this, BoostShortcutsActivity.class.getName());
						// Defaults to true, so a ShortcutException leads to no install rather than
						// a possible duplicate shortcut.
						boolean isExist = true;
						try{
							isExist = ShortcutUtils.isShortCutExist(MainActivity.this, getString(R.string.boost), intent);
						}catch( ShortcutException e ){
							e.printStackTrace();
						}
						if( !isExist ){ // 不存在才进行安装
							ShortcutUtils.installShortcut(MainActivity.this, intent, R.drawable.icon_shortcut_boost, getString(R.string.boost));
						}
						break;
					case 2 :
						// If the newbie firewall dialog flag is set, the dialog shows. Otherwise
						// it shows only if the double-click quit guide has not been seen, the user
						// returned from the save-result screen and shownFunctions is not empty.
						// The return flag is cleared first so one return opens it at most once.
						if( !(com.fentedex.netmaster.manager.AppFunctionGuide.isDoubleClickQuitShow() && !com.fentedex.netmaster.manager.AppFunctionGuide
							.isShowNewbieGuideFirewallDialog())
							&& (com.fentedex.netmaster.manager.AppFunctionGuide.isShowNewbieGuideFirewallDialog() || (com.fentedex.netmaster.manager.AppFunctionGuide
								.isReturnFormSaveResult() && com.fentedex.netmaster.manager.AppFunctionGuide.shownFunctions.size() > 0)) ){
							com.fentedex.netmaster.manager.AppFunctionGuide.setIsReturnFormSaveResult(false);
							com.fentedex.netmaster.manager.AppFunctionGuide.getInstance().showAppFunctionDialog(MainActivity.this);
						}
						break;
					default :
						break;
				}

				return super.handleMessage(msg);
			}
		};
		hdThread.start();
		// Uses the thread as the Handler callback, so handleMessage above processes every message
		// sent to homeHandler.
		homeHandler = new Handler(hdThread.getLooper(), hdThread);
	}
	
	@Override
	public void quittApp(){
		finish();
		// Handler created on the calling thread, the main thread for back presses, so the process
		// exit runs 200 ms after finish.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				System.exit(0);
			}
		}, 200L);
	}

	public void onEventMainThread(EventOnHomeClick event) {
		// A home click dismisses the guide dialog if one is held.
		AppFunctionDialog dialog = com.fentedex.netmaster.manager.AppFunctionGuide.getInstance().getmDialog();
		if (dialog != null)
			dialog.dismiss();
	}

	private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a system locale change the language manager reloads its default locale.
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				languageManager.reloadDefaultLocale();
			}
		}
	};

}
