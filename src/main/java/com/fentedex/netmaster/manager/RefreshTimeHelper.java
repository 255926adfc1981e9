/*
 * Keeps one timestamp of the last flow refresh under the "update_flow" key of a caller-supplied
 * SharedPreferences. initRefreshTime resets it to 0, setCurrentRefreshTime writes the current time
 * in milliseconds, and getLastRefreshTime reads it back. A null preferences object makes both
 * writers do nothing and the reader return 0.
 */
package com.fentedex.netmaster.manager;

import android.content.SharedPreferences;

public class RefreshTimeHelper {

    public static void initRefreshTime(SharedPreferences threeCircles) {
        if (threeCircles != null) {
            SharedPreferences.Editor editor = threeCircles.edit();
            editor.putLong("update_flow", 0);
            editor.commit();
        }
    }

    public static Long getLastRefreshTime(SharedPreferences threeCircles) {
        if (threeCircles != null) {
            return threeCircles.getLong("update_flow", 0);
        } else {
            return 0l;
        }
    }

    public static void setCurrentRefreshTime(SharedPreferences threeCircles) {
        if (threeCircles != null) {
            SharedPreferences.Editor editor = threeCircles.edit();
            editor.putLong("update_flow", System.currentTimeMillis());
            editor.commit();
        }
    }
}
