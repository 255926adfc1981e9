/*
 * Fills an activity's ad containers with a native ad by walking a per-placement list of network
 * modes, set in initAd, and trying one entry at a time through AdMob's AdLoader or the Facebook
 * NativeAd. refreshAd restarts at index 0. Each entry either starts a request, is skipped when its
 * network is disabled, or ends the round with onRefreshFailed. The AdMob AdListener and the
 * FbAdListener share currentIndex and the per-network index and failure fields, and on a failure
 * they advance to the next entry. A successful load inflates a layout into its container, hides
 * the other network's container, reports to the AdEventCallback and starts the optional button
 * flash loop.
 */
package com.fentedex.netmaster.ads;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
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
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.CachedAdBean;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.view.FlashView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a native ad following the placement's priority list (admob ecpm floor, facebook, admob, adx)
 * and falls through to the next entry when a network fails.
 */
public class NativeAdLoader2 extends AdSlotBase {

    /**
     * Screen size in pixels, read in updateScreenSize. maxAdHeight caps the big image and media
     * view height at the screen height divided by bannerHeightDivisor.
     */
    int screenWidth;
    int screenHeight;
    int maxAdHeight;
    /**
     * Receives every load, failure, click and close event. It may be null, and each call site
     * checks it.
     */
    private AdEventCallback callback;
    /**
     * Looked up again from rootView each time an ad of that network is shown, so both containers
     * stay null until the first ad of their network appears.
     */
    private LinearLayout fbContainer;
    FrameLayout admobContainer;

    private ViewGroup fbAdView;
    private com.facebook.ads.NativeAd fbNativeAd;
    /**
     * Ordered mode names such as admob_ecpm_floor, facebook, admob, adx or none. currentIndex is
     * the entry whose request is in flight, and the failure callbacks compare it with the
     * per-network index fields.
     */
    private List<String> priorityList;
    private int currentIndex;
    /**
     * Set from the flash_view of the most recently bound layout, so the flash animation moves the
     * view of the ad last shown.
     */
    private FlashView flashView;
    private ValueAnimator flashAnimator;

    /**
     * Time of the last request per mode, in epoch milliseconds. A mode is requested again only
     * once the gap exceeds its interval, and zero means the next request is not throttled.
     */
    private long lastFbLoadTime = 0;
    private long lastAdmobLoadTime = 0;
    private long lastEcpmLoadTime = 0;
    private long lastAdxLoadTime = 0;

    /**
     * When true, ads are bound into their containers but the containers are not made visible.
     * Because the other network's container is hidden only when this one is visible, both then
     * keep their current visibility.
     */
    public boolean keepContainerHidden = false;

    //config
    public int installAdLayoutId;
    public int contentAdLayoutId;
    public int fbAdLayoutId;
    /**
     * Must be set before initAd, since it supplies the window metrics, the inflater and the
     * context for both networks' requests. rootView is where the containers are looked up by id.
     */
    public Activity activity;
    public View rootView;

    public int admobContainerId = R.id.layout_admob;
    public int fbContainerId = R.id.nativeAdContainer;

    /**
     * The big image is registered as an AdMob asset view only when this and showBigImage are both
     * true; otherwise it is shown but not registered. The adx branch overwrites this from the
     * server_adx_bigpicture_clickable setting.
     */
    public boolean bigPicClickable = true;
    public boolean admobEnabled = true;
    public boolean fbEnabled = true;
    public boolean showBigImage;
    public boolean showSocialLink = false;

    public int horizontalPadding = 0;
    public int customImageWidth = 0;
    public int adChoicesBottomMargin = 0;

    /**
     * cacheEnabled lets loadFbAd reuse a Facebook ad stored in AdContentCache under placementName.
     * flashEnabled gates showButtonFlashAnimation.
     */
    public boolean cacheEnabled = false;
    public boolean flashEnabled = false;

    // close button keys
    public boolean showCloseButton = false;
    public int closeButtonDp = 0;
    /**
     * Divides the screen height to get maxAdHeight. Zero or a negative value falls back to 3, so
     * no division by zero happens.
     */
    public int bannerHeightDivisor = 3;

