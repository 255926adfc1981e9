/*
 * Builds a horizontal weather card in code and fills it from the weather cache. Every constructor
 * calls initViews, which lays out an icon, a large temperature and a column with the city and
 * description. initViews also stores the status bar colour as the starting background value.
 * fillView reads the cached JSON for the address' city, parses the 24-hour forecast and picks the
 * current hour. It then either hides the card or writes the texts, the icon and a background that
 * depends on the weather. getBgColor gives callers the last chosen colour, which changes only
 * after a fillView that shows weather.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.weather.Address;
import com.fentedex.netmaster.weather.HourWeather;
import com.fentedex.netmaster.weather.WeatherDataParser;
import com.fentedex.netmaster.weather.WeatherManager;
import com.fentedex.netmaster.weather.WeatherView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Weather card of the news toast: icon, temperature, city and description of the current hour,
 * taken from the weather cached for the address. The card's colour follows the weather: blue when
 * clear, slate for rain, snow or thunder, grey-blue otherwise.
 */
public class WeatherToastView extends LinearLayout {
    private ImageView iconView;
    private TextView tempText;
    private TextView cityText;
    private TextView descriptionText;
    /**
     * Starts as the status bar colour and is replaced only when fillView shows weather; a hidden
     * card keeps the previous value.
     */
    private int bgColor;

    public WeatherToastView(Context context) {
        super(context);
        initViews(context);
    }

    public WeatherToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WeatherToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        bgColor = getResources().getColor(R.color.status_bar_color);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The same 16 dp value pads both ends of the card and both sides of the temperature.
        int padding = getResources().getDimensionPixelSize(R.dimen.dp16);
        setPadding(padding, 0, padding, 0);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.dp48);
        addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        tempText = new CustomTextView(context);
        tempText.setTextColor(Color.WHITE);
        tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        tempText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tempText.setPadding(padding, 0, padding, 0);
        addView(tempText);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        cityText = new CustomTextView(context);
        cityText.setTextColor(Color.WHITE);
        cityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cityText.setSingleLine(true);
        textLayout.addView(cityText);
        descriptionText = new CustomTextView(context);
        // White at about 80% opacity (alpha 0xcc), so the description reads as secondary to the
        // city.
        descriptionText.setTextColor(0xccffffff);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        descriptionText.setSingleLine(true);
        textLayout.addView(descriptionText);
        // Zero width with weight 1 gives the text column all the space left after the icon and
        // temperature, so long texts are cut to one line instead of pushing the other views out.
        addView(textLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Shows the current hour of the weather cached for the address' city. Without an address, a
     * cache entry or a forecast covering now, the card is hidden.
     */
    public void fillView(Address address) {
        HourWeather hourWeather = null;
        if (address != null) {
            String json = WeatherManager.getCacheData(getContext(), address.city);
            // An empty or missing cache entry skips parsing and leaves hourWeather null, which
            // hides the card.
            if (!TextUtils.isEmpty(json)) {
                try {
                    List<HourWeather> hourWeathers = WeatherDataParser.get24HourWhether(new JSONObject(json)
                            .getJSONArray("forecast24Hours"));
                    // isHourWeatherValid gates the pick, and getHourWeather itself also returns
                    // null when no entry is valid.
                    if (WeatherView.isHourWeatherValid(hourWeathers)) {
                        hourWeather = WeatherDataParser.getHourWeather(hourWeathers);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing forecast24Hours array is only logged;
                    // hourWeather stays null and the card is hidden.
                    e.printStackTrace();
                }
            }
        }
        if (hourWeather == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // address is non-null here, because hourWeather is only ever set inside the address check.
        cityText.setText(address.city);
        descriptionText.setText(hourWeather.description);
        // Only the number for the chosen unit is shown; both numbers come from the same cache
        // entry.
        if (isCelsius()) {
            tempText.setText(hourWeather.tempCelsius + "°C");
        } else {
            tempText.setText(hourWeather.tempFahrenheit + "°F");
        }
        // As in WeatherView, the third part of the icon code names the weather.
        String code = hourWeather.iconCode.split(":")[2];
        // getHourWeather returns only entries marked valid, and validity needs at least three
        // colon-separated parts, so index 2 above always exists.
        WeatherView.showWhetherImage(code, iconView);
        // The colour is stored before it is applied, so getBgColor reports what is on screen.
        bgColor = getWeatherColor(code);
        setBackgroundColor(bgColor);
    }

    /**
     * The card colour, or the status bar colour while no weather has been shown.
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * The stored unit, or Fahrenheit only for English in the US when none is stored.
     */
    private boolean isCelsius() {
        Boolean celsius = WeatherManager.getTempSetting(getContext());
        if (celsius == null) {
            LocaleUtils.init(getContext());
            Locale locale = LocaleUtils.get().getCurrentLocale();
            // Fahrenheit needs both country us and language en, compared in lower case. For
            // example, en in Canada or es in the US gives Celsius.
            celsius = !"us".equals(LocaleUtils.getCountry2Ways(getContext(), locale).toLowerCase())
                    || !"en".equals(locale.getLanguage().toLowerCase());
        }
        return celsius;
    }

    /**
     * Matches the third icon-code part exactly and case-sensitively. Any unlisted code, including
     * an empty one, gets the default grey-blue.
     */
    private static int getWeatherColor(String code) {
        switch (code) {
            case "CL":
            case "FW":
                return 0xff2ea7e0;
            case "R":
            case "RW":
            case "RS":
            case "S":
            case "SW":
            case "T":
                return 0xff5b7089;
            default:
                return 0xff6d8fae;
        }
    }
}
