/*
 * Turns the cached forecast arrays into lists and picks out what the views show. The two get
 * methods read every field with opt calls, so a missing field becomes an empty string or 0 instead
 * of an exception; only an array element that is not an object throws. Both lists share the same
 * validity checks: the time must parse to a positive value and the icon code must have three
 * parts. The hourly list keeps invalid entries with a flag that getHourWeather skips. The daily
 * list drops them, and getFourDayWeathers relies on that when matching today.
 */
package com.fentedex.netmaster.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the weather cached per city (WeatherManager.getCacheData), a JSON object holding two
 * arrays ordered by time:
 * <pre>
 * {
 *   "forecast24Hours": [{"dateTimeText": "2016-05-03 14:00:00", "iconCode": "d:1:CL",
 *                        "description": "Clear", "tempCelsius": 21, "tempFahrenheit": 70}, ...],
 *   "forecast10Days":  [{"dateTimeText": "2016-05-03 00:00:00", "iconCode": "d:1:SC",
 *                        "highTempCelsius": 24, "lowTempCelsius": 13,
 *                        "highTempFahrenheit": 75, "lowTempFahrenheit": 55}, ...]
 * }
 * </pre>
 * Times use WeatherView.DATE_FORMAT. An icon code has three colon-separated parts and the third
 * names the weather (see WeatherView.showWhetherImage).
 */
public class WeatherDataParser {

    /**
     * Every entry, in array order. An entry is marked valid when its time parses and its icon code
     * has the three parts the views split it into.
     */
    public static List<HourWeather> get24HourWhether(JSONArray array) throws JSONException {
        List<HourWeather> list = new ArrayList<HourWeather>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            HourWeather hourWeather = new HourWeather();
            hourWeather.dateTimeText = item.optString("dateTimeText");
            hourWeather.iconCode = item.optString("iconCode");
            hourWeather.description = item.optString("description");
            hourWeather.tempCelsius = item.optInt("tempCelsius");
            hourWeather.tempFahrenheit = item.optInt("tempFahrenheit");
            // Example: an entry with iconCode "d:1", or with no dateTimeText, is kept but marked
            // invalid.
            hourWeather.valid = hourWeather.getMillionDateTime() > 0 && isIconCodeValid(hourWeather.iconCode);
            list.add(hourWeather);
        }
        return list;
    }

    /**
     * Days whose time does not parse or whose icon code is incomplete are left out.
     */
    public static List<DayWeather> get10DayWhether(JSONArray array) throws JSONException {
        List<DayWeather> list = new ArrayList<DayWeather>();
        // One Calendar in the default time zone is reused for every day; setTimeInMillis resets it
        // each time.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            DayWeather dayWeather = new DayWeather();
            dayWeather.dateTimeText = item.optString("dateTimeText");
            dayWeather.iconCode = item.optString("iconCode");
            dayWeather.highTempCelsius = item.optInt("highTempCelsius");
            dayWeather.lowTempCelsius = item.optInt("lowTempCelsius");
            dayWeather.highTempFahrenheit = item.optInt("highTempFahrenheit");
            dayWeather.lowTempFahrenheit = item.optInt("lowTempFahrenheit");
            long time = dayWeather.getMillionDateTime();
            if (time <= 0 || !isIconCodeValid(dayWeather.iconCode)) {
                continue;
            }
            cal.setTimeInMillis(time);
            // Calendar counts from Sunday = 1; shifted so that Monday is 0 and Sunday 6.
            dayWeather.weekDay = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            list.add(dayWeather);
        }
        return list;
    }

    /**
     * The entry for the current hour: the last valid entry that has started by now, or the first
     * valid one when none has. Null when no entry is valid.
     */
    public static HourWeather getHourWeather(List<HourWeather> hourWeathers) {
        if (hourWeathers == null) {
            return null;
        }
        // The time is read once, so every entry is compared with the same moment.
        long now = System.currentTimeMillis();
        HourWeather first = null;
        HourWeather current = null;
        for (HourWeather hourWeather : hourWeathers) {
            if (!hourWeather.valid) {
                continue;
            }
            if (first == null) {
                first = hourWeather;
            }
            // Relies on time order. With valid entries at 13:00, 14:00 and 15:00 and the time now
            // 14:30, 14:00 is the last one started. At 12:00 nothing has started, so 13:00 is
            // returned as the first.
            if (hourWeather.getMillionDateTime() <= now) {
                current = hourWeather;
            }
        }
        return current != null ? current : first;
    }

    /**
     * Today and the three days after it. Null when today is not in the list or fewer than four
     * days follow from it.
     */
    public static List<DayWeather> getFourDayWeathers(List<DayWeather> dayWeathers) {
        if (dayWeathers == null) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < dayWeathers.size(); i++) {
            // A time of 0 would fall in 1970, but lists from get10DayWhether hold no such days
            // because it drops them.
            day.setTimeInMillis(dayWeathers.get(i).getMillionDateTime());
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                // Example: with 10 days and today at index 7, 7 + 4 = 11 exceeds 10, so the result
                // is null instead of a short list.
                if (i + 4 > dayWeathers.size()) {
                    return null;
                }
                // Copied into a new list, so callers do not hold a view backed by the input.
                return new ArrayList<DayWeather>(dayWeathers.subList(i, i + 4));
            }
        }
        return null;
    }

    private static boolean isIconCodeValid(String iconCode) {
        // String.split drops trailing empty parts, so "d:1:" gives two parts and fails; an empty
        // code gives one part.
        return iconCode != null && iconCode.split(":").length >= 3;
    }
}
