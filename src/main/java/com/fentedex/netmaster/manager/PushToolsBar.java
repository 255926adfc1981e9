/*
 * Turns events received over EventBus into custom notifications with a title and one action
 * button, and on Wi-Fi events also opens a news overlay activity. onCreate must run first: it
 * stores the Context and registers for sticky events. After that, each onEvent handler asks
 * stopPushTools, or its own day or hour check, whether to post, then calls showPushToolsBar or
 * builds the notification itself. Throttling state lives in the "remote_service_config"
 * SharedPreferences. writeLastPushTime sets the shared "last_all_push_time", which opens a
 * 45-minute quiet window for most notifications, while per-notification keys hold the last show
 * time and a daily count. Notification ids double as PendingIntent request codes, so a new post of
 * the same kind replaces the old one and its intent.
 */
package com.fentedex.netmaster.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.database.HubiiDatabase;
import com.fentedex.netmaster.domain.NetworkStatus;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.AppConnectInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallStartNotification;
import com.fentedex.netmaster.eventbus.message.EventFirewallVpnException;
import com.fentedex.netmaster.eventbus.message.EventNotificationCpuInfo;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.fentedex.netmaster.eventbus.message.EventSpeedBoost;
import com.fentedex.netmaster.eventbus.message.EventToosBarIsShow;
import com.fentedex.netmaster.eventbus.message.EventWeakerSignal;
import com.fentedex.netmaster.eventbus.message.TrafficReportEvent;
import com.fentedex.netmaster.eventbus.message.TypedTrafficData;
import com.fentedex.netmaster.eventbus.message.TrafficTotals;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.emoji.EmojiFormatter;
import com.fentedex.netmaster.weather.Address;
import com.fentedex.netmaster.weather.WeatherManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushToolsBar {

	/**
	 * Fetched in onCreate and fetched again by each method that posts a notification, so those
	 * paths do not rely on the earlier assignment.
	 */
	private NotificationManager notificationManager;
	private Context context;
	private PackageManager packageManager;

	/**
	 * nflag is the id a notification was posted with: the type number for showPushToolsBar posts,
	 * or 6, 8 and 9 for the data-usage, device-scan and device-protect posts.
	 */
	public void cancelNotification(int nflag) {
		notificationManager.cancel(nflag);
	}

	private boolean initialized = true;

	public void onCreate(Context context) {
		// context and packageManager are set before registering because registerSticky can hand
		// stored sticky events to the onEvent methods at once, inside this call.
		this.context = context;
		this.packageManager = context.getPackageManager();
		// EventBus throws when the same subscriber is registered twice, so repeated onCreate calls
		// are guarded here.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Stops event delivery only; notifications already posted stay visible.
	 */
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Returns a new RemoteViews on each call, so one post's text is never carried into another.
	 * The layout is picked by API level, and each later tweak is guarded by the lowest level its
	 * RemoteViews call needs.
	 */
	private RemoteViews buildRemoteViews() {
		RemoteViews remoteViews = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_tools_bar_white);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_tools_bar_back);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The unit is COMPLEX_UNIT_PX, so both sizes are passed in pixels: the title's 14 goes
			// through DisplayUtils.sp2px and the button's comes from a pixel dimension resource.
			remoteViews.setTextViewTextSize(R.id.tv_push_title, TypedValue.COMPLEX_UNIT_PX, DisplayUtils.sp2px(context, 14.0f));
			remoteViews.setTextViewTextSize(R.id.btn_function, TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimensionPixelSize(R.dimen.toolbar_button_font));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// setInt calls the View method setLayoutDirection on the root by reflection, which
			// needs API 17; RTL is chosen when LocaleUtils reports a reversed layout for the
			// current locale.
			remoteViews.setInt(R.id.ll_root, "setLayoutDirection",
					LocaleUtils.isLayoutReverse(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		}
		return remoteViews;
	}

	/**
	 * Builds and posts the notification for one type; type is also the notification id and the
	 * PendingIntent request code. networkStats must carry the field its type reads (SSID for 1,
	 * top app name for 3 and 10, back-traffic count for 5, push type and plan numbers for 7,
	 * process map for 12) and may be null for 2, 13, 14 and 16. appNames goes into the speed-boost
	 * intent for 3, 5, 10 and 13, and for 12 must hold "cpu_percent". Unknown types post nothing.
	 */
	public void showPushToolsBar(int type, NetworkStatus networkStats, HashMap<String, Long> appNames) {
		boolean isPushTools = false;
		PendingIntent pendingIntent = null;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence titleText = "";
		CharSequence strBtn = "";
		Builder builder = new Builder(context);
		RemoteViews notificationsView = buildRemoteViews();
		switch (type) {
			case 1:
				String name = networkStats.getStrSSID();
				titleText = Html.fromHtml(context.getResources().getString(R.string.push_wifi_safe_title, name));
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getText(R.string.push_btn_safe);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent = ActivityLauncher.getCheckAllIntent(context, 1, 2, true, "click_notification_safe",
						true);
				StatsReporter.postShowNotifyCation(context, "show_notification_safe");
				// FLAG_CANCEL_CURRENT with the type as request code drops any earlier
				// PendingIntent of this type, so the extras of the new intent are the ones
				// delivered.
				pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				isPushTools = true;
				break;
			case 2:
				titleText = context.getResources().getString(R.string.push_wifi_conn_weak_signals_title);
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getText(R.string.push_btn_strengthen);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent2 = ActivityLauncher.getCheckAllIntent(context, 1, 3, true,
						"click_notification_weak_signals", true);
				StatsReporter.postShowNotifyCation(context, "show_notification_weak_signals");

				pendingIntent = PendingIntent.getActivity(context, type, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
				isPushTools = true;
				break;
			case 3:
				String appName = networkStats.getTrafficTopAppName();
				titleText = Html.fromHtml(context.getResources().getString(R.string.push_3g_4g_traffic_title, appName));
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getText(R.string.push_btn_repair);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);

				Intent intent3 = ActivityLauncher.getSpeedBoostIntent(context, "click_notification_3g_4g_traffic",
						appNames, 3, true);
				StatsReporter.postShowNotifyCation(context, "show_notification_3g_4g_traffic");
				pendingIntent = PendingIntent.getActivity(context, type, intent3,
						PendingIntent.FLAG_CANCEL_CURRENT);
				RedPointManager.getInstance(context).tryShowRedpointModBoost();
				isPushTools = true;
				break;
			case 5:
				int topNum = networkStats.getBackTrafficTop();
				titleText = Html.fromHtml(context.getResources().getString(R.string.push_back_traffic_title,
						Integer.valueOf(topNum)));
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getText(R.string.push_btn_repair);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				intent = ActivityLauncher.getSpeedBoostIntent(context, "click_notification_back_traffic",
						appNames, 5, true);
				StatsReporter.postShowNotifyCation(context, "show_notification_back_traffic");
				pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				RedPointManager.getInstance(context).tryShowRedpointModBoost();
				isPushTools = true;
				break;
			case 7:
				// The push type comes from TypedTrafficData.type: 1 when no data plan is set, 2
				// when the plan is overused. A push type matching neither leaves isPushTools
				// false, so type 7 then posts nothing.
				switch (networkStats.getPushType()) {
					case 1:
						// An app is named in the title only when the first entry after sorting
						// with countComparator is a non-Google app with osType 0 and its count
						// exceeds 1024 × 1024 = 1,048,576. Otherwise, or when the list is empty,
						// the generic no-plan title is used.
						ArrayList<TrafficRankInfo> trafficRankInfoList = TrafficManager.getInstance(context).getRankInfoListToday();

						TrafficRankInfo.fillAppInfo2(trafficRankInfoList, TrafficRankInfo.createOsAAndRemoveList(context), context);

						Collections.sort(trafficRankInfoList, TrafficRankInfo.countComparator);
						long maxV = 0;
						String maxAppName = "";
						if (trafficRankInfoList.size() > 0) {
							TrafficRankInfo bean = trafficRankInfoList.get(0);
							if (!FirewallUtils.isGooglePackage(bean.getPname()) && bean.osType == 0) {
								maxV = bean.count;
								maxAppName = bean.label;
							}
						}

						if (!maxAppName.isEmpty() && maxV > (long) (1024 * 1024)) {
							titleText = Html.fromHtml(EmojiFormatter.FormatEmoji(context.getResources().getString(
									R.string.data_plan_noneset_title_app, maxAppName, FileSizeUtils.formatFileSize(context, maxV))));
						} else {
							titleText = EmojiFormatter.FormatEmoji(context.getResources().getString(R.string.data_plan_noneset_title));
						}
						strBtn = context.getResources().getString(R.string.data_plan_noneset_btn);
						isPushTools = true;
						break;
					case 2:
						titleText = Html.fromHtml(
								EmojiFormatter.FormatEmoji(context.getResources().getString(R.string.data_plan_overused_title, networkStats.getfUsedPercent(),
										FileSizeUtils.formatFileSize(context, networkStats.getlSubplus()))));

						strBtn = context.getResources().getString(R.string.data_plan_overused_btn);
						isPushTools = true;
						break;

				}
				// Shared tail for both push types: both get the same main-screen intent and the
				// same stats tag.
				if (isPushTools) {
					notificationsView.setTextViewText(R.id.tv_push_title, titleText);
					notificationsView.setTextViewText(R.id.btn_function, strBtn);
					Intent intent6 = ActivityLauncher.getMainIntent(context, 3, true, "click_notification_data_plan");
					intent6.putExtra("show_splash_page", true);
					StatsReporter.postShowNotifyCation(context, "show_notification_data_plan");
					pendingIntent = PendingIntent.getActivity(context, type, intent6,
							PendingIntent.FLAG_CANCEL_CURRENT);
				}

				break;


			case 10:
				String appName7 = networkStats.getTrafficTopAppName();
				titleText = Html.fromHtml(context.getResources().getString(R.string.push_back_connect_title, appName7,
						NumberFormatUtils.formatNumber(context, networkStats.getConnectCount())));
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getText(R.string.push_back_connect_button);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				intent = ActivityLauncher.getSpeedBoostIntent(context, "click_notification_back_connect", appNames,
						10, true);
				StatsReporter.postShowNotifyCation(context, "show_notification_back_connect");
				pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				RedPointManager.getInstance(context).tryShowRedpointModBoost();
				isPushTools = true;
				break;

			case 12:
				// appNames.get("cpu_percent") is the total CPU percentage that the CPU event
				// handler stored as a long.
				titleText = Html.fromHtml(context.getResources().getString(R.string.cpu_notification_title,
						NumberFormatUtils.formatNumber(context, appNames.get("cpu_percent"))));
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getResources().getString(R.string.push_btn_repair);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent9 = ActivityLauncher.getProcessInfoIntentNotify(context,
						"click_notification_cpu", true, networkStats.getMap(), appNames.get("cpu_percent"));
				StatsReporter.postShowNotifyCation(context, "show_notification_cpu");

				pendingIntent = PendingIntent.getActivity(context, type, intent9, PendingIntent.FLAG_CANCEL_CURRENT);
				RedPointManager.getInstance(context).tryShowRedpointModBoost();
				isPushTools = true;
				break;
			case 13:
				String strTitle = context.getString(R.string.speedboost_notify_title);
				strTitle = EmojiFormatter.FormatEmoji(strTitle);
				titleText = strTitle;
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getString(R.string.speedboost_notify_button);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent10 = ActivityLauncher.getSpeedBoostIntent(context, "click_notification_speed_boost",
						appNames, 13, true);
				StatsReporter.postShowNotifyCation(context, "show_notification_speed_boost");

				pendingIntent = PendingIntent.getActivity(context, type, intent10,
						PendingIntent.FLAG_CANCEL_CURRENT);
				RedPointManager.getInstance(context).tryShowRedpointModBoost();
				isPushTools = true;
				break;
			case 14:

				String strTitle14 = context.getString(R.string.firewallstart_notify_title);
				strTitle14 = EmojiFormatter.FormatEmoji(strTitle14);
				titleText = strTitle14;
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getString(R.string.firewallstart_notify_button);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent14 = ActivityLauncher.getFirewallAppListIntent(context, "click_notification_firewall_start", true);
				StatsReporter.postShowNotifyCation(context, "show_notification_firewall_start");
				pendingIntent = PendingIntent.getActivity(context, type, intent14, PendingIntent.FLAG_CANCEL_CURRENT);
				isPushTools = true;
				break;
			case 16:
				titleText = context.getString(R.string.vpnrestart_notify_title);
				notificationsView.setTextViewText(R.id.tv_push_title, titleText);
				strBtn = context.getString(R.string.vpnrestart_notify_button);
				notificationsView.setTextViewText(R.id.btn_function, strBtn);
				Intent intent16 = ActivityLauncher.getMainIntent(context, 1, true,
						"click_notification_vpn_restart");
				StatsReporter.postShowNotifyCation(context, "show_notification_vpn_restart");
				pendingIntent = PendingIntent.getActivity(context, type, intent16,
						PendingIntent.FLAG_CANCEL_CURRENT);
				isPushTools = true;
				break;
			// isPushTools stays false here, so no notification is built.
			default:
				break;
		}
		// Every case that sets isPushTools also sets pendingIntent, so the content intent is never
		// null here.
		if (isPushTools) {
			builder.setContent(notificationsView).setAutoCancel(true)
					.setSmallIcon(R.drawable.notification_icon)
					.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent);
			Notification mNotification = builder.build();
			mNotification.icon = R.drawable.notification_icon;
			notificationManager.notify(type, mNotification);
		}
	}

	/**
	 * Returns true when a notification must not be posted now. key names the entry with this
	 * kind's last show time (most callers write it after posting), timeKey its daily counter, and
	 * num the daily cap. A call that returns false has already counted the post, so a caller that
	 * then shows nothing still uses one of the day's slots. Checks run in order: suppression, the
	 * global 45-minute window, 90 minutes since key, the 7:00–22:59 hour window, then the daily
	 * count.
	 */
	public boolean stopPushTools(String key, String timeKey, int num) {
		long curreanTime = System.currentTimeMillis();
		// Suppression wins over every other check and touches no counter.
		if (isPushSuppressed(curreanTime)) return true;
		boolean isStopPush = false;
		// 45分钟内限制推送
		final long INTERVAL_TIME = 45 * 60 * 1000l;
		// These five timeKeys (no-plan, overused-plan, back-connection, unsafe-Wi-Fi and CPU)
		// ignore the 45 minutes after any push; all others are held back inside that window.
		if (curreanTime - context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getLong("last_all_push_time", 0) < INTERVAL_TIME
				&& !timeKey.equals("times_dataplan_noneset")
				&& !timeKey.equals("times_dataplan_overused")
				&& !timeKey.equals("back_connections_times")
				&& !timeKey.equals("times_safe") && !timeKey.equals("cpu_usage")) {
			LogUtils.e("Network_Master", "1小时限制推送，当前时间：" + curreanTime + "上次时间："
					+ context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getLong("last_all_push_time", 0));
			isStopPush = true;
		} else {
			Calendar rightNow = Calendar.getInstance();
			int day;
			day = rightNow.get(Calendar.DAY_OF_YEAR);
			// A key never written defaults to exactly 90 minutes ago, so the first push of a kind
			// passes the 90-minute check below.
			long lastShowTime = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getLong(key,
					(curreanTime - 90 * 60 * 1000));
			// "push_day" is one day-of-year value shared by every timeKey, and any kind that
			// starts a new day's count moves it.
			int push_day = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt("push_day", 1);

			int timesBack = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt(timeKey, 0);
			LogUtils.e("Network_Master", "lastTime:" + lastShowTime + "=========timesBack:" + timesBack
					+ "========curreanTime" + curreanTime + "System.currentTimeMillis() - lastTime=="
					+ (curreanTime - lastShowTime));
			if ((curreanTime - lastShowTime) >= (90 * 60 * 1000)) {
				int hour = rightNow.get(Calendar.HOUR_OF_DAY);
				if (23 > hour && hour > 6) { // 只在7点到22点之间推送
					// The no-plan notice also waits until push_day, the day any kind last began a
					// count, is at least 3 days away. With day 100, push_day 98 gives a gap of 2
					// and blocks; push_day 97 gives 3 and goes on to the count below.
					if (timeKey.equals("times_dataplan_noneset") && Math.abs(day - push_day) < 3) {// 流量天数限制推送3天
						isStopPush = true;
						LogUtils.e("Network_Master", "times_dataplan_noneset 直接返回 day =" + day + " push_day = " + push_day);
					} else {
						// Days are compared by day of year only, so the first allowed push for
						// timeKey on a new day starts its fresh count.
						if (day == push_day && context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt(timeKey + "_day", -1) == day) {
							// With num 3, the day's first pass writes 1, and later passes find 1
							// and 2 and write 2 and 3. The fourth call finds 3 and is stopped, so
							// num posts are allowed per day.
							if (timesBack >= num) {// 每天该通知总数
								isStopPush = true;
								LogUtils.e("Network_Master", "次数" + timesBack);
							}
							else {
								context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt(timeKey, timesBack + 1)
										.commit();
							}

						} else {
							// New day for this timeKey: push_day moves to today and the count
							// restarts at 1, with timeKey + "_day" marking which day the count
							// belongs to. Another kind whose own _day is older then resets the
							// same way when it next runs.
							context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt("push_day", day).commit();
							context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt(timeKey, 1).putInt(timeKey + "_day", day).commit();
						}
					}

				} else {
					isStopPush = true;
					LogUtils.e("Network_Master", "时段" + hour);
				}

			} else {
				// Less than 90 minutes since this kind was last shown.
				isStopPush = true;
			}
		}

		return isStopPush;
	}

	/**
	 * True when the day stored under timeKey is today's day of year. A key that was never set
	 * reads as 1, so on 1 January it counts as already shown.
	 */
	public static boolean isShowPushDay(Context context, String timeKey) {
		Calendar rightNow = Calendar.getInstance();

		int day = rightNow.get(Calendar.DAY_OF_YEAR);
		int push_day = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt(timeKey,

				1);

		if (day == push_day) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Marks timeKey as shown today; isShowPushDay then returns true until the day of year changes.
	 */
	public static void setShowPushDay(Context context, String timeKey) {
		Calendar rightNow = Calendar.getInstance();

		int day = rightNow.get(Calendar.DAY_OF_YEAR);
		context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putInt(timeKey, day).commit();
	}

	/**
	 * Read-only form of stopPushTools that returns true when a push may go out, without writing
	 * anything. It applies the 45-minute window with no exempt keys and the 90-minute gap for key.
	 * It skips the suppression check and the hour window, and compares the daily count only when
	 * push_day is today, with no timeKey + "_day" check.
	 */
	public static boolean checkShowCondition(String key, String timeKey, int num, Context context) {
		boolean isStopPush = false;

		long curreanTime = System.currentTimeMillis();

		// 45分钟内限制推送
		final long INTERVAL_TIME = 45 * 60 * 1000l;
		if (curreanTime - context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getLong("last_all_push_time", 0) < INTERVAL_TIME) {

			isStopPush = true;
		} else {
			Calendar rightNow = Calendar.getInstance();
			int day;

			day = rightNow.get(Calendar.DAY_OF_YEAR);

			long lastShowTime = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getLong(key,
					(curreanTime - 90 * 60 * 1000));
			int push_day = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt("push_day",

					1);

			int timesBack = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).getInt(timeKey, 0);
			if ((curreanTime - lastShowTime) >= (90 * 60 * 1000)) {
				// On a day that push_day does not match, the stored count is treated as stale and
				// never blocks.
				if (day == push_day) {
					if (timesBack >= num) {// 每天该通知总数
						isStopPush = true;
					}
				}

			} else {
				isStopPush = true;
			}
		}

		return !isStopPush;
	}

	/** 安装后30分钟内、服务启动1分钟内或应用在前台时不推送 */
	private boolean isPushSuppressed(long curreanTime) {
		// Starts as suppressed, so the first 30 minutes after install (1,800,000 ms either side of
		// the install time) and the first 60,000 ms after the service was created both return
		// true. Only past both does the foreground check decide.
		boolean isSuppressed = true;
		if (Math.abs(curreanTime - DateUtils.getInStallTime()) > 1800000L) {
			if (curreanTime - WifiRemoteService.getInstance().getCreateTime() < 60000L) {
				LogUtils.d("Network_Master", "specialsStopPushTools- 服务刚启动1分钟之内不处理消息");
			} else {
				isSuppressed = SmartLockUtils.isProcessForeground(context);
				if (isSuppressed) {
					LogUtils.d("Network_Master", "specialsStopPushTools- processForeground");
				}
			}
		}
		return isSuppressed;
	}


	/**
	 * Handles three TrafficReportEvent kinds: 1 posts type 3 (mobile traffic), 2 posts type 5
	 * (background traffic), and 3 posts type 1 (Wi-Fi safety) after starting the news overlay.
	 * Cases 1 and 2 record their own last-time key after posting, and all three record the global
	 * push time.
	 */
	public void onEvent(final TrafficReportEvent event) {
		int message = event.type;
		Map<String, Long> appNames = new HashMap<String, Long>();
		NetworkStatus networkStats = null;
		switch (message) {
			case 1: // 3G/4G流量使用超过预设值
				appNames = event.trafficMap;
				if (!stopPushTools("last_time_mobile_traffic", "times_mobile", 3) && appNames != null) {
					// The map must hold at least one entry; its first key in iteration order is
					// taken as the app to name.
					String packageName = appNames.entrySet().iterator().next().getKey().toString();
					if (!FirewallUtils.isGooglePackage(packageName)) {
						networkStats = new NetworkStatus();
						try {
							// A package that is no longer installed throws NameNotFoundException,
							// and then neither the notification nor any time key is written.
							ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							networkStats.setTrafficTopAppName(info.loadLabel(packageManager).toString());
							showPushToolsBar(3, networkStats, event.trafficMap);
							context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
									.putLong("last_time_mobile_traffic", System.currentTimeMillis()).commit();
							writeLastPushTime();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 2: // 后台流量消耗过大
				appNames = event.trafficMap;
				if (!stopPushTools("last_time_back_traffic", "times_back", 3)) {
					if (appNames != null && event != null && event.trafficMap != null && event.trafficMap.size() > 0) {
						networkStats = new NetworkStatus();
						// The number in the title is how many apps the event's traffic map holds.
						networkStats.setBackTrafficTop(appNames.size());
						showPushToolsBar(5, networkStats, event.trafficMap);

						context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
								.putLong("last_time_back_traffic", System.currentTimeMillis()).commit();
						writeLastPushTime();
					}
				}
				break;
			case 3: // 当前WIFI网络不安全
				// Wi-Fi joined: the news overlay, its location resolved from the last stored one.
				if (!newsToastShowing) {
					// Set before posting so repeated Wi-Fi events queue no more overlays.
					// showNewsToast clears it, either at once when the overlay is blocked or one
					// second after it is shown.
					newsToastShowing = true;
					Locale locale = LocaleUtils.get().getCurrentLocale();
					// The country-language value travels as msg.obj with no data bundle. The
					// handler therefore reads no address, and onNewsLocationReady falls back to
					// the last stored location.
					messageHandler.obtainMessage(1, HubiiNewsManager.getCountryLanguage(
							LocaleUtils.getCountry2Ways(context, locale), locale.getLanguage())).sendToTarget();
				}
				// safeTestResult 5 returns before stopPushTools runs, so it uses up no daily count.
				if (event.safeTestResult == 5 || stopPushTools("last_time_not_safe", "times_safe", //
						2)) {
					return;
				}
				networkStats = new NetworkStatus();
				networkStats.setStrSSID(event.ssid);
				showPushToolsBar(1, networkStats, null);
				writeLastPushTime();
				break;
			default:
				break;

		}

	}

	/**
	 * Maps the data-plan event type to its throttle keys: type 1 allows one post a day, type 2
	 * allows two, and other types are ignored. Both count keys are exempt from the 45-minute
	 * window in stopPushTools, and the no-plan key also carries the 3-day rule there.
	 */
	public void onEvent(final TypedTrafficData event) {
		NetworkStatus networkStats = null;
		boolean isPush = false;
		String lastTimeType = "";
		int times = 1;
		String countType = "";

		switch (event.type) {
			case 1:// 未设置预设流量使用情况
				lastTimeType = "data_plan_warnning";
				isPush = true;
				times = 1;
				countType = "times_dataplan_noneset";
				break;
			case 2:
				lastTimeType = "data_overused_warnning";
				isPush = true;
				times = 2;
				countType = "times_dataplan_overused";
				break;
		}
		if (isPush) {
			networkStats = new NetworkStatus();
			// The push type must be set before showPushToolsBar runs, because its type-7 branch
			// switches on it.
			networkStats.setPushType(event.type);

			if (!stopPushTools(lastTimeType, countType, times)) {
				networkStats.setfUsedPercent(event.usedPercent);
				networkStats.setlSubplus(event.subplus);
				networkStats.setlTodayFlow(event.todayFlow);
				showPushToolsBar(7, networkStats, null);
				context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit().putLong(lastTimeType, System.currentTimeMillis())
						.commit();
				writeLastPushTime();
			}
		}

	}

	/**
	 * Posts the daily data-usage summary (id 6) at most once per day of year, only between 19:00
	 * and 21:59. It neither goes through stopPushTools nor writes the global push time, so it
	 * ignores the 45-minute window and does not start one.
	 */
	public void onEvent(final TrafficTotals event) {
		if (event != null) {
			Calendar rightNow = Calendar.getInstance();
			int hour = rightNow.get(Calendar.HOUR_OF_DAY);
			LogUtils.e("Network_Master", "monitor hour =" + hour);
			if (19 <= hour && hour <= 21) {
				long todayFlowVaue = TrafficManager.getInstance(context).getTodayValue();


				// TrafficManager's own total wins; the event's value is used only when that total
				// is 0.
				if (todayFlowVaue == 0) {

					todayFlowVaue = event.todayValue;
				}

				int apps = 0;

				// apps is the list size after fillAppInfo2, or 0 when there is no list.
				ArrayList<TrafficRankInfo> m_listData = TrafficManager.getInstance(context.getApplicationContext()).getRankInfoListToday();
				if (m_listData != null) {
					TrafficRankInfo.fillAppInfo2(m_listData, TrafficRankInfo.createOsAAndRemoveList(context), context);

					apps = m_listData.size();
				}

				// A total of 0 or less gives an empty title, which the check below treats as
				// nothing to show. Otherwise the title names the app count when it is above 0.
				CharSequence titleText = Html.fromHtml(EmojiFormatter.FormatEmoji(todayFlowVaue > 0 ? //
						apps > 0 ?//
								context.getString(
										R.string.data_usage_today_title_apps, apps,//
										FileSizeUtils.formatFileSize(context, todayFlowVaue)//
								) : //
								context.getString(
										R.string.data_usage_today_title, FileSizeUtils.formatFileSize(context, todayFlowVaue)) //
						: ""));
				if (!titleText.toString().equals("") && !isShowPushDay(context, "push_datausage_day")) {

					CharSequence strBtn = "";
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Builder builder = new Builder(context);
					RemoteViews notificationsView = buildRemoteViews();
					notificationsView.setTextViewText(R.id.tv_push_title, titleText);
					strBtn = context.getText(R.string.data_usage_today_btn);
					notificationsView.setTextViewText(R.id.btn_function, strBtn);
					Intent intent = ActivityLauncher.getDataUsageReportIntent(context, true);

					intent.putExtra("show_splash_page", true);
					intent.putExtra("NOTIFICATION_FLAG", "click_notification_data_usage");
					StatsReporter.postShowNotifyCation(context, "show_notification_data_usage");
					// Request code and id 6 match no showPushToolsBar type, so this post never
					// replaces one of those.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					LogUtils.e("Network_Master", "monitor show =");
					builder.setContent(notificationsView)
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.notification_icon)
							.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
							.setContentIntent(pendingIntent);

					Notification mNotification = builder.build();

					mNotification.icon = R.drawable.notification_icon;
					notificationManager.notify(6, mNotification);
					// Recorded only after posting, so an hour with nothing to report leaves the
					// later hours of the window free to try again.
					setShowPushDay(context, "push_datausage_day");
				}
			}
		}
	}

	/**
	 * Weak-signal notice (type 2), skipped when the is_show_wifi_signal setting is off. The
	 * setting defaults to on, and stopPushTools allows three of these a day.
	 */
	public void onEvent(EventWeakerSignal event) {
		if (SettingManager.getSettingInstance(context).getBoolean("is_show_wifi_signal", true)) {
			if (!stopPushTools("last_time_signal", "times_signal", 3)) {
				showPushToolsBar(2, new NetworkStatus(), null);
				context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
						.putLong("last_time_signal", System.currentTimeMillis()).commit();
				writeLastPushTime();
			}
		}
	}

	/**
	 * Posts the firewall-start notice whenever the VPN is not enabled, with no stopPushTools check
	 * and no global push time written. Only its time and a running show count are saved in
	 * SettingManager.
	 */
	public void onEvent(EventFirewallStartNotification event) {
		if (FirewallPolicyManager.getInstance(context).isEnableNMVPN() == false) {

			showPushToolsBar(14, null, null);
			SettingManager settingInstance = SettingManager.getSettingInstance(context);
			settingInstance.setLong("firewall_start_notification_time", System.currentTimeMillis());
			settingInstance.setInt("firewall_start_notification_showtimes",
					settingInstance.getInt("firewall_start_notification_showtimes", 0) + 1);

		}
	}

	/**
	 * Always posts the VPN-restart notice (type 16) and records when, with no throttle applied
	 * here.
	 */
	public void onEvent(EventFirewallVpnException event) {

		showPushToolsBar(16, null, null);
		SettingManager settingInstance = SettingManager.getSettingInstance(context);
		settingInstance.setLong("vpn_restart_notification_time", System.currentTimeMillis());

	}

	/**
	 * Removes the unsafe-Wi-Fi (id 1) or weak-signal (id 2) notification; other types are ignored.
	 */
	public void onEvent(EventToosBarIsShow event) {
		switch (event.getType()) {
			case 1: // 连接到不安全公共WIFI
				cancelNotification(1);
				break;

			case 2:// 信号不好
				cancelNotification(2);
				break;
		}
	}

	/**
	 * Background-connection notice (type 10), one a day and exempt from the 45-minute window.
	 * Google packages are skipped only after stopPushTools has already counted the call.
	 */
	public void onEvent(AppConnectInfo mInfo) {
		if (mInfo != null) {
			if (!stopPushTools("back_connections", "back_connections_times", 1)) {
				String pName = mInfo.getpName();
				if (!FirewallUtils.isGooglePackage(pName)) {
					NetworkStatus mNetworkStats = new NetworkStatus();
					mNetworkStats.setTrafficTopAppName(mInfo.getAppName());
					mNetworkStats.setpName(mInfo.getpName());
					mNetworkStats.setConnectCount(mInfo.getConnect_count());
					HashMap<String, Long> map = new HashMap<String, Long>();
					// A one-entry map from package name to connection count, handed to the
					// speed-boost intent.
					map.put(mInfo.getpName(), (long) mInfo.getConnect_count());
					showPushToolsBar(10, mNetworkStats, map);
					context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
							.putLong("back_connections", System.currentTimeMillis()).commit();
					writeLastPushTime();
				}
			}
		}
	}


	public void onEvent(EventNotificationCpuInfo notificationCpuInfo) {
		// 1.5小时间隔，6点到23点之内推送
		if (!stopPushTools("last_cpu_time", "cpu_usage", 3)) {
			// Stored as a long under "cpu_percent", the key that showPushToolsBar reads for type
			// 12.
			HashMap<String, Long> map = new HashMap<>();
			map.put("cpu_percent", (long) notificationCpuInfo.cpuInfo.getTotalCpuPercent());
			NetworkStatus networkStatus = new NetworkStatus();
			networkStatus.setMap(notificationCpuInfo.cpuInfo.getMap());
			showPushToolsBar(12, networkStatus, map);
			context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
					.putLong("last_cpu_time", System.currentTimeMillis()).commit();
			writeLastPushTime();
		}

	}

	/**
	 * Posts with no throttle here, then marks push_speedboost_day as today for isShowPushDay and
	 * starts the global window.
	 */
	public void onEvent(EventSpeedBoost event) {

		showPushToolsBar(13, null, null);
		PushToolsBar.setShowPushDay(context, "push_speedboost_day");
		writeLastPushTime();
	}

	/**
	 * Starts the 45-minute window that stopPushTools and checkShowCondition read from
	 * "last_all_push_time".
	 */
	public void writeLastPushTime() {
		context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
				.putLong("last_all_push_time", System.currentTimeMillis()).commit();
	}

	public void writeLastNewsTime() {
		context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE).edit()
				.putLong("last_all_news_time", System.currentTimeMillis()).commit();
	}

	/**
	 * Device protection being off takes precedence: no scan result is reported until it is on.
	 */
	public void onEvent(EventScanWifiDeviceUpdateNew eswudn) {
		// 设备保护未开启
		if (!SmartLockUtils.isDeviceProtectEnabled(context)) {
			showDeviceProtectNotification();
		} else {
			showDeviceScanNotification(eswudn);
		}
	}

	/**
	 * 设备扫描推送
	 */
	private void showDeviceScanNotification(EventScanWifiDeviceUpdateNew eswudn) {
		// Nothing to report when both counts are 0 or less. stopPushTools is reached, and a slot
		// used, only when at least one count is positive.
		if (null == eswudn || (eswudn.newDeviceCount <= 0 && eswudn.blackDeviceCount <= 0) || //
				stopPushTools("last_spoof_time", "spoof_network", 1)) {
			return;
		}
		int num = 0;
		boolean isNew = false;
		// Blocked devices take precedence: with 2 new and 1 blocked, the title reports 1 blocked
		// device; only with 0 blocked does it report the new count.
		if (eswudn.blackDeviceCount == 0) {
			isNew = true;
		}
		num = isNew ? eswudn.newDeviceCount : eswudn.blackDeviceCount;

		CharSequence titleText;
		CharSequence strBtn;
		PendingIntent maintainPendingIntent;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Builder maintainBuilder = new Builder(context);

		RemoteViews maintainView = buildRemoteViews();

		titleText = Html.fromHtml(context.getString(isNew ? R.string.push_wifi_scan_newdev_title : R.string.push_wifi_scan_blackdev_title
				, num));
		strBtn = context.getText(R.string.push_wifi_scan_newdev_btn);
		maintainView.setTextViewText(R.id.tv_push_title, titleText);
		maintainView.setTextViewText(R.id.btn_function, strBtn);
		Intent maintainIntent = ActivityLauncher.getSpyProtect(context, null, 1);
		maintainIntent.putExtra("show_splash_page", true);

		maintainIntent.putExtra("NOTIFICATION_FLAG", "click_notification_wifi_scan_newdev");
		StatsReporter.postShowNotifyCation(context, "show_notification_wifi_scan_newdev");
		maintainPendingIntent = PendingIntent.getActivity(context, 8, maintainIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// 设置通知内容
		maintainBuilder.setContent(maintainView)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
				.setContentIntent(maintainPendingIntent);
		Notification maintainNotification = maintainBuilder.build();
		maintainNotification.icon = R.drawable.notification_icon;
		notificationManager.notify(8, maintainNotification);
		// "last_spoof_time" is also the key showDeviceProtectNotification passes to stopPushTools,
		// so this post starts the 90-minute gap for that notice too.
		context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE)
				.edit().putLong("last_spoof_time", System.currentTimeMillis()).commit();
		writeLastPushTime();
	}

	private static final String Device_Protect_Last_Push_Time = "device_protect_last_push_time";

	// 设备保护未开启推送
	private void showDeviceProtectNotification() {
		// Its 90-minute gap is measured from the last device-scan post, because this notice never
		// writes "last_spoof_time" itself. Its daily count of one is kept apart under
		// "device_protect_times".
		if (stopPushTools("last_spoof_time", "device_protect_times", 1)) {
			return;
		}
		CharSequence titleText;
		CharSequence strBtn;
		PendingIntent maintainPendingIntent;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Builder maintainBuilder = new Builder(context);

		RemoteViews maintainView = buildRemoteViews();

		titleText = Html.fromHtml(context.getString(R.string.push_device_protect_notopen_title));
		strBtn = context.getText(R.string.push_device_protect_btn);
		maintainView.setTextViewText(R.id.tv_push_title, titleText);
		maintainView.setTextViewText(R.id.btn_function, strBtn);
		Intent maintainIntent = ActivityLauncher.getDevicesIntent(context, 5);
		maintainIntent.putExtra("NOTIFICATION_FLAG", "click_notification_device_protect_notopen");
		StatsReporter.postShowNotifyCation(context, "show_notification_device_protect_notopen");
		maintainPendingIntent = PendingIntent.getActivity(context, 9, maintainIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// 设置通知内容
		maintainBuilder.setContent(maintainView)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
				.setContentIntent(maintainPendingIntent);
		Notification maintainNotification = maintainBuilder.build();
		maintainNotification.icon = R.drawable.notification_icon;
		notificationManager.notify(9, maintainNotification);
		writeLastPushTime();
	}

	public static void setDeviceProtectLastPushTime(Context context, long time) {
		SettingManager.getSettingInstance(context).setLong(Device_Protect_Last_Push_Time, time);
	}

	// connectWifiNewsToast
	Boolean newsToastShowing = false;
	long lastRefreshTime = 0;

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs
	 * PushToolsBar, which must therefore have one. News messages and showNewsToast run on that
	 * thread.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 carries the country-language string in obj, plus optional "address" and
			// "isAddressLoaded" data. Message 2 carries both the language and the address in its
			// data bundle and skips the fallback lookup.
			if (msg.what == 1) {
				onNewsLocationReady((String) msg.obj, (Address) msg.getData().getSerializable("address"),
						msg.getData().getBoolean("isAddressLoaded", false));
			} else if (msg.what == 2) {
				String language = msg.getData().getString("countryLanguage");
				Address address = (Address) msg.getData().getSerializable("address");
				showNewsToast(address, language);
			}

			super.handleMessage(msg);
		}

	};


	/**
	 * Uses the given address only when isAddressLoaded is true. Otherwise it takes the last
	 * location WeatherManager stored, which may be null.
	 */
	private void onNewsLocationReady(String countryLanguage, Address address, boolean isAddressLoaded) {
		if (!isAddressLoaded) {
			address = WeatherManager.getLastLocation(context);
			LogUtils.e("Network_Master",
					"PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + //
							(address == null ? "null" : address.getLog()) + "）");
		}

		showNewsToast(address, countryLanguage);

	}

	/**
	 * Each blocked case clears newsToastShowing at once, so the next Wi-Fi event can try again.
	 * The checks run in order: charging, then lock screens, then orientation.
	 */
	private void showNewsToast(Address address, String countryLanguage) {
		/** 充电模式内 屏蔽 通知更新 */
		if (LionAppStatusManager.getInstance().isCharging()) {
			newsToastShowing = false;
			LogUtils.e("Network_Master", "PushToolsBar-connectWifiNewsToast（failed - pc&pb CharginPage is Showing）");
		}
		/** 如果NM 的 screenLockPage 或者 smartLock 页面在前台，跳过更新 */
		else if (SmartLockUtils.isScreenLockShowing(context) || //
				SmartLockUtils.isSmartlockShowing(context)) {
			newsToastShowing = false;
			LogUtils.e("Network_Master", "PushToolsBar-connectWifiNewsToast（failed - NM ScreenLockPage is Showing）");
		}
		/** 如果NM界面不是竖屏或者 键盘显示不跳出气泡 */
		else if (!isPortraitWithoutKeyboard()) {
			newsToastShowing = false;
			LogUtils.e("Network_Master",
					"PushToolsBar-connectWifiNewsToast（failed - screen is not Portrait or keyboard is Showing）");
		} else {
			// At most three stored articles for the country-language value are passed along with
			// the address.
			ArrayList<HubiiArticle> hubiiArticles = HubiiDatabase.getInstance(context).getLimitArticleList(countryLanguage, 3);
			Intent newsIntent = ActivityLauncher.getNewsToastIntent(context, address, hubiiArticles, "show_toast_news_weather");
			// context may be a non-Activity context, and starting an activity from one needs
			// FLAG_ACTIVITY_NEW_TASK.
			newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newsIntent);
			LogUtils.e("Network_Master", "PushToolsBar-connectWifiNewsToast（showNewsToast - Success）");

			writeLastNewsTime();
			// The flag stays set for one second after a successful show, so Wi-Fi events in that
			// second start no second overlay. This Handler binds to the current thread's Looper,
			// the same one messageHandler runs on.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtils.e("Network_Master", "PushToolsBar-connectWifiNewsToast（showNewsToast - end）");
					newsToastShowing = false;
				}
			}, 1000);
		}

	}

	/** 判断是否竖屏以及键盘是否隐藏 */
	private boolean isPortraitWithoutKeyboard() {
		// hardKeyboardHidden reflects only a hardware keyboard, so an on-screen keyboard does not
		// block the overlay.
		Configuration cf = context.getResources().getConfiguration();
		return cf.orientation == Configuration.ORIENTATION_PORTRAIT && cf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}

}
