/*
 * Snapshot of one status-bar notification: source package, title, content, icon, id, key, tag,
 * clearable flag, a PendingIntent and the raw StatusBarNotification. It is Serializable, but only
 * the plain fields survive serialization; the icon, pending intent and StatusBarNotification are
 * transient and come back null.
 */
package com.fentedex.netmaster.beans;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import java.io.Serializable;

public class NotificationInfoBean implements Serializable {
    private String packageName;
    private String notificationTitle;
    private String notificationContent;
    /**
     * Marked transient because Bitmap does not implement Serializable, so serializing the bean
     * without it would throw NotSerializableException; deserialized copies hold null.
     */
    private transient Bitmap notificationIcon;
    private int id;
    private String key;
    private String tag;
    private boolean clearable;
    /**
     * Likewise transient: PendingIntent and StatusBarNotification are Parcelable, not
     * Serializable, so a deserialized bean holds neither.
     */
    private transient PendingIntent pendingIntent;
    private transient StatusBarNotification notification;

    public void setNotification(StatusBarNotification notification) {
        this.notification = notification;
    }

    public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	public void setPendingIntent(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}

	public boolean isClearable() {
        return clearable;
    }

    public void setIsClearable(boolean clearable) {
        this.clearable = clearable;
    }



    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public Bitmap getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(Bitmap notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
