package com.fentedex.netmaster.eventbus.message;

/**
 * All totals start at zero. todayValue is assigned on its own, separately from the other two.
 */
public class TrafficTotals {

    public long mobileBytes=0L;
    public long wifiBytes=0L;
    public long todayValue=0;

}
