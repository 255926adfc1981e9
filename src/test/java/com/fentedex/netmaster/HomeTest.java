/*
 * Opens the home screen after the Wi-Fi service has been created and told of a connectivity
 * change. It then checks the network card, the banner slot and the request for speed-test servers.
 * The JobHost rule sets what the platform reports (Wi-Fi, offline, location), while LocalProxy
 * records the requests the app sends through the shadowed Apache HTTP client. openHome idles the
 * main looper after the broadcast and again after MainActivity is set up, so queued work from both
 * has run before any assertion.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.service.WifiRemoteService;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

/** The home dashboard shows the network that the host reports, as the service passes it on, and asks for the speed-test servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class HomeTest {
    @Rule
    public final JobHost host = new JobHost();
    @Rule
    public final LocalProxy outside = new LocalProxy();

    private Activity openHome() {
        // The service is created before the connectivity broadcast so that it is there to receive
        // it and pass the network state on to the home page.
        Robolectric.buildService(WifiRemoteService.class).create();
        host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void wifiShowsSsidAndSignalLevel() throws InterruptedException {
        host.joinWifi("HomeNet", "00:11:22:33:44:55", -70);
        host.connect(ConnectivityManager.TYPE_WIFI);

        Activity main = openHome();
        View wifiView = main.findViewById(R.id.wifiView);
        // The signal level comes from the home page's own timer thread.
        waitUntil(() -> (int) ReflectionHelpers.getField(wifiView, "level") != 0);

        assertEquals("HomeNet", ((TextView) main.findViewById(R.id.connect_name)).getText().toString());
        assertEquals(main.getString(R.string.wifi_is_not_checked),
                ((TextView) main.findViewById(R.id.text_wifi_checked_activity_main)).getText().toString());
        assertEquals(View.VISIBLE, wifiView.getVisibility());
        // level is a private field of the wifi view, read by reflection. It must equal the
        // platform's 5-level bucket for the -70 dBm the host joined at.
        assertEquals(WifiManager.calculateSignalLevel(-70, 5), (int) ReflectionHelpers.getField(wifiView, "level"));
    }

    @Test
    public void noNetworkShowsNoNetworkState() {
        host.offline();
        Activity main = openHome();

        // Offline, the flight view replaces the wifi card.
        assertEquals(View.VISIBLE, main.findViewById(R.id.flightView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifiView).getVisibility());
    }

    @Test
    public void bannerIsShownOnceAcrossResumes() {
        host.connect(ConnectivityManager.TYPE_WIFI);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and resuming runs onResume a second time. pc_ad_layout must still hold one
        // child, so the banner is not added again.
        main.pause().resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.pc_ad_layout)).getChildCount());
    }

    @Test
    public void withNoLocationTheSpeedTestServersAreAskedForAtZeroZero() throws Exception {
        // With location switched off the app has no coordinates to send.
        shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        host.connect(ConnectivityManager.TYPE_WIFI);
        openHome();

        waitUntil(() -> serverListRequest() != null);
        JSONObject asked = serverListRequest();
        // A delta of 0 demands exactly 0.0 for both coordinates.
        assertEquals(0.0, asked.getDouble("lat"), 0);
        assertEquals(0.0, asked.getDouble("lng"), 0);
    }

    /** The data of the app's request for the speed-test server list, or null before it comes. */
    private JSONObject serverListRequest() {
        for (LocalServer.Request request : outside.server().getRequests()) {
            // Form bodies are split on &, and each value (the text after the first =) is
            // URL-decoded and tried as JSON. A field with no = gives indexOf -1, so the whole
            // field is tried. Fields that are not JSON throw and are skipped.
            for (String field : request.bodyText().split("&")) {
                try {
                    JSONObject data = new JSONObject(URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
                    // Only a request to api.example whose action is geo_speed_test_address counts,
                    // and the first match is returned.
                    if ("api.example".equals(request.host) && "geo_speed_test_address".equals(data.optString("action"))) {
                        return data;
                    }
                } catch (Exception notData) {
                }
            }
        }
        return null;
    }
}
