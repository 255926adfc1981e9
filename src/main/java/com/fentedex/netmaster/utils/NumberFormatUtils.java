/*
 * Static helpers for locale-aware number and byte formatting, for turning localized digits and
 * decimal signs back into parsable text, and for signal and boost percentages. It also has MD5
 * hex, JSON for boost results, package and process checks, and day-of-year and today tests. The
 * date tests go through DateUtils, and the boosted signal percent through WifiAccelerationUtils.
 * No state is kept.
 */
package com.fentedex.netmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.inputmethod.InputMethodManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.RealTimeProtectBoostAppBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NumberFormatUtils {

    private static final long KB = 1024;
    private static final long MB = 1024 * 1024;
    /**
     * 1,073,741,824 still fits in an int, so this int product does not overflow.
     */
    private static final long GB = 1024 * 1024 * 1024;

    // Clock ticks per second of the /proc/<pid>/stat CPU times (USER_HZ, 100 on Android)
    private static final int CLOCK_TICKS_PER_SECOND = 100;

    private static final String PACKAGE_POWER_CLEAN = "com.fentedex.powerclean";
    private static final String PACKAGE_POWER_BATTERY = "com.fentedex.battery";

    /**
     * Formats with the digits and decimal sign of the app's locale, at most one decimal and no
     * grouping, e.g. 100.0f gives "100" and 12.34f gives "12.3". Arabic2IntString and formatPoint
     * turn the result back into a parsable number.
     */
    public static String formatNumber(Context context, float number) {
        // LocaleUtils.getLocale reads the resources' configuration, so the format follows the
        // language refreshLanguage applied.
        NumberFormat format = NumberFormat.getInstance(LocaleUtils.getLocale(context));
        format.setGroupingUsed(false);
        // NumberFormat rounds half-even by default, so 12.25f gives "12.2".
        format.setMaximumFractionDigits(1);
        return format.format(number);
    }

    /**
     * Replaces every non-ASCII decimal digit (Arabic-Indic, Persian, ...) with its ASCII digit.
     */
    public static String Arabic2IntString(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // isDigit is true for any Unicode decimal digit, and digit gives its value 0 to 9, so
            // '٣' becomes '3'. Any other character is copied unchanged.
            if (Character.isDigit(c)) {
                sb.append(Character.forDigit(Character.digit(c, 10), 10));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the decimal sign of locales that do not use '.' (',' or the Arabic '٫') into '.'.
     */
    public static String formatPoint(String string) {
        // Replacing ',' would also hit grouping commas; formatNumber turns grouping off, so its
        // output has none.
        return string.replace(',', '.').replace('\u066B', '.');
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5, so 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Bytes per second as text, e.g. 1536 gives "1.5KB/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        return formatDataUseSize(bytesPerSecond) + "/s";
    }

    /**
     * Byte count as text with one decimal, e.g. 1536 gives "1.5KB" and 100 gives "100B".
     */
    public static String formatDataUseSize(long bytes) {
        // The thresholds are exact powers of 1024, and the decimal sign follows Locale.getDefault.
        // Example: 1536 bytes gives "1.5KB".
        if (bytes < KB) {
            return bytes + "B";
        } else if (bytes < MB) {
            return String.format(Locale.getDefault(), "%.1fKB", bytes / (float) KB);
        } else if (bytes < GB) {
            return String.format(Locale.getDefault(), "%.1fMB", bytes / (float) MB);
        }
        return String.format(Locale.getDefault(), "%.1fGB", bytes / (float) GB);
    }

    /**
     * Short gauge label: 0, 200K, 1.5M...; a trailing ".0" is left out.
     */
    public static String formatFileSize(long size) {
        // Below 1 KB no unit is added, e.g. 1023 gives "1023". 204,800 gives "200K", and 1,572,864
        // gives "1.5M".
        if (size < KB) {
            return String.valueOf(size);
        } else if (size < MB) {
            return trimZero(size / (float) KB) + "K";
        } else if (size < GB) {
            return trimZero(size / (float) MB) + "M";
        }
        return trimZero(size / (float) GB) + "G";
    }

    private static String trimZero(float value) {
        // Compares the value with its truncation to test for a whole number.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Process CPU time, given in clock ticks, as elapsed time, e.g. 12345 ticks give "02:03".
     */
    public static String formatTime(Context context, long cpuTicks) {
        // Integer division drops partial seconds. formatElapsedTime gives MM:SS, or H:MM:SS from
        // one hour on.
        return android.text.format.DateUtils.formatElapsedTime(cpuTicks / CLOCK_TICKS_PER_SECOND);
    }

    /**
     * How long ago time was, in the system's wording, e.g. "5 minutes ago".
     */
    public static String getDuringTime(Context context, long time) {
        // With minute resolution, spans are never described in seconds.
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Signal strength in dBm as 0..100, linear from -100 dBm (0) to -55 dBm (100).
     */
    public static int levelPercent(int rssi) {
        // Asking for 101 levels maps the signal onto 0 to 100.
        return WifiManager.calculateSignalLevel(rssi, 101);
    }

    /**
     * The signal percent plus the improvement stored for bssid by the signal boost, capped at 100.
     */
    public static int levelPercentAndSingleImprove(Context context, int rssi, String bssid) {
        return WifiAccelerationUtils.getSignalPercent(context, bssid, levelPercent(rssi));
    }

    /**
     * Signal strength as a locale-formatted percentage, e.g. "80%".
     */
    public static String formatLelel(Context context, int rssi) {
        // The number goes through formatNumber, so its digits follow the app language; the percent
        // sign comes from resources.
        return formatNumber(context, levelPercent(rssi)) + context.getString(R.string.percent);
    }

    /**
     * Speed gain credited to freeing one app's bytes: 1% per started MB, at most 10%; 0 for
     * nothing.
     */
    public static int getBoostPercent(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // Integer MB plus one: 524,288 bytes gives 0 + 1 = 1, 3.2 MB gives 3 + 1 = 4, and 20 MB is
        // capped at 10.
        return (int) Math.min(10, bytes / MB + 1);
    }

    /**
     * Speed gain credited to freeing bytes in one boost: 1% per started MB, at most 99%; 0 for
     * nothing.
     */
    public static int computeSpeedimprove(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // Same rule as getBoostPercent with a higher cap, e.g. 150 MB gives 99.
        return (int) Math.min(99, bytes / MB + 1);
    }

    public static String MD5Encode(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null string throws inside the try and ends in the catch, which returns an empty
            // string.
            byte[] bytes = digest.digest(string.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes from sign-extending, so each byte prints
                // as exactly two lowercase hex digits, 32 in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * JSON array of {"package_name", "speed"} objects, the form ScreenWifiScanActivity reads back.
     */
    public static String mapToJson(HashMap<String, RealTimeProtectBoostAppBean> map) {
        // Entries follow HashMap order, so the array order is not defined.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, RealTimeProtectBoostAppBean> entry : map.entrySet()) {
                JSONObject object = new JSONObject();
                object.put("package_name", entry.getKey());
                // The value stored under "speed" is the bean's getDownSpeedLong.
                object.put("speed", entry.getValue().getDownSpeedLong());
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    public static void openKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, so a keyboard that is already shown gets hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * App label, or an empty string when the package is not installed.
     */
    public static String getNameByPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException; the catch-all turns it, or any other
            // failure, into an empty string.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.loadLabel(pm).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while a process or a service of the package is running. From Android 5.1 the system
     * reports only this app's own processes and services to it.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null. pkgList holds every package that runs in the
        // process.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Integer.MAX_VALUE places no limit on how many services are listed.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while Power Clean or Power Battery is running; they show their own charging screen.
     */
    public static boolean isPCorPBRunning(Context context) {
        // Checks two fixed packages in turn; either one running gives true.
        return isAppRunning(context, PACKAGE_POWER_CLEAN) || isAppRunning(context, PACKAGE_POWER_BATTERY);
    }

    /**
     * Day of the year, 1..366, in China Standard Time (GMT+8).
     */
    public static int getTodayDayInYearGMT8() {
        // The zone is fixed, so near midnight this can differ from getTodayDayInYearLocal, e.g.
        // 20:00 UTC on 1 January is already day 2 in GMT+8.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Day of the year, 1..366, in the device's time zone.
     */
    public static int getTodayDayInYearLocal() {
        return getDayByTime(System.currentTimeMillis());
    }

    public static int getDayByTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Only the day of the year is returned, so the same date in different years gives the same
        // number.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long time) {
        return DateUtils.isSameToady(time);
    }

    /**
     * Takes the Long test times of the Wi-Fi records; a time never set (null) is not today.
     */
    public static boolean thisTimeIsToday(Long time) {
        // The null check comes before unboxing, so a record that was never tested gives false
        // instead of throwing.
        return time != null && DateUtils.isSameToady(time);
    }

    public static boolean isSameMonth(long time) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Year and month are both compared, so May of one year does not match May of another.
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
    }
}
