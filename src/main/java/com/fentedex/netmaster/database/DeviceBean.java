/*
 * Holds one scanned network device and moves it between a database cursor, a Parcel and display
 * strings. fill reads the fields by fixed column position from a cursor row. The Parcel
 * constructor and writeToParcel carry the same seventeen fields in the same order. The static
 * timeFormat renders both scan times, and getCustomCategoryName picks a category only for devices
 * whose manufacturer is Apple.
 */
package com.fentedex.netmaster.database;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fentedex.netmaster.utils.CategoryUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * device bean
 */
public class DeviceBean implements Parcelable {
    public String mac = "";
    public String hostName = "";
    public long firstScanTime = 0;
    public long updateScanTime = 0;
    public int deviceType = 0;
    public int status = 0;
    public int ipInt = 0;
    public boolean isGateway = false;
    public String vendor = "";
    public int signalLevel = 0;
    public long lastSeenTime = 0;
    public String model = "";
    public String customCategory = "";
    public String osName = "";
    public String manufacturer = "";
    public int ports = 0;
    public String fallbackCategory = "";

    /**
     * Gives an abbreviated month, the day, the year and a 12-hour time with an AM/PM marker. Month
     * names are always English whatever the device locale, and times are shown in the device's
     * default time zone.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, yyyy h:mm aa", Locale.ENGLISH);

    public DeviceBean() {
    }

    public DeviceBean(Cursor cursor) {
        fill(cursor);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or reordering a field needs the same
     * change in both methods, or every later field is read from the wrong place.
     */
    protected DeviceBean(Parcel in) {
        mac = in.readString();
        hostName = in.readString();
        firstScanTime = in.readLong();
        updateScanTime = in.readLong();
        deviceType = in.readInt();
        status = in.readInt();
        ipInt = in.readInt();
        // isGateway travels as a single byte, 1 for true and 0 for false.
        isGateway = in.readByte() != 0;
        vendor = in.readString();
        signalLevel = in.readInt();
        lastSeenTime = in.readLong();
        model = in.readString();
        customCategory = in.readString();
        osName = in.readString();
        manufacturer = in.readString();
        ports = in.readInt();
        fallbackCategory = in.readString();
    }

    /**
     * A non-empty customCategory wins, then a non-empty fallbackCategory, else there is no
     * category. The category reaches CategoryUtils.checkCategory only when manufacturer equals
     * exactly "Apple"; otherwise null is returned. Example: customCategory "", fallbackCategory
     * "Phone" and manufacturer "Apple" give checkCategory("Phone"), while manufacturer "apple"
     * gives null.
     */
    public String getCustomCategoryName() {
        String category =
                !TextUtils.isEmpty(customCategory) ? customCategory
                        : !TextUtils.isEmpty(fallbackCategory) ? fallbackCategory
                        : null;

        return category != null && manufacturer != null && manufacturer.equals("Apple") ? CategoryUtils.checkCategory(category) : null;
    }

    /**
     * Epoch milliseconds formatted with timeFormat; the default 0 formats as the epoch instant in
     * the device's zone.
     */
    public String getFirstScanTime() {
        return timeFormat.format(new Date(firstScanTime));
    }

    public String getUpdateScanTime() {
        return timeFormat.format(new Date(updateScanTime));
    }

    /**
     * Columns are chosen by position, not name, so the cursor must come from a query with a
     * matching column order; positions 0, 3, 10 and 11 are not read. The row is taken wherever the
     * cursor currently points, so the caller must already have moved it onto a row.
     */
    public void fill(Cursor cursor) {
        if (cursor != null) {
            mac = cursor.getString(1);
            hostName = cursor.getString(2);
            firstScanTime = cursor.getLong(4);
            updateScanTime = cursor.getLong(5);
            deviceType = cursor.getInt(6);
            status = cursor.getInt(7);
            ipInt = cursor.getInt(8);
            // Stored as an integer flag: only 1 counts as a gateway, and any other value counts as
            // not.
            isGateway = cursor.getInt(9) == 1;
            vendor = cursor.getString(12);
            signalLevel = cursor.getInt(13);
            lastSeenTime = cursor.getLong(14);
            model = cursor.getString(15);
            customCategory = cursor.getString(16);
            osName = cursor.getString(17);
            manufacturer = cursor.getString(18);
            ports = cursor.getInt(19);
            fallbackCategory = cursor.getString(20);
        } else {
            mac = "";
            hostName = "";
            firstScanTime = 0;
            updateScanTime = 0;
            deviceType = 0;
            status = 0;
            ipInt = 0;
            isGateway = false;
            vendor = "";
            signalLevel = 0;
            lastSeenTime = 0;
            model = "";
            customCategory = "";
            osName = "";
            manufacturer = "";
            ports = 0;
        }
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, and newArray
     * sizes the typed array.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(hostName);
        dest.writeLong(firstScanTime);
        dest.writeLong(updateScanTime);
        dest.writeInt(deviceType);
        dest.writeInt(status);
        dest.writeInt(ipInt);
        dest.writeByte((byte) (isGateway ? 1 : 0));
        dest.writeString(vendor);
        dest.writeInt(signalLevel);
        dest.writeLong(lastSeenTime);
        dest.writeString(model);
        dest.writeString(customCategory);
        dest.writeString(osName);
        dest.writeString(manufacturer);
        dest.writeInt(ports);
        dest.writeString(fallbackCategory);
    }
}
