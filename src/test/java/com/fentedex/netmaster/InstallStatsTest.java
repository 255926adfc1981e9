/*
 * Checks how the app handles an install referrer and the stats reports that follow it, using a
 * StatsServer as the receiving end. setUp starts the server, routes the app's traffic to its port
 * through LocalProxy and fixes ANDROID_ID; tearDown undoes the routing and then stops the server.
 * Each test broadcasts a URL-encoded referrer, reads what landed in the global preferences and
 * asks the server for the reports it collected, matched by one JSON key and value. In the
 * daily-report test the referrer must be sent before the screen opens, so that the stored channel
 * is there for the report to carry.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fentedex.netmaster.activity.AboutActivity;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import localserver.StatsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Install referrer and the stats reports, sent to the stats server stand-in through an HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class InstallStatsTest {
    /**
     * Once decoded, the app is expected to store "partner7" under channel, "s2" under sub_ch and
     * this whole string under referrer.
     */
    private static final String REFERRER = "channel=partner7&sub_ch=s2&utm_source=ads";

    @Rule
    public final JobHost host = new JobHost();
    private StatsServer server;
    private ApplicationEx app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new StatsServer();
        // Routing is set before any test code runs, so every report goes to this server; tearDown
        // clears it before stopping the server.
        LocalProxy.use(server.getPort());
        app = ApplicationEx.getInstance();
        prefs = app.getGlobalSettingPreference();
        // A fixed id lets the report's aid field be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        LocalProxy.clear();
        server.stop();
    }

    /** Play sends the referrer URL-encoded. */
    private void sendReferrer(String referrer) throws Exception {
        // Encoding turns "=" and "&" into %3D and %26, so the stored referrer can only equal
        // REFERRER if the app decodes it before splitting it into keys.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", java.net.URLEncoder.encode(referrer, "UTF-8")));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void referrerChannelIsStoredAndReported() throws Exception {
        // The referrer tests set launch_number to 1 before sending; the daily-report test does not
        // set it at all.
        prefs.edit().putLong("launch_number", 1L).commit();
        sendReferrer(REFERRER);

        assertEquals("partner7", prefs.getString("channel", null));
        assertEquals("s2", prefs.getString("sub_ch", null));
        assertEquals(REFERRER, prefs.getString("referrer", null));
        // Reports are matched on type aid_sig_ch with up to 20 s allowed; the size check then
        // shows exactly one was sent.
        List<JSONObject> reports = server.awaitReports("type", "aid_sig_ch", 1, 20000);
        assertEquals(1, reports.size());
        assertEquals("a1b2c3d4e5f60718", reports.get(0).getString("aid"));
        assertEquals("partner7", reports.get(0).getString("ch"));
        assertEquals("s2", reports.get(0).getString("sub_ch"));
        assertEquals(REFERRER, reports.get(0).getString("referrer"));
    }

    @Test
    public void referrerWithoutChannelReportsManifestChannel() throws Exception {
        prefs.edit().putLong("launch_number", 1L).commit();
        sendReferrer("utm_source=google-play&utm_medium=organic");

        // Without a channel key in the referrer nothing is stored under channel, and the report is
        // expected to carry "googleplay" and no referrer field.
        assertFalse(prefs.contains("channel"));
        List<JSONObject> reports = server.awaitReports("type", "aid_sig_ch", 1, 20000);
        assertEquals(1, reports.size());
        assertEquals("googleplay", reports.get(0).getString("ch"));
        assertFalse(reports.get(0).has("referrer"));
    }

    @Test
    public void dailyBaseReportCarriesChannelAndGoesOncePerDay() throws Exception {
        sendReferrer(REFERRER);
        Robolectric.buildActivity(AboutActivity.class).setup();
        // The daily report is found by its ch value, which can only be "partner7" if the referrer
        // sent above was stored first.
        List<JSONObject> reports = server.awaitReports("ch", "partner7", 1, 20000);
        assertEquals(1, reports.size());
        assertEquals("aid_sig_base", reports.get(0).getString("type"));
        int today = NumberFormatUtils.getTodayDayInYearGMT8();
        // used_day_base is written once the day's report has gone; a step of 0 polls without
        // moving the looper clock.
        waitFor(0, 10000, () -> prefs.getInt("used_day_base", 0) == today);
        assertEquals(today, prefs.getInt("used_day_base", 0));

        Robolectric.buildActivity(AboutActivity.class).setup();
        // Asking for 2 reports with only 2 s allowed gives a same-day second report time to show
        // up, while the expected single report keeps the wait short.
        assertEquals(1, server.awaitReports("ch", "partner7", 2, 2000).size());
    }
}
