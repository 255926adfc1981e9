/*
 * Shows the apps whose network access can be blocked, lets the user switch each one between
 * blocked and allowed, and starts or stops a VPN-based firewall. On first view creation it reads
 * whether the VPN is on, builds the views, wires the list and button listeners plus the
 * FirewallVpnManager callbacks, then loads the app lists on a background thread. FirewallHandler
 * brings control back to the main thread to fill the ListView and show the open or not-open state.
 * Toggling items changes firewallRecommendCount, which decides the open button's look and whether
 * pressing it does anything. A successful open or close starts SaveResultActivity and finishes the
 * host activity.
 */
package com.fentedex.netmaster.firewall;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.FireWallManagerActivity;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.adapter.FirewallAppAdapter;
import com.fentedex.netmaster.dialog.VpnAccessDialog;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.EventVpnFirewall;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallAppListManager;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallVpnManager;
import com.fentedex.netmaster.view.PullToScaleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallFragment extends Fragment {
	private View rootView;
	private int maxItemCount = 64;
	/**
	 * Set to the size of the recommended list after loading, then raised by one for each item
	 * switched to control type 1 and lowered by one for each switched away from it; zero greys the
	 * open button and makes it show a toast instead of opening.
	 */
	private int firewallRecommendCount;

	ArrayList<NetControlInfo> allApps = null;
	/**
	 * Second list returned by FirewallAppListManager; with the VPN on, it decides whether an
	 * unblocked item goes back to control type 2 or to type 0.
	 */
	ArrayList<NetControlInfo> recommendApps = null;
	ArrayList<NetControlInfo> allVpnApps = null;
	FirewallAppAdapter appAdapter = null;
	ListView appListView = null;

	FirewallHandler uiHandler = null;

	Button openButton = null;

	TextView closeVpnProtectText;
	TextView firewallOpenText;
	TextView firewallDetailText;

	FirewallPolicyManager vpnManager;
	TextView statusText = null;
	View loadingLayout = null;
	View vpnListLayout = null;
	private View footerView;
	private View maskView;
	private View cancelLayout;
	private View adDesLayout;

	private PullToScaleLayout pullScaleLayout;

	private FirewallVpnManager firewallManager;

	/**
	 * Read once in onCreateView; it selects the toggle rules, the open or not-open layout, and
	 * whether onDestroy posts an update event.
	 */
	private boolean vpnEnabled = false;
	/**
	 * Guards openFirewallSuccess so the result screen and its analytics run at most once even if
	 * the callback fires again.
	 */
	private boolean firewallOpened = false;
	private View headerLayout;
	private View headDescLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public int getFirewallRecommendCount() {
		return firewallRecommendCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept, so inflation and the whole setup, including receiver registration and
		// the data load, run once per fragment instance; later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_app_for_vpn_list, null);
			vpnManager = FirewallPolicyManager.getInstance(getActivity());
			vpnEnabled = vpnManager.isEnableNMVPN();
			vpnManager.updateVpnAccessDay();
			// Order matters: initViews fills the view fields, initData creates appAdapter and
			// uiHandler, and setListeners and the loader thread depend on both.
			initViews();
			initData();
			setListeners();
			initFirewallManager();
			loadFirewallData();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Unlike the per-item posts, this event carries no app and a true flag.
		if (vpnEnabled) {
			StickyEventMessage.postRemote(new EventFirewallUpdataData(1, null, true), false);
		}

		// Balances the registerFirewallReceiver call made in initFirewallManager.
		if (firewallManager != null) {
			firewallManager.unregisterFirewallReceiver();
		}
		super.onDestroy();
	}

	private void initViews() {
		// The footer is inflated on its own, so its mask view is looked up here rather than in
		// rootView; the open-state methods show or hide it.
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_fire_wall_list, null);
		maskView = footerView.findViewById(R.id.mask_view);
		appListView = (ListView) findView(R.id.app_listview);
		appListView.setScrollbarFadingEnabled(true);
		openButton = (Button) findView(R.id.fire_open);
		loadingLayout = findView(R.id.loading_app_vpn_list_layout);
		vpnListLayout = findView(R.id.vpn_list_ll);
		cancelLayout = findView(R.id.ly_cancel);
		closeVpnProtectText = (TextView) findView(R.id.close_vpn_protect);
		firewallOpenText = (TextView) findView(R.id.firewall_open_text);
		firewallDetailText = (TextView) findView(R.id.firewall_detail_text);
		headerLayout = findView(R.id.ly_header);
		pullScaleLayout = (PullToScaleLayout) findView(R.id.pcl_scale_layout);

		headDescLayout = findView(R.id.ly_headdesc);
		adDesLayout = findView(R.id.ly_ad_des);

	}

	/**
	 * Looks up ids inside rootView, so it works only after rootView has been inflated.
	 */
	private View findView(int id) {
		return rootView.findViewById(id);
	}

	private void initData() {

		// Added before addApp_list sets the adapter.
		appListView.addFooterView(footerView);
		allApps = new ArrayList<NetControlInfo>();
		recommendApps = new ArrayList<NetControlInfo>();
		if (vpnEnabled) {
			// The VPN app list is fetched only when the VPN is already on.
			allVpnApps = (ArrayList<NetControlInfo>) vpnManager.getAllList();
		}

		// Built on the thread running onCreateView, so the loader thread's message runs
		// addApp_list there.
		uiHandler = new FirewallHandler();

		// The adapter holds the same allApps object that loadFirewallData clears and refills, so
		// those changes appear once notifyDataSetChanged runs.
		appAdapter = new FirewallAppAdapter(getActivity(), this, allApps);
		int h = vpnListLayout.getHeight();

		Map<String, String> firewallEnterMap = new HashMap<String, String>();
		if (vpnEnabled) {
			firewallEnterMap.put("enterActivity", "open Protect");
		} else {
			firewallEnterMap.put("enterActivity", "not open protect");
		}
		FlurryAgent.logEvent("\u9632\u706b\u5899\u9875\u9762--\u9032\u5165\u9801\u9762", firewallEnterMap);

	}

	private void setListeners() {
		appAdapter.setOnItemCheckListener(new FirewallAppAdapter.ItemCheckListener() {

			@Override
			public void itemcheck(NetControlInfo netControlInfo) {

				// With the VPN on, type 1 becomes 2 if the app is in recommendApps and 0
				// otherwise, and any other type becomes 1. For example, a recommended app at type
				// 1 tapped once becomes 2 and the count drops by one; tapped again it becomes 1
				// and the count rises. Each change is posted as an event.
				if (vpnEnabled) {
					if (netControlInfo.getControltype() == 1) {

						if (recommendApps.contains(netControlInfo)) {
							netControlInfo.setControltype(2);
						} else {
							netControlInfo.setControltype(0);
						}

						firewallRecommendCount--;
					} else {
						netControlInfo.setControltype(1);
						firewallRecommendCount++;
					}
					StickyEventMessage.postRemote(new EventFirewallUpdataData(1, netControlInfo, false), false);
				} else {
					// With the VPN off only types 0 and 1 are used, and nothing is posted.
					if (netControlInfo.getControltype() == 1) {
						netControlInfo.setControltype(0);
						firewallRecommendCount--;
					} else {
						netControlInfo.setControltype(1);
						firewallRecommendCount++;
					}
				}
				// The toast needs a context, so it is skipped if the fragment is detached.
				if (getActivity() != null) {
					if (netControlInfo.getControltype() == 1) {
						Toast.makeText(getActivity(),
								getString(R.string.firewall_item_ban, netControlInfo.appName),
								Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(getActivity(), getString(R.string.firewall_item_allow,
								netControlInfo.appName), Toast.LENGTH_SHORT)
								.show();
					}
				}



				// Restyles the button from the running count after every toggle.
				if (firewallRecommendCount == 0) {
					openButton.setBackgroundResource(R.drawable.shape_gray2_bg);
					openButton.setTextColor(getResources().getColor(R.color.vpn_gray_btn_text));
				} else {
					openButton.setBackgroundResource(R.drawable.shape_green_bg);
					openButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});

		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens only when at least one app is marked and the VPN is not already on; the
				// block list is saved from allApps first, so the VPN starts with the current
				// choices.
				if (firewallRecommendCount > 0 && !vpnEnabled) {

					vpnManager.updateBlockApps(allApps);

					if (firewallManager != null) {
						firewallManager.openFirewallVpn();
					}
					FlurryAgent.logEvent("\u9632\u706b\u5899\u9875\u9762--\u958b\u555f\u4fdd\u8b77");
				} else {
					Toast.makeText(getActivity(), getString(R.string.firewall_no_having),Toast.LENGTH_SHORT).show();
				}
			}
		});


		closeVpnProtectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFirewall();
				FlurryAgent.logEvent("\u9632\u706b\u58bb\u9801\u9762--\u95dc\u9589\u4fdd\u8b77");
			}
		});

	}

	private void closeFirewall() {
		if (firewallManager != null) {
			firewallManager.closeFirewallVpn();
		}

	}

	private void initFirewallManager() {
		firewallManager = FirewallVpnManager.initInstance(getActivity());
		if (firewallManager != null) {
			firewallManager.registerFirewallReceiver();
		}

		// Every state change after open or close arrives through these callbacks rather than as
		// return values.
		firewallManager.setFirewallListener(new FirewallVpnManager.FirewallListener() {

			@Override
			public void openFirewallSuccess() {
				if (!firewallOpened) {
					firewallOpened = true;
					openSaveResult(true);
					FlurryAgent.logEvent("\u9632\u706b\u58bb\u9801\u9762--\u958b\u555f\u4fdd\u8b77\u6210\u529f");
					flurryAppBlockCount();

				}
			}

			@Override
			public void openFirewalllFailed() {
				FlurryAgent.logEvent("\u9632\u706b\u58bb\u9801\u9762--\u958b\u555f\u4fdd\u8b77\u5931\u6557");
			}

			@Override
			public void authorizationSuccess() {

			}

			@Override
			public void authorizationFailed() {

			}

			@Override
			public void authorizationVpn(Intent intent) {

				if (getActivity() != null) {
					// The dialog receives the VPN permission intent together with this fragment;
					// the result comes back through onActivityResult and is forwarded to
					// getVpnResult.
					final VpnAccessDialog dialog = new VpnAccessDialog(getActivity(), FirewallFragment.this, intent);

					dialog.show();
				}

			}

			@Override
			public void closeFirewalllSuccess() {

				// The mode 4 event is posted both remotely and locally before the result screen
				// replaces this one.
				EventVpnFirewall eventFirewall = new EventVpnFirewall();
				eventFirewall.mode = 4;
				StickyEventMessage.postRemoteAndLoal(eventFirewall, true);

				openSaveResult(false);
			}

			@Override
			public void openFirewallAnimation() {
				// Both animation callbacks swap the list for the loading panel while the VPN state
				// changes.
				if (loadingLayout != null && vpnListLayout != null) {
					loadingLayout.setVisibility(View.VISIBLE);
					vpnListLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void closeFirewallAnimation() {
				if (loadingLayout != null && vpnListLayout != null) {
					loadingLayout.setVisibility(View.VISIBLE);
					vpnListLayout.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Counts the items marked type 1 and logs the bucket the count falls in; for example 4 logs
	 * "4~5", 7 logs "6~10" and 11 logs ">10".
	 */
	public void flurryAppBlockCount() {
		int count = 0;
		for (int i = 0; i < allApps.size(); i++) {
			if (allApps.get(i).getControltype() == 1) {
				count++;
			}
		}
		Map<String, String> m = new HashMap<String, String>();
		if (count == 1) {
			m.put("Firewall stop app count", "1");
		} else if (count <= 3) {
			m.put("Firewall stop app count", "2~3");
		} else if (count <= 5) {
			m.put("Firewall stop app count", "4~5");
		} else if (count <= 10) {
			m.put("Firewall stop app count", "6~10");
		} else {
			m.put("Firewall stop app count", ">10");
		}
		FlurryAgent.logEvent("\u9632\u706b\u5899\u9875\u9762--\u963b\u62e6\u5e94\u7528\u4e2a\u6570" ,m);
	}

	/**
	 * Casts the host to FireWallManagerActivity, so this fragment must be hosted there. The
	 * tools-bar flag is copied from the host's own intent, and the host is finished after the
	 * result screen starts.
	 */
	private void openSaveResult(boolean isEnable) {
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), SaveResultActivity.class);
			intent.putExtra("start_from", 8);
			intent.putExtra("enter_screen_lock",
					((FireWallManagerActivity) getActivity()).isEnterSmartLockFragment());
			intent.putExtra("nm_vpn_is_enabled", isEnable);

			intent.putExtra("enter_tools_bar", getActivity().getIntent().getBooleanExtra("enter_tools_bar", false));
			startActivity(intent);
			getActivity().finish();
		}
	}



	/**
	 * Hides the open button and mask and shows the cancel area with the open-state texts;
	 * showNotOpenState reverses each of these.
	 */
	private void showOpenState() {
		openButton.setVisibility(View.GONE);
		maskView.setVisibility(View.GONE);
		cancelLayout.setVisibility(View.VISIBLE);
		adDesLayout.setVisibility(View.GONE);
		firewallOpenText.setText(getResources().getString(R.string.firewall_open_title));
		firewallDetailText.setText(getResources().getString(R.string.firewall_open_detail));
	}

	private void showNotOpenState() {
		openButton.setVisibility(View.VISIBLE);
		maskView.setVisibility(View.VISIBLE);
		cancelLayout.setVisibility(View.GONE);
		adDesLayout.setVisibility(View.VISIBLE);
		firewallOpenText.setText(getResources().getString(R.string.firewall_not_open_title));
		firewallDetailText.setText(getResources().getString(R.string.firewall_not_open_detail));
	}

	/**
	 * Shows the loading panel, then fetches both lists off the main thread. Index 0 holds all apps
	 * and index 1 the recommended ones. A null array leaves both lists untouched, and the count
	 * changes only when index 1 is present. The message is always sent, so the UI leaves the
	 * loading state either way.
	 */
	private void loadFirewallData() {
		loadingLayout.setVisibility(View.VISIBLE);
		vpnListLayout.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NetControlInfo>[] list = FirewallAppListManager.getInstance(getActivity())
						.getFirewallAllListAndRecommendList();
				if (list != null) {
					allApps.clear();
					if (list[0] != null) {
						allApps.addAll(list[0]);
					}
					recommendApps.clear();
					if (list[1] != null) {
						recommendApps.addAll(list[1]);
						firewallRecommendCount = list[1].size();
					}
				}
				Message msg = new Message();
				uiHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs on the main thread through FirewallHandler; it does nothing if the fragment is no
	 * longer attached.
	 */
	public void addApp_list() {
		if (getActivity() != null) {
			appListView.setAdapter(appAdapter);
			appAdapter.notifyDataSetChanged();
			loadingLayout.setVisibility(View.GONE);
			vpnListLayout.setVisibility(View.VISIBLE);

			if (vpnEnabled) {
				showOpenState();
			} else {
				showNotOpenState();
			}
		}
	}

	/**
	 * Any message triggers the refresh, and the message carries no data.
	 */
	public class FirewallHandler extends Handler {
		@Override
		public void handleMessage(Message msg)// 应用列表加载完后，刷新界面
		{
			super.handleMessage(msg);
			addApp_list();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (firewallManager != null) {
			firewallManager.getVpnResult(requestCode, resultCode);
		}
	}

}
