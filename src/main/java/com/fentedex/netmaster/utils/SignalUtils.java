/*
 * Maps a raw signal value linearly onto 0..maxLevel, clamping at or below 5 to 0 and at or above
 * 80 to maxLevel.
 */
package com.fentedex.netmaster.utils;

public class SignalUtils {
    public static int getSignalLevel(int signal,int maxLevel) {
        int level;

        if (signal <= 5) {
            level = 0;
        } else if (signal >= 80) {
            level = maxLevel;
        } else {
            // Integer cast truncates, so with maxLevel 15 a signal of 42 gives 15*37/75 = 7.4,
            // which becomes 7.
            level = (int) (((float) maxLevel * (signal - 5)) / 75f);
        }
        return level;
    }
}
