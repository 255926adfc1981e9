/*
 * Produces the order in which ad networks are tried for a named priority list. It first asks
 * ChannelTracker for a remote list. If none comes back, it uses a fixed order chosen by name. It
 * then drops "facebook" entries when NativeAdLoader2.hasFBApp returns false. A single instance is
 * created lazily and reused.
 */
package com.fentedex.netmaster.ads;

import android.content.Context;

import com.fentedex.analytics.core.ChannelTracker;

import java.util.ArrayList;
import java.util.List;

public class AdPriorityProvider {
    private static AdPriorityProvider instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the constructor
     * is private, so this is the only way to get one.
     */
    public static AdPriorityProvider initInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new AdPriorityProvider();
            return instance;
        }
    }

    private AdPriorityProvider() {

    }

    public List<String> getPriorityList(Context context, String priorityListName) {
        List<String> list = null;
        try {
            // Any exception from the remote lookup is swallowed and leaves list null, which takes
            // the same fallback path as a null result.
            list = ChannelTracker.getInstance(context).getPriorityList(priorityListName);
        } catch (Exception e) {

        }
        // Without a remote list, fall back to the local default order
        if (list == null) {
            // Name matching is case-insensitive. Any name not listed, such as HOME, gets facebook
            // then admob. A null name throws here, but only when no remote list came back.
            if (priorityListName.equalsIgnoreCase("COLORFUL_EGG")) {
                list = getFacebookFirstList(context);
            } else if (priorityListName.equalsIgnoreCase("HOME_BOTTOM_INTERSTITIAL")
                    || priorityListName.equalsIgnoreCase("RESULT_INTERSTITIAL")) {
                list = getAdmobFirstList(context);
            } else if (priorityListName.equalsIgnoreCase("LOCK_SCREEN")
                    || priorityListName.equalsIgnoreCase("DAILY_REPORT_DETAIL")) {
                list = getAdxAdmobMopubList(context);
            } else if (priorityListName.equalsIgnoreCase("SCREEN_IN")
                    || priorityListName.equalsIgnoreCase("WIFI_SAFE")) {
                list = getFacebookAdxAdmobList(context);
            } else {
                list = getFacebookFirstList(context);
            }
        }

        List<String> cust_list = new ArrayList<>();
        // Filtering copies the entries into a new list and keeps their order. Example: SCREEN_IN
        // with no remote list and no Facebook app goes from [facebook, adx, admob] to [adx,
        // admob]. When the app is present, the list is returned as it came.
        if (!NativeAdLoader2.hasFBApp(context)) {
            for (int i = 0; i < list.size(); i++) {
                if (!"facebook".equalsIgnoreCase(list.get(i))) {
                    cust_list.add(list.get(i));
                }
            }
            list = cust_list;
        }

        return list;
    }


    //facebook>admob
    private List<String> getFacebookFirstList(Context context) {
        List<String> list = new ArrayList<>();
        list.add("facebook");
        list.add("admob");
        return list;
    }

    //admob>facebook
    private List<String> getAdmobFirstList(Context context) {
        List<String> list = new ArrayList<>();
        list.add("admob");
        list.add("facebook");
        return list;
    }

    //fb>adx>admob
    private List<String> getFacebookAdxAdmobList(Context context) {
        List<String> list = new ArrayList<>();
        list.add("facebook");
        list.add("adx");
        list.add("admob");
        return list;
    }

    //adx>admob>mopub
    private List<String> getAdxAdmobMopubList(Context context) {
        List<String> list = new ArrayList<>();
        list.add("adx");
        list.add("admob");
        list.add("mopub");
        return list;
    }


}
