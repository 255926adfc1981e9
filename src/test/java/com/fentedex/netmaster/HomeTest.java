package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.service.WifiRemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** J2: the home dashboard shows the network that the host reports, as the service passes it on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Activity openHome(NetworkInfo active) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        Robolectric.buildService(WifiRemoteService.class).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void wifiShowsSsidAndSignalLevel() throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-70);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        Activity main = openHome(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        View wifiView = main.findViewById(R.id.wifiView);
        // The signal level comes from the home page's own timer thread.
        for (int i = 0; i < 200 && (int) ReflectionHelpers.getField(wifiView, "level") == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("HomeNet", ((TextView) main.findViewById(R.id.connect_name)).getText().toString());
        assertEquals(main.getString(R.string.wifi_is_not_checked),
                ((TextView) main.findViewById(R.id.text_wifi_checked_activity_main)).getText().toString());
        assertEquals(View.VISIBLE, wifiView.getVisibility());
        assertEquals(WifiManager.calculateSignalLevel(-70, 5), (int) ReflectionHelpers.getField(wifiView, "level"));
    }

    @Test
    public void noNetworkShowsNoNetworkState() {
        Activity main = openHome(null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.flightView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifiView).getVisibility());
    }
}
