/*
 * Describes a device seen on the local network on a given day: MAC, IP, vendor, NetBIOS and mDNS
 * names, a remark, a category and connection details. It derives a display name from the two
 * discovered names, maps Apple devices to a custom category by name, and formats the stored
 * yyyyMMdd day and the last-connect millis for display through class-wide date formats.
 */
package com.fentedex.netmaster.beans;

import android.content.Context;
import android.text.TextUtils;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.CategoryUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ConnectedDeviceBean {
    /**
     * The formats are static and shared by every instance; only the compact one fixes Locale.US,
     * the others follow the default locale.
     */
    public static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd");
    public static final SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String mac;
    private boolean read;

    private String recordDay; // format: yyyyMMdd
    private int recordType;
    private int connectRate;
    private long lastConnectTime;

    private String ip;
    private String vendor;
    private String netbiosName;
    private String mdnsName;
    private String remark;
    private int category;

    /**
     * Prefers the NetBIOS name when non-empty and otherwise returns the mDNS name as is, which may
     * itself be null or empty.
     */
    public String getDisplayName(){
        if(!TextUtils.isEmpty(netbiosName)){
            return netbiosName;
        }

        return mdnsName;
    }

    public String getCustomCategoryName(){
        String name = null;
        if(!TextUtils.isEmpty(netbiosName)){
            name = netbiosName;
        }else if(!TextUtils.isEmpty(mdnsName)){
            name = mdnsName;
        }

        // Only a vendor exactly equal to "Apple" with a non-empty NetBIOS or mDNS name gets a
        // category lookup; every other case returns null.
        if(name != null && vendor !=null && vendor.equals("Apple")){
            return CategoryUtils.checkCategory(name);
        }else{
            return null;
        }
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getRecordDay() {
        return recordDay;
    }

    public void setRecordDay(String recordDay) {
        this.recordDay = recordDay;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getConnectRate() {
        return connectRate;
    }

    public void setConnectRate(int connectRate) {
        this.connectRate = connectRate;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setMdnsName(String mdnsName) {
        this.mdnsName = mdnsName;
    }

    /**
     * Returns the today string resource for a record from today, MM/dd for another day of the
     * current year, and yyyy/MM/dd for any other year; an unparseable day yields the empty string.
     */
    public String getFormatRecordDay(Context context){
        String formattedDay = "";

        try {
            // Parses the String field recordDay here; the int local of the same name declared
            // below shadows it for the rest of the block.
            Date date = compactDateFormat.parse(recordDay);

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Current year and day of year are read before setTime, since setTime overwrites the
            // calendar with the record's date.
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTime(date);
            int recordYear = calendar.get(Calendar.YEAR);
            int recordDay = calendar.get(Calendar.DAY_OF_YEAR);

            if(recordYear != currentYear){
                formattedDay = longDateFormat.format(date);
            }else if(recordDay == currentDay){
                formattedDay = context.getString(R.string.today);
            }else{
                formattedDay = shortDateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDay;
    }

    public String getFormatLastConnectTime(){
        // Formats the epoch-millisecond time as 24-hour HH:mm in the default time zone, dropping
        // the date.
        String formattedTime = timeFormat.format(new Date(lastConnectTime));
        return formattedTime;
    }
}
