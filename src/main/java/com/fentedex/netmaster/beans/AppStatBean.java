/*
 * Holds per-app statistics: names, uid, a date, size, version text, an ignore flag, a system-app
 * flag, a last-refresh time and counters for peak download speed, data used and clean count. Its
 * natural order sorts by clean count, highest first.
 */
package com.fentedex.netmaster.beans;

public class AppStatBean implements Comparable{
    private String name;
    private String pName;
    private boolean systemApp=false;
    private long lastRefreshTime;

    private int uid;
    private long date;
    private long size;
    private String vresion;
    private boolean ignore;

    private long maxDownloadSpeed;//最大下载速度
    private long useData;//使用流量
    private long cleanTimes;//清理次数

    public long getUseData() {
        return useData;
    }

    public void setUseData(long useData) {
        this.useData = useData;
    }

    public long getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }

    public void setMaxDownloadSpeed(long maxDownloadSpeed) {
        this.maxDownloadSpeed = maxDownloadSpeed;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public long getCleanTimes() {
        return cleanTimes;
    }

    public void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getVresion() {
        return vresion;
    }

    public void setVresion(String vresion) {
        this.vresion = vresion;
    }



    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Object another) {
        return (int)(((AppStatBean)another).cleanTimes-cleanTimes);
    }
}
