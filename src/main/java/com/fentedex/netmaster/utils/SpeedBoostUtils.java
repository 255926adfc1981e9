/*
 * Works out the combined speed-boost percent from the BoostManager list of candidate apps. Only
 * pinned entries contribute, each converted from its traffic by NumberFormatUtils.getBoostPercent.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppTrafficBean;

import java.util.List;

public class SpeedBoostUtils {

    /**
     * Sum of the per-app boost percents of the apps a boost would pick now (the pinned ones), the
     * same figure the home page shows. 0 when nothing is worth boosting.
     */
    public static int getSpeedBootPercent(Context context) {
        int percent = 0;
        List<AppTrafficBean> list = BoostManager.getInstance().getBoostAppList(context, ApplicationEx.getInstance(), null, false);
        // The percents are summed rather than averaged. For example, two pinned apps worth 5 and 7
        // give 12, and an empty list or one with no pinned entries leaves 0.
        for (AppTrafficBean bean : list) {
            if (bean.pinned) {
                percent += NumberFormatUtils.getBoostPercent(bean.traffic);
            }
        }
        return percent;
    }
}
