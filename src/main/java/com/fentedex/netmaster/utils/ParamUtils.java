/*
 * Builds JSON request parameters describing the app and device, and posts notification statistics.
 * postNofityData fills the shared fields through makeBasicParam4Json and adds event fields. It
 * then signs the JSON text with an MD5 over that text plus a fixed suffix, and sends data and
 * signature through an AQuery ajax call that reports to the caller's callback. The other methods
 * supply single fields, and makeBasicParamJson builds a second field set that carries an action
 * name.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.fentedex.netmaster.ApplicationEx;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ParamUtils {
    public static void postNofityData(Context mContext, int action_type, String notification_type, AjaxCallback<JSONObject> callback) {

        JSONObject param = new JSONObject();
        try {
            // Nothing is sent when the basic fields can't be built; any exception while building
            // or sending is passed to the no-op logger and the callback is never invoked.
            if (makeBasicParam4Json(mContext, param)) {

                TimeZone tz = Calendar.getInstance().getTimeZone();

                param.put("action", "notification_static");
                param.put("action_type", action_type);
                param.put("notification_type", notification_type);
                param.put("client", 9);

                param.put("timezone", tz.getID());
                String json = param.toString();
                // The signature covers the exact JSON text sent as "data", so the receiver can
                // recompute it from the same string.
                String magic = json + "_" + "EXAMPLECO" + "_ENCRYPT";
                String hash = NumberFormatUtils.MD5Encode(magic);

                AQuery request = new AQuery(mContext);
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", param.toString());
                params.put("v", hash);
                request.ajax("http://notification.example/view/portal/api.php", params, JSONObject.class, callback);


            }
        } catch (Exception e) {
            LogUtils.e("exampletools", "postNofityData exception: " + e.getMessage());
        }
    }


    /**
     * Returns 0 when the package info can't be read.
     */
    public static int pkgVersion(Context mContext) {
        int versionNumber = 0;
        try {

            versionNumber = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionNumber;
    }

    /**
     * Looks for the distribution channel first in the global preferences and then in the manifest
     * meta-data. It falls back to "googleplay" when neither gives a usable value.
     */
    public static String getChannel(Context context) {
        String channel = "";

        SharedPreferences mGlobalPref = null;
        // An Activity's application is cast to ApplicationEx to use its shared global preferences.
        if (context instanceof Activity)
            mGlobalPref = ((ApplicationEx) ((Activity) context).getApplication())
                    .getGlobalSettingPreference();
        else
            mGlobalPref = context.getSharedPreferences("com.powerwifi_pref",
                    Context.MODE_PRIVATE);
        // Any Context that is not an Activity, such as a Service, reads the named preferences
        // file directly.
        channel = mGlobalPref.getString("channel", "");
        if ("".equals(channel)) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                // If the manifest has no meta-data, metaData is null and the exception is caught,
                // leaving channel empty so it becomes "googleplay" below.
                channel = ai.metaData.getString("channel");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (channel != null && !channel.equals("")) {
            // A literal "null" string is treated the same as a missing channel.
            if ("null".equals(channel))
                channel = "googleplay";
        } else {
            channel = "googleplay";
        }


        return channel;
    }

    /**
     * Fills the common identifying fields for postNofityData. It returns false if any put throws,
     * and fields added before the failure stay in the object.
     */
    public static boolean makeBasicParam4Json(Context mContext, JSONObject object) {
        boolean result = false;

        try {
            object.put("android_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

            object.put("ch", getChannel(mContext));
            object.put("pkg_name", mContext.getPackageName());
            object.put("ver", pkgVersion(mContext));
            object.put("os_ver", CategoryUtils.getOSVersion());
            object.put("api_level", android.os.Build.VERSION.SDK_INT);
            object.put("cid", 9);

            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    /**
     * Combines manufacturer and model without repeating the brand. For example, manufacturer
     * "Samsung" with model "Samsung SM-G900" gives "SAMSUNG SM-G900", and model "SamsungX" gives
     * "SAMSUNG X".
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;

        // An empty manufacturer falls back to the brand, and then to "UNKNOWN".
        if (manufacturer != null && manufacturer.isEmpty()) {
            manufacturer = Build.BRAND;

            if (manufacturer != null && manufacturer.isEmpty())
                manufacturer = "UNKNOWN";
        }

        // The comparison ignores case; one separator character of space, underscore or hyphen
        // after the manufacturer is dropped along with it.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase() + " ")
                || model.toLowerCase().startsWith(
                manufacturer.toLowerCase() + "_")
                || model.toLowerCase().startsWith(
                manufacturer.toLowerCase() + "-"))
            model = model.substring(manufacturer.length() + 1);
        else if (model.toLowerCase().startsWith(
                manufacturer.toLowerCase())) {
            model = model.substring(manufacturer.length());
        }
        return manufacturer.toUpperCase() + " " + model;
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public static String getCurrentTimeZone() {
        TimeZone tz = getTimeZone();
        // Gives the standard-time short name, so a zone that observes daylight saving reports the
        // same name all year.
        return tz.getDisplayName(false, TimeZone.SHORT);
    }


    /**
     * Uses "get_config" as the default action.
     */
    public static boolean makeBasicParamJson(Context context, JSONObject param) {
        return makeBasicParamJson(context, "get_config", param);
    }

    /**
     * Unlike makeBasicParam4Json, this field set uses "aid" for the device ID, a short time zone
     * name and a model_code field, and it omits channel and API level.
     */
    public static boolean makeBasicParamJson(Context context, String action, JSONObject param) {
        boolean result = false;

        try {
            param.put("action", action);
            param.put("aid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            param.put("timezone", getCurrentTimeZone());
            param.put("pkg_name", context.getPackageName());
            param.put("cid",  9);
            param.put("os_ver", CategoryUtils.getOSVersion());
            param.put("ver", pkgVersion(context));
            param.put("model_code", getDeviceModel());
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


}
