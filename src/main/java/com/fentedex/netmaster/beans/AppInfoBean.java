/*
 * Extends the base package record with a display name, size and icon.
 */
package com.fentedex.netmaster.beans;

import android.graphics.drawable.Drawable;

public class AppInfoBean extends BaseInfoBean {
    public String name = "";
    public long size = 0;
    public Drawable icon = null;
}
