/*
 * Mutable record keyed by a package name that holds a primitive long counter (cleanTimes) and two
 * nullable Long values. The package name is set only by the four-argument constructor, since it
 * has no setter; the no-argument constructor leaves it null and cleanTimes at 0.
 */
package com.fentedex.netmaster.domain;

public class CleanAppInfoBase {
    private String pname;
    private long   cleanTimes;
    /**
     * Boxed, so this and lastBoostTime can be null when never set, unlike the primitive
     * cleanTimes.
     */
    private Long   maxDownloadSpeed;
    private Long   lastBoostTime;

    public CleanAppInfoBase() {
    }

    public CleanAppInfoBase(String pname, long cleanTimes, Long maxDownloadSpeed, Long lastBoostTime) {
        this.pname = pname;
        this.cleanTimes = cleanTimes;
        this.maxDownloadSpeed = maxDownloadSpeed;
        this.lastBoostTime = lastBoostTime;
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

}
