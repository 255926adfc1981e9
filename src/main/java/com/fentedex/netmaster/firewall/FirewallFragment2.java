/*
 * Shows the firewall home page: a header whose layout follows whether the firewall VPN is enabled,
 * and a list of recommended or high-traffic apps. A private worker thread builds the list and
 * computes the state in loadRecommendApps, then posts message 0 to uiHandler. uiHandler copies the
 * result into the adapter and refreshes the texts for the state stored in lastState. The list
 * passes from worker to UI through recommendedApps under its own lock, and the string resource
 * fields set by computeState travel the same way. Resumes after the first, and EventBus events,
 * queue further reloads, while onDestroy stops the worker looper.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.adapter.HighFlowAdapter;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventFireWallBlockAppsChange;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.FirewallAppListManager;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallSaveFlowManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.handler.MessageTimeThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallFragment2 extends UsageAccessFragment implements View.OnClickListener {

	private ListView listHighFlowApp;
	private HighFlowAdapter highFlowAdapter;
	/**
	 * Copy that the adapter shows; only uiHandler and updateCloseInfo touch it, both on the
	 * handler's thread.
	 */
	private List<NetControlInfo> appList = new ArrayList();
	/**
	 * Written by the worker in loadRecommendApps and read by uiHandler; both sides lock on this
	 * list, and the UI works on a copy.
	 */
	private List<NetControlInfo> recommendedApps = new ArrayList();

	private TextView stateTextView;
	private TextView saveFlowTextView;
	private TextView consumptionSizeTextView;
	private View openLayout;
	private View closeLayout;
	private View alphaBgView;
	private Button detailButton;

	private View contentView;
	private View rootView;

	/**
	 * Set once in initData, 1 when the VPN is enabled and 0 otherwise.
	 */
	private int firewallState = 0;
	/**
	 * Last result of computeState: 0 off, 1 protecting, 2 enabled without usage access. It is
	 * volatile because the worker writes it while the main thread reads it in updateInfo,
	 * logDetailClick and updateFirewallStateOrInfo.
	 */
	private volatile int lastState = 0;

	/**
	 * String resources chosen by computeState and loadRecommendApps and applied by updateOpenInfo
	 * and updateCloseInfo; applyUnprotectedState leaves stateTextRes as it was.
	 */
	private int stateTextRes;
	private int detailTextRes;
	private int descTextRes;
	private Handler workerHandler;
	/**
	 * Refreshed only when lastState is 1 or 2, so in state 0 it keeps its earlier value.
	 */
	private long totalSaveFlow;
	private View noHighFlowAppView;
	private TextView listDataDesView;

	/**
	 * Handler() with no looper binds to the looper of the thread that creates this fragment, where
	 * the views live. Each message first swaps in the latest snapshot; with no activity or an
	 * empty snapshot the list is cleared and the empty-state view shown. Then what 0 refreshes the
	 * texts for lastState and what 1 switches the open or closed layout.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			List<NetControlInfo> apps;
			// Copying under the lock lets the worker replace the shared list while the UI uses its
			// own copy.
			synchronized (recommendedApps) {
				apps = new ArrayList<NetControlInfo>(recommendedApps);
			}
			if(getActivity()!=null && apps.size()>0 ){
				appList.clear();
				appList.addAll(apps);
				highFlowAdapter.setListHighFlowApp(appList);
				
				noHighFlowAppView.setVisibility(View.GONE);
				listHighFlowApp.setVisibility(View.VISIBLE);
			} else {
				appList.clear();
				highFlowAdapter.notifyDataSetChanged();
				
				noHighFlowAppView.setVisibility(View.VISIBLE);
				listHighFlowApp.setVisibility(View.GONE);
			}
			
			switch (msg.what) {
				case 0:
					LogUtils.debug("TAG_FIREWALL_NEW", "MSG_FIREWALL_UPDATA_INFO");
					
					updateInfo();
					break;
				case 1:
					LogUtils.debug("TAG_FIREWALL_NEW", "MSG_FIREWALL_UPDATA_STATE");
					updateStateView();
					break;
	
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hierarchy is built once and reused when the view is recreated, so registration, view
		// lookup and the worker start happen once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_firewall, null);
			// From Lollipop on, the content is pushed down by 26 dp, converted to pixels by
			// DisplayUtils.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
				View parent= rootView.findViewById(R.id.ll_content_root);
				parent.setPadding(0, DisplayUtils.dp2Px(26), 0, 0);
			}

			if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
				de.greenrobot.event.EventBus.getDefault().register(this);
			}
			// initViews must run first because initData writes to the views and the list.
			initViews();
			initData();
			bindListeners();
		}
		return rootView;
	}

	private void initViews() {
		if (rootView != null) {
			listHighFlowApp = (ListView) rootView.findViewById(R.id.listview_high_flow_app);
			stateTextView = (TextView) rootView.findViewById(R.id.tv_firewall_state);
			saveFlowTextView = (TextView) rootView.findViewById(R.id.tv_firewall_save_flow);
			detailButton = (Button) rootView.findViewById(R.id.btn_firewall_view_detail);
			contentView = rootView.findViewById(R.id.view_content);
			openLayout = rootView.findViewById(R.id.layout_firewall_open);
			closeLayout = rootView.findViewById(R.id.layout_firewall_close);
			consumptionSizeTextView = (TextView) rootView.findViewById(R.id.consumption_hight_flow_app_size);
			alphaBgView = rootView.findViewById(R.id.view_alpha_bg);
			noHighFlowAppView = rootView.findViewById(R.id.tv_no_high_flow_app);
			listDataDesView = (TextView) rootView.findViewById(R.id.list_data_des);
		}
	}

	private void initData() {
		firewallState = isFirewallEnabled() ? 1 : 0;
		
		// The layout switches right away from the VPN flag, before the first list load finishes.
		updateStateView();
		// The worker must exist before the message below is sent to workerHandler.
		startWorkerThread();

		highFlowAdapter = new HighFlowAdapter(getActivity());
		listHighFlowApp.setAdapter(highFlowAdapter);
		// Message 1 asks for a load that the worker skips when message 1 was handled within the
		// last five minutes.
		workerHandler.sendEmptyMessage(1);
	}

	private void bindListeners() {
		detailButton.setOnClickListener(this);
	}

	private boolean resumed = false;

	@Override
	public void onResume() {
		super.onResume();
		// The first resume follows initData, which has already queued a load, so only later
		// resumes refresh.
		if (resumed) {
			updateFirewallStateOrInfo();
		}
		resumed = true;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
			de.greenrobot.event.EventBus.getDefault().unregister(this);
		}
		if (workerHandler != null) {
			// Quitting the looper ends the worker thread, and messages still queued are dropped.
			workerHandler.getLooper().quit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_firewall_view_detail:
				ActivityLauncher.toFirewallAppList(getActivity());
				logDetailClick();
				break;
				
			default:
				break;
		}
	}

	/**
	 * 启动用于更新防火墙状态和信息的线程
	 */
	private void startWorkerThread() {
		// What 1 reloads only when more than 5*60*1000 = 300000 ms have passed since
		// getMsgLastHandleMessageTime(1); what 2 always reloads. Either way the result of
		// super.handleMessage is returned.
		MessageTimeThread t = new MessageTimeThread("FirewallHandler") {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						if(System.currentTimeMillis()-getMsgLastHandleMessageTime(1)>5*60*1000){
						LogUtils.debug("TAG_FIREWALL_NEW", "MSG_WORKERTHREAD_UPDATE_FIREWALL_INFO");
							loadRecommendApps();
						}
						break;
					case 2:
						LogUtils.debug("TAG_FIREWALL_NEW", "MSG_WORKERTHREAD_FORCED_UPDATE_FIREWALL_INFO");
						loadRecommendApps();
						break;
						
					default:
						break;
				}
				return super.handleMessage(msg);
			}
		};
		t.start();
		// Using the worker's looper with the thread itself as callback keeps loadRecommendApps off
		// the main thread.
		workerHandler = new Handler(t.getLooper(), t);
	}

	// 0: 未开启, 1: 保护中, 2: 已开启但缺少使用情况访问权限
	private int computeState() {
		// Besides returning the state, the apply methods store the matching string resources, so
		// calling this changes what updateInfo shows next. With no activity the result is 0.
		int state = 0;
		if (this.getActivity() != null) {
			boolean fireWallIsOpen = isFirewallEnabled();
			boolean sdkAboveFiveDinner = SmartLockUtils.isUsageStatsPermissionGranted(this.getActivity());

			if (fireWallIsOpen && sdkAboveFiveDinner) {
				state = applyProtectingState();
			} else if (fireWallIsOpen && !sdkAboveFiveDinner) {
				state = applyUsageAccessState();
			} else if (!fireWallIsOpen) {
				state = applyUnprotectedState();
			}
		}
		return state;
	}

	private int applyProtectingState() {
		stateTextRes = R.string.firewall_protecting;
		detailTextRes = R.string.firewall_view_detail;
		return 1;
	}

	private int applyUnprotectedState() {
		detailTextRes = R.string.firewall_management_immediately;
		return 0;
	}

	private int applyUsageAccessState() {
		stateTextRes = R.string.firewall_open;
		detailTextRes = R.string.firewall_view_detail;
		return 2;
	}

	private void loadRecommendApps() {
		// When detached or finishing it returns without posting message 0, so the UI keeps its
		// previous list.
		if (this.getActivity() == null || this.getActivity().isFinishing()) {
			return;
		}
		lastState = computeState();

		List<NetControlInfo> apps = new ArrayList<NetControlInfo>();
		// When enabled, every recommended app is listed; the description depends on whether
		// network stats are in use.
		if (isFirewallEnabled()) {
			apps.addAll(FirewallAppListManager.getInstance(getActivity()).getFirallRecommendAppList());
			if (SmartLockUtils.isUseNetworkStats()) {
				descTextRes = R.string.firewall_protect_app_mobile_des;
			} else {
				descTextRes = R.string.firewall_protect_app_des;
			}
		} else {
			// When disabled on install day without network stats, only recommended apps with flow
			// above zero are listed.
			if (DateUtils.isInStallDay() && !SmartLockUtils.isUseNetworkStats()) {
				List<NetControlInfo> resultList = FirewallAppListManager.getInstance(getActivity()).getFirallRecommendAppList();
				for (int i = 0; i < resultList.size(); i++) {
					NetControlInfo netControlInfo = resultList.get(i);
					if (netControlInfo.flow > 0) {
						apps.add(netControlInfo);
					}
				}
				descTextRes = R.string.firewall_high_bg_flow_des;
			} else {
				// Otherwise the month report is sorted by mobileTrafficComparator and gives at
				// most four apps: user apps with mobile traffic above zero that are not already in
				// the firewall. If entries 1, 2, 4 and 5 qualify, the loop adds those four and
				// stops.
				List<TrafficRankInfo> infoList = TrafficManager.getInstance(getActivity()).getMonthReport();

				Collections.sort(infoList, TrafficRankInfo.mobileTrafficComparator);
				int trafficCount = 0;
				for (int i = 0; i < infoList.size(); ++i) {
					TrafficRankInfo info = (TrafficRankInfo) infoList.get(i);
					if (info.getMobileTraffic() > 0 && SmartLockUtils.isUserApp(info.getPname(), getActivity(), true) && !FirewallUtils.isPackageInFirewall(info.getPname())) {

						NetControlInfo netControlInfo = new NetControlInfo();
						netControlInfo.setPkgname(info.getPname());
						netControlInfo.flow = info.getMobileTraffic();
						apps.add(netControlInfo);

						trafficCount = trafficCount + 1;
						if (trafficCount >= 4) {
							break;
						}

					}

				}
				descTextRes = R.string.firewall_high_consumption_flow_des;
			}
		}
		// Replaces the shared list in one locked step, so uiHandler never copies a half-filled
		// list.
		synchronized (recommendedApps) {
			recommendedApps.clear();
			recommendedApps.addAll(apps);
		}

		if (lastState == 1 || lastState == 2) {
			totalSaveFlow = FirewallSaveFlowManager.getInstance().getFirewallTotalSaveFlow();
		}
		// Message 0 makes uiHandler refresh the list and texts on its own thread.
		uiHandler.sendEmptyMessage(0);

	}

	private void resetAnimation() {

	}

	/**
	 * For each argument it records the template offset of "%1$s", skipping it when absent. After
	 * formatting, it styles a run that starts at that offset and is as long as the argument's
	 * string. For "Saved %1$s" with "12.5" the span covers offsets 6 to 10.
	 * SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the span's end take the style too.
	 */
	private SpannableString formatHighlightedText(String formatString, Object... formatArgs) {
		List<Integer> posList = new ArrayList<Integer>();
		for (int i = 0; i < formatArgs.length; i++) {
			int pp = formatString.toString().indexOf("%1$s");
			if (pp != -1) {
				posList.add(pp);
			}
		}

		String result = String.format(formatString, formatArgs);

		SpannableString spannableString = new SpannableString(result);
		for (int i = 0; i < posList.size(); i++) {
			TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(getActivity(), R.style.firewall_open_save_flow);

			int pos = posList.get(i);
			int length = formatArgs[i].toString().length();

			spannableString.setSpan(textAppearanceSpan, pos, length + posList.get(i), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return spannableString;

	}

	private void updateOpenInfo() {
		LogUtils.debug("TAG_FIREWALL_NEW", "updateFirewallOpenInfo");
		Activity activity = getActivity();
		try {
			if (activity != null) {
				// Starts from the no-savings text, which is replaced below only when savings
				// exist.
				saveFlowTextView.setText(R.string.firewall_no_save_flow_des);
				stateTextView.setText(stateTextRes);
				// With savings, the state text is shown and the amount, split by FileSizeUtils
				// into number and unit, fills the template. Without savings, state 1 hides the
				// state text but keeps its space, and state 2 leaves its visibility unchanged.
				if (totalSaveFlow > 0) {
					stateTextView.setVisibility(View.VISIBLE);
					saveFlowTextView.setText(formatHighlightedText(getString(R.string.firewall_last_lock_save_flow), FileSizeUtils.formatFileSize(getActivity(), totalSaveFlow, false), FileSizeUtils.getFileSizeUnit(getActivity(), totalSaveFlow)));
				} else if (lastState == 1) {
					stateTextView.setVisibility(View.INVISIBLE);
				}
				detailButton.setText(detailTextRes);
				listDataDesView.setText(descTextRes);
			}
		} catch (Exception e) {

		}

	}

	private void updateOpenState() {
		LogUtils.debug("TAG_FIREWALL_NEW", "updateFirewallOpenState");
		resetAnimation();
		openLayout.setVisibility(View.VISIBLE);
		closeLayout.setVisibility(View.GONE);
		// The overlay is fully transparent while enabled; updateCloseState sets it opaque, and
		// setAlphaViewPage fades it only while disabled.
		alphaBgView.setAlpha(0f);
	}

	private void updateCloseInfo() {
		LogUtils.debug("TAG_FIREWALL_NEW", "updateFirewllCloseInfo");
		// The header shows how many apps the list holds, not their traffic.
		consumptionSizeTextView.setText(String.valueOf(appList.size()));
		detailButton.setText(detailTextRes);
		listDataDesView.setText(descTextRes);
	}

	private void updateCloseState() {
		LogUtils.debug("TAG_FIREWALL_NEW", "updateFirewallCloseState");
		resetAnimation();
		openLayout.setVisibility(View.GONE);
		closeLayout.setVisibility(View.VISIBLE);
		alphaBgView.setAlpha(1f);
	}

	/**
	 * A state different from lastState updates the layout now and forces a reload (2); otherwise
	 * the reload is throttled (1). It does nothing before the worker exists, and computeState also
	 * rewrites the text fields here.
	 */
	public void updateFirewallStateOrInfo() {
		if (workerHandler != null) {
			int state = computeState();
			if (state != lastState) {
				updateStateView();
				workerHandler.sendEmptyMessage(2);
			} else {
				workerHandler.sendEmptyMessage(1);
			}
		}
	}

	private void updateStateView() {
		// The layout follows only the VPN flag, so states 1 and 2 share the open layout.
		if (isFirewallEnabled()) {
			updateOpenState();
		} else {
			updateCloseState();
		}
	}

	private void updateInfo() {
		switch (lastState) {
			case 1:
				updateOpenInfo();
				break;
			case 2:
				updateOpenInfo();
				break;
			case 0:
				updateCloseInfo();
				break;

			default:
				break;
		}

	}

	private boolean isFirewallEnabled() {
		// A detached or finishing fragment counts as disabled.
		if ((getActivity() == null) || getActivity().isFinishing()) {
			return false;
		}
		FirewallPolicyManager m = FirewallPolicyManager.getInstance(getActivity());
		return m.isEnableNMVPN();
	}

	/**
	 * Driven by page scrolling while the firewall is off: on page 0 alpha equals the offset, on
	 * page 1 it is 1 - offset, so offset 0.3 on page 1 gives 0.7. Changes of 0.1 or less are
	 * ignored.
	 */
	public void setAlphaViewPage(int position, float positionOffset) {
		if (!isFirewallEnabled()) {// 防火墙在开启状态不用做设置了
			if (position == 0) {
				if (Math.abs(alphaBgView.getAlpha() - positionOffset) > 0.1) {
					alphaBgView.setAlpha(positionOffset);
				}
			} else if (position == 1) {
				float alpha = (float) (1f - positionOffset);
				if (Math.abs(alphaBgView.getAlpha() - alpha) > 0.1) {
					alphaBgView.setAlpha(alpha);
				}
			}
		}
	}

	/**
	 * Records the state in which the button was pressed under the key "firewall"; an unknown state
	 * logs an empty string.
	 */
	private void logDetailClick() {
		Map<String, String> eventMap = new HashMap<>();

		String type = "";
		switch (lastState) {
			case 1:
				type = "action firewall open";
				break;
			case 2:
				type = "action firewall usage access";
				break;
			case 0:
				type = "action firewall close";
				break;

			default:
				break;
		}
		eventMap.put("firewall", type);

		FlurryAgent.logEvent("firewall首页按钮点击", eventMap);
	}

	/**
	 * A change to the block list forces a reload that skips the five-minute throttle.
	 */
	public void onEventMainThread(EventFireWallBlockAppsChange event) {
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * This event also forces an unthrottled reload.
	 */
	public void onEventMainThread(EventTodayWeekMonthFolw event) {
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(2);
		}
	}

}
