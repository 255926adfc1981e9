/*
 * Asks the package manager two separate questions: which app is the default home screen, and which
 * installed content provider is guarded by a given permission, with a default permission used by
 * launchers. Both return null when nothing matches, and the helpers share no state.
 */
package com.fentedex.netmaster.utils.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

public class LauncherSettings {

    /**
     * Null when no home app is set as default (the chooser itself resolves as "android").
     */
    public static String getCurrentLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // With flags 0 this returns the default home activity, or the system chooser when several
        // home apps exist and none is the default.
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res == null || res.activityInfo == null) {
            return null;
        }
        if (res.activityInfo.packageName.equals("android")) {
            return null;
        }
        return res.activityInfo.packageName;
    }

    public static String getAuthorityFromPermissionDefault(Context context) {
        // Uses the stock launcher read-settings permission as the one to search for.
        return getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
    }

    /**
     * Authority of the first installed content provider guarded by permission, or null.
     */
    public static String getAuthorityFromPermission(Context context, String permission) {
        if (permission == null) {
            return null;
        }
        // GET_PROVIDERS fills in each package's providers array; the whole installed list is
        // scanned, so its order decides which provider wins when several match.
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs == null) {
            return null;
        }
        for (PackageInfo pack : packs) {
            ProviderInfo[] providers = pack.providers;
            if (providers == null) {
                continue;
            }
            for (ProviderInfo provider : providers) {
                // A match on either the read or the write permission counts, and the first match
                // found is returned.
                if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                    return provider.authority;
                }
            }
        }
        return null;
    }
}
