/*
 * Compact view for one forecast day, inflated from layout_weather_day. fillView shows or hides the
 * view for a DayWeather, choosing the icon from its icon code and the label from its weekday.
 * setCorF then writes the high and low temperatures in the chosen unit. WeatherView holds four of
 * these views and calls setCorF again whenever the unit changes.
 */
package com.fentedex.netmaster.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;

public class WeatherDayView extends FrameLayout {
    /**
     * Holds the last day passed to fillView. setCorF reads it, so a unit change before any fill
     * leaves the texts untouched.
     */
    DayWeather dayWeather;

    TextView highTempText;
    TextView lowTempText;
    TextView weekNameText;
    ImageView weatherImage;

    public WeatherDayView(Context context) {
        super(context);
        initViews(context);
    }

    public WeatherDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WeatherDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context cxt) {
        LayoutInflater.from(cxt).inflate(R.layout.layout_weather_day, this);
        weekNameText = (TextView) findViewById(R.id.next_one_weekname);
        highTempText = (TextView) findViewById(R.id.next_one_degree_high);
        lowTempText = (TextView) findViewById(R.id.next_one_degree_low);
        weatherImage = (ImageView) findViewById(R.id.next_one_Image);
    }

    public void fillView(DayWeather dayWeather, boolean inTempCelsius) {
        this.dayWeather = dayWeather;
        if (this.dayWeather != null) {
            int day = this.dayWeather.weekDay;
            setVisibility(View.VISIBLE);
            // The icon code is split on colons and the third piece picks the image, so the code
            // must have at least three parts; for example "x:y:BD" selects "BD".
            String[] imgs = dayWeather.iconCode.split(":");
            WeatherView.showWhetherImage(imgs[2], weatherImage);
            weekNameText.setText(getWeekName(day));
            setCorF(inTempCelsius);
        } else {
            // A null day hides the view rather than leaving the old values on screen.
            setVisibility(View.GONE);
        }
    }

    public void setCorF(boolean inCelsius) {
        if (dayWeather != null) {
            if (inCelsius) {
                highTempText.setText(String.valueOf(dayWeather.highTempCelsius) + "°");
                lowTempText.setText(String.valueOf(dayWeather.lowTempCelsius) + "°");
            } else {
                highTempText.setText(String.valueOf(dayWeather.highTempFahrenheit) + "°");
                lowTempText.setText(String.valueOf(dayWeather.lowTempFahrenheit) + "°");
            }
        }
    }

    /**
     * Maps the week number modulo 7 to a label, starting with Monday at 0; for example 8 gives 1,
     * which is Tuesday. A negative remainder matches no case and returns an empty string.
     */
    private String getWeekName(int week) {
        String name = "";
        switch (week % 7) {
            case 0:
                name = getContext().getString(R.string.txt_mon);
                break;

            case 1:
                name = getContext().getString(R.string.txt_tue);
                break;

            case 2:
                name = getContext().getString(R.string.txt_wed);
                break;

            case 3:
                name = getContext().getString(R.string.txt_thu);
                break;

            case 4:
                name = getContext().getString(R.string.txt_fri);
                break;

            case 5:
                name = getContext().getString(R.string.txt_sat);
                break;

            case 6:
                name = getContext().getString(R.string.txt_sun);
                break;
        }
        return name;
    }
}
