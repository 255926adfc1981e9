/*
 * Holds one logged operation: a timestamp, an integer type, a single PackageInfo2 and a
 * description, each readable and writable through accessors, while id can only be set.
 */
package com.fentedex.netmaster.database;

public class OperationLog {
    private long id;
    private long timestamp;
    /**
     * Stored exactly as given; nothing in this class limits its range.
     */
    private int type;
    private PackageInfo2 packageInfo;
    private String description;

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PackageInfo2 getPackageinfo() {
        return packageInfo;
    }

    public void setPackageinfo(PackageInfo2 packageinfos) {
        this.packageInfo = packageinfos;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
