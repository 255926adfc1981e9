/*
 * Loads and shows one full-screen interstitial for a placement, using Facebook or AdMob as chosen
 * by the placement's priority list. Callers set context, placementName, the ids and a callback,
 * call initAd to fetch the list, and then call loadAd. The network listeners record in loadedType
 * which network loaded, and isAdLoaded and showAd read that value. Events go to an
 * InterstitialCallbacks subclass. Each loadAd tries only the first list entry: a failure is
 * reported to the callback, but no later entry is requested.
 */
package com.fentedex.netmaster.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.List;

public class InterstitialAdLoader {


    public String admobUnitId;
    public String placementName;
    public String fbPlacementId;
    public Context context;

    private InterstitialCallbacks callback;
    /**
     * Set on the first failure of each network in a loadAd round, so that a repeated failure event
     * is reported only once.
     */
    private Boolean admobFailed = false;
    private Boolean fbFailed = false;
    /**
     * Index at which each network was last requested; -1 means never requested. Failure callbacks
     * report only when this equals currentIndex.
     */
    private int fbIndex = -1;
    private int admobIndex = -1;
    private List<String> priorityList;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    /**
     * 0 means nothing is loaded, 1 means a Facebook ad is loaded and 2 means an AdMob ad is
     * loaded. The listeners set it and loadAd resets it.
     */
    private int loadedType = 0;
    private int currentIndex;

    /**
     * Must run before loadAd. If priorityList is still null, loadAtIndex throws inside its own try
     * block, the exception is swallowed and nothing loads.
     */
    public void initAd() {
        priorityList = AdPriorityProvider.initInstance().getPriorityList(context, placementName);
    }

    public void loadAd() {

        // Resetting the type and the flags first means an earlier load no longer counts as loaded,
        // and failures in this round are reported again.
        currentIndex = 0;
        loadedType = 0;

        admobFailed = false;
        fbFailed = false;


        loadAtIndex(currentIndex);

    }

    /**
     * Asks the SDK for its own loaded state, because a Facebook ad is destroyed and set to null
     * once it is dismissed.
     */
    public boolean isAdLoaded() {

        if (loadedType == 1) {
            return fbInterstitial != null && fbInterstitial.isAdLoaded();
        } else if (loadedType == 2) {
            return admobInterstitial.isLoaded();
        } else {
            return false;
        }
    }

    /**
     * Has no effect unless the network recorded in loadedType still holds a loaded ad, so a call
     * made before onFbLoaded or onAdmobLoaded shows nothing.
     */
    public void showAd() {


        if (loadedType == 1) {

            if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {

                fbInterstitial.show();
            }
        } else if (loadedType == 2) {

            if (admobInterstitial != null && admobInterstitial.isLoaded()) {

                admobInterstitial.show();
            }
        }
    }

    private void loadAtIndex(int index) {

        try {

            // An index past the end of the list loads nothing, so an empty list never triggers a
            // request or a callback.
            if (index >= priorityList.size()) {

                return;
            }

            String adMode;

            try {

                adMode = priorityList.get(index);
            } catch (Exception exp) {

                // If the entry cannot be read, AdMob is used.
                adMode = "admob";
            }

            LogUtils.e("Network_Master", placementName + "  selectAd currentIndex = " + index + " adMode = " + adMode);

            if ("facebook".equalsIgnoreCase(adMode)) {

                LogUtils.e("Network_Master", placementName + "  facebook load");
                fbIndex = index;
                loadFacebookAd();
            } else if ("admob".equalsIgnoreCase(adMode)) {

                LogUtils.e("Network_Master", placementName + "  admob load");
                admobIndex = index;
                loadAdmobAd();
            } else {

                // Any other value except "none" falls back to AdMob but leaves admobIndex
                // unchanged. A failure of that request is therefore reported only if an earlier
                // AdMob load recorded the same index.
                if (!"none".equalsIgnoreCase(adMode)) {

                    loadAdmobAd();
                }
            }

        } catch (Exception e) {

        }
    }

