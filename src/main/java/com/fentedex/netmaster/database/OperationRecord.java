/*
 * Carries one row of the operation_record table, which OperationRecordDao.saveItem writes column
 * by column.
 */
package com.fentedex.netmaster.database;

import java.util.List;

public class OperationRecord {
    private long timestamp;
    private int type;
    /**
     * Saved as one JSON string in the packagenames column.
     */
    private List<PackageInfo2> packageInfos;
    /**
     * modeName, modeParameter and switcherType have getters but no setters in this class, so a new
     * instance saves null, null and 0 for them.
     */
    private String modeName;
    private String modeParameter;
    private int switcherType;
    private String description;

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

    public List<PackageInfo2> getPackageinfo() {
        return packageInfos;
    }

    public void setPackageinfo(List<PackageInfo2> packageInfos) {
        this.packageInfos = packageInfos;
    }

    public String getMode_name() {
        return modeName;
    }

    public String getMode_parameber() {
        return modeParameter;
    }

    public int getSwitcher_type() {
        return switcherType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
