/*
 * Keeps rate-dialog state in the private SharedPreferences file "android_rate_pref_file": an
 * agreement flag, the install time, several counters and the last boost time. Each setter opens
 * its own editor and calls commit(), which writes synchronously on the calling thread. Getters
 * return 0, or true for the agreement flag, when a key is absent.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class RatePreferences {

	public static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesEditor(Context c) {
		return getPreferences(c).edit();
	}
	
	public static void setAgreeShowDialog(Context c, boolean isAgree){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		editor.putBoolean("android_rate_is_agree_show_dialog", isAgree);
		editor.commit();
	}
	
	public static boolean getIsAgreeShowDialog(Context c){
		String local = LocaleUtils.getLocale(c).getLanguage();
		// Allows the dialog only when the flag (true by default) is set and the locale language is
		// neither "in" nor "hi". For example, "hi" gives false even when the user agreed.
		if (getPreferences(c).getBoolean("android_rate_is_agree_show_dialog", true)){
			if(!"in".equals(local)) {
				if (!"hi".equals(local)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void setInstallDate(Context c){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		// Stores the current time in epoch milliseconds; each call overwrites the previous value.
		editor.putLong("android_rate_install_date", new Date().getTime());
		editor.commit();
	}
	
	public static long getInstallDate(Context c){
		return getPreferences(c).getLong("android_rate_install_date", 0);
	}
	
	public static void setCleanTimes(Context c, int times){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		editor.putInt("android_rate_optimize_times", times);
		editor.commit();
	}
	
	public static int getCleanTimes(Context c){
		return getPreferences(c).getInt("android_rate_optimize_times", 0);
	}
	
	public static boolean isOverData(Context c){
		// 0 means no install time was stored, so the threshold is never reported as reached.
		if (getInstallDate(c) == 0){
			return false;
		}
		long now = new Date().getTime();
		long datenumber = now - getInstallDate(c);
		// 259200000 ms is 3 × 24 × 3600 × 1000, which is three days. An install two days ago gives
		// 172800000, so the result is false.
		return datenumber >= 259200000;
	}
	
	public static void setTodayBoostTimes(Context c,int times){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		editor.putInt("android_rate_todayboost_times", times);
		editor.commit();
	}

	public static int getTodayBoostTimes(Context c){
		return getPreferences(c).getInt("android_rate_todayboost_times", 0);
	}
	
	public static void setLastBoostTime(Context c, long time){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		editor.putLong("android_rate_lastboost_time", time);
		editor.commit();
	}
	
	public static long getLastBoostTime(Context c){
		return getPreferences(c).getLong("android_rate_lastboost_time", 0);
	}
	
	//总的rate dialog 显示次数
	public static void setTotalRateShowTimes(Context c, int times){
		SharedPreferences.Editor editor = getPreferencesEditor(c);
		editor.putInt("android_rate_showtimes", times);
		editor.commit();
	}
			
	public static int getTotalRateShowTimes(Context c){
		return getPreferences(c).getInt("android_rate_showtimes", 0);
	}
	
	
}
