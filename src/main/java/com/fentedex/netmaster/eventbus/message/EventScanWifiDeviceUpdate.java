/*
 * Carries LAN scan progress and the devices found across a Parcel as an event payload.
 * writeToParcel writes the scalar fields and both maps in a fixed order that the Parcel
 * constructor reads back. writeDeviceMap and readDeviceMap frame each map with its size, using -1
 * for null, so null and empty maps stay distinct. DeviceInfo parcels its own fields the same way
 * and works out a name to show. For Apple devices it also looks up a product category through
 * CategoryUtils.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fentedex.netmaster.utils.CategoryUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Progress of a LAN device scan. updateType is 0 for each batch, -1 when the scan has finished and
 * -2 when it was cancelled. devices holds every device found so far, deviceMap only the ones found
 * since the previous update (null in the closing update). Both are keyed by MAC.
 */
public class EventScanWifiDeviceUpdate implements Parcelable {

    public int updateType;
    public int gateway;
    public HashMap<String, DeviceInfo> devices;
    public HashMap<String, DeviceInfo> deviceMap;
    public String ssid;
    public int maxProgress;
    public int progress;
    /**
     * Refresh mode the scan was started with; 37 when the devices screen asked for it.
     */
    public int equipType;

    public EventScanWifiDeviceUpdate(int updateType, int gateway, HashMap<String, DeviceInfo> devices,
                                     HashMap<String, DeviceInfo> deviceMap, String ssid, int maxProgress,
                                     int progress, int equipType) {
        this.updateType = updateType;
        this.gateway = gateway;
        this.devices = devices;
        this.deviceMap = deviceMap;
        this.ssid = ssid;
        this.maxProgress = maxProgress;
        this.progress = progress;
        this.equipType = equipType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.updateType);
        dest.writeInt(this.gateway);
        // devices goes before deviceMap, and the constructor reads them back in that order;
        // changing the order on one side only would swap the two maps.
        writeDeviceMap(dest, this.devices, flags);
        writeDeviceMap(dest, this.deviceMap, flags);
        dest.writeString(this.ssid);
        dest.writeInt(this.maxProgress);
        dest.writeInt(this.progress);
        dest.writeInt(this.equipType);
    }

    protected EventScanWifiDeviceUpdate(Parcel in) {
        this.updateType = in.readInt();
        this.gateway = in.readInt();
        this.devices = readDeviceMap(in);
        this.deviceMap = readDeviceMap(in);
        this.ssid = in.readString();
        this.maxProgress = in.readInt();
        this.progress = in.readInt();
        this.equipType = in.readInt();
    }

    /**
     * Writes the size (-1 for null), then each MAC followed by its device.
     */
    private static void writeDeviceMap(Parcel dest, HashMap<String, DeviceInfo> map, int flags) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        // Entry order follows the HashMap and is not kept. Each MAC is written right before its
        // device so the reader can pair them. Every value must be non-null, since writeToParcel is
        // called on it.
        dest.writeInt(map.size());
        for (Map.Entry<String, DeviceInfo> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    private static HashMap<String, DeviceInfo> readDeviceMap(Parcel in) {
        int size = in.readInt();
        // Only the -1 marker gives null. A size of 0 gives an empty, non-null map, so an empty
        // deviceMap stays distinct from the null one in the closing update.
        if (size < 0) {
            return null;
        }
        HashMap<String, DeviceInfo> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String mac = in.readString();
            // Builds each DeviceInfo with its Parcel constructor directly rather than through
            // CREATOR, matching the direct writeToParcel call on the writing side.
            map.put(mac, new DeviceInfo(in));
        }
        return map;
    }

    public static final Creator<EventScanWifiDeviceUpdate> CREATOR = new Creator<EventScanWifiDeviceUpdate>() {
        @Override
        public EventScanWifiDeviceUpdate createFromParcel(Parcel source) {
            return new EventScanWifiDeviceUpdate(source);
        }

        @Override
        public EventScanWifiDeviceUpdate[] newArray(int size) {
            return new EventScanWifiDeviceUpdate[size];
        }
    };

    /**
     * One device on the Wi-Fi network, as found in the ARP table and filled in from the device
     * database and the name queries. category 1 is this phone; knownType 1 marks a device the user
     * knows.
     */
    public static class DeviceInfo implements Parcelable {

        public String ip;
        public String mac;
        public String name;
        public String hostName;
        public String netBiosName;
        public String netBiosDomain;
        public String mdnsName;
        public String vendor;
        public String remark;
        public int category;
        /**
         * Category the devices screen works out from a vendor it had to look up itself.
         */
        public int deviceType;
        public int knownType;
        public long lastScanTime;

        public DeviceInfo() {
        }

        /**
         * The NetBIOS name wins when non-empty, then the mDNS name, then the host name.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(netBiosName)) {
                return netBiosName;
            }
            if (!TextUtils.isEmpty(mdnsName)) {
                return mdnsName;
            }
            // An empty name falls through just like null: with netBiosName "" and mdnsName
            // "printer.local" the result is "printer.local". If all three names are null, the
            // result is null.
            return hostName;
        }

        /**
         * The Apple product named in the device's name, or null when the vendor is not "Apple" or
         * the name names no product.
         */
        public String getCustomCategoryName() {
            String displayName = getDisplayName();
            // The vendor must equal "Apple" exactly, case included. A null vendor or an empty
            // display name returns null without calling CategoryUtils.
            if (!TextUtils.isEmpty(displayName) && vendor != null && vendor.equals("Apple")) {
                return CategoryUtils.checkCategory(displayName);
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor below must read these thirteen fields in this same order.
            dest.writeString(this.ip);
            dest.writeString(this.mac);
            dest.writeString(this.name);
            dest.writeString(this.hostName);
            dest.writeString(this.netBiosName);
            dest.writeString(this.netBiosDomain);
            dest.writeString(this.mdnsName);
            dest.writeString(this.vendor);
            dest.writeString(this.remark);
            dest.writeInt(this.category);
            dest.writeInt(this.deviceType);
            dest.writeInt(this.knownType);
            dest.writeLong(this.lastScanTime);
        }

        protected DeviceInfo(Parcel in) {
            this.ip = in.readString();
            this.mac = in.readString();
            this.name = in.readString();
            this.hostName = in.readString();
            this.netBiosName = in.readString();
            this.netBiosDomain = in.readString();
            this.mdnsName = in.readString();
            this.vendor = in.readString();
            this.remark = in.readString();
            this.category = in.readInt();
            this.deviceType = in.readInt();
            this.knownType = in.readInt();
            this.lastScanTime = in.readLong();
        }

        /**
         * Used when a DeviceInfo is read from a Parcel on its own; the enclosing event reads its
         * devices through the Parcel constructor instead.
         */
        public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
            @Override
            public DeviceInfo createFromParcel(Parcel source) {
                return new DeviceInfo(source);
            }

            @Override
            public DeviceInfo[] newArray(int size) {
                return new DeviceInfo[size];
            }
        };
    }
}
