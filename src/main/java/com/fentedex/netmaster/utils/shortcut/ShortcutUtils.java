/*
 * Builds and sends launcher broadcasts that add a home-screen shortcut, and checks for an existing
 * one by querying the launcher's favorites content provider. installShortcut wraps a target
 * intent, from getShortCutIntent or the caller, into the INSTALL_SHORTCUT broadcast made by
 * getResultIntent; isShortCutExist finds the provider URI through getFavoritesUri and
 * LauncherSettings.
 */
package com.fentedex.netmaster.utils.shortcut;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ShortcutUtils {

    /**
     * Thrown by isShortCutExist when the query cannot be made, so callers can tell an unknown
     * result from a definite false.
     */
    public static class ShortcutException extends Exception {
        ShortcutException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static boolean isShortCutExist(Context context, String title, Intent intent) throws ShortcutException {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Matches rows whose title and serialized intent both equal the arguments, so
            // intent.toUri(0) has to produce the same string the launcher stored.
            cursor = cr.query(getFavoritesUri(context), new String[]{"title", "intent"}, "title=?  and intent=?", new String[]{title, intent.toUri(0)}, null);
            boolean exist = cursor != null && cursor.getCount() > 0;
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
            return exist;
        } catch (Exception e) {
            throw new ShortcutException("Can not judge");
        }

    }

    private static Uri getFavoritesUri(Context context) {
        StringBuilder uriStr = new StringBuilder();
        String authority = LauncherSettings.getAuthorityFromPermissionDefault(context);
        // When the default lookup yields nothing, a second lookup uses the current launcher's
        // READ_SETTINGS permission name, e.g. package x.y gives x.y.permission.READ_SETTINGS.
        if (authority == null || authority.trim().equals("")) {
            String currentLauncherPackageName = LauncherSettings.getCurrentLauncherPackageName(context);

            authority = LauncherSettings.getAuthorityFromPermission(context, currentLauncherPackageName + ".permission.READ_SETTINGS");
        }
        uriStr.append("content://");
        if (TextUtils.isEmpty(authority)) {
            return Uri.parse(uriStr.toString());
        } else {
            uriStr.append(authority);
            uriStr.append("/favorites?notify=true");
            return Uri.parse(uriStr.toString());
        }
    }


    public static Intent getShortCutIntent(Context context,String className) {
        Intent shortIntent = new Intent(Intent.ACTION_MAIN);
        shortIntent.setClassName(context, className);
        shortIntent.setAction(Intent.ACTION_MAIN);
        // setFlags replaces any flags set before rather than adding to them.
        shortIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return shortIntent;
    }


    public static  Intent getResultIntent(Context context,Intent intent,int iconresid,String appName) {
        Intent addShortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT"
        );
        // The icon is given by resource id within the context's package, not as a bitmap.
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,  Intent.ShortcutIconResource.fromContext(context, iconresid));
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        addShortcutIntent.putExtra("duplicate", false);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        addShortcutIntent.setAction(
                "com.android.launcher.action.INSTALL_SHORTCUT"
        );
        return addShortcutIntent;
    }

    public static  void  installShortcut(Context context,String className,int iconresid,String appName){
        context.sendBroadcast(getResultIntent(context, getShortCutIntent(context,className), iconresid, appName));
    }


    public static  void  installShortcut(Context context,Intent intent,int iconresid,String appName){
        context.sendBroadcast(getResultIntent(context, intent, iconresid, appName));
    }

}
