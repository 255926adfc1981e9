/*
 * Holds the same four per-package values as CleanAppInfoBase, without extending it, plus a
 * nullable Integer toStop and a nullable Boolean alreadyRead. Every accessor is a plain getter or
 * setter with no checks, and toString renders all six fields.
 */
package com.fentedex.netmaster.domain;

/**
 * Per-package record with nullable boxed speed, boost time, toStop and alreadyRead fields. pname
 * can be set only through the constructor, since it has no setter.
 */
public class CleanGrayAppInfo {

    private String pname;
    /**
     * Primitive, so a no-argument instance starts at 0 while the four boxed fields below start
     * null.
     */
    private long   cleanTimes;
    private Long   maxDownloadSpeed;
    private Long   lastBoostTime;

    private Integer toStop;
    private Boolean alreadyRead;

    public CleanGrayAppInfo() {
    }

    public CleanGrayAppInfo(String pname,long cleanTimes, Long maxDownloadSpeed,  Long lastBoostTime, Integer toStop, Boolean alreadyRead) {
        this.pname = pname;
        this.cleanTimes = cleanTimes;
        this.maxDownloadSpeed = maxDownloadSpeed;
        this.lastBoostTime = lastBoostTime;
        this.toStop = toStop;
        this.alreadyRead = alreadyRead;
    }

    public String getPname() {
        return pname;
    }

    public long getCleanTimes() {
        return cleanTimes;
    }

    public void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public Long getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }

    public void setMaxDownloadSpeed(Long maxDownloadSpeed) {
        this.maxDownloadSpeed = maxDownloadSpeed;
    }

    public Long getLastBoostTime() {
        return lastBoostTime;
    }

    public void setLastBoostTime(Long lastBoostTime) {
        this.lastBoostTime = lastBoostTime;
    }


    public Integer getToStop() {
        return toStop;
    }

    public void setToStop(Integer toStop) {
        this.toStop = toStop;
    }

    /**
     * Returns the boxed value as stored; using it directly in a condition unboxes it and throws
     * NullPointerException when it was never set.
     */
    public Boolean getAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(Boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    @Override
    public String toString() {
        // pname is wrapped in single quotes; null boxed fields print as the text null.
        return "CleanGrayAppInfo{" +
                "pname='" + pname + '\'' +
                ", cleanTimes=" + cleanTimes +
                ", maxDownloadSpeed=" + maxDownloadSpeed +
                ", lastBoostTime=" + lastBoostTime +
                ", toStop=" + toStop +
                ", alreadyRead=" + alreadyRead +
                '}';
    }
}
