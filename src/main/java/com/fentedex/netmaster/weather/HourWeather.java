/*
 * Serializable record of one hour's forecast: time text, icon code, description, and the
 * temperature in both units.
 */
package com.fentedex.netmaster.weather;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;

public class HourWeather implements Serializable {
    public String dateTimeText;
    public String iconCode;
    public String description;
    public int tempCelsius;
    public int tempFahrenheit;
    public boolean valid;

    /**
     * Parses dateTimeText with WeatherView.DATE_FORMAT into epoch milliseconds. Empty text or a
     * parse failure yields 0.
     */
    public long getMillionDateTime() {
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
