/*
 * Plain row holder for battery_usage. Its defaults stand until BatteryUsageDao fills the fields
 * from a cursor.
 */
package com.fentedex.netmaster.database;

/**
 * 电池详情
 */
public class BatteryUsage {

    public long id = -1;
    public int uid = -1;
    public String name = "";
    public String packageName = "";
    public long currentEnergy = 0L;
    public long totalEnergy = 0L;

}
