/*
 * Reads server-driven ad settings from SettingManager: three switches that enable new ads on the
 * splash, save-result and home pages, plus a new-user check based on install time.
 */
package com.fentedex.netmaster.ads;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.DateUtils;

public class AdSwitches {


    /**
     * Returns true when DateUtils reports that the configured interval, default 72, has not yet
     * been met since the install time.
     */
    public static boolean isMeetAdsNewUser() {

        int timeInterval = SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_ads_new_user_time_interval", 72);

        return !DateUtils.isMeetTimeInterval(DateUtils.getInStallTime(),timeInterval);

    }

    public static boolean getSplashNewAdsSwitch() {

        // A stored value of 1, which is also the default when the key is unset, turns the switch
        // on; any other value turns it off.
        if(SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_splash_new_ads_switch",1)==1) {

            return true;
        } else {

            return false;
        }
    }

    public static boolean getSaveResultNewAdsSwitch() {

        if(SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_save_result_new_ads_switch",1)==1) {

            return true;
        } else {

            return false;
        }
    }

    public static boolean getHomePageNewAdsSwitch() {

        if(SettingManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_home_page_new_ads_switch",1)==1) {

            return true;
        } else {

            return false;
        }
    }
}
