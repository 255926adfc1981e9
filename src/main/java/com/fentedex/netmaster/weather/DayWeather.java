/*
 * Serializable record of one forecast day, filled by WeatherDataParser from the cached daily
 * array.
 */
package com.fentedex.netmaster.weather;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;

/**
 * One day of the forecast. weekDay counts from 0 for Monday to 6 for Sunday.
 */
public class DayWeather implements Serializable {
    public String dateTimeText;
    /**
     * Set by get10DayWhether from the parsed time, using the default time zone.
     */
    public int weekDay;
    public String iconCode;
    public int highTempCelsius;
    public int lowTempCelsius;
    public int highTempFahrenheit;
    public int lowTempFahrenheit;

    /**
     * Parsed with the shared format. Empty or unparseable text gives 0.
     */
    public long getMillionDateTime() {
        // 0 doubles as the failure value, and the parser's time > 0 checks rely on that.
        long res = 0;
        if (!TextUtils.isEmpty(dateTimeText)) {
            try {
                res = WeatherView.DATE_FORMAT.parse(dateTimeText).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
