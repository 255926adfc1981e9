/*
 * Holds the in-app language as a singleton, created by init with the application context and the
 * system locale read at that time. The choice is kept in the "locale_settings" preferences.
 * getCurrentLocale maps the stored code to a Locale, and refreshLanguage pushes that Locale into
 * the default locale and the application resources. Call init before get, and call refreshLanguage
 * after saveLanguage, since saving alone changes nothing on screen. The static helpers read a
 * locale from any context and a country from the SIM card.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

/**
 * In-app language. The chosen language is a short code such as "de", or "auto" to follow the
 * system language; refreshLanguage applies it to the application's resources.
 */
public class LocaleUtils {
    private static final String PREFS_NAME = "locale_settings";
    private static final String KEY_LANGUAGE = "language";
    private static final String LANGUAGE_AUTO = "auto";

    private static LocaleUtils instance;

    private Context context;
    /**
     * Read from Resources.getSystem, so refreshLanguage, which changes only the app's resources,
     * does not overwrite it.
     */
    private Locale systemLocale;

    private LocaleUtils(Context context) {
        // The application context is kept so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.systemLocale = Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Creates the instance on the first call; later calls keep it.
     */
    public static synchronized void init(Context context) {
        // init is synchronized, so two early callers cannot create two instances; get is not
        // synchronized.
        if (instance == null) {
            instance = new LocaleUtils(context);
        }
    }

    /**
     * Null until init has been called.
     */
    public static LocaleUtils get() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved language code, "auto" when none was chosen.
     */
    public String getLanguage() {
        return getPreferences().getString(KEY_LANGUAGE, LANGUAGE_AUTO);
    }

    public void saveLanguage(String language) {
        // commit writes synchronously, so getLanguage sees the new value as soon as this returns.
        getPreferences().edit().putString(KEY_LANGUAGE, language).commit();
    }

    /**
     * The locale of the saved language, or the system locale for "auto".
     */
    public Locale getCurrentLocale() {
        String language = getLanguage();
        // An empty stored code is treated like "auto".
        if (TextUtils.isEmpty(language) || LANGUAGE_AUTO.equals(language)) {
            return systemLocale;
        }
        // Only a language is set, with no country, e.g. "pt" gives Portuguese with no region.
        return new Locale(language);
    }

    /**
     * Applies the current locale to the application's resources and as the default locale.
     */
    public void refreshLanguage() {
        Locale locale = getCurrentLocale();
        // Setting the default locale also changes the Locale.getDefault formatting used by
        // NumberFormatUtils.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.locale = locale;
        // Sets the layout direction from the locale, so a right-to-left language mirrors the
        // layout.
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * Called when the system language changes: takes the new system locale and applies it again
     * if the app follows the system ("auto").
     */
    public void reloadDefaultLocale() {
        systemLocale = Resources.getSystem().getConfiguration().locale;
        refreshLanguage();
    }

    /**
     * The locale the context's resources are using now.
     */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Country code from the SIM card, or from the locale when there is no SIM country, e.g. "us".
     */
    public static String getCountry2Ways(Context context, Locale locale) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An exception from the telephony service is caught and logged, and the locale's
            // country is used instead.
            String country = tm.getSimCountryIso();
            if (!TextUtils.isEmpty(country)) {
                return country;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This can be empty for a language-only locale such as the one getCurrentLocale builds
        // from a saved code.
        return locale.getCountry();
    }

    /**
     * English name of the language in use, e.g. "German".
     */
    public static String getLanguageName(Context context) {
        return getLocale(context).getDisplayLanguage(Locale.ENGLISH);
    }

    /**
     * True for right-to-left languages such as Arabic.
     */
    public static boolean isLayoutReverse(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(getLocale(context)) == View.LAYOUT_DIRECTION_RTL;
    }
}
