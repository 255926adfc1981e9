/*
 * A serializable holder with public fields; the constructor leaves key null until it is assigned
 * directly.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;

/**
 * Identifies one status bar notification to cancel: package, tag and id, plus the key on
 * Lollipop and later.
 */
public class NotificationDeleteInfo implements Serializable {
    public String pkg;
    public String tag;
    public int id;
    public String key;

    public NotificationDeleteInfo(String pkg, String tag, int id) {
        this.pkg = pkg;
        this.tag = tag;
        this.id = id;
    }
}
