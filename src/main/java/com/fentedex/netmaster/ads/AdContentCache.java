/*
 * Keeps one shared map from placement name to a CachedAdBean, reached through initInstance, so ad
 * content stored for a placement can later be fetched or dropped by the same name.
 */
package com.fentedex.netmaster.ads;

import com.fentedex.netmaster.beans.CachedAdBean;

import java.util.HashMap;
import java.util.Map;

public class AdContentCache {
    private static AdContentCache instance;
    private Map<String, CachedAdBean> adContents = new HashMap<>();

    /**
     * Creates the instance on the first call and returns that same object after that; there is no
     * locking around the null check.
     */
    public static AdContentCache initInstance() {

        if (instance != null) {

            return instance;
        } else {

            instance = new AdContentCache();

            return instance;
        }

    }

    public CachedAdBean getAdContent(String placementName) {

        if (adContents != null) {

            return adContents.get(placementName);
        } else {

            return null;
        }
    }

    public void setAdContent(String placementName, CachedAdBean adContent) {

        if (adContents != null) {

            // A second put for the same placement replaces the earlier bean.
            adContents.put(placementName, adContent);
        }
    }

    public void deleteAdContent(String placementName) {

        if (adContents != null) {

            adContents.remove(placementName);
        }
    }
}
