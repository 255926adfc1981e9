/*
 * Holds one package's traffic history for one data type, as stored in its table, and names the
 * values that get recorded. DIMENSIONS lists each TrafficDimension, which pairs a data type number
 * with a way to read that value from a NetControlInfo. A record's dataType matches a dimension's
 * getType. listAsMap indexes loaded records by package name plus data type, so one package can own
 * one record per dimension.
 */
package com.fentedex.netmaster.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Traffic history of one package and one data type (table SCREEN_LOCK_TRAFFIC_INFO), kept as
 * "|"-separated strings like TrafficInfo: 60 dots, 24 hours and 31 days.
 */
public class ScreenLockTrafficInfo extends TrafficDataBase {

    /**
     * A value of a NetControlInfo that is recorded under its own data type.
     */
    public interface TrafficDimension {
        /**
         * Returns the number stored in a record's dataType for this dimension.
         */
        int getType();

        /**
         * Returns the current value of this dimension for one control row.
         */
        long getValue(NetControlInfo info);
    }

    /** Data type 1: the background mobile data counted for the package. */
    private static final TrafficDimension BG_MOBILE_DATA = new TrafficDimension() {
        @Override
        public int getType() {
            return 1;
        }

        @Override
        public long getValue(NetControlInfo info) {
            // Unboxes the Long; NetControlInfo keeps this field non-null, starting from 0.
            return info.getBg_mobile_data_total();
        }
    };

    /**
     * Arrays.asList gives a fixed-size list, so a new dimension must be added to this call rather
     * than at run time.
     */
    public static final List<TrafficDimension> DIMENSIONS = Arrays.asList(BG_MOBILE_DATA);

    private Long id;
    private String pname;
    private int dataType;
    private long preTime;
    private long preValue;
    private int dotNum;
    private String dots;
    private String hours;
    private String days;

    public ScreenLockTrafficInfo() {
    }

    public ScreenLockTrafficInfo(Long id, String pname, int dataType, long preTime, long preValue,
                                 int dotNum, String dots, String hours, String days) {
        this.id = id;
        this.pname = pname;
        this.dataType = dataType;
        this.preTime = preTime;
        this.preValue = preValue;
        this.dotNum = dotNum;
        this.dots = dots;
        this.hours = hours;
        this.days = days;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getPreTime() {
        return preTime;
    }

    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    public long getPreValue() {
        return preValue;
    }

    public void setPreValue(long preValue) {
        this.preValue = preValue;
    }

    public int getDotNum() {
        return dotNum;
    }

    public void setDotNum(int dotNum) {
        this.dotNum = dotNum;
    }

    public String getDots() {
        return dots;
    }

    public void setDots(String dots) {
        this.dots = dots;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    /**
     * Keyed by package name followed by the data type, e.g. "com.example.app1", as the records
     * are looked up. A null list gives an empty map.
     */
    public static Map<String, ScreenLockTrafficInfo> listAsMap(List<ScreenLockTrafficInfo> list) {
        Map<String, ScreenLockTrafficInfo> map = new HashMap<String, ScreenLockTrafficInfo>();
        if (list != null) {
            for (ScreenLockTrafficInfo info : list) {
                // A later record with the same package and type replaces the earlier one. Every
                // element must be non-null.
                map.put(info.getPname() + info.getDataType(), info);
            }
        }
        return map;
    }
}
