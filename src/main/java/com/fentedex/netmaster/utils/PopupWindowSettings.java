/*
 * Reads popup-window and smart-lock switches from SettingManager as ints, and only the value 1
 * counts as on. Each method is a stateless lookup that passes 0 or 1 alongside its key, so some
 * switches start on and others off.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import com.fentedex.netmaster.manager.SettingManager;

public class PopupWindowSettings implements SmartLockRanges {



    public static boolean isPopupwindowShowtimesAddSmartlockShowtimesOn(Context context) {
        return SettingManager.getSettingInstance(context).getInt("server_popup_window_show_times_add_smart_lock_show_times_switch", 0) == 1;
    }

    public static boolean isPopupwindowBack2NM(Context context) {
        // Passes 1 alongside the key, unlike the whats-new and show-times switches, which pass 0.
        return SettingManager.getSettingInstance(context).getInt("server_pop_window_back_to_nm", 1) == 1;
    }


    public static boolean isPopwindowFirstdayPopup(Context context) {
        return SettingManager.getSettingInstance(context).getInt("server_pop_window_first_day_pop_up", 1) == 1;
    }



    public static boolean isEnablePopupWindowSwitchWhatsNew(Context context) {
         return SettingManager.getSettingInstance(context).getInt("server_enable_popup_window_in_whatsnew", 0) == 1;
    }


    public static boolean isSmartlockFirstdayShow(Context context) {
        return SettingManager.getSettingInstance(context).getInt("server_smart_lock_first_day_show", 1) == 1;
    }

}
