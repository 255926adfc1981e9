/*
 * Maps a placement name to the ad ids and timing values that a loader will use, and writes them
 * straight into the loader's public fields. The native overload fills an AdSlotBase. The second
 * overload fills an InterstitialAdLoader with only an AdMob unit id and a Facebook placement id.
 * Nothing is returned, so setAdId must run before the loader is used: InterstitialAdsManager calls
 * it with "RESULT_INTERSTITIAL" right after it builds its loader and before initAd. Switch
 * matching is exact and case-sensitive, so "result" falls to the default branch.
 */
package com.fentedex.netmaster.ads;

public class AdIdConfig {
    /**
     * Sets placementName first, then overwrites the fields that the matched case assigns, and only
     * those. LOCK_SCREEN and DAILY_REPORT_DETAIL are the only cases that write maxRetryCount and
     * adType, so a loader reused for HOME after LOCK_SCREEN keeps the LOCK_SCREEN values in those
     * two fields. A null placement throws NullPointerException at the switch, after placementName
     * has already been set to null.
     */
    public static void setAdId(AdSlotBase loader, String placement) {
        loader.placementName = placement;
        switch (placement) {
            case "RESULT":
                // The _NEW Facebook placement is chosen only when the new-user check and this
                // slot's own switch both return true; if either is false, the regular id is kept.
                // RESULT, HOME and SPLASH are the only cases with this choice, and each uses its
                // own switch getter.
                if (AdSwitches.isMeetAdsNewUser() && AdSwitches.getSaveResultNewAdsSwitch()) {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_RESULT_NEW";
                } else {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_RESULT";
                }
                loader.admobUnitId = "YOUR_ADMOB_ID_RESULT";
                loader.priorityListName = "YOUR_ADMOB_ID_RESULT_2";
                // RESULT pairs a 120000 timeout with a 60000 reload interval, the same pair that
                // most of the cases below use.
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "HOME":
                if (AdSwitches.isMeetAdsNewUser() && AdSwitches.getHomePageNewAdsSwitch()) {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_HOME_NEW";
                } else {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_HOME";
                }
                loader.admobUnitId = "YOUR_ADMOB_ID_HOME";
                loader.priorityListName = "YOUR_ADMOB_ID_HOME_2";
                // HOME and HOME_BOTTOM are the only cases with a 60000 timeout, half the 120000
                // used elsewhere.
                loader.timeoutMillis = 60000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "SPLASH":
                if (AdSwitches.isMeetAdsNewUser() && AdSwitches.getSplashNewAdsSwitch()) {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_SPLASH_NEW";
                } else {
                    loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_SPLASH";
                }
                // SPLASH and LOCK_SCREEN use a reload interval of 600000, ten times the 60000 that
                // the other cases use.
                loader.reloadIntervalMillis = 600000;
                loader.admobUnitId = "YOUR_ADMOB_ID_SPLASH";
                loader.priorityListName = "YOUR_ADMOB_ID_SPLASH_2";
                loader.timeoutMillis = 120000;
                break;
            case "COLORFUL_EGG":
                loader.admobUnitId = "YOUR_ADMOB_ID_COLORFUL_EGG";
                // Here priorityListName is the same string as admobUnitId. LOCK_SCREEN, NEWS,
                // FUNCTION_IN, FUNCTION_OUT, SCREEN_IN, WIFI_CONNECTED, WIFI_SAFE, HOME_BOTTOM and
                // RESULT_CARD do the same, while the other cases append _2.
                loader.priorityListName = "YOUR_ADMOB_ID_COLORFUL_EGG";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_COLORFUL_EGG";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "REAL_SPEED":
                loader.admobUnitId = "YOUR_ADMOB_ID_REAL_SPEED";
                loader.priorityListName = "YOUR_ADMOB_ID_REAL_SPEED_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_REAL_SPEED";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "DATA_USAGE":
                loader.admobUnitId = "YOUR_ADMOB_ID_DATA_USAGE";
                loader.priorityListName = "YOUR_ADMOB_ID_DATA_USAGE_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_DATA_USAGE";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "SPOOF_NET":
                loader.admobUnitId = "YOUR_ADMOB_ID_SPOOF_NET";
                loader.priorityListName = "YOUR_ADMOB_ID_SPOOF_NET_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_SPOOF_NET";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "HOTSPOT":
                // HOTSPOT reuses the SPLASH AdMob unit and priority-list names but keeps its own
                // Facebook placement id and the 60000 reload interval.
                loader.admobUnitId = "YOUR_ADMOB_ID_SPLASH";
                loader.priorityListName = "YOUR_ADMOB_ID_SPLASH_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_HOTSPOT";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "DAILY_REPORT_DETAIL":
                loader.admobUnitId = "YOUR_ADMOB_ID_DAILY_REPORT_DETAIL";
                loader.priorityListName = "YOUR_ADMOB_ID_DAILY_REPORT_DETAIL_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_DAILY_REPORT_DETAIL";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                // Only this case and LOCK_SCREEN set maxRetryCount and adType; fbPlacementId is
                // also set by SCREEN_IN and WIFI_SAFE. These four names are the ones whose
                // fallback order in AdPriorityProvider includes adx.
                loader.maxRetryCount = 600000;
                loader.adType = "YOUR_MOPUB_AD_UNIT_ID_DAILY_REPORT_DETAIL";
                loader.fbPlacementId = "YOUR_ADX_ID_DAILY_REPORT_DETAIL";
                break;
            case "LOCK_SCREEN":
                loader.admobUnitId = "YOUR_ADMOB_ID_LOCK_SCREEN";
                loader.priorityListName = "YOUR_ADMOB_ID_LOCK_SCREEN";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_LOCK_SCREEN";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 600000;
                loader.maxRetryCount = 600000;
                loader.adType = "YOUR_MOPUB_AD_UNIT_ID_LOCK_SCREEN";
                loader.fbPlacementId = "YOUR_ADX_ID_LOCK_SCREEN";
                break;
            case "DAILY_REPORT":
                loader.admobUnitId = "YOUR_ADMOB_ID_DAILY_REPORT";
                loader.priorityListName = "YOUR_ADMOB_ID_DAILY_REPORT_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_DAILY_REPORT";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "WIFI_CONNECT":
                loader.admobUnitId = "YOUR_ADMOB_ID_WIFI_CONNECT";
                loader.priorityListName = "YOUR_ADMOB_ID_WIFI_CONNECT_2";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_WIFI_CONNECT";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "NEWS":
                loader.admobUnitId = "YOUR_ADMOB_ID_NEWS";
                loader.priorityListName = "YOUR_ADMOB_ID_NEWS";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_NEWS";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "FUNCTION_IN":
                loader.admobUnitId = "YOUR_ADMOB_ID_FUNCTION_IN";
                loader.priorityListName = "YOUR_ADMOB_ID_FUNCTION_IN";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_FUNCTION_IN";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "FUNCTION_OUT":
                loader.admobUnitId = "YOUR_ADMOB_ID_FUNCTION_OUT";
                loader.priorityListName = "YOUR_ADMOB_ID_FUNCTION_OUT";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_FUNCTION_OUT";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "SCREEN_IN":
                loader.admobUnitId = "YOUR_ADMOB_ID_SCREEN_IN";
                loader.priorityListName = "YOUR_ADMOB_ID_SCREEN_IN";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_SCREEN_IN";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                loader.fbPlacementId = "YOUR_ADX_ID_SCREEN_IN";
                break;
            case "WIFI_CONNECTED":
                loader.admobUnitId = "YOUR_ADMOB_ID_WIFI_CONNECTED";
                loader.priorityListName = "YOUR_ADMOB_ID_WIFI_CONNECTED";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_WIFI_CONNECTED";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "WIFI_SAFE":
                loader.admobUnitId = "YOUR_ADMOB_ID_WIFI_SAFE";
                loader.priorityListName = "YOUR_ADMOB_ID_WIFI_SAFE";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_WIFI_SAFE";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                loader.fbPlacementId = "YOUR_ADX_ID_WIFI_SAFE";
                break;
            case "HOME_BOTTOM":
                loader.admobUnitId = "YOUR_ADMOB_ID_HOME_BOTTOM";
                loader.priorityListName = "YOUR_ADMOB_ID_HOME_BOTTOM";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_HOME_BOTTOM";
                loader.timeoutMillis = 60000;
                loader.reloadIntervalMillis = 60000;
                break;
            case "RESULT_CARD":
                loader.admobUnitId = "YOUR_ADMOB_ID_RESULT_CARD";
                loader.priorityListName = "YOUR_ADMOB_ID_RESULT_CARD";
                loader.resultFbPlacementId = "YOUR_FB_PLACEMENT_ID_RESULT_CARD";
                loader.timeoutMillis = 120000;
                loader.reloadIntervalMillis = 60000;
                break;
            // An unknown placement only blanks placementName; every other field keeps whatever it
            // held before, so the loader is not reset.
            default:
                loader.placementName = "";
                break;
        }
    }

    /**
     * Same pattern for interstitial loaders, which get just two ids; an unknown name blanks
     * placementName and leaves both ids untouched.
     */
    public static void setAdId(InterstitialAdLoader loader, String placement) {//插屏
        loader.placementName = placement;
        switch (placement){
            case "HOME_BOTTOM_INTERSTITIAL":
                loader.admobUnitId = "YOUR_ADMOB_ID_HOME_BOTTOM_INTERSTITIAL";
                loader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_HOME_BOTTOM_INTERSTITIAL";
                break;
            case "RESULT_INTERSTITIAL":
                loader.admobUnitId = "YOUR_ADMOB_ID_RESULT_INTERSTITIAL";
                loader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_RESULT_INTERSTITIAL";
                break;
            default:
                loader.placementName = "";
                break;
        }
    }
}
