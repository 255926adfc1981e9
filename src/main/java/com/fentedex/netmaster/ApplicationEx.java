/*
 * Application object that sets up app-wide services on start and holds state that screens hand to
 * each other. onCreate stores the static instance first, so getInstance returns null until it has
 * run. It then records the first install time, opens the battery database and the image loader,
 * and starts the optional analytics SDKs. It also answers speed-test server lookups from stored
 * settings and keeps a keyguard handoff: setLockIntent parks an intent, which the user-present
 * receiver starts once and then clears.
 */
package com.fentedex.netmaster;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.NewsAdapter;
import com.fentedex.netmaster.ads.InterstitialAdsManager;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.database.BatteryStatDbManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Runs in every process of the app. Each process keeps its own instance, maps and fields; only the
 * stored settings are shared.
 */
public class ApplicationEx extends Application {
    private static ApplicationEx instance;

    /**
     * Ad loaders handed from one screen to the next, keyed by slot such as "result_page".
     */
    public final HashMap<String, NativeAdLoader> adLoaderMap = new HashMap<>();

    /** Period of the service's repeating alarm in ms, 60 s until the service changes it. */
    public int repeatingInterval = 60 * 1000;
    /** Whether the Wi-Fi check alarm runs at the 30 s high-frequency period. */
    public boolean highFrequencyScan = false;
    /** Length in ms of one slot of the 60-slot per-app traffic window. */
    public int dotInterval = 60 * 1000;

    private SharedPreferences globalSettingPreference;
    private InterstitialAdsManager interstitialAdsManager;
    private Intent lockIntent;
    /** Packages just stopped by a boost, keyed by the boost time in seconds. */
    private LongSparseArray<List<String>> savePkgNameList = new LongSparseArray<>();

    /**
     * An intent parked while the keyguard was locked is started once the user unlocks.
     */
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is cleared before starting, so a parked intent runs at most once, even if
            // a later unlock comes.
            Intent pending = lockIntent;
            lockIntent = null;
            if (pending != null) {
                pending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(pending);
                } catch (Exception e) {
                    LogUtils.e("ApplicationEx", "start lock intent failed: " + e.getMessage());
                }
            }
        }
    };

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // getGlobalSettingPreference returns null until this line has run.
        globalSettingPreference = getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);

        SettingManager settingManager = SettingManager.getSettingInstance(this);
        // Written only when nothing is stored, so the time of the first run is kept across later
        // launches.
        if (settingManager.getLong("inStall_time", 0) == 0) {
            settingManager.setLong("inStall_time", System.currentTimeMillis());
        }

        BatteryStatDbManager.init(this);
        NewsAdapter.imageLoaderConfigInit(this);

        // The SDK starts with the manifest's placeholder application id; a failure does not stop the app.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception e) {
        }

        // Flurry starts only when the manifest carries a key.
        String flurryKey = null;
        try {
            // The app's own package is always installed, so this lookup does not normally fail; if
            // it did, flurryKey stays null and Flurry is skipped.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                flurryKey = ai.metaData.getString("FlurryApiKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (!TextUtils.isEmpty(flurryKey)) {
            new FlurryAgent.Builder().withLogEnabled(false).build(this, flurryKey);
        }

        // ACTION_USER_PRESENT is sent after the user unlocks the device, which is when a parked
        // intent can be started.
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public SharedPreferences getGlobalSettingPreference() {
        return globalSettingPreference;
    }

    public SettingManager getSettingManagerInstance(Context context) {
        return SettingManager.getSettingInstance(context);
    }

    /**
     * Parks an intent to start after the keyguard goes away; null drops the parked one.
     */
    public void setLockIntent(Intent intent) {
        lockIntent = intent;
    }

    public InterstitialAdsManager getInterstitialAdsManager() {
        return interstitialAdsManager;
    }

    public void setInterstitialAdsManager(InterstitialAdsManager interstitialAdsManager) {
        this.interstitialAdsManager = interstitialAdsManager;
    }

    /**
     * Download URL of speed-test server index (0 first try, 1 retry) from the list the server
     * stored under "speedtesturl" as "url0,url1". With one stored server the retry uses it again;
     * with none the built-in list is used.
     */
    public String getTestHttpUrl(int index) {
        String url = getSpeedServerEntry("speedtesturl", index);
        // With nothing stored, index 1 takes Constants.speedTestUrls.get(1 % size); the modulo
        // keeps the index inside a built-in list shorter than two.
        return TextUtils.isEmpty(url) ? Constants.speedTestUrls.get(index % Constants.speedTestUrls.size()) : url;
    }

    /**
     * Country of the server getTestHttpUrl gives for index, stored beside the URLs under "country";
     * "" when unknown.
     */
    public String getCountry(int index) {
        return getSpeedServerEntry("country", index);
    }

    private String getSpeedServerEntry(String key, int index) {
        // Example: with "u0,u1" stored, index 1 gives u1; with only "u0" stored, index 1 falls
        // back to u0.
        String[] entries = globalSettingPreference.getString(key, "").split(",");
        if (index < entries.length && !TextUtils.isEmpty(entries[index])) {
            return entries[index];
        }
        return entries.length > 0 ? entries[0] : "";
    }

    /**
     * Domains for the DNS speed check, as stored by the server under "checkdomainurls". Empty
     * until the server has answered.
     */
    public List<String> getListDomain() {
        // Copied into a new list because the set returned by getStringSet must not be modified;
        // its order is the set's own order, not the order the server sent.
        return new ArrayList<>(globalSettingPreference.getStringSet("checkdomainurls", new HashSet<String>()));
    }

    public void addSavePkgNameList(List<String> pkgNames) {
        // Keys are whole seconds, so two boosts within the same second share a key and the later
        // list replaces the earlier one.
        savePkgNameList.put(System.currentTimeMillis() / 1000, pkgNames);
    }

    public LongSparseArray<List<String>> getSavePkgNameList() {
        return savePkgNameList;
    }

    /**
     * Close button size in dp for full-screen ads, from the server setting; 0 when unset.
     */
    public int getAdCloseSize() {
        // Read on every call, so a new server value applies without a restart.
        return SettingManager.getSettingInstance(this).getInt("server_ad_close_size", 0);
    }

    /**
     * Opens the system App info page of a package. From an activity it is started for result
     * with requestCode; from any other context it starts in a new task.
     */
    public static void showInstalledAppDetails(Context context, String packageName, int requestCode) {
        // Uri.fromParts builds a package: URI naming the app, which the settings page uses to
        // choose which app to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // When no activity handles the intent, the failure is only logged and nothing opens.
            LogUtils.e("ApplicationEx", "no app details page for " + packageName);
        }
    }
}
