/*
 * Holds one app's cleaning record: package and display names, a stop level, a read flag, and
 * counters for peak download speed, data used and clean count. Its natural order puts unread
 * records before read ones and, within each group, higher stop values first, so a sorted list
 * shows new, most urgent entries at the top.
 */
package com.fentedex.netmaster.beans;

public class AppCleanBean implements Comparable{
    private String name;
    private String pName;


    private int uid;
    private long date;
    private String vresion;

    /**
     * Compared by subtraction in compareTo, so a larger value sorts earlier.
     */
    private int toStop;//是否需要停止
    private boolean alredyRead;//这一条是否已经看过了


    private long maxDownloadSpeed;//最大下载速度
    private long useData;//使用流量
    private long cleanTimes;//清理次数

    public int getToStop() {
        return toStop;
    }

    public void setToStop(int toStop) {
        this.toStop = toStop;
    }

    public boolean isAlredyRead() {
        return alredyRead;
    }

    public void setAlredyRead(boolean alredyRead) {
        this.alredyRead = alredyRead;
    }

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

    public long getCleanTimes() {
        return cleanTimes;
    }

    public void setCleanTimes(long cleanTimes) {
        this.cleanTimes = cleanTimes;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setVresion(String vresion) {
        this.vresion = vresion;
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
        if(isAlredyRead()&&!((AppCleanBean)another).isAlredyRead()){
            return 1;
        }else if(!isAlredyRead()&&((AppCleanBean)another).isAlredyRead()){
            return -1;
        }else{
            return   ((AppCleanBean)another).getToStop()-this.toStop;
        }

    }
}
