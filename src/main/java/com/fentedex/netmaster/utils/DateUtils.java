/*
 * Static helpers for calendar arithmetic in the default time zone: day starts, differences in
 * calendar days and whole hours, weekday and month facts, and dates shifted or formatted.
 * getTimesMorning is the base the others build on, so day counts compare local midnights rather
 * than raw times. The install-day helpers read the stored install time and measure it against now.
 * isSameToady hands its check to ScreenLockManager. No state is kept; each call builds its own
 * Calendar.
 */
package com.fentedex.netmaster.utils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.SettingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar arithmetic in the device's time zone. Day counts are whole calendar days (midnight to
 * midnight), not 24-hour periods.
 */
public class DateUtils {

    /**
     * Nominal day length, 86,400,000 ms; diffDays divides the gap between two midnights by it.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    /**
     * A new SimpleDateFormat is made on every call, so no formatter instance is shared between
     * callers on different threads.
     */
    public static String formatDate(long time, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(new Date(time));
    }

    /**
     * Midnight at the start of the day that holds time.
     */
    public static long getTimesMorning(long time) {
        // Calendar.getInstance uses the default time zone, so the result is local midnight rather
        // than UTC midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getCurrentTimesMorning() {
        return getTimesMorning(System.currentTimeMillis());
    }

    /**
     * Midnight at the start of the 1st of the month that holds time.
     */
    public static long getTimesMonthFirstDay(long time) {
        Calendar calendar = Calendar.getInstance();
        // Starting from the day's midnight means only the day of month is left to reset, e.g. 17
        // May 14:30 gives 17 May 00:00 and then 1 May 00:00.
        calendar.setTimeInMillis(getTimesMorning(time));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar days between the two times, in either order: 23:00 and 01:00 the next day are 1
     * day apart.
     */
    public static int diffDays(long time1, long time2) {
        // Both times are moved to their midnights before subtracting, e.g. 10:00 on the 3rd and
        // 20:00 on the 5th give 172,800,000 ms, which is 2 days.
        long diff = Math.abs(getTimesMorning(time1) - getTimesMorning(time2));
        // Rounded, so a day shortened or lengthened by a daylight-saving switch still counts as one.
        return Math.round(diff / (float) DAY_MILLIS);
    }

    /**
     * Whole hours between the two times, in either order.
     */
    public static int diffHours(long time1, long time2) {
        // Integer division drops the remainder, so 1 h 59 min gives 1.
        return (int) (Math.abs(time2 - time1) / HOUR_MILLIS);
    }

    /**
     * Install time as ApplicationEx stores it under "inStall_time"; now when nothing is stored.
     */
    public static long getInStallTime() {
        // With no stored value the default is now, so getDistanceInstallTime then gives 0 and
        // isInStallDay gives true.
        return SettingManager.getSettingInstance(ApplicationEx.getInstance()).getLong("inStall_time", System.currentTimeMillis());
    }

    /**
     * Calendar days from installTime to today; 0 on the install day.
     */
    public static int getDistanceInstallTime(long installTime) {
        return diffDays(installTime, System.currentTimeMillis());
    }

    public static boolean isInStallDay() {
        return isSameToady(getInStallTime());
    }

    /**
     * True once at least interval ms lie between time and now.
     */
    public static boolean isMeetTimeInterval(long time, long interval) {
        // The absolute gap is used, so a time in the future also counts. An interval of 0 or less
        // always gives true.
        return Math.abs(System.currentTimeMillis() - time) >= interval;
    }

    public static boolean isSameToady(long time) {
        return ScreenLockManager.isToday(time);
    }

    public static boolean isSaturday() {
        return isSaturday(System.currentTimeMillis());
    }

    public static boolean isSaturday(long time) {
        // Calendar weekdays run from SUNDAY (1) to SATURDAY (7) in the default time zone.
        return getDayOfWeek(time) == Calendar.SATURDAY;
    }

    public static boolean isSunday(long time) {
        return getDayOfWeek(time) == Calendar.SUNDAY;
    }

    private static int getDayOfWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 1 for January to 12 for December.
     */
    public static int getCurrentMonth() {
        // Calendar.MONTH is zero-based, so January is 0 before the + 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Number of days in the current month, 28 to 31.
     */
    public static int getDayOfMonth() {
        // getActualMaximum follows leap years, so February gives 29 in a leap year.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The current time moved back by days calendar days; 0 gives now.
     */
    public static long getCalculateTimeInMillis(int days) {
        Calendar calendar = Calendar.getInstance();
        // add rolls across month and year ends and keeps the time of day, e.g. 2 March minus 3
        // days is 27 or 28 February. A negative days moves forward.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    public static String getCalculateTime(int days, String pattern, Locale locale) {
        return formatDate(getCalculateTimeInMillis(days), pattern, locale);
    }

    /**
     * The span from start to end, e.g. "2016/05/01 - 2016/05/07".
     */
    public static String getTimeBucket(long start, long end, Locale locale) {
        return formatDate(start, "yyyy/MM/dd", locale) + " - " + formatDate(end, "yyyy/MM/dd", locale);
    }
}
