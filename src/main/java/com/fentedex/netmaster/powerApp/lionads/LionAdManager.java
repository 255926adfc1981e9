/*
 * Holds a lazily created shared instance that fetches Lion ads from AdManager. For the LION_FAMILY
 * source type, it reorders the ads so that apps already on the device come last. It also carries
 * fixed package lists and a static helper that splits a configured feature string.
 */
package com.fentedex.netmaster.powerApp.lionads;

import android.text.TextUtils;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LionAdManager {
    private ArrayList<Object> adCache;
    private static LionAdManager instance;

    public ArrayList<String> featuredPackages = new ArrayList<String>() {
        {
            add("com.fentedex.battery");
            add("com.lm.powersecurity");
            add("com.fentedex.powerclean");
            add("com.fentedex.flashlight");
        }
    };

    /**
     * Packages missing from this map, such as com.fentedex.flashlight, give null from get().
     */
    public Map<String, Integer> packageIcons = new HashMap<String, Integer>() {
        {
            put("com.fentedex.battery", R.drawable.bar_pb_round6dp);
            put("com.lm.powersecurity", R.drawable.bar_ps_round6dp);
            put("com.fentedex.powerclean", R.drawable.bar_pc_round6dp);
        }
    };

    public LionAdManager() {
        adCache = new ArrayList<>();
    }

    /**
     * Double-checked locking creates the single instance on the first call, and later calls skip
     * the lock.
     */
    public static LionAdManager getInstance() {
        if (instance == null) {
            synchronized (LionAdManager.class) {
                if (instance == null) {
                    instance = new LionAdManager();
                }
            }
        }
        return instance;
    }

    public List<AdItem> getAllAdDataWithSourceType(String sourceType) {
        AdManager manager = AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
        // This list is reordered in place below, so for LION_FAMILY it must be non-null and
        // modifiable.
        List<AdItem> ad = manager.getMultiAds(sourceType, false);
        if ("LION_FAMILY".equals(sourceType)) {
            sortInstalledLast(ad);
        }
        return ad;
    }

    /**
     * Moves each installed item to the end of a copy in encounter order, then writes the copy back
     * into the given list. For example, [A installed, B, C installed] becomes [B, A, C].
     */
    private void sortInstalledLast(List<AdItem> adItems) {
        List<AdItem> sorted = new ArrayList<>();
        sorted.addAll(adItems);

        for (AdItem item : adItems) {
            if (SmartLockUtils.isAppInstalled(ApplicationEx.getInstance(), item.packageName)) {
                sorted.remove(item);
                sorted.add(item);
            }
        }

        adItems.clear();
        adItems.addAll(sorted);
    }

    /**
     * 解析配置Lion feature数据
     */
    public static ArrayList<String> parseFeatureData(String data) {
        ArrayList<String> featureList = new ArrayList<>();
        // Null or empty input gives an empty list. Otherwise the text is split on "##": "a##b"
        // gives [a, b], "##a" gives ["", a], and a trailing "##" adds nothing.
        if (featureList.isEmpty() && !TextUtils.isEmpty(data)) {
            String[] features = data.split("##");
            featureList.clear();
            for (String featureId : features) {
                featureList.add(featureId);
            }
        }
        return featureList;
    }
}