    private void loadFacebookAd() {

        // The previous Facebook instance is destroyed before a new one replaces it, and the
        // listener ignores events from any instance that is not the current one.
        if (fbInterstitial != null) {

            fbInterstitial.destroy();
            fbInterstitial = null;
        }

        try {

            // Without a context, no Facebook request is made and no callback fires.
            if (context != null) {

                fbInterstitial = new com.facebook.ads.InterstitialAd(context, fbPlacementId);
                fbInterstitial.setAdListener(new FbInterstitialListener());
                fbInterstitial.loadAd();
            }
        } catch (Exception exp) {

        }
    }

    private void loadAdmobAd() {

        // A new AdMob interstitial is built on every load, and the previous reference is dropped.
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this.context);
        admobInterstitial.setAdUnitId(admobUnitId);

        admobInterstitial.setAdListener(new AdmobInterstitialListener());

        if (!admobInterstitial.isLoading() && !admobInterstitial.isLoaded()) {

            com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();

            try {

                admobInterstitial.loadAd(request);
            } catch (Exception exp) {

                exp.printStackTrace();
            }
        }
    }

    public void setCallback(InterstitialCallbacks callback) {

        this.callback = callback;
    }

    /**
     * The methods are empty by default; callers override only the events they need.
     */
    public static class InterstitialCallbacks {

        public void onAdmobLoaded() {

        }

        public void onAdmobFailed(int errorCode) {

        }

        public void onAdmobOpened() {

        }

        public void onAdmobClicked() {

        }

        public void onAdmobClosed() {

        }

        public void onFbLoaded() {


        }

        public void onFbFailed(int errorCode) {


        }

        public void onFbOpend() {

        }

        public void onFbClicked() {

        }

        public void onFbClosed() {

        }
    }

    class AdmobInterstitialListener extends AdListener {

        @Override
        public void onAdClosed() {

            if (callback != null) {

                callback.onAdmobClosed();
            }

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Reports a failure only for the request at the current index, and only once per
            // loadAd.
            if (currentIndex == admobIndex && !admobFailed) {

                admobFailed = true;

                if (callback != null) {

                    callback.onAdmobFailed(errorCode);
                }
            }
        }

        @Override
        public void onAdLeftApplication() {

            if (callback != null) {

                callback.onAdmobClicked();
            }
        }

        @Override
        public void onAdOpened() {

            if (callback != null) {

                callback.onAdmobOpened();
            }

        }

        @Override
        public void onAdLoaded() {

            // Marks AdMob as the loaded network, so that isAdLoaded and showAd use
            // admobInterstitial.
            loadedType = 2;

            if (callback != null) {

                callback.onAdmobLoaded();
            }

        }


    }

    class FbInterstitialListener implements com.facebook.ads.InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            if (ad == fbInterstitial) {

                if (callback != null) {

                    callback.onFbOpend();
                }
            }
        }

        @Override
        public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            if (callback != null) {

                callback.onFbClosed();
            }

            // After dismissal the instance is destroyed and set to null. isAdLoaded then returns
            // false, and a new loadAd is needed before the ad can show again.
            fbInterstitial.destroy();
            fbInterstitial = null;
        }

        public void onLoggingImpression(com.facebook.ads.Ad ad) {

        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {


            // The same once-per-round, current-index check as the AdMob failure path.
            if (currentIndex == fbIndex && !fbFailed) {

                fbFailed = true;

                if (callback != null) {

                    callback.onFbFailed(error.getErrorCode());
                }
            }

        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {

            if (ad == fbInterstitial) {

                loadedType = 1;

                if (callback != null) {

                    callback.onFbLoaded();
                }
            }
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {

            if (ad == fbInterstitial) {

                if (callback != null) {

                    callback.onFbClicked();
                }
            }
        }
    }

}
