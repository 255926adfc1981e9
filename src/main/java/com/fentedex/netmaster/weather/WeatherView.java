/*
 * Weather card showing the city, the current temperature and icon, and four WeatherDayView
 * forecasts. initViews inflates the layout and wires the more button to a popup that opens
 * TemperatureDialog. It takes the temperature unit from the saved setting or, when none is saved,
 * from the locale. fillView first checks that the hour and day lists cover the current time, then
 * lets WeatherDataParser pick the current hour and four days and draws them, hiding the card when
 * anything is missing. The unit lives in the celsius field; changing it through the dialog saves
 * it and redraws every temperature.
 */
package com.fentedex.netmaster.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.dialog.TemperatureDialog;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeatherView extends RelativeLayout {

    /**
     * Current display unit, where true means Celsius. updateHourView and updateDayViews read it;
     * initViews and the dialog listener replace it.
     */
    Boolean celsius = true; // default in C
    /**
     * Hour chosen by the last successful fillView. updateTempUnit uses it to redraw the main
     * temperature.
     */
    HourWeather hourWeather;
    List<DayWeather> dayWeathers;

    WeatherDayView dayView1;
    WeatherDayView dayView2;
    WeatherDayView dayView3;
    WeatherDayView dayView4;

    TextView cityText;
    TextView unitText;
    ImageView weatherImage;
    TextView tempText;
    FontIconView moreButton;
    /**
     * Created on first use and reused afterwards; popupOffsetX and popupOffsetY are set at the
     * same time.
     */
    PopupWindow popupWindow = null;
    int popupOffsetX;
    int popupOffsetY;

    TemperatureDialog tempDialog;

    /**
     * Pattern of year, month, day, hour, minute and second that turns forecast time text into
     * milliseconds, read in the device's default time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public WeatherView(Context context) {
        super(context);
        initViews(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context cxt) {
        LayoutInflater.from(cxt).inflate(R.layout.weather_view, this);
        cityText = (TextView) findViewById(R.id.local_city);
        weatherImage = (ImageView) findViewById(R.id.today_weather_image);
        tempText = (TextView) findViewById(R.id.today_degree);
        moreButton = (FontIconView) findViewById(R.id.more);
        unitText = (TextView) findViewById(R.id.CorF);

        dayView1 = (WeatherDayView) findViewById(R.id.weather_day_1);
        dayView2 = (WeatherDayView) findViewById(R.id.weather_day_2);
        dayView3 = (WeatherDayView) findViewById(R.id.weather_day_3);
        dayView4 = (WeatherDayView) findViewById(R.id.weather_day_4);

        moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingPopup(moreButton);
            }
        });

        // When no unit is saved, Fahrenheit is chosen only for country "us" with language "en";
        // every other locale, including a US locale in another language, gets Celsius. This choice
        // is not saved until the user confirms it in the dialog.
        Boolean savedCorF = WeatherManager.getTempSetting(getContext());
        if (savedCorF == null) {
            LocaleUtils.init(cxt);
            Locale locale = LocaleUtils.get().getCurrentLocale();
            String country = LocaleUtils.getCountry2Ways(cxt, locale);
            String lan = locale.getLanguage();

            if ("us".equals(country.toLowerCase())) {
                if ("en".equals(lan.toLowerCase())) {
                    celsius = false;
                } else {
                    celsius = true;
                }
            } else {
                celsius = true;
            }

        } else {
            celsius = savedCorF;
        }
        // Applied before any data arrives so the unit label is right from the start; day views
        // that hold no data ignore it.
        updateTempUnit(celsius);
    }
    /**
     * Redraws the unit label and all four day views, and redraws the main temperature once an hour
     * has been filled.
     */
    private void updateTempUnit(Boolean showInCelsius) {
        unitText.setText(showInCelsius ? "C" : "F");
        dayView1.setCorF(showInCelsius);
        dayView2.setCorF(showInCelsius);
        dayView3.setCorF(showInCelsius);
        dayView4.setCorF(showInCelsius);
        if (hourWeather != null) {
            if (showInCelsius) {
                tempText.setText(String.valueOf(hourWeather.tempCelsius));
            } else {
                tempText.setText(String.valueOf(hourWeather.tempFahrenheit));
            }
        }
    }
    /**
     * Builds the focusable popup once, 200 by 50 dp with a transparent background and outside
     * touches enabled so a tap outside dismisses it. It is shown 48 dp above the button's bottom
     * edge. A tap while it is already showing does nothing.
     */
    private void showSettingPopup(View v) {
        if (popupWindow == null) {
            Context cxt = getContext();
            LayoutInflater inflater = LayoutInflater.from(cxt);
            View contentView = inflater.inflate(R.layout.layout_weather_setting, null);
            contentView.findViewById(R.id.tv_item_temp).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is dismissed before the dialog opens, so the two never show
                    // together.
                    popupWindow.dismiss();
                    showTempDialog();
                }
            });
            popupWindow = new PopupWindow(contentView, DisplayUtils.dp2Px(200), DisplayUtils.dp2Px(50), true);
            popupWindow.setTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            popupWindow.setBackgroundDrawable(cxt.getResources().getDrawable(android.R.color.transparent));
            popupWindow.setOutsideTouchable(true);
            popupOffsetX = 0;
            popupOffsetY = -DisplayUtils.dp2Px(48);
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(v, popupOffsetX, popupOffsetY);
        }
    }

    /**
     * The dialog is created once. Each time it is shown it is primed with the current unit, and
     * confirming stores the choice through WeatherManager and redraws the temperatures.
     */
    private void showTempDialog() {
        if (tempDialog == null) {
            tempDialog = new TemperatureDialog(getContext(), new TemperatureDialog.TempConfirmListener() {
                @Override
                public void onTempConfirm(boolean inCelsius) {
                    celsius = inCelsius;

                    WeatherManager.setTempSetting(getContext(), celsius);
                    updateTempUnit(celsius);
                }
            });
        }
        if (!tempDialog.isShowing()) {
            tempDialog.setData(celsius);
            tempDialog.show();
        }
    }

    /**
     * Treats the list as ordered by time: it is valid when the current time falls between one hour
     * before the first entry and one hour after the last. For example, entries at 10:00 and 13:00
     * accept 09:00 through 14:00, and a single entry at 10:00 accepts 09:00 to 11:00. A null or
     * empty list gives false, and an unparsable time counts as 0.
     */
    public static boolean isHourWeatherValid(List<HourWeather> hourWeathers) {
        boolean ret = false;
        if (hourWeathers != null) {
            int size = hourWeathers.size();
            if (size != 0) {
                long current = System.currentTimeMillis();
                long weatherTime = hourWeathers.get(0).getMillionDateTime();
                if (size > 1) {
                    long weatherTime2 = hourWeathers.get(size - 1).getMillionDateTime();
                    ret = ((current >= (weatherTime - (3600 * 1000)))
                            && (current <= (weatherTime2 + (3600 * 1000))));
                } else {
                    ret = ((current >= (weatherTime - (3600 * 1000)))
                            && (current <= (weatherTime + (3600 * 1000))));
                }
            }
        }
        return ret;
    }

    /**
     * Needs at least four entries. The lower bound is midnight at the start of the first entry's
     * day. The upper bound is 23:59:59 on the day of the entry at index size minus four. With six
     * entries the bounds come from entries 0 and 2; with exactly four, both come from entry 0, so
     * only that day passes.
     */
    public static boolean isDayWeatherValid(List<DayWeather> dayWeathers) {
        boolean ret = false;
        if (dayWeathers != null) {
            int size = dayWeathers.size();
            if (size < 0 || size >= 4) {
                long current = System.currentTimeMillis();
                long weatherTime = dayWeathers.get(0).getMillionDateTime();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(weatherTime);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                long minDate = cal.getTimeInMillis();

                int index = size - 4;
                DayWeather dayWeather = dayWeathers.get(index);
                weatherTime = dayWeather.getMillionDateTime();
                cal.setTimeInMillis(weatherTime);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                long maxDate = cal.getTimeInMillis();

                ret = (current >= minDate && current <= maxDate);
            }
        }
        return ret;
    }

    public void fillView(List<HourWeather> hourWeathers,
                         List<DayWeather> dayWeathers, Address address) {
        // Both lists must cover the current time and an address must be present, otherwise the
        // whole card is hidden.
        if (isDayWeatherValid(dayWeathers) && isHourWeatherValid(hourWeathers) && address != null) {
            setVisibility(View.VISIBLE);
            cityText.setText(address.city);
            // If either parser result is null the card is hidden, even though the city text has
            // already been set.
            hourWeather = WeatherDataParser.getHourWeather(hourWeathers);
            this.dayWeathers = WeatherDataParser.getFourDayWeathers(dayWeathers);

            if (hourWeather != null && this.dayWeathers != null) {
                updateHourView(hourWeather);
                updateDayViews(this.dayWeathers);
            } else {
                setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Shows the temperature in the current unit. The icon comes from the third colon-separated
     * part of the icon code, as in WeatherDayView.
     */
    private void updateHourView(HourWeather hourWeather) {
        if (celsius) {
            tempText.setText(String.valueOf(hourWeather.tempCelsius));
        } else {
            tempText.setText(String.valueOf(hourWeather.tempFahrenheit));
        }
        String[] codeSplit = hourWeather.iconCode.split(":");
        showWhetherImage(codeSplit[2], weatherImage);
    }

    /**
     * Expects at least four days; each day view gets its entry and the current unit.
     */
    private void updateDayViews(List<DayWeather> dayWeathers) {
        dayView1.fillView(dayWeathers.get(0), celsius);
        dayView2.fillView(dayWeathers.get(1), celsius);
        dayView3.fillView(dayWeathers.get(2), celsius);
        dayView4.fillView(dayWeathers.get(3), celsius);
    }

    /**
     * Maps an icon code to a drawable. Several codes share the weather_br or weather_bk image, and
     * any unlisted code shows weather_cl, the same as "CL". A null code throws, because Java's
     * switch on a String does not accept null.
     */
    public static void showWhetherImage(String code, ImageView imageView) {
        switch (code) {
            case "A":
                imageView.setImageResource(R.drawable.weather_a);
                break;

            case "BD":
                imageView.setImageResource(R.drawable.weather_bd);
                break;

            case "BN":
                imageView.setImageResource(R.drawable.weather_bn);
                break;

            case "BR":
                imageView.setImageResource(R.drawable.weather_br);
                break;

            case "BS":
                imageView.setImageResource(R.drawable.weather_bs);
                break;

            case "BY":
                imageView.setImageResource(R.drawable.weather_by);
                break;

            case "F":
                imageView.setImageResource(R.drawable.weather_br);
                break;

            case "FR":
                imageView.setImageResource(R.drawable.weather_fr);
                break;

            case "H":
                imageView.setImageResource(R.drawable.weather_h);
                break;

            case "IC":
                imageView.setImageResource(R.drawable.weather_ic);
                break;

            case "IF":
                imageView.setImageResource(R.drawable.weather_if);
                break;

            case "IP":
                imageView.setImageResource(R.drawable.weather_ip);
                break;

            case "K":
                imageView.setImageResource(R.drawable.weather_k);
                break;

            case "L":
                imageView.setImageResource(R.drawable.weather_l);
                break;

            case "R":
                imageView.setImageResource(R.drawable.weather_r);
                break;

            case "RW":
                imageView.setImageResource(R.drawable.weather_rw);
                break;

            case "RS":
                imageView.setImageResource(R.drawable.weather_rs);
                break;

            case "SI":
                imageView.setImageResource(R.drawable.weather_si);
                break;

            case "WM":
                imageView.setImageResource(R.drawable.weather_wm);
                break;

            case "S":
                imageView.setImageResource(R.drawable.weather_s);
                break;

            case "SW":
                imageView.setImageResource(R.drawable.weather_sw);
                break;

            case "T":
                imageView.setImageResource(R.drawable.weather_thunder);
                break;

            case "UP":
                imageView.setImageResource(R.drawable.weather_up);
                break;

            case "VA":
                imageView.setImageResource(R.drawable.weather_va);
                break;

            case "WP":
                imageView.setImageResource(R.drawable.weather_wp);
                break;

            case "ZF":
                imageView.setImageResource(R.drawable.weather_br);
                break;

            case "ZL":
                imageView.setImageResource(R.drawable.weather_br);
                break;

            case "ZR":
                imageView.setImageResource(R.drawable.weather_br);
                break;

            case "ZY":
                imageView.setImageResource(R.drawable.weather_br);
                break;
            case "CL":
                imageView.setImageResource(R.drawable.weather_cl);
                break;
            case "FW":
                imageView.setImageResource(R.drawable.weather_fw);
                break;
            case "SC":
                imageView.setImageResource(R.drawable.weather_sc);
                break;
            case "BK":
                imageView.setImageResource(R.drawable.weather_bk);
                break;
            case "OV":
                imageView.setImageResource(R.drawable.weather_bk);
                break;
            default:
                imageView.setImageResource(R.drawable.weather_cl);
        }
    }

}
