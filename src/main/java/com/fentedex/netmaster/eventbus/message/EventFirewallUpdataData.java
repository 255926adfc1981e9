/*
 * Carries one firewall update for a uid through one of three constructors: a blocked flag, a
 * NetControlInfo with enabled, or a packageName, mode and enabled. Fields a constructor skips keep
 * Java defaults of 0, false or null. Every field still crosses the Parcel, in the order uid,
 * blocked, controlInfo, enabled, packageName, mode.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentedex.netmaster.domain.NetControlInfo;

/**
 * eventbus事件类，一般作为消息，发送消息时使用
 */

public class EventFirewallUpdataData implements Parcelable {
    public NetControlInfo controlInfo;

    public int uid;
    public int mode;
    public boolean enabled;

    public String packageName;

    public boolean blocked;

    public EventFirewallUpdataData(int uid, boolean blocked) {
        this.uid = uid;
        this.blocked = blocked;
    }

    public EventFirewallUpdataData(int uid, NetControlInfo controlInfo, boolean enabled) {
        this.uid = uid;
        this.controlInfo = controlInfo;
        this.enabled = enabled;
    }

    public EventFirewallUpdataData(int uid, String packageName, int mode,boolean enabled) {
        this.uid = uid;
        this.packageName = packageName;
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example: new EventFirewallUpdataData(10100, true) writes 10100, byte 1, a null Parcelable,
     * byte 0, a null string and int 0, which the Parcel constructor must read back in that
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uid);
        dest.writeByte(this.blocked ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.controlInfo, flags);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.packageName);
        dest.writeInt(this.mode);
    }

    protected EventFirewallUpdataData(Parcel in) {
        this.uid = in.readInt();
        this.blocked = in.readByte() != 0;
        // NetControlInfo's class loader lets the nested object be found by the class name written
        // with it; a null written here reads back as null.
        this.controlInfo = in.readParcelable(NetControlInfo.class.getClassLoader());
        this.enabled = in.readByte() != 0;
        this.packageName = in.readString();
        this.mode = in.readInt();
    }

    public static final Creator<EventFirewallUpdataData> CREATOR = new Creator<EventFirewallUpdataData>() {
        @Override
        public EventFirewallUpdataData createFromParcel(Parcel source) {
            return new EventFirewallUpdataData(source);
        }

        @Override
        public EventFirewallUpdataData[] newArray(int size) {
            return new EventFirewallUpdataData[size];
        }
    };
}
