/*
 * Two static pixel conversions: one from the system display metrics alone, one from a context's
 * metrics that also follow the user's font scale.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.res.Resources;

public class DisplayUtils {

    /**
     * Uses the system display density, so it works without a context. Example: 8 dp at density
     * 2.75 gives 22 px.
     */
    public static int dp2Px(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating, so 0.5 px
        // and up counts as a whole pixel.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales by the font scale as well as the density, as text sizes are.
     */
    public static float sp2px(Context context, float sp) {
        // Not rounded, so callers get a fractional pixel size, e.g. 14 sp at scaled density 3.0
        // gives 42.0.
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
