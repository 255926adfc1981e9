/*
 * Runs each check-up mode of CheckAllActivity against a faked Wi-Fi connection and a local
 * speed-test server. It then checks the result intent, the row stored for the network and the
 * result page that intent opens. setUp points the app's speed-test URL at the server, seeds the
 * DNS domains and marks today's usage report as sent. The server mirrors the bytes it sends into
 * the total received count of TrafficStats. connectWifi sets up the connection, runCheck drives
 * the screen in real time until SaveResultActivity starts, and stored() polls the database for
 * what the check wrote.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.await;
import static com.fentedex.netmaster.JobHost.nextStarted;
import static com.fentedex.netmaster.JobHost.openFullResult;
import static com.fentedex.netmaster.JobHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.CheckAllActivity;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.dao.WhereBuilder;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.WifiWaveView;

import de.greenrobot.dao.Property;
import localserver.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The network check-up (CheckAllActivity): speed test, Wi-Fi security check, signal boost and the
 * one-tap check, each started with the intent the home screen builds, and their result pages.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckupTest {
    /**
     * One MiB per second (1,048,576 bytes). A measured speed must fall between a quarter of this
     * (262,144) and twice it (2,097,152).
     */
    private static final long RATE = 1024 * 1024;
    // 192.168.1.1 and 85.255.112.9 as DhcpInfo holds them (first octet in the low byte).
    private static final int HOME_DNS = 0x0101A8C0;
    private static final int ROGUE_DNS = 0x0970FF55;
    /**
     * These are the two columns stored() waits on: the security result and the measured speed.
     */
    private static final Property SAFE = WifiConfigurationBeanDao.Properties.safeTestResult;
    private static final Property SPEED = WifiConfigurationBeanDao.Properties.historySpeed;

    @Rule
    public final JobHost host = new JobHost();
    private final ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
    /**
     * A new server is built for each test and stopped in tearDown.
     */
    private SpeedTestServer server;

    @Before
    public void setUp() throws Exception {
        // The DNS timing runs over the domains the server list gave; these resolve in-process.
        app.getGlobalSettingPreference().edit()
                .putStringSet("checkdomainurls", new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3")))
                .commit();
        // Today's usage report counts as sent, so no page reports to the stats server.
        app.getGlobalSettingPreference().edit()
                .putInt("used_day_base", NumberFormatUtils.getTodayDayInYearGMT8()).commit();
        ShadowTrafficStats.setTotalRxBytes(0);
        // The listener copies the total bytes sent into ShadowTrafficStats, so the received-bytes
        // counter the app reads follows the download.
        server = new SpeedTestServer(RATE, new SpeedTestServer.Listener() {
            @Override
            public void onSent(long totalBytes) {
                ShadowTrafficStats.setTotalRxBytes((int) totalBytes);
            }
        });
        // The speed test downloads /3MB.bin from the local server.
        app.getGlobalSettingPreference().edit().putString("speedtesturl", server.url("/3MB.bin")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void speedTestMeasuresTheDownloadAndStoresItForTheNetwork() throws Exception {
        connectWifi("HomeNet", "02:1a:11:f0:00:01", "[WPA2-PSK-CCMP][ESS]", HOME_DNS, -55);

        Intent result = runCheck(1);

        // Exactly one download request was made.
        assertEquals(Arrays.asList("/3MB.bin"), server.getPaths());
        long speed = result.getLongExtra("http_speed", 0);
        assertTrue("measured " + speed, speed > RATE / 4 && speed < 2 * RATE);
        assertEquals(2, result.getIntExtra("start_from", 0));
        // The same speed is saved as the network's history speed.
        assertEquals(speed, (long) stored("HomeNet", SPEED).getHistorySpeed());

        Activity full = openFullResult(result);
        // The page settles: its container stops resizing once the cards are laid out.
        View root = full.findViewById(R.id.ll_scroll_root);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The height read after 3 s must not change over one more second, showing the page has
        // settled.
        int height = root.getHeight();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(height, root.getHeight());
        assertEquals(NumberFormatUtils.formatSpeed(speed), text(full, R.id.speed_test_success_desc));
        // Every card is laid out in the list.
        ListView cards = full.findViewById(R.id.lv_cars);
        assertTrue(cards.getAdapter().getCount() > 1);
        // A child view for every card shows that none was left without a view.
        assertEquals(cards.getAdapter().getCount(), cards.getChildCount());
    }

    @Test
    public void speedTestWhoseServerDoesNotAnswerOpensTheFailurePage() throws Exception {
        connectWifi("SlowNet", "02:1a:11:f0:00:02", "[WPA2-PSK-CCMP][ESS]", HOME_DNS, -55);
        // Stopping the server before the check makes the download fail.
        server.stop();

        Intent result = runCheck(1);

        assertEquals(2, result.getIntExtra("start_from", 0));
        assertFalse(result.hasExtra("http_speed"));
        Activity page = Robolectric.buildActivity(SaveResultActivity.class, result).setup().get();
        assertEquals(app.getString(R.string.speedtest_spfailed_header_title), text(page, R.id.tv_header_title));
        WhereBuilder slowNet = new WhereBuilder();
        slowNet.add(WifiConfigurationBeanDao.Properties.ssid.eq("SlowNet"));
        // A failed test stores no row at all for SlowNet.
        assertTrue(WifiDao.queryWifiConfigurationBean(app, slowNet).isEmpty());
    }

    @Test
    public void securityCheckFindsWpa2WithNormalDnsSafe() throws Exception {
        connectWifi("SafeNet", "02:1a:11:f0:00:03", "[WPA2-PSK-CCMP][ESS]", HOME_DNS, -55);

        Intent result = runCheck(2);

        assertEquals(3, result.getIntExtra("start_from", 0));
        // A WPA2 network with the home DNS stores 5 and shows the success text.
        assertEquals(5, (int) stored("SafeNet", SAFE).getSafeTestResult());
        Activity full = openFullResult(result);
        assertEquals(app.getString(R.string.security_check_success), text(full, R.id.speed_test_success_text));
    }

    @Test
    public void securityCheckFindsOpenNetworkAndRogueDnsUnsafe() throws Exception {
        connectWifi("CafeOpen", "02:1a:11:f0:00:04", "[ESS]", HOME_DNS, -55);
        Intent open = runCheck(2);
        // An open network ([ESS] only) stores 1, and WPA2 with the rogue DNS below stores 2. Each
        // opens a different failure text.
        assertEquals(1, (int) stored("CafeOpen", SAFE).getSafeTestResult());
        Activity openPage = Robolectric.buildActivity(SaveResultActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.security_nopswd_failed_header_subtitle), text(openPage, R.id.tv_header_subtitle));

        connectWifi("Hijacked", "02:1a:11:f0:00:05", "[WPA2-PSK-CCMP][ESS]", ROGUE_DNS, -55);
        Intent rogue = runCheck(2);
        assertEquals(2, (int) stored("Hijacked", SAFE).getSafeTestResult());
        Activity roguePage = Robolectric.buildActivity(SaveResultActivity.class, rogue).setup().get();
        assertEquals(app.getString(R.string.result_dns_danger), text(roguePage, R.id.speed_test_failed_text));
    }

    @Test
    public void signalBoostStoresTheImprovementForTheAccessPoint() throws Exception {
        connectWifi("WeakNet", "02:1a:11:f0:00:06", "[WPA2-PSK-CCMP][ESS]", HOME_DNS, -75);
        // Sets the signal percent the shadow reports, here 55, which the credit below is worked
        // from.
        ShadowWifiManager.setSignalLevelInPercent(0.55f);

        Intent result = runCheck(3);

        // The boost result carries state 5, and the BSSID and improvement are kept in the
        // wifiAcceleration preferences.
        assertEquals(5, result.getIntExtra("state", 0));
        Activity full = openFullResult(result);
        SharedPreferences prefs = app.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        assertEquals("02:1a:11:f0:00:06", prefs.getString("KEY_BSSID", ""));
        // A 55 % signal is credited (95 - 55) / 3 = 13 points.
        assertEquals(13, prefs.getInt("improve", -1));
        assertEquals(app.getString(R.string.has_been_improve), text(full, R.id.speed_test_success_text));
    }

    @Test
    public void oneTapCheckRunsSecurityThenBoostThenSpeed() throws Exception {
        connectWifi("OfficeNet", "02:1a:11:f0:00:07", "[WPA2-PSK-CCMP][ESS]", HOME_DNS, -55);

        Intent result = runCheck(0);

        // start_from 5 marks the one-tap path. It makes a single download and stores both the
        // security result and the speed.
        assertEquals(5, result.getIntExtra("start_from", 0));
        long speed = result.getLongExtra("http_speed", 0);
        assertTrue("measured " + speed, speed > RATE / 4 && speed < 2 * RATE);
        assertEquals(Arrays.asList("/3MB.bin"), server.getPaths());
        assertEquals(5, (int) stored("OfficeNet", SAFE).getSafeTestResult());
        assertEquals(speed, (long) stored("OfficeNet", SPEED).getHistorySpeed());
        Activity full = openFullResult(result);
        assertEquals(app.getString(R.string.optimize_all), text(full, R.id.speed_test_success_text));
    }

    /** The one-tap check stops the boost's wave when its speed test begins, which may be within the wave's opening. */
    @Test
    public void waveStoppedWhileOpeningStaysStill() {
        CheckAllActivity check = Robolectric.buildActivity(CheckAllActivity.class, new Intent()).setup().get();
        WifiWaveView wave = check.findViewById(R.id.wifiWaveView);
        wave.duang();
        // stop() follows duang() at once, inside the wave's opening.
        wave.stop();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Four seconds later neither the circle view's animation nor the pulse animator may still
        // be running.
        assertNull(((View) ReflectionHelpers.getField(wave, "circleView")).getAnimation());
        ValueAnimator pulse = ReflectionHelpers.getField(wave, "pulseAnimator");
        assertTrue(pulse == null || !pulse.isRunning());
    }

    @Test
    public void noNetworkOpensTheNotConnectedPage() throws Exception {
        host.offline();

        Intent result = runCheck(3);

        // With no network the check reports state 7, which opens the not-connected page.
        assertEquals(7, result.getIntExtra("state", 0));
        Activity page = Robolectric.buildActivity(SaveResultActivity.class, result).setup().get();
        assertEquals(app.getString(R.string.not_connect), text(page, R.id.speed_test_failed_text));
    }

    /** Connected to one access point, which the scan also lists, on Wi-Fi. */
    private void connectWifi(String ssid, String bssid, String capabilities, int dns1, int rssi) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadowed connection info for the joined network gets network id 1.
        shadowOf(host.joinWifi(ssid, bssid, rssi)).setNetworkId(1);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        // The scan lists the same access point, and its capabilities string is what separates the
        // open network from the WPA2 ones above.
        scan.capabilities = capabilities;
        scan.frequency = 2437;
        scan.level = rssi;
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan));
        DhcpInfo dhcp = new DhcpInfo();
        // dns1 is set to HOME_DNS or ROGUE_DNS, which is the only difference between the safe and
        // hijacked WPA2 results.
        dhcp.dns1 = dns1;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        host.connect(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Starts the check as the home screen does (tag 3 without "start") and runs it until it opens
     * its result page, whose intent is returned.
     */
    private Intent runCheck(int checkTag) throws InterruptedException {
        // Tag 3 is started with 0 and start false. Other tags are started with 1, and start is
        // true only for tag 0, the one-tap check.
        Intent start = checkTag == 3 ? ActivityLauncher.getCheckAllIntent(app, 0, 3, false, null, false)
                : ActivityLauncher.getCheckAllIntent(app, 1, checkTag, checkTag == 0, null, false);
        CheckAllActivity check = Robolectric.buildActivity(CheckAllActivity.class, start).setup().get();
        // The page's timers follow the real time that the download takes.
        long deadline = System.currentTimeMillis() + 30000;
        // Each pass advances the main looper by 50 ms and sleeps 50 ms of real time so the
        // download thread makes progress. After 30 s of real time the check fails.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // nextStarted matches the next started activity against SaveResultActivity, and a
            // non-null intent ends the loop.
            Intent next = nextStarted(() -> shadowOf(check).getNextStartedActivity(), SaveResultActivity.class, 0, 0);
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result page");
    }

    /** The row stored for the SSID once it holds a value in column, waiting for WifiConfigManager's thread. */
    private WifiRecord stored(String ssid, Property column) throws InterruptedException {
        WhereBuilder where = new WhereBuilder();
        where.add(WifiConfigurationBeanDao.Properties.ssid.eq(ssid));
        where.add(column.gt(0));
        // await polls for up to 5000 ms. Returning null for an empty result keeps it polling.
        List<WifiRecord> records = await(0, 5000, () -> {
            List<WifiRecord> stored = WifiDao.queryWifiConfigurationBean(app, where);
            return stored.isEmpty() ? null : stored;
        });
        assertNotNull("nothing stored for " + ssid, records);
        return records.get(0);
    }
}
