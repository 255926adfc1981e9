/*
 * Reads the advertising id and the limit-tracking flag from Google Play services in one blocking
 * call. Returns them in a small value object of this app's own type.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {

    /**
     * Holds the two values read, with no setters, so callers need not touch Play services types.
     */
    public static class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        /**
         * Package-private: outside this package, getAdvertisingIdInfo is the only way to get one.
         */
        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Asks Google Play services for the advertising id. Blocks, so never call it on the main
     * thread; throws when Play services is missing or does not answer.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // The id may be null; it is passed through unchanged.
        return new AdInfo(info.getId(), info.isLimitAdTrackingEnabled());
    }
}
