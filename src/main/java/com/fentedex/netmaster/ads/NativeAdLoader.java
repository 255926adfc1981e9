/*
 * Loads a native ad for one placement from Facebook or AdMob and renders it into layouts supplied
 * by the caller. initAd fills the slot ids through AdIdConfig, reads the screen size and fetches
 * the priority list. loadAd then walks that list from index 0, and when the network at the current
 * index fails, its listener moves on to the next entry. The listeners store the loaded ad and set
 * loadedType, which isAdLoaded and showAd branch on. showAd stores its layout and display options
 * in fields that inflateAd and the populate methods read, so those methods depend on showAd having
 * set them.
 */
package com.fentedex.netmaster.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.List;

public class NativeAdLoader extends AdSlotBase {

    /**
     * Index at which each network was last requested. A failure moves down the list only when this
     * matches currentIndex.
     */
    private int fbIndex = -1;
    private int admobIndex = -1;
    public AdChoicesView adChoicesView;
    private List<String> priorityList;

    public static class AdCallbacks {

        public void onAdmobLoaded() {

        }

        public void onAdmobFailed(int errorCode) {

        }

        public void onAdmobOpened() {

        }

        public void onAdmobShow() {

        }

        public void onFbLoaded() {

        }

        public void onFbShow() {

        }

        public void onFbFailed(int errorCode) {

        }

        public void onFbClicked() {

        }
    }

    private int contentLayoutId;
    /**
     * 0 means nothing is loaded, 1 a Facebook ad, 2 an AdMob app-install ad and 3 an AdMob content
     * ad.
     */
    private int loadedType = 0;
    private int installLayoutId;
    private boolean showBigImage;
    public AdCallbacks callback;
    private Activity activity;
    private int fbLayoutId;
    /**
     * Position in priorityList of the entry now being tried; the failure listeners advance it.
     */
    private int currentIndex;

    private LinearLayout fbContainer;
    private View rootView;
    private ViewGroup adContainer;

    private com.facebook.ads.NativeAd fbAd;
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;

    FrameLayout adFrame;
    /**
     * Screen size in pixels from updateScreenMetrics, used to size ad images; both values are 0
     * until a read succeeds.
     */
    int screenWidth;
    int screenHeight;
    private boolean showSocialLink = false;

    public void initAd(Activity activity, String AD_LOCATION_PLACEMENT) {

        // Resetting both timestamps to 0 lets the first load after initAd pass the throttles in
        // loadAtIndex.
        lastFbLoadTime = 0;
        lastAdmobLoadTime = 0;

        this.activity = activity;

        AdIdConfig.setAdId(this, AD_LOCATION_PLACEMENT);

        if (AD_LOCATION_PLACEMENT == "RESULT") {

            resultFbPlacementId = "YOUR_FB_PLACEMENT_ID";
        }

        // The screen size is read only here, and showAd later sizes images from it, so initAd has
        // to run before showAd.
        updateScreenMetrics();

        priorityList = AdPriorityProvider.initInstance().getPriorityList(activity.getApplicationContext(), placementName);
    }

    /**
     * Clears the held ads and failure flags, so isAdLoaded stays false until a listener reports a
     * new load, and then starts at the first priority entry.
     */
    public void loadAd(final Activity activity, final AdCallbacks callback) {

        this.activity = activity;
        this.callback = callback;

        currentIndex = 0;
        loadedType = 0;

        fbAd = null;
        installAd = null;
        contentAd = null;

        fbFailed = false;
        admobFailed = false;

        loadAtIndex(currentIndex);

    }

    /**
     * For Facebook the SDK reports the loaded state; for AdMob, a stored ad object counts as
     * loaded.
     */
    public boolean isAdLoaded() {

        boolean isLoaded = false;

        if (loadedType == 1) {

            isLoaded = fbAd.isAdLoaded();
        } else if (loadedType == 2) {

            if (installAd == null) {

                isLoaded = false;
            } else {

                isLoaded = true;
            }
        } else if (loadedType == 3) {

            if (contentAd == null) {

                isLoaded = false;
            } else {

                isLoaded = true;
            }
        }

        return isLoaded;
    }

