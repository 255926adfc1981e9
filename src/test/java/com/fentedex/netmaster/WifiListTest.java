/*
 * Exercises the Wi-Fi tab of MainActivity against shadow WifiManager state: scan results, a saved
 * HomeNet configuration and a chosen connection. setUp stores speed and safety results for HomeNet
 * through WifiConfigManager and waits until the content provider holds them, since the list labels
 * rows from those stored columns. Each test opens the tab with openWifiTab, drives rows through
 * tap and reads them with rows. Results are written from the app's own threads, so settle and
 * waitForColumn poll the main looper and sleep for real time in turn.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.domain.CoreContentProvider;
import com.fentedex.netmaster.manager.WifiConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Wi-Fi tab of the main screen lists the scan results the test sets, connects with a
 * typed password, runs the safety check after connecting, and offers disconnect, forget and
 * modify for a saved network.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {
    /**
     * Stored results are keyed on BSSID in the RSSID column, so these values link the scan results
     * to the rows waitForColumn reads.
     */
    private static final String HOME_BSSID = "02:11:22:33:44:55";
    private static final String NEIGHBOR_BSSID = "02:aa:bb:cc:dd:02";

    @Rule
    public final JobHost host = new JobHost();
    /**
     * The tests read the context from the rule, which JUnit has already built when this field
     * initialiser runs.
     */
    private final Context app = host.context;
    private WifiManager wifi;
    /**
     * Network id that addNetwork gave HomeNet, used to check the disconnect.
     */
    private int homeId;
    /**
     * Kept so tearDown can close the screen a test opened; it stays null if no test opened it.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on for every test; wifiOffShowsClosedView turns it off again.
        wifi.setWifiEnabled(true);
        // The host turns a signal into a percentage.
        ShadowWifiManager.setSignalLevelInPercent(0.8f);
        // HomeNet is WPA2 at 2437 MHz, CafeFree is open at 2412 MHz and Neighbor is WPA2 at 5180
        // MHz, which the dialog shows as 5.0GHZ.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("CafeFree", "02:aa:bb:cc:dd:01", "[ESS]", -70, 2412),
                ShadowScanResult.newInstance("Neighbor", NEIGHBOR_BSSID, "[WPA2-PSK-CCMP][ESS]", -60, 5180)));
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration expects the SSID and key wrapped in double quotes.
        home.SSID = "\"HomeNet\"";
        home.preSharedKey = "\"homepass1\"";
        homeId = wifi.addNetwork(home);

        // An earlier speed test and safety check on HomeNet stored their results.
        setConnection("HomeNet", HOME_BSSID, homeId, SupplicantState.COMPLETED);
        // The saved speed 2048000 appears in HomeNet's row as Speed: 2.0MB/s, and safety result 5
        // appears as Safe.
        WifiConfigManager.getInstance(app).updateSpeed(2048000L);
        WifiConfigManager.getInstance(app).updateSafe(5);
        // The write is asynchronous, so setUp waits until the safety column for HomeNet reads 5.
        assertEquals("5", waitForColumn(HOME_BSSID, "SAFE_TEST_RESULT", "5"));
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the screen in that order, as Android would when it closes.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void listsNetworksAndConnectsWithPasswordThenChecksSafety() throws Exception {
        // Starting disconnected puts HomeNet in the saved group with no connection state.
        setConnection(null, null, -1, SupplicantState.DISCONNECTED);
        ListView list = openWifiTab();

        // Saved networks come under Free, open networks under Public and other secured networks
        // under Password; only HomeNet has stored results, so only its row carries the detail
        // text.
        assertEquals(Arrays.asList("[Free]", "HomeNet | Safe, Speed: 2.0MB/s", "[Public]", "CafeFree",
                "[Password]", "Neighbor"), rows(list));

        // Neighbor is secured and unsaved, so tapping it opens the password dialog with its
        // encryption and signal.
        Dialog dialog = tap(list, "Neighbor");
        assertEquals("WPA/WPA2 encryption", text(dialog.findViewById(R.id.capabilities)));
        // The signal percentage comes from the 0.8 fixed in setUp.
        assertEquals("Signal 80%, 5.0GHZ", text(dialog.findViewById(R.id.level)));
        ((EditText) dialog.findViewById(R.id.password_edittext)).setText("pass1234");
        dialog.findViewById(R.id.connect).performClick();
        ShadowLooper.idleMainLooper();

        // Connecting adds a configuration with the typed key in quotes and enables that network.
        WifiConfiguration added = configured("Neighbor");
        assertEquals("\"pass1234\"", added.preSharedKey);
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        String stored = waitForColumn(NEIGHBOR_BSSID, "PASSWORD", null);
        // The password column holds one or more groups of 32 uppercase hex digits, so the plain
        // text pass1234 is not what was stored.
        assertTrue(stored.matches("([0-9A-F]{32})+"));

        // The phone joins Neighbor; the safety check then runs and stores its result.
        setConnection("Neighbor", NEIGHBOR_BSSID, added.networkId, SupplicantState.COMPLETED);
        // The connection info and the state broadcast both change before the screen is asked; the
        // safety check then writes 5 for Neighbor.
        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals("Connected", text(screen.get().findViewById(R.id.connect_state)));
        assertEquals("5", waitForColumn(NEIGHBOR_BSSID, "SAFE_TEST_RESULT", "5"));
    }

    @Test
    public void shortPasswordCannotConnectAndWrongOneIsForgotten() throws Exception {
        setConnection(null, null, -1, SupplicantState.DISCONNECTED);
        ListView list = openWifiTab();
        Dialog dialog = tap(list, "Neighbor");
        EditText password = dialog.findViewById(R.id.password_edittext);

        password.setText("short12");
        // Seven characters leave Connect disabled; the nine of wrongpass let it be clicked.
        assertFalse(dialog.findViewById(R.id.connect).isEnabled());

        password.setText("wrongpass");
        dialog.findViewById(R.id.connect).performClick();
        ShadowLooper.idleMainLooper();
        int id = configured("Neighbor").networkId;
        // The access point refuses the key.
        setConnection("Neighbor", NEIGHBOR_BSSID, id, SupplicantState.DISCONNECTED);
        // A supplicant change to DISCONNECTED with ERROR_AUTHENTICATING reports the refused key.
        Intent refused = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The cast chooses the Parcelable overload of putExtra for the SupplicantState.
        refused.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
        refused.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        app.sendBroadcast(refused);
        ShadowLooper.idleMainLooper();

        assertEquals("Neighbor wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("Connection failed", text(screen.get().findViewById(R.id.connect_name)));
        // After the failure the configuration added for Neighbor has been removed.
        assertEquals(null, configured("Neighbor"));
    }

    @Test
    public void operationsDisconnectRefuseModifyAndForget() throws Exception {
        // setUp left HomeNet connected, so tapping it opens the operations dialog instead of the
        // password dialog.
        ListView list = openWifiTab();

        tap(list, "HomeNet").findViewById(R.id.wifi_todo_disconnect).performClick();
        // Disconnect disables HomeNet's network id.
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));

        tap(list, "HomeNet").findViewById(R.id.wifi_todo_modify_password).performClick();
        // Changing the password fails with a toast and leaves the configuration in place.
        assertEquals(app.getString(R.string.operation_failed_reset_password), ShadowToast.getTextOfLatestToast());
        assertNotEquals(null, configured("HomeNet"));

        tap(list, "HomeNet").findViewById(R.id.wifi_todo_remove_password).performClick();
        // Forgetting rebuilds the list on the tab's thread, so settle runs before the rows are
        // read.
        settle();
        assertEquals(null, configured("HomeNet"));
        // Without a saved network the Free group disappears, and HomeNet moves under Password
        // before Neighbor, still with its stored results.
        assertEquals(Arrays.asList("[Public]", "CafeFree", "[Password]", "HomeNet | Safe, Speed: 2.0MB/s", "Neighbor"),
                rows(list));
    }

    @Test
    public void wifiOffShowsClosedView() throws Exception {
        // The state is sent as a sticky broadcast so the tab's receiver, registered later, still
        // gets it.
        wifi.setWifiEnabled(false);
        // The system keeps the last Wi-Fi state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ListView list = openWifiTab();

        // When Wi-Fi is off the first row is the closed view, whose click turns Wi-Fi back on.
        View closed = list.getAdapter().getView(0, null, list);
        assertEquals("Wi-Fi is off", text(closed.findViewById(R.id.speed_boost_title)));
        closed.performClick();
        assertTrue(wifi.isWifiEnabled());
    }

    private ListView openWifiTab() throws InterruptedException {
        // Fragment index 2 opens the Wi-Fi tab; currentPosition confirms MainActivity took that
        // extra.
        Intent intent = new Intent(app, MainActivity.class).putExtra("fragment_index", 2);
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        assertEquals(2, screen.get().currentPosition);
        return screen.get().findViewById(R.id.wifi_connect_listview);
    }

    /** Lets the tab's work thread rebuild the list and post it to the main thread. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 100 ms of looper time and 50 ms of real sleep, about 0.5 s of wall time,
        // give the work thread a chance to post its result.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Clicks the network's row and returns the dialog it opens. */
    private static Dialog tap(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built freshly with getView and a null convertView, and matched on the
            // wifi_name text.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.wifi_name);
            if (name != null && ssid.equals(text(name))) {
                // The row's position doubles as its id for the click.
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return ShadowDialog.getLatestDialog();
            }
        }
        // Fails the test when no row has the name.
        throw new AssertionError(ssid + " not listed");
    }

    /** Group labels as "[label]", networks as "ssid" or "ssid | stored results". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a wifi_name view, such as the closed view, are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.label);
            TextView name = row.findViewById(R.id.wifi_name);
            TextView state = row.findViewById(R.id.wifi_state);
            if (name == null) {
                continue;
            }
            // A row with its label layout visible counts as a group label, and only its label is
            // recorded.
            if (row.findViewById(R.id.label_linearLayout).getVisibility() == View.VISIBLE) {
                rows.add("[" + text(label) + "]");
            } else {
                // The state text is appended only while it is visible, so networks without stored
                // results appear by name alone.
                rows.add(text(name) + (state.getVisibility() == View.VISIBLE ? " | " + text(state) : ""));
            }
        }
        return rows;
    }

    /**
     * Matches on the quoted SSID as WifiConfiguration stores it; null when no saved network
     * matches.
     */
    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    private void setConnection(String ssid, String bssid, int networkId, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid leaves SSID and BSSID unset, as used for the disconnected state.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
        }
        shadowOf(info).setNetworkId(networkId);
        // The signal is always -60 whatever network is set.
        shadowOf(info).setRssi(-60);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
        // COMPLETED also marks the host connected on Wi-Fi; any other state takes it offline, so
        // connectivity matches the supplicant.
        if (state == SupplicantState.COMPLETED) {
            host.connect(ConnectivityManager.TYPE_WIFI);
        } else {
            host.offline();
        }
    }

    private void broadcastNetworkState(NetworkInfo.DetailedState state) {
        // The broadcast carries a Wi-Fi NetworkInfo with the given detailed state and subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the stored network's column to hold the value (any non-empty value when null),
     * as the app writes it from its own threads, and returns what it holds then.
     */
    private String waitForColumn(String bssid, String column, String expected) throws InterruptedException {
        String value = null;
        // Polls for up to 20 s; the do-while queries at least once even if the deadline has
        // passed.
        long end = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Queries the column for the row whose RSSID equals the BSSID; no matching row gives
            // null.
            Cursor cursor = app.getContentResolver().query(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"),
                    new String[]{column}, "RSSID=?", new String[]{bssid}, null);
            value = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            // With no expected value any non-empty string ends the wait; otherwise the value must
            // match exactly.
            if (expected == null ? value != null && !value.isEmpty() : expected.equals(value)) {
                break;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Returns the last value read even after a timeout, so the caller's assertion shows what
        // was actually stored.
        return value;
    }
}
