/*
 * Holds one app's connection record: an int type, pName, appName and a connect count, defaulting
 * to zero and empty strings.
 */
package com.fentedex.netmaster.eventbus.message;

public class AppConnectInfo {
    private int type = 0;
    private int connectCount = 0;
    private String pName = "";
    private String appName = "";
    public AppConnectInfo() {

    }

    /**
     * The arguments run type, pname, appName, then count, which is not the field order.
     */
    public AppConnectInfo(int type, String pname, String appName, int connect_count) {
        this.type = type;
        this.connectCount = connect_count;
        this.pName = pname;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public int getConnect_count() {
        return connectCount;
    }

    public String getpName() {
        return pName;
    }
}
