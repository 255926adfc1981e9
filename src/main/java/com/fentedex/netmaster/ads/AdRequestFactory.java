/*
 * Returns a new, unconfigured AdMob AdRequest.Builder on each call.
 */
package com.fentedex.netmaster.ads;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {

    public static AdRequest.Builder getAdRequestBuilder() {
        return new AdRequest.Builder();
    }
}
