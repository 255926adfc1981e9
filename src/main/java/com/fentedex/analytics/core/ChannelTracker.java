/*
 * Process-wide singleton over a private preferences file that holds the install channel and
 * per-placement ad network orders. getInstance keeps the application context, so the instance can
 * outlive any activity, and the first caller creates it.
 */
package com.fentedex.analytics.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Install channel and ad network order per placement, in its own preferences. A placement's
 * order is read as comma-separated network names under "priority_" + its name.
 */
public class ChannelTracker {

    private static ChannelTracker instance;

    private final SharedPreferences prefs;

    private ChannelTracker(Context context) {
        prefs = context.getSharedPreferences("channel_tracker", Context.MODE_PRIVATE);
    }

    public static synchronized ChannelTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void setChannel(String channel) {
        prefs.edit().putString("channel", channel).apply();
    }

    /**
     * The stored network order of the placement, or null when none is stored, so the caller uses
     * its own default.
     */
    public List<String> getPriorityList(String name) {
        String order = prefs.getString("priority_" + name, null);
        if (TextUtils.isEmpty(order)) {
            return null;
        }
        // Items are kept exactly as written: "a,b" gives [a, b], but "a, b" keeps the leading
        // space in the second name. A trailing comma adds nothing, since split drops trailing
        // empty strings.
        return new ArrayList<String>(Arrays.asList(order.split(",")));
    }
}
