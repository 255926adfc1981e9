/*
 * Shows the apps recorded in RealTimeProtectTracker.boostAppMap: a "good" state when the map is
 * empty, and otherwise a list built from the installed packages. The boost button counts the apps
 * that are not ignored. If the accessibility service is off it opens a guide dialog that leads to
 * the system settings; otherwise it builds AppTrafficBean entries and runs PowerBoostWindow.
 * onActivityResult runs the boost if the service is on when the settings result returns. appList
 * stays null when the map is empty.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.RealTimeProtectHistoryAdapter;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.beans.RealTimeProtectBoostAppBean;
import com.fentedex.netmaster.dialog.SettingGuildDialog;
import com.fentedex.netmaster.manager.PowerBoostWindow;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.BottomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RealTimeProtectHistoryActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleText;
	private TextView describeText;
	private View goodLayout;
	private View badLayout;
	private View iconLayout;
	private ListView listView;
	
	private List<RealTimeProtectBoostAppBean> appList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_time_protect_history);
		StatusBarUtils.translucentStatusBar(this);
		initLanguage();
		initListeners();
		updateView();
	}
	
	private void initLanguage() {
		iconLayout = findViewById(R.id.icon_layout);
		titleText = (TextView)findViewById(R.id.title_text);
		describeText = (TextView)findViewById(R.id.describe_text);
		goodLayout = findViewById(R.id.good_layout);
		badLayout = findViewById(R.id.bad_layout);
		listView = (ListView)findViewById(R.id.list_view);
	}
	
	private void initListeners() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.boost_button).setOnClickListener(this);
	}
	
	private void updateView() {
		if (RealTimeProtectTracker.boostAppMap.size() > 0) {
			iconLayout.setBackgroundResource(R.drawable.shape_yellow_white_stroke);
			titleText.setText(R.string.real_time_protect_history_bad_title);
			describeText.setText(R.string.real_time_protect_history_bad_describe);
			goodLayout.setVisibility(View.GONE);
			
			appList = new ArrayList<>();
			List<PackageInfo> packageInfos;
			// The loop walks installed packages, not map keys, so map entries for packages that
			// aren't installed are left out, and the list follows the installed-package order.
			packageInfos = getPackageManager().getInstalledPackages(0);
			HashMap<String, String> ignoreMap = SmartLockUtils.getWhiteListAppIgnorePg();
			for (PackageInfo packageInfo : packageInfos) {
				RealTimeProtectBoostAppBean item = RealTimeProtectTracker.boostAppMap.get(packageInfo.packageName);
					if (item != null) {
						// Sets the ignore flag and label on the bean objects held in the tracker's
						// map; apps on the whitelist are marked ignored. Concatenating with ""
						// turns the label CharSequence into a String.
						item.setIgnore(ignoreMap.containsKey(item.getPackageName()));
						item.setAppName("" + packageInfo.applicationInfo.loadLabel(getPackageManager()));
						appList.add(item);
					}
			}
			
			listView.setAdapter(new RealTimeProtectHistoryAdapter(RealTimeProtectHistoryActivity.this, appList));
		} else {
			iconLayout.setBackgroundResource(R.drawable.shape_green_white_stroke);
			titleText.setText(R.string.real_time_protect_history_good_title);
			describeText.setText(R.string.real_time_protect_history_good_describe);
			badLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.boost_button:
			onBoostClicked();
			break;
		}
	}
	
	private void onBoostClicked() {
		// Only apps that are not ignored count; with none, a toast is shown and the accessibility
		// check is skipped.
		int count = 0;
		for (int i = 0; i < appList.size(); i++) {
			if (!appList.get(i).isIgnore())
				count++;
		}
		
		if (count == 0) {
			Toast.makeText(this, getString(R.string.activity_savebattery_no_item), Toast.LENGTH_LONG).show();
		} else if (!PowerAccessibilityService.isEnabled(this)) {
			SettingGuildDialog dialog = new SettingGuildDialog(this);
			dialog.setListener(new SettingGuildDialog.GuildListener() {
				
				@Override
				public void opensystemsting() {
					openAccessibilitySettings();
				}
			});
			dialog.show();
			// The width is set after show() so it applies to the displayed dialog window,
			// stretching it to the full display width.
			Display d = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = d.getWidth();
			dialog.getWindow().setAttributes(lp);
		} else {
			boostApps();
		}
	}
	
	private void openAccessibilitySettings() {
		// The bottom toast appears only when the settings screen was shown; any exception from it
		// is swallowed.
		if (PowerAccessibilityService.showAccessibilitySettings(this)) {
			try {
				BottomToast.newInstance(getApplication()).show();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 1586:
			// When the result arrives, the service is checked again, and the boost runs only if
			// the user turned it on.
			if (PowerAccessibilityService.isEnabled(getApplicationContext())) {
				boostApps();
			}
			break;
		}
	}
	
	/**
	 * Uses the same filter as onBoostClicked. If any step throws, for example getApplicationInfo
	 * on a package removed since the list was built, the catch skips the whole boost without a
	 * message.
	 */
	private void boostApps() {
		requestInterstitialAds("RealTimeProtectBoost");
		FlurryAgent.logEvent("实时保护-强力优化");
		List<AppTrafficBean> boost_list = new ArrayList<AppTrafficBean> ();
		PackageManager packageManager = getPackageManager();
		
		try {
			for (int i = 0; i < appList.size(); i++) {
				RealTimeProtectBoostAppBean item = appList.get(i);
				if (!item.isIgnore()) {
					AppTrafficBean appTrafficBean = new AppTrafficBean();
					appTrafficBean.packageName = item.getPackageName();
					appTrafficBean.appName = item.getAppName();
					ApplicationInfo appInfo = packageManager.getApplicationInfo(item.getPackageName(), PackageManager.GET_ACTIVITIES);
					appTrafficBean.icon = appInfo.loadIcon(packageManager);
					boost_list.add(appTrafficBean);
				}
 			}
	
			PowerBoostWindow builder = new PowerBoostWindow(this, boost_list, 0, 0, 0.0, true,
					0, null, false);
			// setType and init are called before doBoost.
			builder.setType(2);
			builder.init();
			builder.doBoost();
		} catch (Exception e) {
		}
	}
	
}