    // errorCode keys
    private Boolean ecpmFailed = false;
    private Boolean admobFailed = false;
    private Boolean adxFailed = false;
    private Boolean fbFailed = false;
    /**
     * One-shot guard per round. Each index records which list entry its network was started at,
     * and the matching flag, cleared in refreshAd, lets a failure at that entry advance the list
     * only once even if the listener reports more than one error. A value of -1 never equals a
     * list index.
     */
    private int fbIndex = -1;
    private int ecpmIndex = -1;
    private int adxIndex = -1;
    private int admobIndex = -1;

    /**
     * When set and no close button is shown, only the five Facebook asset views are registered as
     * clickable instead of the whole ad view.
     */
    private boolean onlyViewClickable = false;

    public void setOnlyViewClickable(boolean onlyViewClickable) {
        this.onlyViewClickable = onlyViewClickable;
    }

    /**
     * Rebuilt in inflateAd for each Facebook ad whose layout has a choices container while the
     * activity is alive.
     */
    public AdChoicesView adChoicesView;

    /**
     * True if any of four package names is reported installed; the checks stop at the first match.
     */
    public static boolean hasFBApp(Context context) {
        return NumberFormatUtils.isAppInstalled(context, "com.facebook.katana")
                || NumberFormatUtils.isAppInstalled(context, "com.facebook.lite")
                || NumberFormatUtils.isAppInstalled(context, "com.facebook.orca")
                || NumberFormatUtils.isAppInstalled(context, "com.instagram.android");
    }

    /**
     * Must run before refreshAd: a null priorityList makes loadAdAtIndex throw, and its catch
     * turns that into onRefreshFailed. priorityListName falls back to admobUnitId and is the unit
     * requested for the admob_ecpm_floor mode.
     */
    public void initAd() {
        updateScreenSize();
        resetLastRefreshTime();
        priorityList = AdPriorityProvider.initInstance().getPriorityList(activity.getApplicationContext(), placementName);
        if (TextUtils.isEmpty(priorityListName)) {
            priorityListName = admobUnitId;
        }
    }

    public void finitAd() {
    }

    /**
     * Zeroing the timestamps lets the next request of every mode pass its interval check, since
     * the current time minus zero is far above any interval.
     */
    public void resetLastRefreshTime() {
        lastAdmobLoadTime = 0;
        lastEcpmLoadTime = 0;
        lastAdxLoadTime = 0;
        lastFbLoadTime = 0;
    }

