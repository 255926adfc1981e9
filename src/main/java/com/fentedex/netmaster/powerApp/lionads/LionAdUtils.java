/*
 * Binds Lion ad data into views and handles taps on them. inflateLionAd sets a click handler and
 * then fills the views through inflateLionAdNoClick, which loads the logo with loadImage and sets
 * the texts. A tap goes to switchJumpApp, which opens the app or its link and reports the click to
 * AdManager. inflateLionFamilyAdView fills a family entry card from ResultCardManager and opens
 * the Lion family screen on tap, and getLionAdsBg maps a package to a background drawable.
 */
package com.fentedex.netmaster.powerApp.lionads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.beans.ResultCard;
import com.fentedex.netmaster.manager.ResultCardManager;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.FontIconView;

public class LionAdUtils {

    /**
     * Launches the app when it is installed, and otherwise opens adItem.url in a viewer. A missing
     * launch intent or a failing URL launch is ignored, and the click is reported to AdManager in
     * every case.
     */
    public static void switchJumpApp(Context context, String adPosition, AdItem adItem) {

        if (NumberFormatUtils.isAppInstalled(context, adItem.packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(adItem.packageName);
            if (intent != null) {
                // NEW_TASK lets this activity start from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            try {
                Uri getMoreApps = Uri.parse(adItem.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, getMoreApps);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
        AdManager manager = AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
        manager.onClickAd(adPosition, adItem);
    }


    public static void inflateLionAd(final Context context, final String adPosition, final AdItem adItem, View root, ImageView ivIcon, TextView tvTitle, TextView tvDesc, TextView tvAction) {
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchJumpApp(context, adPosition, adItem);
            }
        });
        inflateLionAdNoClick(root, adItem, ivIcon, tvTitle, tvDesc, tvAction);
    }

    public static void inflateLionAdNoClick(View root, AdItem adItem, ImageView ivIcon, TextView tvTitle, TextView tvDesc, TextView tvAction) {
        // The AQuery returned for the icon is reused to set the title and description. tvTitle is
        // required, while tvDesc and tvAction may be null.
        AQuery mAQuery = LionAdUtils.loadImage(ivIcon, adItem.logo);
        mAQuery.id(tvTitle).text(adItem.title);
        if (tvDesc != null) {
            mAQuery.id(tvDesc).text(adItem.description);
        }

        if (tvAction != null) {
            String actionStr = adItem.buttonText;
            // Only the literal text "null" is replaced by the default action label, and buttonText
            // itself must be non-null for equals.
            if (actionStr.equals("null")) {
                actionStr = ApplicationEx.getInstance().getString(R.string.save_result_card_action_default_des);
            }
            tvAction.setText(actionStr);
        }
    }

    /**
     * inflate Lion family ad view
     */
    public static boolean inflateLionFamilyAdView(final Context context, View rootView, final LionFamilyClickListener listener) {
        ResultCard lionAds = ResultCardManager.getInstance(context).getLionAds();
        // Returning false tells the caller nothing was bound, because there is no Lion card or no
        // root view.
        if (lionAds == null || rootView == null) return false;

        FontIconView lionAdFontIcon = (FontIconView) rootView.findViewById(R.id.lion_ad_font_icon);
        // The icon view is optional, but the title and description views must exist in rootView.
        if (lionAdFontIcon != null) {
            lionAdFontIcon.setText(lionAds.icon);
            lionAdFontIcon.setTextColor(context.getResources().getColor(R.color.white));
        }
        TextView tvLionAdTitle = (TextView) rootView.findViewById(R.id.lion_ad_title);
        tvLionAdTitle.setText(lionAds.title);
        TextView tvLionAdDesc = (TextView) rootView.findViewById(R.id.lion_ad_description);
        tvLionAdDesc.setText(lionAds.description);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.toLionFamilyActivity(context);
                if (listener != null) {
                    listener.lionFamilyClick();
                }
            }
        });

        return true;
    }

    /**
     * 返回对应包名的Lion广告语背景
     */
    public static int getLionAdsBg(String packageName) {
        // Unknown packages fall back to the powerclean background. packageName must be non-null
        // because a string switch calls hashCode on it.
        int resId = R.drawable.shape_left_ground_pc;
        switch (packageName) {
            case "com.fentedex.battery":
                resId = R.drawable.shape_left_ground_pb;
                break;
            case "com.lm.powersecurity":
                resId = R.drawable.shape_left_ground_ps;
                break;
            case "com.fentedex.powerclean":
                resId = R.drawable.shape_left_ground_pc;
                break;
        }
        return resId;
    }

    /**
     * load image
     */
    public static AQuery loadImage(ImageView imageView, String url) {
        // Uses the application context. The flags turn off memory caching and keep file caching.
        AQuery mAQuery = new AQuery(ApplicationEx.getInstance());
        mAQuery.id(imageView).image(url, false, true);
        return mAQuery;
    }

    /**
     * load image
     */
    public static AQuery loadImage(ImageView imageView, String url, BitmapAjaxCallback callback) {
        AQuery mAQuery = new AQuery(ApplicationEx.getInstance());
        // A zero target width and a zero fallback id load the image at full size with no fallback,
        // and callback receives the loaded bitmap.
        mAQuery.id(imageView).image(url, false, true, 0, 0, callback);
        return mAQuery;
    }


    public interface LionFamilyClickListener {
        void lionFamilyClick();
    }
}
