/*
 * Handles the Play Store install-referrer broadcast. It saves the channel, the sub-channel and the
 * full decoded referrer to shared preferences, and hands the channel to ChannelTracker. It then
 * posts a one-time report on a background thread and passes the same intent to the
 * conversion-tracking InstallReceiver. Any exception anywhere is swallowed, so a malformed
 * referrer simply stops further processing.
 */
package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.ads.conversiontracking.InstallReceiver;
import com.fentedex.analytics.core.ChannelTracker;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.StatsReporter;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Only this action with a referrer extra is processed; anything else returns without
			// side effects.
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER") && intent.hasExtra("referrer")) {
				String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
				// The decoded referrer is split into key=value pairs; for example
				// "channel=abc&sub_ch=7" stores channel "abc" and sub_ch "7".
				String[] res = referrer.split("&");
				for (String item : res) {
					String[] itemRes = item.split("=");
					if (itemRes[0].equals("utm_source")) {
						String utmSource = itemRes[1];
					} else if (itemRes[0].equals("channel")) {
						SharedPreferences.Editor editor = context.getSharedPreferences("com.powerwifi_pref", 0).edit();
						editor.putString("channel", itemRes[1]);
						LogUtils.error("InstallRefererReceiver channel", itemRes[1]);
						ChannelTracker.getInstance(context.getApplicationContext()).setChannel(itemRes[1]);
						editor.putString("referrer", referrer);
						editor.commit();
					} else if (itemRes[0].equals("sub_ch")) {
						SharedPreferences.Editor editor = context.getSharedPreferences("com.powerwifi_pref", 0).edit();
						editor.putString("sub_ch", itemRes[1]);
						editor.commit();
					}

				}
				final ApplicationEx application = (ApplicationEx) context.getApplicationContext(); // 获取Application的实例
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The is_posted_channel flag is written before posting, so the report is
						// attempted at most once, and only if launch_number is already above zero.
						if (!ApplicationEx.getInstance().getGlobalSettingPreference().getBoolean("is_posted_channel", false)) {
							ApplicationEx.getInstance().getGlobalSettingPreference().edit().putBoolean("is_posted_channel", true)
									.commit();
							if (ApplicationEx.getInstance().getGlobalSettingPreference().getLong("launch_number", 0) > 0) {
								StatsReporter.postData(application, 2);
							}
						}
					}

				}).start();
				InstallReceiver garec = new InstallReceiver();
				garec.onReceive(context, intent);
			}
		} catch (Exception e) {

		}
	}
}
