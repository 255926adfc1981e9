/*
 * Mutable holder of one running package's last traffic reading and its streak of over-threshold
 * readings.
 */
package com.fentedex.netmaster.domain;

/**
 * A running package and the traffic bytes last read for it. overLimitCount counts the readings
 * over the traffic threshold in a row.
 */
public class RunningAppInfo {
    public String packageName;
    public long trafficBytes;
    public int overLimitCount;
}
