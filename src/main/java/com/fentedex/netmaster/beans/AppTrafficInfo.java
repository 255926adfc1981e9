/*
 * A plain holder filled and read through its accessors. The only logic is compareTo, which orders
 * rows by their summed numeric up and down speeds, so sorting a list puts the busiest app at the
 * top. The speed strings are kept separately for display and play no part in the ordering.
 */
package com.fentedex.netmaster.beans;

/**
 * One app row of the network speed screen: identity, the byte counters and time of the last
 * sample, the speeds computed from them, and its TCP connection counts. Sorts by total speed,
 * fastest first.
 */
public class AppTrafficInfo implements Comparable<AppTrafficInfo> {
    private String name;
    private String pName;
    private String vresion;
    private long date;
    private int uid;
    private long size;
    private boolean systemApp;
    private boolean ignoreApp;
    private String upSpeed;
    private String downSpeed;
    private long upSpeedLong;
    private long downSpeedLong;
    private long lastUpData;
    private long lastDownData;
    /**
     * Time of the sample held in lastUpData and lastDownData.
     */
    private long lastRefreshTime;
    private int tcpEstablishedCount;
    private int tcpListenCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getVresion() {
        return vresion;
    }

    public void setVresion(String vresion) {
        this.vresion = vresion;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public boolean isIgnoreApp() {
        return ignoreApp;
    }

    public void setIgnoreApp(boolean ignoreApp) {
        this.ignoreApp = ignoreApp;
    }

    public String getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(String upSpeed) {
        this.upSpeed = upSpeed;
    }

    public String getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(String downSpeed) {
        this.downSpeed = downSpeed;
    }

    public long getUpSpeedLong() {
        return upSpeedLong;
    }

    public void setUpSpeedLong(long upSpeedLong) {
        this.upSpeedLong = upSpeedLong;
    }

    public long getDownSpeedLong() {
        return downSpeedLong;
    }

    public void setDownSpeedLong(long downSpeedLong) {
        this.downSpeedLong = downSpeedLong;
    }

    public long getLastUpData() {
        return lastUpData;
    }

    public void setLastUpData(long lastUpData) {
        this.lastUpData = lastUpData;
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

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int tcpEstablishedCount) {
        this.tcpEstablishedCount = tcpEstablishedCount;
    }

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int tcpListenCount) {
        this.tcpListenCount = tcpListenCount;
    }

    @Override
    public int compareTo(AppTrafficInfo another) {
        // Up and down are summed, so an app uploading 300 compares with one downloading 100 and
        // uploading 150 as 300 against 250.
        long speed = downSpeedLong + upSpeedLong;
        long anotherSpeed = another.downSpeedLong + another.upSpeedLong;
        // Comparing avoids casting a long difference to int, which could flip the sign. The order
        // is descending: the larger sum returns -1 and sorts first, so 300 against 250 gives -1.
        // Equal sums give 0 and their order is left to the sort.
        return speed < anotherSpeed ? 1 : (speed == anotherSpeed ? 0 : -1);
    }
}
