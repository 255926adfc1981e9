/*
 * Holds per-placement ad settings (network ids, timing, retry count, priority list name and ad
 * type) that ad loaders read.
 */
package com.fentedex.netmaster.ads;

public abstract class AdSlotBase {
    public String placementName;
    public String resultFbPlacementId;
    public String admobUnitId;
    public String fbPlacementId;
    public int reloadIntervalMillis;
    public int timeoutMillis;
    public int maxRetryCount;
    public String priorityListName;
    public String adType;
}
