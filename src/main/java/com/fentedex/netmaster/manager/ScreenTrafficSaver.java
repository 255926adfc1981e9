/*
 * Estimates a traffic-saving figure from how much cumulative traffic and block count have grown
 * since the previous call, and keeps a per-day running total in the app's global
 * SharedPreferences. saveTraffic reads the stored baselines and computes the figure. It writes new
 * baselines and adds the figure to the firewall-wide total. When the stored daily total is from
 * today it adds that total; when it is from an earlier day it reports it to Flurry and starts
 * over. clearLastRecords resets the baselines, and getTodayTrafficSave reads the total back only
 * if it was written today.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ScreenTrafficSaver {
    /**
     * Both arguments are cumulative. If blockTime has not grown, the figure stays 0 but baselines
     * and timestamp are still rewritten. The result is then today's stored total, or 0 on a new
     * day.
     */
    public static long saveTraffic(long totalTraffic, int blockTime, Context context) {
        long save = 0;
        ApplicationEx app = ApplicationEx.getInstance();
        if (app != null) {
            SharedPreferences globalSettings = app.getGlobalSettingPreference();
            SharedPreferences.Editor editor = globalSettings.edit();
            long lastTotalTraffic = globalSettings.getLong("last_screen_traffic_flow", 0);
            int lastBlockTime = globalSettings.getInt("last_screen_block_time", 0);
            long averageTrafficPerBlock;
            int newBlockTime;
            int i;
            long lastSaveTrafficTime;
            // This is the raw traffic delta since the last call and is not divided by the number
            // of blocks.
            averageTrafficPerBlock = totalTraffic - lastTotalTraffic;
            newBlockTime = blockTime - lastBlockTime;

            long todaySaveTraffic = globalSettings.getLong("screen_today_traffic_save", 0);
            lastSaveTrafficTime = globalSettings.getLong("screen_last_traffic_save_time", 0);
            if (newBlockTime > 0) {
                Random rand = new Random(System.currentTimeMillis());
                // With a flagged delta and 2 new blocks, the figure is 5120*r0 + 5170*r1 with each
                // r in 0..99, so at most 1,018,710.
                if (isInvalidSaveWindow(averageTrafficPerBlock, newBlockTime)) {
                    long increase = 0;
                    for (i = 0; i < newBlockTime; i++) {
                        increase += (5 * 1024 + i * 50)
                                * (rand.nextInt(100));
                    }
                    save = increase;
                } else {
                    // Each block gets a 10–29% share. For a delta of 200,000 the figure falls
                    // between 20,000 and 58,000.
                    save = averageTrafficPerBlock * (10 + rand.nextInt(20))
                            / 100;
                }
            }
            editor.putLong("last_screen_traffic_flow", totalTraffic);
            editor.putInt("last_screen_block_time", blockTime);
            editor.putLong("screen_last_traffic_save_time", System.currentTimeMillis());
            // The firewall total receives only this call's figure, before today's earlier total is
            // added.
            FirewallSaveFlowManager.getInstance().updateFirewallTotalSaveFlow(save);
            if (ScreenLockManager.isToday(lastSaveTrafficTime)) {
                save += todaySaveTraffic;
            } else if (lastSaveTrafficTime > 0) {
                try {
                    FlurryAgent.onStartSession(context);
                    Map<String, String> flurryParam = new HashMap<String, String>();
                    flurryParam.put("save flow", formatFlowSize(todaySaveTraffic));
                    FlurryAgent.logEvent("节省流量", flurryParam);
                    FlurryAgent.onEndSession(context);
                } catch (Exception e) {

                }
            }
            // This cumulative daily value is also what the method returns.
            editor.putLong("screen_today_traffic_save", save);
            editor.commit();
        }
        return save;
    }

    /**
     * Maps a byte count to a coarse bucket label. For example, 300,000 is at least 102,400 and
     * below 512,000, so it gives "<500kb".
     */
    private static String formatFlowSize(long flow) {
        String result = "";
        if (flow < 1024 * 100)
            result += "<100kb";
        else if (flow < 1024 * 500)
            result += "<500kb";
        else if (flow < 1024 * 1024)
            result += "<1MB";
        else if (flow < 1024 * 1024 * 5)
            result += "<5MB";
        else if (flow < 1024 * 1024 * 10)
            result += "<10MB";
        else
            result += ">=10MB";

        return result;
    }

    /**
     * && binds tighter than ||. A delta of 50,000 over 11 blocks fails the first size test but
     * passes "<102,400 and >10", so it returns true. A single block above 10 MB is also flagged.
     */
    private static boolean isInvalidSaveWindow(long averageTrafficPerBlock, int newBlockTime) {
        if (averageTrafficPerBlock <= 0
                || averageTrafficPerBlock < 1024
                && newBlockTime > 5
                || averageTrafficPerBlock < 1024 * 100
                && newBlockTime > 10
                || averageTrafficPerBlock < 1024 * 500
                && newBlockTime > 20
                || (newBlockTime == 1 && averageTrafficPerBlock > 1024 * 1024 * 10))
            return true;
        return false;
    }

    /**
     * Zeroed baselines make the next saveTraffic delta equal the full cumulative values it
     * receives.
     */
    public static void clearLastRecords() {
        ApplicationEx app = ApplicationEx.getInstance();
        if (app != null) {
            SharedPreferences.Editor editor = app.getGlobalSettingPreference().edit();
            editor.putLong("last_screen_traffic_flow", 0);
            editor.putInt("last_screen_block_time", 0);
            editor.commit();
        }
    }

    public static long getTodayTrafficSave() {
        long save = 0;
        ApplicationEx app = ApplicationEx.getInstance();
        if (app != null) {
            SharedPreferences globalSettings = app.getGlobalSettingPreference();
            long time = globalSettings.getLong("screen_last_traffic_save_time", 0);
            if (ScreenLockManager.isToday(time)) {
                save = globalSettings.getLong("screen_today_traffic_save", 0);
            }
        }
        return save;
    }
}
