/*
 * Builds a Play Store details-page Uri for a package name, or returns null when the name is null.
 */
package com.fentedex.netmaster.utils.share;

import android.net.Uri;

public final class GooglePlayUtils {

    public static Uri getGooglePlay(String packageName) {
        if (packageName == null) {
            return null;
        }
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }
}
