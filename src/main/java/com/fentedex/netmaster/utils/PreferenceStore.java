/*
 * Turns a list of PackageInfo2 records into a JSON string with a Gson instance created for each
 * call.
 */
package com.fentedex.netmaster.utils;

import com.fentedex.netmaster.database.PackageInfo2;
import com.google.gson.Gson;

import java.util.List;

public class PreferenceStore {

    /**
     * Serialises the package list as a JSON array, e.g. [{"packageName":"com.example"}].
     */
    public String getJsonString(List<PackageInfo2> packageInfos) {
        return new Gson().toJson(packageInfos);
    }
}