    /**
     * Pixels subtracted from screenWidth when computing the width available for ad images.
     */
    private int bannerOffset = 0;

    /**
     * View ids looked up in rootView: the frame for AdMob ads and the container for Facebook ads.
     */
    private int admobContainerId = R.id.layout_admob;
    private int nativeContainerId = R.id.nativeAdContainer;

    /**
     * True only while an activity is set and not finishing. It is used to drop AdMob failures and
     * to skip the AdChoices view once the activity has ended.
     */
    private boolean isActivityAlive() {

        boolean result = false;

        if (activity != null && !activity.isFinishing()) {

            result = true;
        }

        return result;
    }

    /**
     * Shows nothing and fires no callback when nothing is loaded, when the target container is
     * missing from rootView, or when the inflater is unavailable.
     */
    public void showAd(final Activity activity, final View rootView, final int fbLayoutId, final int installLayoutId, final int contentLayoutId, final AdCallbacks callback, final boolean showBigImage, final boolean showSocialLink, final int bannerOffset) {

        this.activity = activity;
        this.rootView = rootView;
        this.fbLayoutId = fbLayoutId;
        this.installLayoutId = installLayoutId;
        this.contentLayoutId = contentLayoutId;
        this.callback = callback;
        this.showBigImage = showBigImage;
        this.showSocialLink = showSocialLink;
        this.bannerOffset = bannerOffset;

        // FB Loaded
        if (loadedType == 1) {

            fbContainer = (LinearLayout) this.rootView.findViewById(nativeContainerId);

            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null && fbContainer != null) {

                // Inflated without being attached; inflateAd adds it to fbContainer after
                // registering it for interaction.
                this.adContainer = (ViewGroup) inflater.inflate(this.fbLayoutId, fbContainer, false);

                LogUtils.e("Network_Master", placementName + "  fb loaded index =" + currentIndex);
                // Releases any earlier view registration before the ad is bound to the new layout.
                fbAd.unregisterView();
                inflateAd(fbAd, adContainer);

                if (this.callback != null) {

                    this.callback.onFbShow();
                }
            }
        }

