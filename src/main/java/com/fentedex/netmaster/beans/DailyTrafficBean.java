/*
 * Holds one day's traffic figures for display: a list of TrafficRankInfo entries, a mobile total
 * and a date string, plus an optional week view made of a list of Long values and a list of
 * Integer values. No method validates or derives anything, and each setter stores the reference it
 * is given.
 */
package com.fentedex.netmaster.beans;

import com.fentedex.netmaster.domain.TrafficRankInfo;

import java.util.List;

public class DailyTrafficBean {

    private List<TrafficRankInfo> list;
    /**
     * Stays 0 until setTotalMoblie is called; getTotalMoblie and setTotalMoblie read and write
     * this field.
     */
    private long totalMobile = 0;
    private String date;

    /**
     * Starts false, and weekDataList and weekDate stay null until their setters run, so readers of
     * the week lists need this flag or a null check.
     */
    private boolean weekdata = false;
    private List<Long> weekDataList;
    private List<Integer> weekDate;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTotalMoblie() {
        return totalMobile;
    }

    public void setTotalMoblie(long mobile) {
        this.totalMobile = mobile;
    }

    public boolean isWeekdata() {
        return weekdata;
    }

    public void setWeekdata(boolean weekdata) {
        this.weekdata = weekdata;
    }

    public List<TrafficRankInfo> getList() {
        return list;
    }

    public void setList(List<TrafficRankInfo> list) {
        this.list = list;
    }

    public List<Long> getWeekDataList() {
        return weekDataList;
    }

    public void setWeekDataList(List<Long> weekDataList) {
        this.weekDataList = weekDataList;
    }

    public List<Integer> getWeekDate() {
        return weekDate;
    }

    public void setWeekDate(List<Integer> weekDate) {
        this.weekDate = weekDate;
    }

}
