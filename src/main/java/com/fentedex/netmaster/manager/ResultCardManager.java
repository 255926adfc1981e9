/*
 * Assembles the ordered list of result cards, where the caller's `where` code names a card type to
 * leave out. getResulrCardList first adds at most one priority card: smart lock, then real-time
 * protection, then VPN, taking the first that is off and not excluded. It fills up to two
 * protection cards with random picks from protectTypes through pickProtectCards, and buildCard
 * turns each type into a card. It then puts the permission card from buildPermissionCard at the
 * front and inserts the ad card from getLionAds near the middle. Each availability check reads
 * SettingManager, FirewallPolicyManager or SmartLockUtils at call time, so the list follows the
 * current settings.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.ResultCard;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ResultCardManager {

    private static ResultCardManager instance;
    private static int defaultFlag = 1;
    private final Context context;
    private SettingManager settings;

    /**
     * Pool that pickProtectCards draws from; a type only counts here if isCardAvailable has a case
     * for it and buildCard fills it, otherwise it is never picked or builds an empty card.
     */
    private int[] protectTypes = {2, 3};

    private ResultCardManager(Context context) {
        this.context = context;
        settings = SettingManager.getSettingInstance(context);
    }

    /**
     * Lazily creates the single instance; later calls return it unchanged and ignore their context
     * argument, so the first caller's context serves every string, resource and setting lookup.
     */
    public static ResultCardManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResultCardManager(context);
        }

        return instance;
    }

    private boolean isSmartLockClosed() {
        return !settings.getBoolean("is_smartlock_open", false);
    }

    /**
     * True only when the VPN feature is supported and currently off; without support this card is
     * never offered.
     */
    private boolean isVpnNotEnabled() {
        FirewallPolicyManager fpm = FirewallPolicyManager.getInstance(context);
        return fpm.isSuppertNMVPN() && !fpm.isEnableNMVPN();
    }

    private boolean isRealTimeProtectOff() {
        return !settings.getRealTimeProtect(false);
    }

    private boolean isNetworkProtectOff() {
        return !SmartLockUtils.isNetworkProtectEnabled(context);
    }

    private boolean isDeviceProtectOff() {
        return !SmartLockUtils.isDeviceProtectEnabled(context);
    }

    /**
     * `where` is a card type code: the protection card of that type is never added, and only the
     * value 6 can bring in the permission card.
     */
    public List<ResultCard> getResulrCardList(int where) {

        List<Integer> protectCardTypes = new ArrayList<>();
        // The chain stops at the first condition met, so at most one priority card is added; a
        // closed smart lock with where == 0 does not stop the chain but falls through to the
        // real-time check.
        if (isSmartLockClosed() && where != 0) {
            protectCardTypes.add(0);
        } else if (isRealTimeProtectOff() && where != 7) {
            protectCardTypes.add(7);
        } else if (isVpnNotEnabled() && where != 1) {
            protectCardTypes.add(1);
        }
        // Asks for 2 or 1 random cards so protection cards total at most two, e.g. a VPN card
        // already added gives pickProtectCards(1, where).
        List<Integer> pickedCards = pickProtectCards(2 - protectCardTypes.size(), where);

        protectCardTypes.addAll(pickedCards);

        int size = protectCardTypes.size();

        List<ResultCard> resultCards = new ArrayList<>();
        ResultCard resultCard = null;
        for (int i = 0; i < size; ++i) {
            resultCard = buildCard(protectCardTypes.get(i));
            resultCards.add(resultCard);
        }

        ResultCard pcard = buildPermissionCard(where);

        if (null != pcard) {
            // Index 0 puts the permission card ahead of all protection cards.
            resultCards.add(0, pcard);
        }

        ResultCard adCard = getLionAds();

        if (adCard != null) {
            // Ad position: an empty list gives 0, an odd size n gives n/2 + 1 and an even size
            // n/2; e.g. 3 cards put the ad at index 2, 2 cards at index 1, 1 card at index 1.
            int index = 0;

            int rsize = resultCards.size();

            if (rsize != 0) {
                if (rsize % 2 == 1) {
                    index = rsize / 2 + 1;
                } else {
                    index = rsize / 2;
                }
            }

            resultCards.add(index, adCard);
        }

        return resultCards;
    }

    /**
     * Returns up to randomCardNum distinct types from protectTypes whose feature is currently off.
     * maxSize is capped by how many types are available, so with one available type and two
     * requested only one draw is made.
     */
    private List<Integer> pickProtectCards(int randomCardNum, int where) {
        List<Integer> randonCards = new ArrayList<>();

        List<Integer> validTypeList = new ArrayList<>();
        for (int i = 0; i < protectTypes.length; i++) {
            if (isCardAvailable(protectTypes[i])) {
                validTypeList.add(protectTypes[i]);
            }
        }

        //protect cards max size
        int maxSize = randomCardNum > validTypeList.size() ? validTypeList.size() : randomCardNum;

        for (int i = 0; i < maxSize; i++) {

            // A new Random is made for each draw. A draw repeating a type already chosen is
            // retried by undoing the loop step, but a draw equal to `where` uses up its step
            // without adding anything; e.g. with types 2 and 3 available, maxSize 2 and where ==
            // 2, the result is [3] or empty.
            int type = validTypeList.get(new Random().nextInt(validTypeList.size()));
            if (!randonCards.contains(type)) {

                if (isCardAvailable(type) && where != type) {
                    randonCards.add(type);
                }
            } else {
                i--;
            }
        }

        return randonCards;
    }

    /**
     * Maps a card type to whether its feature is currently off; a type with no case, such as 5 or
     * 6, reports false.
     */
    private boolean isCardAvailable(int pickCard) {
        boolean isAvalible = false;
        switch (pickCard) {
            case 0:
                isAvalible = isSmartLockClosed();
                break;
            case 1:
                isAvalible = isVpnNotEnabled();
                break;
            case 2:
                isAvalible = isNetworkProtectOff();
                break;
            case 3:
                isAvalible = isDeviceProtectOff();
                break;
            case 7:
                isAvalible = isRealTimeProtectOff();
                break;
        }
        return isAvalible;
    }

    /**
     * Fills a card with title, description, action text, icon string, color and background for the
     * given type; an unknown type returns a card holding only its default field values.
     */
    private ResultCard buildCard(int type) {
        ResultCard resultCard = new ResultCard();
        switch (type) {
            case 0:
                resultCard.type = 0;
                resultCard.highlighted = false;
                resultCard.title = context.getString(R.string.setting_smartlock_name);
                resultCard.description = context.getString(R.string.setting_smartlock_des);
                resultCard.actionText = context.getString(R.string.open_access_btn_enable);
                resultCard.icon = context.getString(R.string.icon_traffic);
                resultCard.color = context.getResources().getColor(R.color.save_result_card_color_light_blue);
                resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_light_blue);
                break;
            case 1:
                resultCard.type = 1;
                resultCard.highlighted = false;
                resultCard.title = context.getString(R.string.save_result_card_firewall_data_saver);
                resultCard.description = context.getString(R.string.save_result_ad_firewall_des) + context.getString(R.string.firewall_ad_show_des);
                resultCard.actionText = context.getString(R.string.open_access_btn_enable);
                resultCard.icon = context.getString(R.string.icon_firewall);
                resultCard.color = context.getResources().getColor(R.color.save_result_card_color_yellow);
                resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_yellow);
                break;
            case 2:
                resultCard.type = 2;
                resultCard.highlighted = true;
                resultCard.title = context.getString(R.string.speed_protect);
                resultCard.description = context.getString(R.string.save_result_card_speed_protect_des);
                resultCard.actionText = context.getString(R.string.open_access_btn_enable);
                resultCard.icon = context.getString(R.string.network_speed_icon);
                resultCard.color = context.getResources().getColor(R.color.save_result_card_color_grass_green);
                resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_grass_green);
                break;
            case 3:
                resultCard.type = 3;
                resultCard.highlighted = true;
                resultCard.title = context.getString(R.string.device_protect_dialog_title);
                resultCard.description = context.getString(R.string.device_protect_dialog_hint);
                resultCard.actionText = context.getString(R.string.save_result_card_device_detect);
                resultCard.icon = context.getString(R.string.icon_rubnet);
                resultCard.color = context.getResources().getColor(R.color.save_result_card_color_purple);
                resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_purple);
                break;

            case 7:
                resultCard.type = 7;
                resultCard.highlighted = false;
                resultCard.title = context.getString(R.string.setting_real_time_protect_name);
                resultCard.description = context.getString(R.string.setting_real_time_protect_des);
                resultCard.actionText = context.getString(R.string.open_access_btn_enable);
                resultCard.icon = context.getString(R.string.icon_screenlock_protect);
                resultCard.color = context.getResources().getColor(R.color.save_result_card_color_real_time_protect);
                resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_real_time_protect);
                // Only the type 7 card sets extra.
                resultCard.extra = 48;
                break;
            default :
                break;
        }

        return resultCard;
    }

    /**
     * Returns null when no network is available, and getResulrCardList then adds no ad card.
     */
    public ResultCard getLionAds() {

        ResultCard resultCard = null;

        if (NetworkUtils.isNetworkAvailable(context)) {
            resultCard = new ResultCard();

            resultCard.priority = 0;
            resultCard.type = 5;
            resultCard.title = context.getString(R.string.lion_family);
            resultCard.description = context.getString(R.string.lion_family_save_result_des);
            resultCard.actionText = context.getString(R.string.lion_family_acrion_des);
            resultCard.icon = context.getString(R.string.icon_lion_family_logo);
            resultCard.color = context.getResources().getColor(R.color.lion_family_logo_color);
            resultCard.backgroundDrawable = context.getResources().getDrawable(R.drawable.shape_left_ground_lion_family);
        }

        return resultCard;
    }

    /**
     * Builds the card only when flag is 6 and usage stats access is not granted, otherwise returns
     * null; it sets permissionDrawable rather than backgroundDrawable, and priority 2.
     */
    private ResultCard buildPermissionCard(int flag) {
        ResultCard resultCard = null;

        if (flag == 6 && !SmartLockUtils.isUsageStatsPermissionGranted(context)) {
            resultCard = new ResultCard();
            resultCard.title = context.getString(R.string.firewall_system_permissions_close);
            resultCard.description = context.getString(R.string.firewall_save_flow);
            resultCard.actionText = context.getString(R.string.firewall_immediately_set);
            resultCard.type = 6;
            resultCard.priority = 2;
            resultCard.icon = context.getString(R.string.icon_usage_access_logo);
            resultCard.color = context.getResources().getColor(R.color.white);
            resultCard.permissionDrawable = context.getResources().getDrawable(R.drawable.shape_save_result_card_permissions);
        }

        return resultCard;
    }
}
