/*
 * Shows the notifications that the notification listener service has captured on the lock screen,
 * or a prompt to grant notification access when this app is not an enabled listener. onCreate
 * registers a receiver for the list-complete broadcast. When access is granted, onCreateView sends
 * a list request, and the receiver's refreshNotifications then copies the service's static lists
 * into beans for the adapter and updates the activity's badge count. init must run first: it sets
 * the back callback and loads installed apps on a background thread, which the filter dialog
 * needs. sortApp, called back from that dialog, reorders the apps and requests the list again,
 * while onStart and onStop broadcast whether the page is visible.
 */
package com.fentedex.netmaster.firewall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.BaseFragmentActivity;
import com.fentedex.netmaster.adapter.NotificationAdapter;
import com.fentedex.netmaster.beans.NameStateBean;
import com.fentedex.netmaster.beans.NotificationInfoBean;
import com.fentedex.netmaster.dialog.NotificationAppDialog;
import com.fentedex.netmaster.dialog.PcGuideDialog;
import com.fentedex.netmaster.service.NotificationMonitorService;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.FontIconView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenLockNotificationFragment extends Fragment implements NotificationAppDialog.OnSortAppListener {

	/**
	 * Callback run by the action bar's back button; it is supplied through init.
	 */
	public static interface BackListener {
		public void goBack();
	}

	private View rootView;

	private ListView listView;

	/**
	 * Guide dialog shown on top of the system settings screen after an access request; it is
	 * created once, reused, and dismissed in onDestroy.
	 */
	PcGuideDialog authorityDialog;

	private NotificationReceiver receiver;

	/**
	 * The adapter is built on this same list instance, so refreshes clear and refill it in place
	 * rather than replacing it; notificationIds holds each bean's id in the same order so later
	 * refreshes can detect changes.
	 */
	private final List<NotificationInfoBean> notifications = new ArrayList<NotificationInfoBean>();
	private final List<Integer> notificationIds = new ArrayList<Integer>();

	private View notificationItemView;

	private NotificationAdapter adapter;

	private BackListener backListener;

	private ImageView logoView;

	private NotificationAppDialog filterDialog;

	/**
	 * installedApps is assigned from the background thread started in init; filterApps holds the
	 * apps preselected by the stored filter preference.
	 */
	private List<NameStateBean> installedApps;
	private List<NameStateBean> filterApps;

	/**
	 * Becomes true only once the background load returns a non-empty list; showFilterDialog does
	 * nothing until then.
	 */
	private boolean appsLoaded = false;

	/**
	 * getInstalledApp assigns installedApps itself and returns that same list. If no apps are
	 * found, appsLoaded stays false and the filter icon has no effect.
	 */
	public void init(final Context context, BackListener listener) {
		this.backListener = listener;
		new Thread(new Runnable() {

			@Override
			public void run() {
				installedApps = getInstalledApp(context);
				if (installedApps != null && installedApps.size() > 0) {
					appsLoaded = true;
				}
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fentedex.netmaster.ACTION_GET_NOTIFICATION_COMPLETE");
		receiver = new NotificationReceiver();
		// Unregistered either in onDestroy or in cancelBroadcastReceiver; both set the field to
		// null so the other path does not unregister it a second time.
		getActivity().registerReceiver(receiver, filter);
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is cached, so this setup runs once per fragment instance even when onCreateView
		// is called again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_screen_lock_notification, null);
			listView = (ListView) rootView.findViewById(R.id.lv_notification);
			adapter = new NotificationAdapter(getActivity(), notifications);
			listView.setAdapter(adapter);

			ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionbar);
			actionBar.setOnBackClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (backListener != null) {
						backListener.goBack();
					}
				}
			});

			View filterIcon = rootView.findViewById(R.id.font_icon_filter);
			filterIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilterDialog();
				}
			});
			
			
			// The header item is reused as a permission prompt rather than as a list row.
			notificationItemView = rootView.findViewById(R.id.ll_item_notifi);
			logoView = (ImageView) notificationItemView.findViewById(R.id.iv_logo);

			// smaller text on low-density screens
			int densityDpi = getActivity().getResources().getDisplayMetrics().densityDpi;
			// The threshold is 300 dpi: a 240 dpi screen gets title, content and icon sizes of 12,
			// 10 and 25, while 480 dpi gets 14, 12 and 28.
			boolean isXMessage = densityDpi < 300;
			
			TextView title = (TextView) notificationItemView.findViewById(R.id.tv_title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isXMessage ? 12 : 14);
			title.setMaxLines(5);
			title.setText(R.string.screenlock_notifi_register_title);
			TextView content = (TextView) notificationItemView.findViewById(R.id.tv_content);
			content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isXMessage ? 10 : 12);
			content.setMaxLines(5);
			content.setText(R.string.screenlock_notifi_register_content);

			FontIconView subActionView = (FontIconView) notificationItemView.findViewById(R.id.font_icon_close);

			logoView.setImageResource(R.drawable.ic_launcher);
			subActionView.setText(R.string.icon_switch_off);

			subActionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isXMessage ? 25 : 28);
			notificationItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("锁屏消息页--进入授权界面");
					requestNotificationAccess();
				}
			});

			// With access granted, the prompt is hidden and the service is asked for its list; the
			// reply arrives as the completion broadcast handled by NotificationReceiver. Otherwise
			// the prompt stays visible and counts as one item in the badge.
			if (isEnabled(getActivity())) {
				adapter.enabled = true;
				notificationItemView.setVisibility(View.GONE);
				getActivity().sendBroadcast(new Intent("com.fentedex.netmaster.ACTION_LIST_NOTIFICATION"));
			} else {
				adapter.enabled = false;
				notificationItemView.setVisibility(View.VISIBLE);
				Activity activity = getActivity();
				if (activity != null && activity instanceof BaseFragmentActivity) {
					((BaseFragmentActivity) activity).setNotifiCount(1);
				}
			}
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		if (activity != null) {
			// Paired with the false value sent in onStop, so listeners can track whether the
			// lock-screen page is visible.
			Intent intent = new Intent("com.fentedex.netmaster.ACTION_SCREEN_LOCK_SHOW_STATUS");
			intent.putExtra("isScreenShowing", true);
			activity.sendBroadcast(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent("com.fentedex.netmaster.ACTION_SCREEN_LOCK_SHOW_STATUS");
			intent.putExtra("isScreenShowing", false);
			activity.sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered here only while the activity is not finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (receiver != null) {
				getActivity().unregisterReceiver(receiver);
				receiver = null;
			}
		}
		if(filterDialog != null && filterDialog.isShowing()){
			filterDialog.dismiss();
		}
		if(authorityDialog != null && authorityDialog.isShowing()){
			authorityDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Exceptions from unregistering are printed and ignored; nulling the field stops onDestroy
	 * from repeating the unregister.
	 */
	public void cancelBroadcastReceiver() {
		if (getActivity() == null) {
			return;
		}
		try {
			if (receiver != null) {
				getActivity().unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshAD() {
		if (adapter != null)
			adapter.refreshAd();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1037 is the request code used by requestNotificationAccess. The result code is not
		// checked; success is judged by re-reading the secure setting through isEnabled.
		if (requestCode == 1037) {
			Map<String, String> eventParam = new HashMap<String, String>();
			if (getActivity() != null && !getActivity().isFinishing() && isEnabled(getActivity())) {
				FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权成功");
				if (adapter != null) {
					adapter.enabled = true;
					adapter.refreshAd();
				}
				notificationItemView.setVisibility(View.GONE);
				getActivity().sendBroadcast(new Intent("com.fentedex.netmaster.ACTION_LIST_NOTIFICATION"));
			}else {
				FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权失败");
			}
		}
	}

	/**
	 * 权限请求
	 */
	private void requestNotificationAccess() {
		try {
			// If the settings screen cannot be opened, the exception is swallowed, but the guide
			// dialog is still scheduled below.
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivityForResult(intent, 1037);
		} catch (Exception e) {
		}
		// After 1200 ms the guide is shown over the settings screen as a system alert window built
		// on the application context. If showing it throws, a short toast with the same tips text
		// is shown instead.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				try {
					if (authorityDialog == null) {
						authorityDialog = new PcGuideDialog(getActivity().getApplicationContext());
						authorityDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					authorityDialog.show();
				} catch (Exception e) {
					String tips = activity.getString(R.string.authority_title_tips) + "\n" + activity.getString(R.string.authority_info_tips);
					Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
				}
			}
		}, 1200);
	}

	@TargetApi(19)
    private NotificationInfoBean buildNotificationBean(StatusBarNotification sbn) {
        NotificationInfoBean title = new NotificationInfoBean();
		CharSequence titleText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		title.setNotificationTitle(titleText != null ? titleText.toString() : null);
		title.setNotificationContent(String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
		title.setPackageName(sbn.getPackageName());

		if ((Bitmap) sbn.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON) != null) {
			title.setNotificationIcon((Bitmap) sbn.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON));
		}
		title.setIsClearable(sbn.isClearable());

		title.setPendingIntent(sbn.getNotification().contentIntent);

		title.setNotification(sbn);
		title.setTag(sbn.getTag());
		title.setId(sbn.getId());

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			title.setKey(sbn.getKey());
		}

        return title;
    }

	/**
	 * The secure setting holds flattened component names separated by colons; the method returns
	 * true as soon as one of them belongs to this package. Entries that fail to unflatten give
	 * null and are skipped, and a null or empty setting returns false.
	 */
	public static boolean isEnabled(Context context) {
		String pkgName = context.getPackageName();
		final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares against tab index 2 of the hosting activity; it returns false when there is no
	 * usable activity.
	 */
	private boolean isOnNotificationTab() {
		boolean result = false;
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing() && activity instanceof BaseFragmentActivity) {
			// index 2 is the notification tab
			result = ((BaseFragmentActivity) activity).getCurrentIndex() == 2;
		}
		return result;
	}

	/**
	 * Off the notification tab, a refresh happens only if the id set looks changed. For example,
	 * stored ids [5,7] against service ids [5,9] have equal sizes but 7 is missing, so the list
	 * refreshes. If nothing is stored and the service list is empty, the refresh is skipped. On
	 * the tab, the list always refreshes.
	 */
	private void refreshNotifications() {
		try {
			boolean needRefresh = true;
			boolean onNotiTab = isOnNotificationTab();
			if (!onNotiTab && notificationIds.size() > 0) {
				if (NotificationMonitorService.notificationIds.size() == notificationIds.size()) {
					// unchanged id set means nothing to refresh
					needRefresh = false;
					for (int i = 0; i < notificationIds.size(); i++) {
						if (!NotificationMonitorService.notificationIds.contains(notificationIds.get(i))) {
							needRefresh = true;
							break;
						}
					}
				} else {
					needRefresh = true;
				}

			} else if (!onNotiTab && NotificationMonitorService.notificationIds.size() <= 0) {
				needRefresh = false;
			}

			// Rebuilds both lists from the service's static list and skips null entries. Any
			// exception is swallowed, which can leave the lists partly filled.
			if (needRefresh || onNotiTab) {
				notifications.clear();
				notificationIds.clear();
				for (int i = 0; i < NotificationMonitorService.notifications.size(); i++) {
					StatusBarNotification statusBarNotification = NotificationMonitorService.notifications.get(i);
					if (statusBarNotification != null) {
						NotificationInfoBean bean = buildNotificationBean(statusBarNotification);

						notificationIds.add(bean.getId());
						notifications.add(bean);
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				Activity activity = getActivity();
				if (activity != null && activity instanceof BaseFragmentActivity) {
					((BaseFragmentActivity) activity).setNotifiCount(notifications.size());
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Runs only while access is not granted: after 2 seconds the logo spins once around the Y axis
	 * over 1.7 seconds.
	 */
	public void animationSettingsIcon() {
		if(getActivity() != null){
			if (!isEnabled(getActivity())) {
				try {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							logoView.animate().rotationY(360).setDuration(1700).start();
						}
					}, 2000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Handles the list-complete broadcast and ignores it once the activity is gone or finishing.
	 */
	class NotificationReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(getActivity() != null && !getActivity().isFinishing()) {
				refreshNotifications();
			}

		}
	}

	/**
	 * Resets both lists and skips system apps except for one package named in the check. An app
	 * counts as selected when its package name appears anywhere in the stored filter string (a
	 * substring test); selected apps are inserted at the front. An exception ends the loop and
	 * returns the apps gathered so far.
	 */
	public List<NameStateBean> getInstalledApp(Context context) {
		installedApps = new ArrayList<>();
		filterApps = new ArrayList<>();
		String filterApp = ((ApplicationEx) context.getApplicationContext()).getGlobalSettingPreference().getString(
				"notification_filter_app", "");

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		try {
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);

				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !("com.tencent.mobileqq".equalsIgnoreCase(packageInfo.packageName))) {
					continue;
				}

				NameStateBean bean = new NameStateBean();
				bean.key = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				bean.value = packageInfo.packageName;
                if (filterApp.contains(packageInfo.packageName)) {
                    bean.selected = true;
                    filterApps.add(bean);
                    installedApps.add(0, bean);
                } else {
                    installedApps.add(bean);
                }

            }
        } catch (Exception e) {
        }

		return installedApps;
	}

    /**
     * Called back from the filter dialog. Each selected app is inserted at index 0 in turn, so
     * selected apps reverse their relative order: [A*, B*, C] becomes [B*, A*, C]. A fresh list
     * request is then broadcast.
     */
    @Override
    public void sortApp() {
        List<NameStateBean> list=new ArrayList<>();
        for (int i=0;i<installedApps.size();i++) {
            if(installedApps.get(i).selected){
                list.add(0, installedApps.get(i));
            }else {
                list.add(installedApps.get(i));
            }
        }
        installedApps=list;
        getActivity().sendBroadcast(new Intent("com.fentedex.netmaster.ACTION_LIST_NOTIFICATION"));
    }

    
    /**
     * The dialog is created once, using the lists that exist at that moment. When it is dismissed,
     * the activity's system bars are hidden again, and any error in doing so is ignored.
     */
    private void showFilterDialog() {
		if(appsLoaded) {
			if (filterDialog == null) {
				filterDialog = new NotificationAppDialog(getActivity(), installedApps, filterApps, this);
				filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Activity activity  = getActivity();
						if(activity != null && activity instanceof BaseFragmentActivity){
							try {
								((BaseFragmentActivity) activity).hideSystemUiBarFromView(activity.getWindow().getDecorView());
							} catch (Exception e) {
							}
						}
					}
				});
			}
			Activity activity = getActivity();
			if (!filterDialog.isShowing() && activity != null && !activity.isFinishing())
				filterDialog.show();
		}
	}
}
