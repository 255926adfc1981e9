/*
 * Sets up an activity's status bar: all three translucentStatusBar overloads end in the
 * three-argument one, which on API 21+ paints the bar a colour and chooses whether content lays
 * out under it, and on API 19–20 can only turn on the system translucent bar. The class also holds
 * small unrelated static helpers: one pins a Resources font scale to 1, one tests the local hour
 * against a window, and one asks ConnectivityManager whether a VPN network is up. None of them
 * keeps state, so calls can come in any order.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

public class StatusBarUtils {

    // The dim veil the system draws over content under a translucent status bar
    private static final int COLOR_TRANSLUCENT = 0x33000000;

    public static void translucentStatusBar(Activity activity) {
        // Defaults to content below the bar, so the bar gets the translucent veil colour.
        translucentStatusBar(activity, false);
    }

    /**
     * hideStatusBarBackground true draws the content under a fully transparent status bar; false
     * keeps the translucent veil above the content.
     */
    public static void translucentStatusBar(Activity activity, boolean hideStatusBarBackground) {
        // The colour follows the flag: with content drawn underneath, a transparent bar lets it
        // show through; with content below, the veil colour is used.
        translucentStatusBar(activity, hideStatusBarBackground,
                hideStatusBarBackground ? Color.TRANSPARENT : COLOR_TRANSLUCENT);
    }

    /**
     * hideStatusBarBackground true lays the content out under the status bar; false keeps it below.
     * The status bar is painted with color either way. Below API 21 only the system's translucent
     * status bar is available, and the colour is ignored.
     */
    public static void translucentStatusBar(Activity activity, boolean hideStatusBarBackground, int color) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, and the window
            // paints the bar colour only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so both flag
            // changes must come before the colour call.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            if (hideStatusBarBackground) {
                // This replaces the whole visibility value, so any other system UI flags set
                // earlier are dropped; LAYOUT_STABLE keeps the insets from changing when the bars
                // show or hide.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                // Clears only the two layout flags and keeps any other visibility flags already
                // set.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            }
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below API 19 neither branch runs and the window is left unchanged.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Paints the status bar with color and keeps the content below it.
     */
    public static void setTranslucentStatusBarColor(Activity activity, int color) {
        translucentStatusBar(activity, false, color);
    }

    /**
     * Pins the font scale to 1, so a large system font size does not break the fixed layouts.
     */
    public static void switchResourcesScale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        // Skips the update when the scale is already 1. Example: a system font scale of 1.3 is set
        // to 1.0, and the given Resources then lays text out at its declared sizes.
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * True while the local hour lies in [startHour, endHour), e.g. (1, 6) holds from 01:00 to
     * 05:59.
     */
    public static boolean isStopHighStat(int startHour, int endHour) {
        // HOUR_OF_DAY runs 0 to 23 in the default time zone. When startHour is not less than
        // endHour no hour qualifies, so a window such as (22, 2) never holds.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= startHour && hour < endHour;
    }

    /**
     * True while a VPN (this app's firewall or another one) is connected or connecting.
     */
    public static boolean isVpnConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No VPN entry gives null, and the method returns false for it just as for a missing
        // ConnectivityManager.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return info != null && info.isConnectedOrConnecting();
    }
}
