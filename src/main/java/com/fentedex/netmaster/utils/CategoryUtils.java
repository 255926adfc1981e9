/*
 * Reads facts about a device: the Apple product named in a network name, the phone's model and OS
 * release, its IMEI, and its total memory. Each reader returns null or an empty string instead of
 * throwing when the value is not there.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class CategoryUtils {

    // Longer names first, so "MacBook Pro" wins over "MacBook" and "iPad mini" over "iPad"
    private static final String[] APPLE_CATEGORIES = {
            "MacBook Pro", "MacBook Air", "MacBook", "iMac", "Mac mini", "Mac Pro",
            "iPhone", "iPad mini", "iPad", "iPod", "Apple TV", "Apple Watch", "HomePod"
    };

    /**
     * Finds the Apple product in a device's network name, e.g. "Johns-iPhone" gives "iPhone" and
     * "MacBook-Pro" gives "MacBook Pro". Null when the name names no known product.
     */
    public static String checkCategory(String name) {
        if (name == null) {
            return null;
        }
        // Hyphens and underscores become spaces to match the spaced product names. Example:
        // "MacBook-Pro" becomes "macbook pro".
        String normalized = name.replace('-', ' ').replace('_', ' ').toLowerCase(Locale.ENGLISH);
        // The first product in array order that the name contains wins. Example: "Johns-iPad-mini"
        // matches "iPad mini" before "iPad" is tried.
        for (String category : APPLE_CATEGORIES) {
            if (normalized.contains(category.toLowerCase(Locale.ENGLISH))) {
                return category;
            }
        }
        return null;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Empty when the id cannot be read (no telephony, or READ_PHONE_STATE not granted).
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission this throws SecurityException, caught below; without
            // telephony the id may be null.
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The MemTotal value of /proc/meminfo, e.g. "3891524 kB"; empty if the file cannot be read.
     */
    public static String getTotalMem() {
        BufferedReader reader = null;
        try {
            // /proc/meminfo is a Linux kernel file, readable without any permission.
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Returns the text after the colon, with its unit. Example: "MemTotal:
                    // 3891524 kB" gives "3891524 kB".
                    return line.substring("MemTotal:".length()).trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return "";
    }
}
