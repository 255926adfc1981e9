/*
 * Wraps a loaded native ad with its load time and show count so the ad can be reused until
 * isValidAd reports it expired.
 */
package com.fentedex.netmaster.beans;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.fentedex.netmaster.manager.SettingManager;

public class CachedAdBean {
    public NativeAd nativeAd;
    public long loadTime;
    public int showCount = -1;

    public boolean isValidAd(Context context) {
        if (nativeAd != null) {
            String adTitle = nativeAd.getAdTitle();
            long now = System.currentTimeMillis();

            int reusedCount = SettingManager.getSettingInstance(context).getInt("reused_ads_times", 5);
            // Valid only with a non-empty title, fewer shows than the reused_ads_times setting
            // (default 5) and an age under one hour (3,600,000 ms); showCount starts at -1.
            if (!adTitle.isEmpty() && showCount < reusedCount && now - loadTime < 1000 * 60 * 60) {
                return true;
            }
        }

        return false;
    }
}
