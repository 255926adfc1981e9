package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.SpyProtectActivity;
import com.fentedex.netmaster.dao.WhereBuilder;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.eventbus.message.EventDeviceRefresh;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.service.ParcelableTransfer;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Device scan of the current Wi-Fi and alert on new devices. The subnet is 127.0.0.0/24
 * from the DHCP info, so every probe stays on loopback; the ARP table is a file the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    /**
     * Laid out like the kernel ARP table: address, hardware type, flags, MAC, mask and interface.
     * Each MAC prefix is expected to give the vendor asserted for that address.
     */
    private static final String APPLE = "127.0.0.20 0x1 0x2 00:03:93:11:22:33 * wlan0";
    private static final String SAMSUNG = "127.0.0.21 0x1 0x2 00:00:F0:44:55:66 * wlan0";
    private static final String UBIQUITI = "127.0.0.22 0x1 0x2 00:15:6D:77:88:99 * wlan0";

    @Rule
    public final JobHost host = new JobHost();
    private final Context app = host.context;
    /**
     * Every service startService creates, in order; rescanWithProtection destroys and removes the
     * first one itself.
     */
    private final List<ServiceController<WifiRemoteService>> services = new ArrayList<>();
    /**
     * Every screen opened through start, ended in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Stands for LocalService's binder link to the service process. In one process that link
     * would hand every event back a second time, so only the screen's refresh request, which the
     * screen posts for the other process alone, is passed through the service's binder.
     */
    public static class RefreshBridge {
        final ParcelableTransfer service;

        RefreshBridge(ParcelableTransfer service) {
            this.service = service;
        }

        /**
         * Passes the sticky flag along with the event, so the service gets the refresh as the
         * screen posted it; every other event type is ignored.
         */
        public void onEvent(StickyEventMessage message) throws Exception {
            if (message.event instanceof EventDeviceRefresh) {
                service.transact(message.sticky, message.event);
            }
        }
    }

    /** Called after PushToolsBar (registered earlier), so it runs once the alert is decided. */
    public static class ProtectListener {
        /**
         * A count of 1 makes await return on the first delivery. event is volatile because the
         * thread delivering it need not be the test thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile EventScanWifiDeviceUpdateNew event;

        public void onEvent(EventScanWifiDeviceUpdateNew e) {
            event = e;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // This BSSID and signal match the scan result that rescanWithProtection sets later.
        shadowOf(host.joinWifi("HomeNet", "02:11:22:33:44:55", -50)).setMacAddress("02:00:00:00:00:05");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // address(127, 0, 0, 5) packs to 0x0500007F and the mask to 0x00FFFFFF.
        dhcp.ipAddress = address(127, 0, 0, 5);
        dhcp.gateway = address(127, 0, 0, 1);
        dhcp.netmask = address(255, 255, 255, 0);
        shadowOf(wifi).setDhcpInfo(dhcp);
        host.offline();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<WifiRemoteService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void scanListsDevicesWithVendorsAndCountReachesHome() throws Exception {
        host.arpTable(APPLE, SAMSUNG, UBIQUITI);
        startService();
        // Wi-Fi connects only after the service exists; every test keeps that order.
        host.connect(ConnectivityManager.TYPE_WIFI);

        DevicesNeoActivity devices = scanFromDevicesScreen();

        // Types follow once the name queries to each device have timed out.
        assertRows(devices,
                "127.0.0.20 | (Apple) | iPhone",
                "127.0.0.21 | (Samsung) | Android device",
                "127.0.0.22 | (Ubiquiti Networks) | Other device",
                "127.0.0.5 |  | My device");

        // The home screen shows 4: the three ARP devices plus the phone.
        MainActivity main = start(MainActivity.class, null);
        assertEquals("4", ((TextView) main.findViewById(R.id.tv_wifi_device2)).getText().toString());
    }

    @Test
    public void emptyArpTableListsOnlyThisPhone() throws Exception {
        // An empty table leaves only the phone in the list.
        host.arpTable();
        startService();
        host.connect(ConnectivityManager.TYPE_WIFI);

        DevicesNeoActivity devices = scanFromDevicesScreen();

        assertRows(devices, "127.0.0.5 |  | My device");
        // The count stored after the scan is 1, the phone alone.
        assertEquals(1, SettingManager.getSettingInstance(app).getInt("last_device_scan_count", 0));
    }

    @Test
    public void prefixWithoutVendorShowsNoVendor() throws Exception {
        // A prefix with no known vendor gives an empty vendor and the Other device category.
        host.arpTable("127.0.0.30 0x1 0x2 0E:AB:CD:01:02:03 * wlan0");
        startService();
        host.connect(ConnectivityManager.TYPE_WIFI);

        DevicesNeoActivity devices = scanFromDevicesScreen();

        // contains is used because the phone's row is listed as well.
        assertTrue(rows(devices).contains("127.0.0.30 |  | Other device"));
    }

    @Test
    public void newDeviceRaisesAlertAndShowsInProtectionList() throws Exception {
        // UBIQUITI is missing from the first scan, so it is the one new device.
        ProtectListener listener = rescanWithProtection(APPLE, SAMSUNG, UBIQUITI);

        assertEquals(1, listener.event.newDeviceCount);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(nm).getNotification(8);
        // The alert's custom view is applied to read its title, which carries the count 1.
        View content = alert.contentView.apply(app, null);
        // Html.fromHtml drops the string's markup, so the title compares as plain text.
        assertEquals(Html.fromHtml(app.getString(R.string.push_wifi_scan_newdev_title, 1)).toString(),
                ((TextView) content.findViewById(R.id.tv_push_title)).getText().toString());

        // The saved intent is what a tap on the alert would send, and the protection screen is
        // opened with it.
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        SpyProtectActivity protect = start(SpyProtectActivity.class, tap);
        ListView records = protect.findViewById(R.id.lv_record);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < records.getAdapter().getCount(); i++) {
            View row = records.getAdapter().getView(i, null, records);
            // Here tv_ip holds the MAC, and only the new device is listed.
            shown.add(text(row, R.id.tv_ip) + " " + text(row, R.id.vendor));
        }
        assertEquals(Collections.singletonList("00:15:6D:77:88:99 (Ubiquiti Networks)"), shown);
        // Opening the protection screen clears the alert.
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void deviceSeenBeforeRaisesNoAlert() throws Exception {
        // Both devices were seen in the first scan, so none is new.
        ProtectListener listener = rescanWithProtection(APPLE, SAMSUNG);

        assertEquals(0, listener.event.newDeviceCount);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(8));
    }

    /**
     * The devices screen scans APPLE and SAMSUNG once with protection on. The service then starts
     * again off Wi-Fi, the phone joins the Wi-Fi, and the service's own scan reads the given table.
     */
    private ProtectListener rescanWithProtection(String... arpNow) throws Exception {
        SmartLockUtils.setDeviceProtectStatus(app, true);
        // 86400000 ms is 24 hours, so the install time lies a day back.
        SettingManager.getSettingInstance(app).setLong("inStall_time", System.currentTimeMillis() - 86400000L);
        host.appInBackground();
        // Alerts are only pushed from 7:00 to 22:59 local time.
        host.clockAt(12);

        host.arpTable(APPLE, SAMSUNG);
        startService();
        host.connect(ConnectivityManager.TYPE_WIFI);
        scanFromDevicesScreen();
        // The devices screen just opened is last in screens, and services holds only the service
        // started above at index 0; both end here, before the second service starts.
        ActivityController<?> screen = screens.remove(screens.size() - 1);
        screen.pause().stop().destroy();
        services.remove(0).destroy();

        // The network was checked and found safe before, so joining it pushes no safety alert.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan result repeats HomeNet's BSSID and signal from setUp, so it matches the joined
        // network.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "02:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        WifiConfigManager.getInstance(app).updateSafe(5);
        // The safe result is stored off the test thread; waiting until the single stored record
        // reads 5 ensures the second service finds the network already checked.
        waitFor(100, 10000, () -> {
            List<WifiRecord> stored = WifiDao.queryWifiConfigurationBean(app, new WhereBuilder());
            return stored.size() == 1 && stored.get(0).getSafeTestResult() == 5;
        });
        // The new service process has no events from the old one.
        EventBus.getDefault().removeAllStickyEvents();
        // The table that the second service's scan reads.
        host.arpTable(arpNow);
        // As in setUp, the service starts with no connection and Wi-Fi joins afterwards.
        host.offline();
        WifiRemoteService service = startService();
        // Pushes wait out a service's first minute; this one has been up for two.
        service.createTime -= 120000L;
        ProtectListener listener = new ProtectListener();
        EventBus.getDefault().register(listener);
        // A disconnect broadcast before the connect broadcast gives the service a drop and a
        // rejoin, in that order.
        broadcastConnectivity(false);
        host.connect(ConnectivityManager.TYPE_WIFI);
        broadcastConnectivity(true);
        // A scan outcome that does not arrive within 30 seconds fails the test.
        assertTrue(listener.done.await(30, TimeUnit.SECONDS));
        return listener;
    }

    private WifiRemoteService startService() {
        // Only created, not started; onBind returns the binder that RefreshBridge calls.
        ServiceController<WifiRemoteService> service = Robolectric.buildService(WifiRemoteService.class).create();
        services.add(service);
        IBinder binder = service.get().onBind(new Intent(app, WifiRemoteService.class));
        // Each service gets its own bridge on the default bus.
        EventBus.getDefault().register(new RefreshBridge(ParcelableTransfer.ParcelableTransferStub.asInterface(binder)));
        return service.get();
    }

    /** Opens the devices screen, which scans on its own, and waits until the scan has ended. */
    private DevicesNeoActivity scanFromDevicesScreen() throws InterruptedException {
        final DevicesNeoActivity devices = start(DevicesNeoActivity.class, null);
        waitFor(100, 30000, () -> devices.findViewById(R.id.tv_detect).getVisibility() == View.VISIBLE);
        // Repeats the wait's condition, so the test fails here if the detect view never showed.
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tv_detect).getVisibility());
        return devices;
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Idling the main looper for a second runs what the screen posted during setup and shortly
        // after.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen.get();
    }

    /** Each device row as "ip | vendor | category". */
    private static List<String> rows(DevicesNeoActivity devices) {
        ListView list = devices.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows without a vendor view are not device rows and are skipped.
            if (row.findViewById(R.id.vendor) != null) {
                rows.add(text(row, R.id.ip) + " | " + text(row, R.id.vendor) + " | " + text(row, R.id.deviceCategory));
            }
        }
        return rows;
    }

    /** Waits for the background name queries, then compares the rows in sorted order. */
    private static void assertRows(final DevicesNeoActivity devices, String... expected) throws InterruptedException {
        final List<String> want = Arrays.asList(expected);
        waitFor(100, 10000, () -> want.equals(sorted(rows(devices))));
        // Checked again after the wait, so a timed-out wait fails with both lists shown.
        assertEquals(want, sorted(rows(devices)));
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private void broadcastConnectivity(boolean connected) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The network info travels in the broadcast's extra; idling the main looper delivers it to
        // registered receivers before returning.
        change.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo(connected));
        app.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
    }

    private static NetworkInfo wifiInfo(boolean connected) {
        // Wi-Fi type, subtype 0, marked available; the state and detailed state follow connected.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** DhcpInfo keeps the first byte lowest. */
    private static int address(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }
}
