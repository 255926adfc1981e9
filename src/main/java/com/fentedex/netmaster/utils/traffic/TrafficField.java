/*
 * Maps one traffic figure to its storage key and to its value in either counter snapshot type.
 * Callers build a field from a suffix and a type constant. They use getKey to name the stored
 * record and getValue on whichever snapshot they hold, and both getValue overloads pick the same
 * figure for the same type.
 */
package com.fentedex.netmaster.utils.traffic;

import com.fentedex.netmaster.utils.FileSizeUtils;

/**
 * One traffic figure recorded per package. Its records are stored under the package name plus
 * the field's suffix, e.g. "com.x/mobile", and its value is read from either engine's counters.
 */
public class TrafficField {

    /** Mobile and Wi-Fi bytes together. */
    public static final int TYPE_TOTAL = 0;
    public static final int TYPE_MOBILE = 1;
    /** Background bytes on both networks. */
    public static final int TYPE_BACKGROUND = 2;

    /**
     * Appended to the package name with nothing in between, so the suffix carries its own
     * separator, as in "/mobile".
     */
    private final String suffix;
    private final int updateType;

    public TrafficField(String suffix, int updateType) {
        this.suffix = suffix;
        this.updateType = updateType;
    }

    public String getKey(String packageName) {
        return packageName + suffix;
    }

    public int getUpdateType() {
        return updateType;
    }

    public long getValue(FileSizeUtils.UidTrafficInfo info) {
        // Any type other than TYPE_MOBILE or TYPE_BACKGROUND, TYPE_TOTAL included, falls through
        // to the default total.
        switch (updateType) {
            case TYPE_MOBILE:
                return info.getTotalMobile();
            case TYPE_BACKGROUND:
                return info.mobiBackgroundRx + info.mobiBackgroundTx + info.wifiBackgroundRx + info.wifiBackgroundTx;
            default:
                return info.getTotalMobile() + info.getTotalWifi();
        }
    }

    public long getValue(TrafficStatsHelper.TrafficInfo2 info) {
        switch (updateType) {
            case TYPE_MOBILE:
                return info.getTotalMobile();
            case TYPE_BACKGROUND:
                return info.getTotalBackground();
            default:
                return info.getTotalMobile() + info.getTotalWifi();
        }
    }
}
