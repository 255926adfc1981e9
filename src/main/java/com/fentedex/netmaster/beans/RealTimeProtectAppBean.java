/*
 * Tracks one app's live download state (current speed, last downloaded total, last refresh time
 * and a show counter) and defines the order in which such entries sort. Every field is a plain
 * stored value with no derivation inside the class.
 */
package com.fentedex.netmaster.beans;

public class RealTimeProtectAppBean implements Comparable<RealTimeProtectAppBean> {

    private long downSpeedLong;

    private String packageName;
    private long lastDownData;
    private long lastRefreshTime;
    private int showTimes;

    public long getDownSpeedLong() {
        return downSpeedLong;
    }

    public void setDownSpeedLong(long downSpeedLong) {
        this.downSpeedLong = downSpeedLong;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getLastDownData() {
        return lastDownData;
    }

    public void setLastDownData(long lastDownData) {
        this.lastDownData = lastDownData;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public int getShowTimes() {
        return showTimes;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    @Override
    public int compareTo(RealTimeProtectAppBean another) {
        // If either side is above 100 * 1024 = 102400, the faster one sorts first; for example,
        // 150000 against 2000 returns -1 for the first. If both are at or below that threshold,
        // speed is ignored and the entry with fewer showTimes sorts first, using plain
        // subtraction.
        if (downSpeedLong > 100 * 1024 || another.downSpeedLong > 100 * 1024) {
            if (downSpeedLong > another.downSpeedLong) {
                return -1;
            } else if (downSpeedLong < another.downSpeedLong) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return showTimes - another.showTimes;
        }


    }

    @Override
    public String toString() {
        return "RealTimeProtectAppBean{" +
                "downSpeedLong=" + downSpeedLong +
                ", packageName='" + packageName + '\'' +
                ", lastDownData=" + lastDownData +
                ", lastRefreshTime=" + lastRefreshTime +
                ", showTimes=" + showTimes +
                '}';
    }
}
