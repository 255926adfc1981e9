/*
 * Builds a lock-screen row with a weather icon and a temperature label. init adds the default icon
 * and the label, then settles the celsius flag from the stored setting. When no setting comes
 * back, it derives the unit from the current locale. Finally the label is filled with a fixed 23°C
 * reading formatted with the app locale.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.weather.WeatherManager;

import java.util.Locale;

public class ScreenLockWeatherView extends LinearLayout {
    ImageView iconView;
    TextView tempView;
    Boolean celsius = true;

    public ScreenLockWeatherView(Context context) {
        super(context);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setGravity(Gravity.CENTER);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.weather_a);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Resources resources = context.getResources();
        int padding = resources.getDimensionPixelOffset(R.dimen.dp4);
        iconView.setPadding(0, padding, 0, 0);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(resources.getDimensionPixelOffset(R.dimen.dp48), LayoutParams.MATCH_PARENT);
        // Negative side margins equal to the top padding pull the icon and the label closer
        // together.
        iconLp.leftMargin = iconLp.rightMargin = -padding;
        addView(iconView, iconLp);
        tempView = new CustomTextView(context);
        // The cutoff here is 300 dpi: below it the label uses 12 dip, otherwise 14.
        boolean isSmallScreen = context.getResources().getDisplayMetrics().densityDpi < 300;
        tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isSmallScreen ? 12 : 14);
        tempView.setTextColor(Color.WHITE);
        tempView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); //sans-serif-light
        addView(tempView);
        celsius = WeatherManager.getTempSetting(getContext());
        // A null result means no stored setting came back, so the unit is derived from the locale
        // instead.
        if (celsius == null) {
            LocaleUtils.init(context);
            Locale currentLocale = LocaleUtils.get().getCurrentLocale();
            // The result is Fahrenheit only when the country is us and the language is en: en_US
            // gives false, while en_GB or es_US give true.
            celsius = !"us".equals(LocaleUtils.getCountry2Ways(context, currentLocale).toLowerCase())
                    || !"en".equals(currentLocale.getLanguage().toLowerCase());
        }
        Locale locale = LocaleUtils.getLocale(getContext());
        // Html.fromHtml turns the formatted string into displayable text; the number is formatted
        // with the app locale.
        tempView.setText(Html.fromHtml(String.format(locale, "%d°C", 23)));

    }
}
