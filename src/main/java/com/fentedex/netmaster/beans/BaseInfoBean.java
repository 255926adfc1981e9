/*
 * Abstract base holding a package name and title, both defaulting to empty strings.
 */
package com.fentedex.netmaster.beans;

public abstract class BaseInfoBean {
    public String packageName = "";
    public String title = "";
}
