/*
 * Sends a signed once-per-day device report in two kinds, main and base, and reports notification
 * show and click events, keeping the count of failed event posts for later retry. sendData
 * compares the stored last-sent day with today and checks an in-flight flag, then starts a thread
 * that runs postData. postData builds the JSON, signs it, posts it, and records today only when
 * the server answers "0". Failed show or click posts add one to a counter named after the event in
 * the "wifiAcceleration" preferences. uploadNotifyCation replays those counters on a single-thread
 * executor, and statisticsStayTime logs a stay duration to Flurry.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.SettingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报类
 */
public class StatsReporter {
	/**
	 * Set in sendData and cleared at the end of postData, so a second request for the same kind is
	 * skipped while one is still in flight.
	 */
	private static boolean baseSending = false;
	private static boolean mainSending = false;
	/**
	 * One worker thread, so notification replays and show posts run one at a time in the order
	 * they were submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * 发送base数据
	 * @param context 上下文
	 */
	public static void sendBaseData(Context context) {
		sendData(context, false);
	}

	/**
	 * 发送main数据
	 * @param context 上下文
	 */
	public static void sendMainData(Context context) {
		sendData(context, true);
	}

	public static void sendData(final Context context, final boolean isMain){
		final ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		SharedPreferences globalSettingPreference = app.getGlobalSettingPreference();
		// Main and base keep separate last-sent days, so a successful send of one kind does not
		// hold back the other.
		final int lastUsedDay = isMain ? globalSettingPreference.getInt("used_day", 0):globalSettingPreference.getInt("used_day_base", 0);
		// Example: stored day 45, today 46 and nothing in flight, so a post starts. If the stored
		// day is 46, nothing is sent until the day changes. A stored 0 means no send has succeeded
		// yet.
		if(lastUsedDay != NumberFormatUtils.getTodayDayInYearGMT8() && (isMain ? !mainSending:!baseSending)){

			if(isMain){
				mainSending = true;
			}else{
				baseSending = true;
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					// No send of this kind has succeeded yet, so the thread waits 15 seconds
					// before posting.
					if(lastUsedDay == 0){
						SystemClock.sleep(15 * 1000);
					}

					// Maps main to sdkdata 0 and base to 1; postData also accepts 2, which no
					// caller here passes.
					postData(app, isMain ? 0 : 1);
				}
			}).start();
		}
	}

	/**
	 * 上传数据
	 * @param app  ApplicationEx实例
	 * @param sdkdata SDK数据类型
	 */
	public static void postData(ApplicationEx app, int sdkdata) {
		JSONObject data = new JSONObject();
		String aid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			data.put("aid", aid);
			String channel;
			SharedPreferences globalSettingPreference = app.getGlobalSettingPreference();
			channel = globalSettingPreference.getString("channel", "");

			LogUtils.e("postData channel", channel);
			String from = globalSettingPreference.getString("from", "");
			data.put("sub_ch", globalSettingPreference.getString("sub_ch", ""));
			String referrer = globalSettingPreference.getString("referrer", "");

			// The channel is looked up in preferences first, then in the manifest "channel"
			// meta-data. Any exception there, including absent meta-data, is logged and leaves the
			// channel as it was.
			if ("".equals(channel)) {
				try {
					channel = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("channel");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!TextUtils.isEmpty(channel)) {
				data.put("ch", channel);
			} else {
				data.put("ch", "googleplay");
			}

			// "from" is fixed on the first send and saved to preferences, and every later send
			// reuses the stored value.
			if (TextUtils.isEmpty(from)) {
				data.put("from", TextUtils.isEmpty(channel) ? "googleplay" : channel);
				globalSettingPreference.edit().putString("from", (String) data.get("from")).commit();
			} else {
				data.put("from", from);
			}

			if (!"".equals(referrer)) {
				data.put("referrer", referrer);
			}


			// Only the main report carries the advertising id. When limit-ad-tracking is on, gaid
			// is sent empty; when the lookup throws, gaid is empty and ad_tracking is false.
			if(sdkdata == 0){
				try {
					AdvertisingIdHelper.AdInfo info = AdvertisingIdHelper.getAdvertisingIdInfo(app);
					boolean isLAT = info.isLimitAdTrackingEnabled();
					data.put("gaid", isLAT ? "" : info.getId());
					data.put("ad_tracking", !isLAT);
				} catch (Exception e) {
					data.put("gaid", "");
					data.put("ad_tracking", false);
				}

			}

			/**
			 * type = aid_sig 主要上报数据
			 * type = aid_sig_base base
			 */
			if(sdkdata == 0){
				data.put("type", "aid_sig");
				addNewUserFlag(app, data);
			}else if(sdkdata == 2){
				data.put("type", "aid_sig_ch");
			}else{
				data.put("type", "aid_sig_base");
			}

			data.put("client", Constants.defaultLevel);

			// If the package info cannot be read, "ver" is left out and the report is still sent.
			try {
				data.put("ver", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String model = CategoryUtils.getDeviceModel();
			data.put("model", model);
			String imei = CategoryUtils.getIMEI(app);
			// The IMEI leaves the device only in the form returned by CryptoUtils.encrypt.
			data.put("imei", CryptoUtils.encrypt(imei));
			String osversion = CategoryUtils.getOSVersion();
			data.put("osver", osversion);
			// The signature is an MD5 over a prefix, the exact JSON text and a suffix. The same
			// data.toString() is posted, so any field put after this line would break the match.
			String sig = NumberFormatUtils.MD5Encode("SALT_PREFIX_PLACEHOLDER" + data.toString() + "SALT_SUFFIX_PLACEHOLDER");

			FormBody formData = new FormBody.Builder().add("data", data.toString()).add("sig", sig).build();
			Request httpRequest = new Request.Builder().url("http://stats.example/api.php").post(formData).build();
			// execute() is synchronous and blocks the calling thread, which is why sendData runs
			// this on its own thread.
			Response response = new OkHttpClient().newCall(httpRequest).execute();

			if (response.isSuccessful()) {
				String str = response.body().string();
				// Only a body of exactly "0" counts as success, and then today's day is stored so
				// no further send of that kind happens today. A body such as "1" leaves the day
				// unchanged, so the next call retries.
				if (str.equals("0")) {
					if(sdkdata == 0){
						globalSettingPreference.edit().putBoolean("is_new_user", true).commit();
						globalSettingPreference.edit().putInt("used_day", NumberFormatUtils.getTodayDayInYearGMT8()).commit();
					}else if(sdkdata == 1){
						globalSettingPreference.edit().putInt("used_day_base", NumberFormatUtils.getTodayDayInYearGMT8()).commit();
					}
				}
				response.body().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Flags are cleared whether the post succeeded, failed or threw, so a later call can try
		// again. sdkdata 2 touches no flag.
		if(sdkdata == 0){
			mainSending = false;
		}else if(sdkdata == 1){
			baseSending = false;
		}
	}

	/**
	 * new_user is 1 only if is_new_user is true (missing counts as true), an install time is
	 * stored, and less than 86,400,000 ms have passed since it. Example: installed 10 hours ago
	 * gives 1, installed 30 hours ago gives 0.
	 */
	private static void addNewUserFlag(Context context, JSONObject data) throws JSONException {
		long firstTime = SettingManager.getSettingInstance(context).getLong("inStall_time", 0);
		if (ApplicationEx.getInstance().getGlobalSettingPreference().getBoolean("is_new_user", true) && firstTime != 0 && System.currentTimeMillis() - firstTime < 60 * 60 * 24 * 1000L) {
			data.put("new_user", 1);
		} else {
			data.put("new_user", 0);
		}
	}

	public static void uploadNotifyCation(final Context context){
		executor.execute(new Runnable() {
			@Override
			public void run() {

				// The same preference file and keys that the failure callbacks below increment.
				final SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", context.MODE_PRIVATE);
				final SharedPreferences.Editor editor=sp.edit();
				retryNotifyCount(context,sp, editor, "show_notification_connect_strange");
				retryNotifyCount(context,sp, editor, "show_notification_back_traffic");
				retryNotifyCount(context,sp, editor, "show_notification_3g_4g_traffic");
				retryNotifyCount(context,sp, editor, "show_notification_traffic_occupation");
				retryNotifyCount(context,sp, editor, "show_notification_weak_signals");
				retryNotifyCount(context,sp, editor, "show_notification_data_plan");
				retryNotifyCount(context,sp, editor, "show_notification_wifi_scan_newdev");
				retryNotifyCount(context,sp, editor, "show_notification_data_usage");
				retryNotifyCount(context,sp, editor, "show_notification_back_connect");
				retryNotifyCount(context,sp, editor, "show_notification_device_protect_notopen");
				retryNotifyCount(context,sp, editor, "show_notification_lockscreen_apps");
				retryNotifyCount(context,sp, editor, "show_notification_cpu");
				retryNotifyCount(context,sp, editor, "show_notification_safe");

				retryNotifyCount(context,sp,editor,"click_notification_3g_4g_traffic");
				retryNotifyCount(context,sp, editor, "click_notification_back_traffic");
				retryNotifyCount(context,sp, editor, "click_notification_connect_strange");
				retryNotifyCount(context,sp, editor, "click_notification_traffic_occupation");
				retryNotifyCount(context,sp, editor, "click_notification_weak_signals");
				retryNotifyCount(context,sp, editor, "click_notification_data_plan");
				retryNotifyCount(context,sp, editor, "click_notification_wifi_scan_newdev");
				retryNotifyCount(context,sp, editor, "click_notification_data_usage");
				retryNotifyCount(context,sp, editor, "click_notification_back_connect");
				retryNotifyCount(context,sp, editor, "click_notification_device_protect_notopen");
				retryNotifyCount(context,sp, editor, "click_notification_lockscreen_apps");
				retryNotifyCount(context,sp, editor, "click_notification_cpu");
				retryNotifyCount(context,sp, editor, "click_notification_safe");


			}
		});

	}

	/**
	 * Fires one post per stored count. Each callback with a non-null result reads the current
	 * count and stores one less. Example: a count of 3 sends three posts; if two succeed, 1 is
	 * left for the next replay. Synchronized on the class.
	 */
	private static synchronized void retryNotifyCount(final Context context,final SharedPreferences sp,final SharedPreferences.Editor editor,String str){
		int times=sp.getInt(str,0);
		for(int i=0;i<times;i++) {
			final String key=str;
			int type=getNotifyType(str);
			ParamUtils.postNofityData(context,type, str, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject obj, AjaxStatus status) {
					if(obj!=null){
						int times=sp.getInt(key,0);
						editor.putInt(key, times-1);
						editor.commit();

					}
				}
			});

		}
	}

	/**
	 * Any name containing "click_" gives 2, otherwise 1. These are the same types used by
	 * statisticsNotificationClick and postShowNotifyCation.
	 */
	private static int getNotifyType(String statisticName){
		if(statisticName.contains("click_")){
			return 2;//click
		}else{
			return 1;//show
		}
	}

	/**
	 * An empty name is dropped. This posts from the calling thread, unlike postShowNotifyCation,
	 * and a null result adds one to the stored count so uploadNotifyCation retries it later.
	 */
	public static void statisticsNotificationClick(final String statisticsName, final Context context){
		if(TextUtils.isEmpty(statisticsName))
			return;

		ParamUtils.postNofityData(context,2, statisticsName, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if(obj==null) {
					//上传失败 单独保存
					final SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = sp.edit();
					int times = sp.getInt(statisticsName, 0);

					editor.putInt(statisticsName, times + 1);
					editor.commit();
				}

			}
		});
	}

	public static void statisticsStayTime(String from, long startTime) {

		// A startTime of 0, or a non-positive elapsed time, is ignored. Example: 12,345 ms becomes
		// "12s", because the division truncates.
		final long stayTime = System.currentTimeMillis() - startTime;

		if (startTime == 0 || stayTime <= 0)
			return;

		Map<String, String> params = new HashMap<String, String>();
		params.put("time", stayTime / 1000 + "s");
		LogUtils.js(params + "");

		// The event name is a fixed prefix followed by from, so each screen gets its own event.
		FlurryAgent.logEvent("\u505c\u7559\u65f6\u95f4" + from, params);
	}

	/**
	 * Same failure handling as statisticsNotificationClick, but with type 1 and posted through the
	 * shared executor.
	 */
	public static void postShowNotifyCation(final Context context, final String s){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ParamUtils.postNofityData(context,1, s, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject obj, AjaxStatus status) {
						if(obj==null) {
							//上传失败 单独保存
							final SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", context.MODE_PRIVATE);
							final SharedPreferences.Editor editor = sp.edit();
							int times = sp.getInt(s, 0);

							editor.putInt(s, times + 1);
							editor.commit();
						}

					}
				});
			}
		});
	}
}
