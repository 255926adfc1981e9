/*
 * Answers per-uid received and sent byte counts from a static map that tests fill with
 * setUidBytes. A uid with no entry answers TrafficStats.UNSUPPORTED. The resetter clears the map
 * together with the base shadow's counters between tests.
 */
package com.fentedex.netmaster;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's TrafficStats shadow has no per-uid setters; this one adds them.
 */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {
    /**
     * Index 0 holds received bytes and index 1 sent bytes; the map is static and lasts until reset
     * runs.
     */
    private static final Map<Integer, long[]> uidBytes = new HashMap<>();

    /** Sets a uid's received and sent byte counters. */
    public static void setUidBytes(int uid, long rx, long tx) {
        // A later call for the same uid replaces both counters.
        uidBytes.put(uid, new long[]{rx, tx});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
    }

    @Resetter
    public static void reset() {
        uidBytes.clear();
        restoreDefaults();
    }
}