        // Admob Loaded: Install
        else if (loadedType == 2) {

            adFrame = (FrameLayout) this.rootView.findViewById(admobContainerId);

            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null && adFrame != null) {

                try {

                    // Inflated with no parent, then added to adFrame after its fields have been
                    // bound.
                    NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) inflater.inflate(this.installLayoutId, null);

                    populateInstallAdView(installAd, appInstallAdView);

                    // Earlier ad views in the frame are removed, so only this ad shows.
                    adFrame.removeAllViews();
                    adFrame.addView(appInstallAdView);

                    if (this.callback != null) {

                        this.callback.onAdmobShow();
                    }
                } catch (Throwable e) {

                    // A cast or binding failure that happens before removeAllViews leaves the
                    // frame as it was and skips the callback.
                    e.printStackTrace();
                }
            }
        }

        // Admob Loaded: Content
        else if (loadedType == 3) {

            adFrame = (FrameLayout) this.rootView.findViewById(admobContainerId);

            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null && adFrame != null) {

                try {

                    // Same steps as the install branch, but with the content layout and the
                    // content view class.
                    NativeContentAdView appInstallAdView = (NativeContentAdView) inflater.inflate(this.contentLayoutId, null);

                    populateContentAdView(contentAd, appInstallAdView);

                    adFrame.removeAllViews();
                    adFrame.addView(appInstallAdView);

                    if (this.callback != null) {

                        this.callback.onAdmobShow();
                    }

                } catch (Throwable e) {

                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Time of the last request for each network, used to throttle repeated loads.
     */
    private long lastFbLoadTime = 0;
    private long lastAdmobLoadTime = 0;

    /**
     * loadAd resets both flags. The AdMob failure listener checks and sets fbFailed and the
     * Facebook one checks and sets admobFailed, so each listener acts on one failure per loadAd.
     */
    private Boolean fbFailed = false;
    private Boolean admobFailed = false;

    private void loadAtIndex(int index) {

        try {

            // Past the end of the list, nothing more is requested and no further callback fires. A
            // null list ends in the swallowed exception.
            if (index >= priorityList.size()) {

                return;
            }

            String adMode;
            try {

                adMode = priorityList.get(index);
            } catch (Exception exp) {

                // An entry that cannot be read falls back to Facebook.
                adMode = "facebook";
            }

            LogUtils.e("Network_Master", placementName + "  selectAd currentIndex = " + index + " adMode = " + adMode);

            if ("facebook".equalsIgnoreCase(adMode)) {

                // A Facebook request is skipped if one was made within reloadIntervalMillis. For
                // example, with 30000 and a request 10000 ms ago, nothing is requested and no
                // callback fires for this loadAd.
                if (Math.abs(System.currentTimeMillis() - lastFbLoadTime) > reloadIntervalMillis) {

                    LogUtils.e("Network_Master", placementName + "  facebook load");

                    fbIndex = index;

                    loadFacebookAd();
                    lastFbLoadTime = System.currentTimeMillis();
                }
            } else if ("admob".equalsIgnoreCase(adMode)) {

                // AdMob throttles instead on timeoutMillis since the last AdMob request.
                if (Math.abs(System.currentTimeMillis() - lastAdmobLoadTime) > timeoutMillis) {

                    LogUtils.e("Network_Master", placementName + "  admob load");

                    admobIndex = index;

                    loadAdmobAd(admobUnitId);
                    lastAdmobLoadTime = System.currentTimeMillis();
                }
            } else {

                // Any other mode, including "none", requests Facebook under the same interval but
                // does not record fbIndex. Its failure therefore advances only if an earlier
                // Facebook request set the same index.
                if (System.currentTimeMillis() - lastFbLoadTime > reloadIntervalMillis) {

                    loadFacebookAd();

                    lastFbLoadTime = System.currentTimeMillis();
                }
            }

        } catch (Exception e) {

        }

    }

    private void loadFacebookAd() {

        // A request is made only when no Facebook ad is held; loadAd and the error listener clear
        // fbAd to allow another one.
        if (fbAd == null) {

            fbAd = new com.facebook.ads.NativeAd(activity, resultFbPlacementId);

            try {

                fbAd.setAdListener(new FbNativeListener());
                // MediaCacheFlag.ALL asks the SDK to prefetch the ad's media along with the ad.
                fbAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);

            } catch (Throwable tr) {


            }
        }

    }

    private void loadAdmobAd(String unitId) {

        // One AdLoader request can return either an app-install ad or a content ad; the matching
        // listener below sets loadedType to 2 or 3.
        AdLoader.Builder loaderBuilder = new AdLoader.Builder(activity, unitId);

        loaderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

                if (ad != null) {

                    LogUtils.e("Network_Master", placementName + "  admob loaded index =" + currentIndex);
                    loadedType = 2;
                    installAd = ad;

                    if (callback != null) {

                        callback.onAdmobLoaded();
                    }
                }
            }
        });

        loaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {

                if (ad != null) {

                    LogUtils.e("Network_Master", placementName + "  admob loaded index =" + currentIndex);
                    loadedType = 3;
                    contentAd = ad;

                    if (callback != null) {

                        callback.onAdmobLoaded();
                    }
                }
            }
        });

        com.google.android.gms.ads.AdLoader loader = loaderBuilder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {

                // Failures that arrive after the activity has finished are dropped without
                // advancing the list.
                if (!isActivityAlive()) {
                    return;
                }

                LogUtils.e("Network_Master", placementName + "  admob index = " + currentIndex + " errorcode = " + i);

                // Only a failure at the current index advances the list, and only once per loadAd.
                // The held AdMob ads are cleared, so isAdLoaded stays false.
                if (currentIndex == admobIndex && !fbFailed) {

                    fbFailed = true;

                    installAd = null;
                    contentAd = null;

                    // The next entry is requested before the callback hears of the failure.
                    currentIndex += 1;
                    loadAtIndex(currentIndex);

                    if (callback != null) {

                        callback.onAdmobFailed(i);
                    }
                }
            }

            @Override
            public void onAdOpened() {

                if (callback != null) {

                    callback.onAdmobOpened();
                }
            }
        }).build();

        try {

            // The request builder comes from AdRequestFactory. Exceptions are swallowed, which
            // leaves loadedType unchanged and fires no callback.
            loader.loadAd(AdRequestFactory.getAdRequestBuilder().build());
        } catch (Throwable tr) {
        }

    }

    /**
     * The headline, body, call-to-action and icon views are used without null checks, so a layout
     * without them throws into showAd's catch block. The big image is bound only when showBigImage
     * is set.
     */
    private void populateInstallAdView(NativeAppInstallAd ad, NativeAppInstallAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.txt_ads_banner_title));
        adView.setIconView(adView.findViewById(R.id.img_ads_banner_logo));
        adView.setBodyView(adView.findViewById(R.id.txt_ads_banner_des));
        adView.setCallToActionView(adView.findViewById(R.id.btn_ads_banner));

        View bigImage = adView.findViewById(R.id.ad_big_image);
        if (showBigImage) {
            adView.setImageView(bigImage);
        }
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

        if (showBigImage) {

            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {

                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable && bigImage != null) {

                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.e("NativeAd", "populateAppInstallAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");

                    // Keeps the image's aspect ratio at the available width and caps the height at
                    // half the screen height. On a 1080x1920 screen with bannerOffset 80, a
                    // 1200x628 bitmap gives w = 1000 and h = 1000*628/1200 = 523, which is under
                    // the cap of 960.
                    int w = (screenWidth - bannerOffset);
                    int h = w * bitmap.getHeight() / bitmap.getWidth();
                    if (h > screenHeight / 2) {

                        h = screenHeight / 2;
                    }

                    bigImage.getLayoutParams().height = h;
                    // Setting the changed params back makes the view lay out again with the new
                    // height.
                    bigImage.setLayoutParams(bigImage.getLayoutParams());
                }
                ((ImageView) bigImage).setImageDrawable(images.get(0).getDrawable());
            }
        }

        // Hands the ad to the view after all fields are bound, so the SDK tracks the registered
        // child views.
        adView.setNativeAd(ad);
    }

    /**
     * Uses the same layout ids as install ads. The icon slot serves as the logo view and stays
     * hidden until a logo is found.
     */
    private void populateContentAdView(NativeContentAd ad, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.txt_ads_banner_title));
        adView.setBodyView(adView.findViewById(R.id.txt_ads_banner_des));
        adView.setCallToActionView(adView.findViewById(R.id.btn_ads_banner));

        View logoView = adView.findViewById(R.id.img_ads_banner_logo);

        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }

        adView.setLogoView(logoView);

        // The advertiser line is shown only when showSocialLink is set and the layout contains the
        // view.
        if (showSocialLink) {

            View linkView = adView.findViewById(R.id.nativeAdSocialLink);
            if (linkView != null) {
                linkView.setVisibility(View.VISIBLE);
                adView.setAdvertiserView(linkView);
                ((TextView) linkView).setText(ad.getAdvertiser());
            }
        }

        View bigImage = adView.findViewById(R.id.ad_big_image);
        if (showBigImage) {
            adView.setImageView(bigImage);
        }

        ((TextView) adView.getHeadlineView()).setText(Html.fromHtml(String.valueOf(ad.getHeadline())));
        ((TextView) adView.getBodyView()).setText(Html.fromHtml(String.valueOf(ad.getBody())));
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());

        // Sizes the big image the same way as for install ads, with the same cap of half the
        // screen height.
        if (showBigImage) {

            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {

                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable && bigImage != null) {

                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.e("NativeAd", "populateContentAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");

                    int w = (screenWidth - bannerOffset);
                    int h = w * bitmap.getHeight() / bitmap.getWidth();
                    if (h > screenHeight / 2) {

                        h = screenHeight / 2;
                    }

                    bigImage.getLayoutParams().height = h;
                    bigImage.setLayoutParams(bigImage.getLayoutParams());
                }
                ((ImageView) bigImage).setImageDrawable(images.get(0).getDrawable());
            }
        }

        com.google.android.gms.ads.formats.NativeAd.Image logoImage = ad.getLogo();

        // Without a logo the slot stays hidden; otherwise it shows the logo drawable.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {

            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);

        }

        adView.setNativeAd(ad);
    }

    class FbNativeListener implements com.facebook.ads.AdListener {

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {

            LogUtils.e("Network_Master", placementName + "  ad clicked");

            if (callback != null) {

                callback.onFbClicked();
            }
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {

            // Ignores load events from any Facebook ad other than the one currently held.
            if (fbAd != null && fbAd == ad) {

                loadedType = 1;

                if (callback != null) {

                    callback.onFbLoaded();
                }
            }
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError facebookError) {

            LogUtils.e("Network_Master", placementName + "  fb index = " + currentIndex + " errorcode = " + facebookError.getErrorCode());

            // Advances to the next entry only for a failure at the current index, once per loadAd;
            // fbAd is cleared after the next request has already started.
            if (currentIndex == fbIndex && !admobFailed) {

                admobFailed = true;
                currentIndex += 1;
                loadAtIndex(currentIndex);

                fbAd = null;

                if (callback != null) {

                    callback.onFbFailed(facebookError.getErrorCode());
                }
            }
        }

        public void onLoggingImpression(com.facebook.ads.Ad ad) {

        }
    }

    /**
     * Binds a loaded Facebook native ad into adView and puts the view into fbContainer in place of
     * any earlier ad. The call-to-action, media and AdChoices holders may be absent, but the
     * title, body and icon are used without checks. Exceptions are printed, and the container
     * stays unchanged if the failure comes before the swap.
     */
    public void inflateAd(com.facebook.ads.NativeAd ad, View adView) {
        try {
            ImageView adIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
            TextView adTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
            TextView adBody = (TextView) adView.findViewById(R.id.nativeAdBody);
            MediaView adMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
            Button adCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
            FrameLayout adChoiseViewer = (FrameLayout) adView.findViewById(R.id.layout_ad_choise_view);

            if (adCallToAction != null) {
                adCallToAction.setText(ad.getAdCallToAction());
            }
            adTitle.setText(ad.getAdTitle());
            adBody.setText(ad.getAdBody());
            com.facebook.ads.NativeAd.downloadAndDisplayImage(ad.getAdIcon(), adIcon);

            if (adMedia != null) {

                // Scale the cover to the available width, at most a third of the screen height
                com.facebook.ads.NativeAd.Image coverImg = ad.getAdCoverImage();
                int coverWidth = coverImg.getWidth();
                int coverHeight = coverImg.getHeight();
                int realWidth = screenWidth - bannerOffset;
                // For example, on a 1080x1920 screen with bannerOffset 0, a 1200x628 cover gives
                // realWidth 1080 and realHeight 565, which is under the cap of 640.
                int realHeight = (int) (coverHeight * (realWidth * 1.0 / coverWidth));
                if (realHeight > screenHeight / 3) {
                    realHeight = screenHeight / 3;
                }

                adMedia.setLayoutParams(new FrameLayout.LayoutParams(realWidth, realHeight));
                adMedia.setNativeAd(ad);
            }

            // The AdChoices icon is 18dp square in the bottom-right corner. It is added only while
            // the activity is alive and the layout has a holder for it.
            if (isActivityAlive() && adChoiseViewer != null) {

                adChoicesView = new AdChoicesView(activity, ad, true);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(NumberFormatUtils.dpToPx(activity, 18), NumberFormatUtils.dpToPx(activity, 18));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                adChoiseViewer.addView(adChoicesView, layoutParams);
            }

            // The view is registered for interaction before it replaces the container's contents.
            ad.registerViewForInteraction(adView);
            fbContainer.removeAllViews();
            fbContainer.addView(adView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the default display's size in pixels; if that fails, screenWidth and screenHeight keep
     * their earlier values.
     */
    private void updateScreenMetrics() {


        try {
            DisplayMetrics outMetrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        } catch (Exception exp) {

        }
    }
}
