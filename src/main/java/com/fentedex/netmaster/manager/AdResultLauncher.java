/*
 * Builds a result-page intent through ActivityLauncher and starts it from the calling activity.
 * The type code is 1 for a boost summary and 2 for a traffic check, and each variant adds its own
 * extras before launching.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.Intent;

import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.ads.NativeAdLoader;

public class AdResultLauncher {
    public static void boostToResult(Activity from, NativeAdLoader nativeAdLoader, long boostMemory, int killedProcess, int reduceNetworkConnections, boolean needFireBase) {
        Intent intent = ActivityLauncher.getToNewResultPageIntent(from,nativeAdLoader,1,needFireBase);
        intent.putExtra("apps", killedProcess);
        intent.putExtra("connects", reduceNetworkConnections);
        // boostMemory is a long, so "boost_percent" is stored as a long extra and must be read
        // back as one.
        intent.putExtra("boost_percent", boostMemory);
        from.startActivity(intent);
    }

    public static void checkAllToResult(Activity from, long checkTrafficData, NativeAdLoader nativeAdLoader,boolean needFireBase) {
        // Type code 2 selects the traffic-check result page, and the measured traffic goes under
        // "http_speed".
        Intent intent = ActivityLauncher.getToNewResultPageIntent(from, nativeAdLoader, 2,needFireBase);
        intent.putExtra("http_speed", checkTrafficData);

        from.startActivity(intent);
    }
}
