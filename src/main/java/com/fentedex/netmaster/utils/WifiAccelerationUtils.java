/*
 * Computes a signal boost from a Wi-Fi percent level and stores it with one BSSID in the
 * wifiAcceleration preferences, so only the last saved network is remembered. Later lookups add
 * the stored boost only when the BSSID matches.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class WifiAccelerationUtils {

    /**
     * The boost is 0 outside 5..95; otherwise it is (95 - percent) / 3 truncated and clamped to
     * 1..30, so 50 gives 15, 94 gives 1 and 5 gives 30.
     */
    public static int percentLevelImprove(int percent){
        int improve = 0;
        if (percent < 5){
            improve = 0;
        } else if (percent > 95){
            improve = 0;
        } else {
            int i = (int)((95 - percent)/3f);
            if (i < 1){
                improve = 1;
            } else if (i > 30){
                improve = 30;
            } else {
                improve = i;
            }
        }
        return improve;
    }

    public static void saveImprove(Context context, String bssid, int percent){

        SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_BSSID",bssid);
        editor.putInt("improve",percentLevelImprove(percent));
        // commit writes synchronously, so the next read sees the new pair.
        editor.commit();
    }

    public static boolean isImproved(Context context, String bssid){

        SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        String mBssid = sp.getString("KEY_BSSID","");
        // The empty default never equals a non-empty BSSID, and a null bssid makes equals return
        // false.
        if (mBssid.equals(bssid)){
            return true;
        }
        return false;
    }

    public static int getSignalPercent(Context context, String bssid, int improve){
        SharedPreferences sp = context.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        String mBssid = sp.getString("KEY_BSSID","");
        if (mBssid.equals(bssid)){
            improve += sp.getInt("improve",0);
            // Capped at 100, so a base of 90 plus a stored boost of 15 yields 100.
            if (improve > 100){
                improve = 100;
            }
            return improve;
        } else {
            return improve;
        }
    }
}
