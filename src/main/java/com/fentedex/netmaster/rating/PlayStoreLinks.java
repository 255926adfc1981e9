/*
 * Builds a Play Store details URI by appending the package name to a fixed https address,
 * returning null when the name is null.
 */
package com.fentedex.netmaster.rating;

import android.net.Uri;

final class PlayStoreLinks {

    static Uri buildStoreUri(String packageName) {
        if (packageName == null) {
            return null;
        } else {
            return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
