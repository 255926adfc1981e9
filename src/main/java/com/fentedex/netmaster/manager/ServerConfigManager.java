/*
 * Fetches the app's remote configuration with one asynchronous AQuery POST and copies it into
 * SettingManager. The body is the common parameter JSON plus an MD5 signature over that exact
 * string. Nothing is written unless the answer has status code 0. The time of the last good answer
 * is left in "app_server_configuration_request_time" for whoever schedules the next refresh.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ParamUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerConfigManager {

    /**
     * Asks the parameter server for the "get_config" set. Each value of the answer's "data" object
     * is stored under "server_" plus its name: a whole number as an int or long, as the server sent
     * it, anything else as a string. The request time is stored only after a good answer, so a
     * failed request is tried again on the next refresh.
     */
    public static void getServerConfiguration(final Context context) {
        JSONObject data = new JSONObject();
        // makeBasicParamJson fills the shared request fields; when it fails no request is made and
        // the stored request time stays as it was.
        if (!ParamUtils.makeBasicParamJson(context, data)) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("data", data.toString());
        // sig covers the exact string sent as data.
        params.put("sig", NumberFormatUtils.MD5Encode(data.toString() + "YOUR_SIGNATURE_SALT"));
        // The call returns at once; the callback runs later, with a null json when the request
        // failed or the body was not JSON.
        new AQuery(context).ajax("http://parameter.app.example/api.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json == null) {
                    LogUtils.d("ServerConfigManager", "no configuration, status " + status.getCode());
                    return;
                }
                try {
                    // A missing "status" or "code" throws JSONException and ends in the catch, the
                    // same as a nonzero code: no setting changes.
                    if (json.getJSONObject("status").getInt("code") != 0) {
                        return;
                    }
                    JSONObject config = json.getJSONObject("data");
                    SettingManager settings = SettingManager.getSettingInstance(context);
                    Iterator<String> names = config.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        String key = "server_" + name;
                        // Anything other than Integer or Long falls to the string branch: a
                        // double, a boolean, a nested object or array, and JSON null, which is
                        // stored as "null".
                        Object value = config.get(name);
                        if (value instanceof Integer) {
                            settings.setInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            settings.setLong(key, (Long) value);
                        } else {
                            settings.setString(key, value.toString());
                        }
                    }
                    settings.setLong("app_server_configuration_request_time", System.currentTimeMillis());
                } catch (JSONException e) {
                    LogUtils.e("ServerConfigManager", "bad configuration: " + e.getMessage());
                }
            }
        });
    }
}