    /**
     * Resolves one list entry to a request. Past the end of the list, the round ends with
     * onRefreshFailed. An enabled network that was requested within its interval also ends the
     * round with onRefreshFailed rather than trying the next entry. Example: with timeoutMillis at
     * 30000 and an AdMob request 10 seconds ago, an admob entry fails the refresh.
     */
    private void loadAdAtIndex(int index) {
        try {
            if (index >= priorityList.size()) {
                if (null != callback) {
                    callback.onRefreshFailed();
                }
                return;
            }
            currentIndex = index;
            String adMode;
            try {
                // If reading the entry throws, the mode defaults to facebook.
                adMode = priorityList.get(index);
            } catch (Exception e) {
                adMode = "facebook";
            }
            LogUtils.error("Network_Master", placementName + "  selectAd currentIndex = "
                    + index + " adMode = " + adMode);

            if ("admob_ecpm_floor".equalsIgnoreCase(adMode)) {
                // admob high
                if (admobEnabled) {
                    // Math.abs also lets a request through when the stored time lies ahead of the
                    // clock. The index is recorded before the request so the failure listener can
                    // match it, and the timestamp is written after the request starts.
                    if (Math.abs(System.currentTimeMillis() - lastEcpmLoadTime) > timeoutMillis) {
                        LogUtils.error("Network_Master", placementName + "  admob high load");
                        ecpmIndex = index;
                        // The ecpm floor entry requests priorityListName, while the plain admob
                        // entry uses admobUnitId. All three AdMob-backed modes share loadAdmobAd
                        // and its listener.
                        loadAdmobAd(priorityListName);
                        lastEcpmLoadTime = System.currentTimeMillis();
                    } else if (null != callback) {
                        callback.onRefreshFailed();
                    }
                } else {
                    // A disabled network is skipped by recursing to the next entry; currentIndex
                    // follows the entry being tried.
                    loadAdAtIndex(index + 1);
                }
            } else {
                if ("facebook".equalsIgnoreCase(adMode)) {
                    // facebook
                    if (fbEnabled) {
                        // Facebook requests are throttled by reloadIntervalMillis; the
                        // AdMob-backed ones use timeoutMillis.
                        if (Math.abs(System.currentTimeMillis() - lastFbLoadTime) > reloadIntervalMillis) {
                            LogUtils.error("Network_Master", placementName + "  facebook load");
                            fbIndex = index;
                            loadFbAd();
                            lastFbLoadTime = System.currentTimeMillis();
                        } else if (null != callback) {
                            callback.onRefreshFailed();
                        }
                    } else {
                        loadAdAtIndex(index + 1);
                    }
                } else if ("admob".equalsIgnoreCase(adMode)) {
                    // admob
                    if (admobEnabled) {
                        if (Math.abs(System.currentTimeMillis() - lastAdmobLoadTime) > timeoutMillis) {
                            LogUtils.error("Network_Master", placementName + "  admob load");
                            admobIndex = index;
                            loadAdmobAd(admobUnitId);
                            lastAdmobLoadTime = System.currentTimeMillis();
                        } else if (null != callback) {
                            callback.onRefreshFailed();
                        }
                    } else {
                        loadAdAtIndex(index + 1);
                    }
                } else if ("adx".equalsIgnoreCase(adMode)) {
                    // adx
                    if (admobEnabled) {
                        if (Math.abs(System.currentTimeMillis() - lastAdxLoadTime) > timeoutMillis) {
                            LogUtils.error("Network_Master", placementName + "  adx load");
                            bigPicClickable = SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_adx_bigpicture_clickable", 0) == 1;
                            adxIndex = index;
                            loadAdmobAd(fbPlacementId);
                            lastAdxLoadTime = System.currentTimeMillis();
                        } else if (null != callback) {
                            callback.onRefreshFailed();
                        }
                    } else {
                        loadAdAtIndex(index + 1);
                    }
                } else if ("none".equalsIgnoreCase(adMode)) {
                    // A none entry hides both containers and ends the round without trying later
                    // entries.
                    hideAdViews();
                    // none
                    if (null != callback) {
                        callback.onRefreshFailed();
                    }
                } else {
                    // facebook
                    if (fbEnabled) {
                        // Any unrecognized mode string also requests a Facebook ad, without
                        // logging or recording fbIndex.
                        if (System.currentTimeMillis() - lastFbLoadTime > reloadIntervalMillis) {
                            loadFbAd();
                            lastFbLoadTime = System.currentTimeMillis();
                        } else if (null != callback) {
                            callback.onRefreshFailed();
                        }
                    } else {
                        loadAdAtIndex(index + 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while choosing or starting a request ends the round with
            // onRefreshFailed.
            if (null != callback) {
                callback.onRefreshFailed();
            }
        }
    }

    /**
     * Either container may still be null if no ad of that network has been shown yet.
     */
    private void hideAdViews() {
        // hide it
        if (admobContainer != null) {
            admobContainer.setVisibility(View.GONE);
        }
        if (fbContainer != null) {
            fbContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new round at the first entry and clears the four failure flags so each network can
     * advance the list again. The per-network indexes and load timestamps are kept.
     */
    public void refreshAd() {
        currentIndex = 0;
        ecpmFailed = false;
        admobFailed = false;
        adxFailed = false;
        fbFailed = false;
        loadAdAtIndex(currentIndex);
    }

    /**
     * Listener callbacks may arrive after the activity finishes. AdMob ads are bound, and AdMob
     * failures acted on, only while this holds.
     */
    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Builds a loader that accepts both app-install and content formats, and each format is bound
     * through its own view class. The request is sent last, and any Throwable from sending it is
     * swallowed.
     */
    private void loadAdmobAd(String adUnitId) {
        AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {

            @Override
            public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
                if (ad != null) {
                    LogUtils.error("Network_Master", placementName + "  admob loaded index ="
                            + currentIndex);
                    // The callback, the container swap and the flash still run when the activity
                    // is gone; only the binding is skipped.
                    if (isActivityAlive()) {
                        showInstallAd(ad);
                    }

                    if (null != callback) {
                        callback.onAdmobLoaded();
                    }

                    // Hides the Facebook container only when the AdMob container actually became
                    // visible, so keepContainerHidden or a failed bind leaves it as it was.
                    if (null != admobContainer && admobContainer.getVisibility() == View.VISIBLE)
                        if (null != fbContainer) {
                            fbContainer.setVisibility(View.GONE);
                        }

                    showButtonFlashAnimation();
                }
            }

        });
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {

            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                if (ad != null) {
                    LogUtils.error("Network_Master", placementName + "  admob loaded index ="
                            + currentIndex);
                    if (isActivityAlive()) {
                        showContentAd(ad);
                    }
                    if (null != callback) {
                        callback.onAdmobLoaded();
                    }

                    if (null != admobContainer && admobContainer.getVisibility() == View.VISIBLE)
                        if (null != fbContainer) {
                            fbContainer.setVisibility(View.GONE);
                        }
                    showButtonFlashAnimation();
                }
            }
        });

        // Only a failure at the entry currently being tried counts: currentIndex must equal the
        // index recorded for that mode, and that mode's flag must still be clear. Example with the
        // list admob_ecpm_floor, facebook: the ecpm request at 0 fails, ecpmFailed is set and
        // loadAdAtIndex(1) starts Facebook; a second error for index 0 is then ignored.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!isActivityAlive())
                    return;
                LogUtils.error("Network_Master", placementName + "  admob index = " + currentIndex + " errorcode = " + errorCode);

                if (currentIndex == ecpmIndex && !ecpmFailed || currentIndex == admobIndex && !admobFailed || (currentIndex == adxIndex && !adxFailed)) {
                    if (currentIndex == ecpmIndex) {
                        ecpmFailed = true;
                    } else if (currentIndex == admobIndex) {
                        admobFailed = true;
                    } else if (currentIndex == adxIndex) {
                        adxFailed = true;
                    }
                    // The next entry is started before onAdmobFailed is reported, so the callback
                    // already sees the new request under way.
                    loadAdAtIndex(++currentIndex);

                    if (null != callback) {
                        callback.onAdmobFailed(errorCode);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                if (null != callback) {
                    callback.onAdmobOpened();
                }
            }
        };
        AdLoader adLoader = builder.withAdListener(adListener).build();
        try {
            adLoader.loadAd(AdRequestFactory.getAdRequestBuilder().build());
        } catch (Throwable e) {
        }
    }

    /**
     * Posted by the animator's end listener to restart the sweep after a pause, which makes the
     * flash loop until stopped.
     */
    private Runnable flashRunnable = new Runnable() {

        @Override
        public void run() {
            showButtonFlashAnimation();
        }
    };

    /**
     * Sweeps flashView across the button once per second, then waits 1.5 seconds and repeats. The
     * old animator is cancelled before its pending restart is removed, because
     * ValueAnimator.cancel also calls onAnimationEnd, which posts flashRunnable again; removing
     * the callback afterwards drops that post.
     */
    public void showButtonFlashAnimation() {
        if (flashEnabled) {
            if (null != flashAnimator) {
                flashAnimator.cancel();
            }
            if (null != flashView) {
                flashView.removeCallbacks(flashRunnable);
            }
            if (null != flashView) {
                flashAnimator = new ValueAnimator();
                flashAnimator.setDuration(1000);
                flashAnimator.setObjectValues("");
                flashAnimator.setInterpolator(new LinearInterpolator());
                // The evaluator serves only as a per-frame hook and ignores the object values. x
                // runs from -500 at fraction 0 to 1500 at fraction 1, for example 500 at fraction
                // 0.5.
                flashAnimator.setEvaluator(new TypeEvaluator<Object>() {
                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                        float finalW = 500;
                        float x = -finalW + (4 * finalW * fraction);
                        flashView.setX(x);
                        return null;
                    }
                });
                flashAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Posted on whichever view flashView holds when the sweep ends, so a newer
                        // ad's view takes over the loop.
                        flashView.postDelayed(flashRunnable, 1500);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                flashAnimator.start();
            }
        }
    }

    /**
     * Uses the same cancel-then-remove order as showButtonFlashAnimation, so the post made by the
     * end callback that cancel triggers is dropped and the loop stops.
     */
    public void stopButtonFlashAnimation() {
        if (null != flashAnimator) {
            flashAnimator.cancel();
        }
        if (null != flashView) {
            flashView.removeCallbacks(flashRunnable);
        }
    }

    /**
     * Inflates contentAdLayoutId without a parent and replaces whatever the AdMob container held.
     * The cast throws if the layout root is not a NativeContentAdView; that error and any binding
     * error are caught and printed before the container is touched, leaving it unchanged.
     */
    private void showContentAd(NativeContentAd ad) {
        admobContainer = (FrameLayout) rootView.findViewById(admobContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null && admobContainer != null) {
            try {
                NativeContentAdView contentAdView = (NativeContentAdView) layoutInflater
                        .inflate(contentAdLayoutId, null);
                bindContentAdView(ad, contentAdView);
                admobContainer.removeAllViews();
                admobContainer.addView(contentAdView);
                if (!keepContainerHidden){
                    admobContainer.setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the layout's ids to the ad's asset views and fills them, then calls setNativeAd last,
     * once every asset view is assigned. Headline and body go through Html.fromHtml, and
     * String.valueOf turns a null value into the text null.
     */
    private void bindContentAdView(NativeContentAd ad, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.txt_ads_banner_title));
        adView.setBodyView(adView.findViewById(R.id.txt_ads_banner_des));
        adView.setCallToActionView(adView.findViewById(R.id.btn_ads_banner));

        // Each bind replaces flashView, so the animation follows the newest layout.
        flashView = (FlashView) adView.findViewById(R.id.flash_view);

        // The logo view is hidden first and shown again below only if the ad carries a logo.
        View logoView = adView.findViewById(R.id.img_ads_banner_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        adView.setLogoView(logoView);

        View bigImage = adView.findViewById(R.id.ad_big_image);
        if (bigPicClickable && showBigImage) {
            adView.setImageView(bigImage);
        }

        ((TextView) adView.getHeadlineView()).setText(Html.fromHtml(String.valueOf(ad.getHeadline())));
        ((TextView) adView.getBodyView()).setText(Html.fromHtml(String.valueOf(ad.getBody())));
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());

        if (showSocialLink) {
            View facebookAdsLink = adView.findViewById(R.id.nativeAdSocialLink);
            if (null != facebookAdsLink) {
                facebookAdsLink.setVisibility(View.VISIBLE);
                adView.setAdvertiserView(facebookAdsLink);
                ((TextView) facebookAdsLink).setText(ad.getAdvertiser());
            }
        }

        // Sizes the big image to the available width while keeping the bitmap's aspect ratio,
        // multiplying before dividing to keep integer precision, then caps the height at
        // maxAdHeight. Example: a 1200x628 bitmap on a 1080-wide screen with no padding gives
        // 628*1080/1200 = 565, under a 640 cap from a 1920 screen height. A non-bitmap drawable is
        // still shown, just not resized.
        if (showBigImage) {
            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {
                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable && bigImage != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.error("NativeAd", "populateContentAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
                    int width = customImageWidth <= 0 ? screenWidth - horizontalPadding : customImageWidth;
                    int height = bitmap.getHeight() * width / bitmap.getWidth();
                    height = height > maxAdHeight ? maxAdHeight : height;
                    bigImage.getLayoutParams().height = height;
                    bigImage.setLayoutParams(bigImage.getLayoutParams());
                }
                ((ImageView) bigImage).setImageDrawable(images.get(0).getDrawable());
            }
        }

        NativeAd.Image logo = ad.getLogo();
        if (logo == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // The close button is wired before setNativeAd, and its clicks go to onClosedClick.
        if (showCloseButton) {
            setupCloseButton(adView);
        }

        adView.setNativeAd(ad);
    }

    /**
     * Follows the same flow as showContentAd, using installAdLayoutId and NativeAppInstallAdView.
     */
    private void showInstallAd(NativeAppInstallAd ad) {
        admobContainer = (FrameLayout) rootView.findViewById(admobContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null && admobContainer != null) {
            try {
                NativeAppInstallAdView installAdView = (NativeAppInstallAdView) layoutInflater
                        .inflate(installAdLayoutId, null);
                bindInstallAdView(ad, installAdView);
                admobContainer.removeAllViews();
                admobContainer.addView(installAdView);
                if (!keepContainerHidden){
                    admobContainer.setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the content ad, the install ad binds its icon into img_ads_banner_logo, sets text
     * without Html parsing, and sets no advertiser or logo view.
     */
    private void bindInstallAdView(NativeAppInstallAd ad, NativeAppInstallAdView adView) {
        // Set the ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.txt_ads_banner_title));
        adView.setIconView(adView.findViewById(R.id.img_ads_banner_logo));
        adView.setBodyView(adView.findViewById(R.id.txt_ads_banner_des));
        adView.setCallToActionView(adView.findViewById(R.id.btn_ads_banner));

        flashView = (FlashView) adView.findViewById(R.id.flash_view);

        View bigImage = adView.findViewById(R.id.ad_big_image);
        if (bigPicClickable && showBigImage) {
            adView.setImageView(bigImage);
        }

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

        // Uses the same width, aspect-ratio and maxAdHeight sizing as the content ad.
        if (showBigImage) {
            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {
                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable && bigImage != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.error("NativeAd", "populateAppInstallAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
                    int width = customImageWidth <= 0 ? screenWidth - horizontalPadding : customImageWidth;
                    int height = bitmap.getHeight() * width / bitmap.getWidth();
                    height = height > maxAdHeight ? maxAdHeight : height;
                    bigImage.getLayoutParams().height = height;
                    bigImage.setLayoutParams(bigImage.getLayoutParams());
                }
                ((ImageView) bigImage).setImageDrawable(images.get(0).getDrawable());
            }
        }

        if (showCloseButton) {
            setupCloseButton(adView);
        }

        adView.setNativeAd(ad);
    }

    /**
     * With the cache on, a valid cached ad for placementName is shown at once through
     * onFbAdLoaded(true), and its showCount is raised and written back. fbNativeAd then stays set,
     * so no network request is made. Otherwise a fresh ad for resultFbPlacementId is requested
     * with all media cached, and FbAdListener finishes the work.
     */
    private void loadFbAd() {
        if (cacheEnabled) {
            CachedAdBean cachedAdBean = AdContentCache
                    .initInstance().getAdContent(placementName);
            if (cachedAdBean != null && cachedAdBean.isValidAd(activity)) {
                fbNativeAd = cachedAdBean.nativeAd;
                LogUtils.error("Network_Master", placementName + "  load ad content");
                // A new listener is attached so the cached ad's later clicks and errors reach this
                // loader.
                fbNativeAd.setAdListener(new FbAdListener());
                onFbAdLoaded(true);
                cachedAdBean.showCount++;
                AdContentCache.initInstance().setAdContent(placementName, cachedAdBean);
            } else {
                fbNativeAd = null;
            }
        } else {
            fbNativeAd = null;
        }

        if (null == fbNativeAd) {
            fbNativeAd = new com.facebook.ads.NativeAd(activity, resultFbPlacementId);
            try {
                fbNativeAd.setAdListener(new FbAdListener());
                fbNativeAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Binds a Facebook ad into adView, sizes the media view, adds the AdChoices icon, registers
     * the clickable views and places adView in fbContainer. fbContainer must already be set, as
     * onFbAdLoaded does first. Any error, including a missing title or body view, is caught and
     * printed, and adView is then not added.
     */
    public void inflateAd(com.facebook.ads.NativeAd nativeAd, View adView) {
        try {
            // Create native UI using the ad metadata.
            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
            FrameLayout choicesContainer = (FrameLayout) adView.findViewById(R.id.layout_ad_choise_view);

            if (showCloseButton) {
                setupCloseButton(adView);
            }

            // Set the Text.
            if (nativeAdCallToAction != null) {
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdCallToAction.setVisibility(View.VISIBLE);
            }
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            // Download and display the ad icon.
            com.facebook.ads.NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

            // Size the media view to the cover image and bind it.
            if (nativeAdMedia != null) {
                // The media height keeps the cover image ratio in floating point, is truncated,
                // then capped. Example: a 1200x628 cover at width 1080 gives 565.2, so 565, and
                // onFbInflate receives that final height.
                com.facebook.ads.NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                int originalWidth = adCoverImage.getWidth();
                int originalHeight = adCoverImage.getHeight();
                int width = customImageWidth <= 0 ? screenWidth - horizontalPadding : customImageWidth;
                int height = (int) (width * 1.0 / originalWidth * originalHeight);
                height = Math.min(height, maxAdHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                nativeAdMedia.setLayoutParams(layoutParams);
                nativeAdMedia.setNativeAd(nativeAd);

                if (null != callback) {
                    callback.onFbInflate(height);
                }
            }

            if (isActivityAlive() && choicesContainer != null) {
                // The AdChoices icon is 18 dp square in the bottom-right corner of its container,
                // raised by adChoicesBottomMargin pixels.
                adChoicesView = new AdChoicesView(activity, nativeAd, true);
                FrameLayout.LayoutParams choicesLayoutParams = new FrameLayout.LayoutParams(NumberFormatUtils.dpToPx(activity, 18),
                        NumberFormatUtils.dpToPx(activity, 18));
                choicesLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                choicesLayoutParams.bottomMargin = adChoicesBottomMargin;
                choicesContainer.addView(adChoicesView, choicesLayoutParams);
            }

            // With a close button, only the ll_adview subview is registered when present, so views
            // outside it are not registered for ad clicks.
            if (showCloseButton) {
                View clickableView = adView.findViewById(R.id.ll_adview);
                if (null != clickableView) {
                    nativeAd.registerViewForInteraction(clickableView);
                } else {
                    nativeAd.registerViewForInteraction(adView);
                }
            } else if (onlyViewClickable) {
                LogUtils.print("isOnlyViewClickable");
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adView.findViewById(R.id.nativeAdMedia));
                clickableViews.add(adView.findViewById(R.id.nativeAdIcon));
                clickableViews.add(adView.findViewById(R.id.nativeAdTitle));
                clickableViews.add(adView.findViewById(R.id.nativeAdBody));
                clickableViews.add(adView.findViewById(R.id.nativeAdCallToAction));
                nativeAd.registerViewForInteraction(adView,clickableViews);
            } else {
                nativeAd.registerViewForInteraction(adView);
            }

            // The container is cleared first so it holds just this ad.
            fbContainer.removeAllViews();
            fbContainer.addView(adView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates fbAdLayoutId using fbContainer for layout params without attaching it, binds the
     * ad, shows the container and reports onFbLoaded. unregisterView first detaches the ad from
     * any earlier view, so a cached ad shown again can be registered on the new layout. A freshly
     * loaded ad is stored in the cache with showCount 1, while a cached one is not stored again
     * here. The flash animation starts even if the container lookup failed.
     */
    private void onFbAdLoaded(boolean fromCache) {

        fbContainer = (LinearLayout) rootView.findViewById(fbContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null && fbContainer != null) {
            fbAdView = (ViewGroup) layoutInflater
                    .inflate(fbAdLayoutId, fbContainer, false);

            flashView = (FlashView) fbAdView
                    .findViewById(R.id.flash_view);

            LogUtils.error("Network_Master", placementName + "  fb loaded index ="
                    + currentIndex);
            fbNativeAd.unregisterView();
            inflateAd(fbNativeAd, fbAdView);
            if (!keepContainerHidden){
                fbContainer.setVisibility(View.VISIBLE);
            }
            if (null != callback) {
                callback.onFbLoaded();
            }
            if (cacheEnabled && !fromCache) {
                LogUtils.error("Network_Master", placementName + "  save ad content");
                CachedAdBean cachedAdBean = new CachedAdBean();
                cachedAdBean.nativeAd = fbNativeAd;
                cachedAdBean.loadTime = System.currentTimeMillis();
                cachedAdBean.showCount = 1;
                AdContentCache.initInstance().setAdContent(placementName, cachedAdBean);
            }
            // The AdMob container is hidden only when the Facebook container is visible, mirroring
            // the AdMob side.
            if (fbContainer.getVisibility() == View.VISIBLE) {
                if (null != admobContainer) {
                    admobContainer.setVisibility(View.GONE);
                }
            }
        }

        showButtonFlashAnimation();
    }

    /**
     * Any failure leaves the previous sizes, which are 0 before the first success. Example: a
     * 1080x1920 display with divisor 3 gives maxAdHeight 640.
     */
    private void updateScreenSize() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            if (bannerHeightDivisor > 0) {
                maxAdHeight = screenHeight / bannerHeightDivisor;
            } else {
                maxAdHeight = screenHeight / 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes btn_ad_close to closeButtonDp square with new FrameLayout params, which replace any
     * margins or gravity set in the layout, and forwards its clicks to onClosedClick.
     */
    private void setupCloseButton(View adView) {

        View closeView = adView.findViewById(R.id.btn_ad_close);
        if (closeView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtils.dp2Px(closeButtonDp),
                    DisplayUtils.dp2Px(closeButtonDp));
            closeView.setLayoutParams(params);
            closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != callback) {
                        callback.onClosedClick();
                    }
                }
            });
        }
    }

    public void setCallback(AdEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Every method has an empty body, so a listener overrides only the events it needs.
     */
    public static class AdEventCallback {

        public void onAdmobLoaded() {
        };

        public void onAdmobFailed(int errorCode) {
        };

        public void onAdmobOpened() {
        };

        public void onFbLoaded() {
        };

        /**
         * Receives the Facebook error code after the list has already moved to the next entry.
         */
        public void onFbFailed(int adError) {
        };

        public void onFbInflate(int adHeight) {
        };

        public void onFbClicked() {
        };

        public void onClosedClick() {
        };

        /**
         * Called when a round ends without an ad: the end of the list, a none entry, a throttled
         * network or an exception.
         */
        public void onRefreshFailed() {
        };
    }

    /**
     * Routes events from both freshly loaded and cached Facebook ads to this loader.
     */
    class FbAdListener implements com.facebook.ads.AdListener {

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            LogUtils.error("Network_Master", placementName + "  ad clicked");
            if (null != AdContentCache.initInstance().getAdContent(placementName)) {
                AdContentCache.initInstance().deleteAdContent(placementName);
            }
            if (null != callback) {
                callback.onFbClicked();
            }
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            if (null != fbNativeAd && fbNativeAd == ad && isActivityAlive()) {
                onFbAdLoaded(false);
            }
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            LogUtils.error("Network_Master", placementName + "  fb index = " + currentIndex + " errorcode = " + adError.getErrorCode());

            if (currentIndex == fbIndex && !fbFailed) {
                fbFailed = true;
                loadAdAtIndex(++currentIndex);
                if (null != callback) {
                    callback.onFbFailed(adError.getErrorCode());
                }
            }
        }

        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    }

}
