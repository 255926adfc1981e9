/*
 * Exercises the portable hotspot screen against a WifiManager that holds a saved hotspot setup.
 * The tests check what the screen shows when the hotspot is off or on, how it handles a failed
 * switch-on and invalid input, and how the service's client counter reads the ARP table. setUp
 * writes an empty ARP table, enables Wi-Fi and saves the setup, and tests that need the service
 * start it through JobHost. State changes reach the app as WIFI_AP_STATE_CHANGED broadcasts, each
 * followed by an idle of the main looper. tearDown ends the screen's lifecycle and, while the
 * service lives, sends state 11 before JobHost ends it.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.PortableHotspotActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The portable hotspot screen. The host's WifiManager answers the saved hotspot setup; the
 * reflective switch-on call does not exist on this platform, so turning on is reported as failed.
 * Clients are counted from the ARP table file the test writes once the host reports the hotspot on.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    @Rule
    public final JobHost host = new JobHost();
    private final Context app = host.context;
    private WifiManager wifi;
    /**
     * The controller is kept so tearDown can take the screen through pause, stop and destroy. It
     * stays null in tests that never open the screen.
     */
    private ActivityController<PortableHotspotActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Writes an ARP table with no entries, so a test sees clients only if it writes its own
        // lines.
        host.arpTable();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "MyHotspot";
        saved.preSharedKey = "hotpass99";
        wifi.setWifiApConfiguration(saved);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (host.service != null) {
            // Parks the service's client counter before the service goes.
            broadcastApState(11);
        }
    }

    @Test
    public void showsSavedSetupReportsSwitchFailureAndCountsClients() throws Exception {
        // Two entries have flags 0x2 and real hardware addresses; the third has flags 0x0 and a
        // zeroed address. The count of 2 expected below shows the third is not counted as a
        // client.
        host.arpTable("127.0.0.40 0x1 0x2 02:00:00:00:00:40 * wlan0", "127.0.0.41 0x1 0x2 02:00:00:00:00:41 * wlan0",
                "127.0.0.42 0x1 0x0 00:00:00:00:00:00 * wlan0");
        host.startService();
        PortableHotspotActivity hotspot = openScreen();
        assertEquals("MyHotspot", text(hotspot, R.id.et_protable_ssid));
        assertEquals("hotpass99", text(hotspot, R.id.et_protable_pass));
        // Off: the inputs and the open button show, the close button does not.
        assertTrue(hotspot.findViewById(R.id.et_protable_ssid).isShown());
        assertTrue(hotspot.findViewById(R.id.btn_open_protable).isShown());
        assertFalse(hotspot.findViewById(R.id.btn_close_protable).isShown());

        // The switch-on fails: an error toast shows, and Wi-Fi, turned off as the first step,
        // stays off.
        hotspot.findViewById(R.id.btn_open_protable).performClick();
        assertEquals(app.getString(R.string.protable_hotspot_open_error), ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isWifiEnabled());

        // The hotspot comes on (the system reports it) with two clients in the ARP table.
        broadcastApState(13);
        // The client count is updated off the main thread, so it is polled until it reads 2.
        waitFor(100, 10000, () -> "2".equals(text(hotspot, R.id.tv_wifi_ap_connected_count)));
        assertEquals("2", text(hotspot, R.id.tv_wifi_ap_connected_count));
        assertTrue(hotspot.findViewById(R.id.btn_close_protable).isEnabled());
        assertEquals(app.getString(R.string.protable_close), text(hotspot, R.id.btn_close_protable));
    }

    @Test
    public void clientCounterEndsWithTheService() throws Exception {
        host.startService();
        // monitorThread is the service's client counter, read by reflection before the service is
        // destroyed.
        Thread counter = ReflectionHelpers.getField(host.service.get(), "monitorThread");
        host.service.destroy();
        // Clearing host.service makes tearDown skip its broadcast, because the service is already
        // gone.
        host.service = null;
        // join waits at most 5000 ms; a thread still alive after that means the counter outlived
        // the service.
        counter.join(5000);
        assertFalse(counter.isAlive());
    }

    @Test
    public void openedWhileOnShowsTheCloseButtonOnly() {
        // The host reports the hotspot on through WifiManager's own state call.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
                new Class<?>[] {IWifiManager.class}, (proxy, method, args) ->
                        "getWifiApEnabledState".equals(method.getName()) ? 13 : null));
        PortableHotspotActivity hotspot = openScreen();
        assertTrue(hotspot.findViewById(R.id.btn_close_protable).isShown());
        assertFalse(hotspot.findViewById(R.id.et_protable_ssid).isShown());
        assertFalse(hotspot.findViewById(R.id.btn_open_protable).isShown());
        assertEquals("MyHotspot", text(hotspot, R.id.tv_ap_ssid));
    }

    @Test
    public void refusesShortOrLongNameAndShortPassword() {
        PortableHotspotActivity hotspot = openScreen();
        EditText ssid = hotspot.findViewById(R.id.et_protable_ssid);
        EditText password = hotspot.findViewById(R.id.et_protable_pass);

        // A 3-character name is refused, and so is a 31-character one (A plus 30 digits). The
        // 4-character name below gets through to the password check.
        ssid.setText("Ap1");
        hotspot.findViewById(R.id.btn_open_protable).performClick();
        assertEquals(app.getString(R.string.protable_fill_name_prompt), ShadowToast.getTextOfLatestToast());

        ssid.setText("A123456789012345678901234567890");
        hotspot.findViewById(R.id.btn_open_protable).performClick();
        assertEquals(app.getString(R.string.protable_fill_name_prompt), ShadowToast.getTextOfLatestToast());

        ssid.setText("Ap12");
        // A 7-character password is refused even with a valid name.
        password.setText("1234567");
        hotspot.findViewById(R.id.btn_open_protable).performClick();
        assertEquals(app.getString(R.string.protable_fill_pass_prompt), ShadowToast.getTextOfLatestToast());
        // Nothing was switched: turning the hotspot on starts by turning Wi-Fi off.
        assertTrue(wifi.isWifiEnabled());
    }

    private PortableHotspotActivity openScreen() {
        screen = Robolectric.buildActivity(PortableHotspotActivity.class).setup();
        // One idle runs what the screen posted while starting, before the test looks at its views.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    private void broadcastApState(int state) {
        // wifi_state carries the new state, and the idle lets receivers on the main looper handle
        // it.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        ShadowLooper.idleMainLooper();
    }
}
