/*
 * Sends one broadcast that names this app and its launcher activity, so a launcher that listens
 * can put a count on the app's icon. Reset is a count of 0.
 */
package com.fentedex.netmaster.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BadgeUtil {

    /**
     * Asks the launcher to show count on the app icon, through the badge broadcast that Samsung,
     * LG and several other launchers listen to. Launchers without badge support ignore it.
     */
    public static void setBadgeCount(Context context, int count) {
        // Null when the app has no launcher activity; then there is no icon to badge and nothing
        // is sent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        ComponentName launcherActivity = launchIntent.getComponent();
        if (launcherActivity == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // A negative count is sent as 0.
        intent.putExtra("badge_count", count < 0 ? 0 : count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Names the launcher activity so the launcher knows which icon gets the count.
        intent.putExtra("badge_count_class_name", launcherActivity.getClassName());
        context.sendBroadcast(intent);
    }

    public static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }
}
