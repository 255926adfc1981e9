/*
 * Checks for a particular ROM, the permission to draw over other apps, and how to open that app's
 * permission screen. Each check falls back in a fixed order: the public API where it exists, then
 * reflection on hidden APIs, then a fixed default. Every failure is swallowed, so callers always
 * get a result and never an exception.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomUtils {

    // AppOpsManager.OP_SYSTEM_ALERT_WINDOW, which is hidden
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * MIUI sets the system property ro.miui.ui.version.name (e.g. "V8").
     */
    public static boolean isMiui() {
        // SystemProperties is hidden from the SDK, so it is reached by reflection. A missing class
        // or method, or a failed call, all give false.
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.miui.ui.version.name");
            // Both a null value and an empty value count as "not this ROM".
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether this app may show windows over other apps. MIUI keeps this switch off by default.
     */
    public static boolean isMiuiPopupAllowed(Activity activity) {
        // From API 23 the public overlay check is used, and the reflection below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(activity);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager manager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                // On API 19 to 22, checkOp(int, int, String) is hidden and is found at runtime.
                // Any mode other than MODE_ALLOWED, such as MODE_IGNORED, gives false.
                Method method = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                int mode = (Integer) method.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), activity.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Below API 19, or when the reflective call throws, the permission is assumed to be
        // granted.
        return true;
    }

    /**
     * Opens MIUI's permission editor for this app, or the system app details page when that
     * screen is not there.
     */
    public static void openAppPremissionActivity(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        // The ROM editor intent is checked before it is started, so devices without that screen
        // get the standard app-details page instead. startActivity is still wrapped, because
        // starting the activity can fail anyway.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
