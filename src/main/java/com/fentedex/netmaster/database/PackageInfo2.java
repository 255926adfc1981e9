/*
 * Wraps a single package name string, stored inside OperationLog and OperationRecord.
 */
package com.fentedex.netmaster.database;

public class PackageInfo2 {
    private String packageName;

    public String getPackagsname() {
        return packageName;
    }

    public void setPackagsname(String packageName) {
        this.packageName = packageName;
    }
}
