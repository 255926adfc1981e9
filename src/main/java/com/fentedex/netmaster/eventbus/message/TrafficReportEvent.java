/*
 * A mutable traffic report with public fields and two setters that return this for chaining.
 */
package com.fentedex.netmaster.eventbus.message;

import java.util.HashMap;

public class TrafficReportEvent {
    public int type;
    public HashMap<String, Long> trafficMap;
    public long bytes;
    public String label;
    public int count;
    public String ssid;
    /**
     * Boxed, so null can mean unset, unlike the primitive fields that default to 0.
     */
    public Long historySpeed;
    public Integer safeTestResult;

    public TrafficReportEvent setType(int type){
        this.type=type;
        return this;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public TrafficReportEvent setAppInfo(HashMap<String, Long> info){
        this.trafficMap=info;
        return this;
    }
}
