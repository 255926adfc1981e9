/*
 * Exercises the firewall end to end under Robolectric. JobHost installs two apps with internet
 * permission and reports mobile data, and the builder shadow records the interface instead of the
 * system. Turning the firewall on runs through the main screen, the manager list, a dialog, the
 * system consent screen and VpnFirewallService, whose interface must allow only the blocked apps.
 * WifiRemoteService then tears that interface down on screen on and builds it again on screen off.
 * Other tests cover the lock-screen page and its gates, refused or already given consent, and
 * removing an app from the block list. The shadow's static fields are shared across tests, so
 * setUp resets them first.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.nextStarted;
import static com.fentedex.netmaster.JobHost.texts;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.FireWallManagerActivity;
import com.fentedex.netmaster.activity.FirewallAppRecommendActivity;
import com.fentedex.netmaster.activity.FirewllFirstRemindDialogActivity;
import com.fentedex.netmaster.activity.FirewllRemindDialogActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.ScreenTrafficSaver;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.VpnFirewallService;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The firewall (it blocks apps' mobile data with the local VPN) and its lock-screen page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirewallTest.ShadowVpnBuilder.class)
public class FirewallTest {

    /**
     * The host's VPN builder: records what the service hands it and, on establish, gives a
     * descriptor on a local file. No address it is given is ever contacted.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /** Allowed applications of the last established interface. */
        static volatile List<String> established;
        /** Another VPN app took the consent: the system gives no interface. */
        static volatile boolean revoked;
        /**
         * Robolectric injects the real builder here, so each shadowed call can return it and the
         * service's chained calls keep working.
         */
        @RealObject VpnService.Builder builder;
        private final List<String> allowed = new ArrayList<>();

        /**
         * Address, route and DNS calls are accepted and dropped, so no assertion depends on the
         * values the service passes.
         */
        @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            // Looks the package up first, so a package that isn't installed throws
            // NameNotFoundException before it is recorded.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            allowed.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (revoked) {
                return null;
            }
            // Copies the list so that later calls on this builder cannot change what the test
            // reads; when revoked, the early null return leaves established untouched.
            established = new ArrayList<>(allowed);
            // Opens a fresh temp file read-write, so the service gets a usable descriptor without
            // a tunnel device.
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";

    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private FirewallPolicyManager policy;
    private SettingManager settings;

    @Before
    public void setUp() throws Exception {
        // Clears the shadow's static state, which would otherwise leak from one test into the
        // next.
        ShadowVpnBuilder.established = null;
        ShadowVpnBuilder.revoked = false;
        policy = FirewallPolicyManager.getInstance(app);
        settings = SettingManager.getSettingInstance(app);
        // Each app gets a label and the INTERNET permission; the labels Alpha and Beta are what
        // row and appRows match on.
        host.installApp(ALPHA, "Alpha", 20001, android.Manifest.permission.INTERNET);
        host.installApp(BETA, "Beta", 20002, android.Manifest.permission.INTERNET);
        host.connect(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void chosenAppsAreBlockedThroughTheVpnWhileTheScreenIsOff() throws Exception {
        // A non-null prepare result means consent is still needed, so the app must launch this
        // intent for a result before it can enable the VPN.
        ShadowVpnService.setPrepareResult(consentScreen());
        // Tab 1 of the main screen leads to the firewall manager.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment_index", 1)).setup().get();
        main.findViewById(R.id.btn_firewall_view_detail).performClick();
        Intent toManager = next(() -> shadowOf(main).getNextStartedActivity(), FireWallManagerActivity.class);
        FireWallManagerActivity manager = Robolectric.buildActivity(FireWallManagerActivity.class, toManager).setup().get();

        // Both apps come recommended (checked); the user lets Beta keep its data and turns the firewall on.
        ListView list = manager.findViewById(R.id.app_listview);
        // The adapter fills after setup, so the test polls; the count of 3 is the two apps plus
        // one other row, which appRows skips because it has no name view.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Alpha|true|Beta|true", appRows(list));
        // Clicking Beta's check box unchecks it, which keeps Beta off the block list that the
        // interface is later built from.
        row(list, "Beta").findViewById(R.id.app_vpn_check).performClick();
        manager.findViewById(R.id.fire_open).performClick();
        ShadowLooper.idleMainLooper();
        // The open button sits in a dialog that is shown on the main looper, which is why the
        // looper is idled just before.
        ShadowDialog.getLatestDialog().findViewById(R.id.open_button).performClick();
        Intent consent = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(consentScreen().getComponent(), consent.getComponent());
        // Feeding RESULT_OK back as the consent result is what leads the manager to start
        // VpnFirewallService with the enable action.
        shadowOf(manager).receiveResult(consent, Activity.RESULT_OK, null);

        Intent enable = next(() -> shadowOf(app).getNextStartedService(), VpnFirewallService.class);
        assertEquals("enable", enable.getStringExtra("actiontype"));
        ServiceController<VpnFirewallService> vpn = Robolectric.buildService(VpnFirewallService.class, enable).create().startCommand(0, 1);
        Intent result = next(() -> shadowOf(manager).getNextStartedActivity(), SaveResultActivity.class);
        assertTrue(result.getBooleanExtra("nm_vpn_is_enabled", false));
        // Only Alpha reached addAllowedApplication, so only the blocked app is routed into the VPN
        // and Beta's traffic stays outside it.
        assertEquals(Arrays.asList(ALPHA), ShadowVpnBuilder.established);
        assertEquals(Arrays.asList(ALPHA), policy.getBlockedPkgList());
        assertTrue(policy.isEnableNMVPN());

        // Screen on closes the VPN; screen off on mobile data builds it again.
        ServiceController<WifiRemoteService> remote = Robolectric.buildService(WifiRemoteService.class).create();
        // The created WifiRemoteService raises nm_vpn_is_running on its own, and the test polls
        // for the flag rather than expecting it at once.
        waitUntil(() -> settings.getBoolean("nm_vpn_is_running", false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitUntil(() -> !settings.getBoolean("nm_vpn_is_running", false));
        // Clearing the record makes the later check prove that a new interface was built, rather
        // than reading the first one again.
        ShadowVpnBuilder.established = null;
        host.screenOff("WifiRemoteService");
        Intent restart = next(() -> shadowOf(app).getNextStartedService(), VpnFirewallService.class);
        assertNotNull(restart);
        // The restart goes to the same service controller with start id 2, as a second start of
        // the running service.
        vpn.withIntent(restart).startCommand(0, 2);
        waitUntil(() -> settings.getBoolean("nm_vpn_is_running", false));
        assertEquals(Arrays.asList(ALPHA), ShadowVpnBuilder.established);
        remote.destroy();
    }

    @Test
    public void lockPageShowsWhatWasBlockedAndSavedWhileLocked() throws Exception {
        // Alpha was blocked 3 times (7 in all) and its background data grew by 600,000 bytes while locked.
        policy.updateBlockApps(Arrays.asList(new NetControlInfo(null, ALPHA, 1, 7, 3, null, null, null, null, 600000L, 0L, 600000L, null)));
        turnFirewallOnAllDay();
        ServiceController<WifiRemoteService> remote = Robolectric.buildService(WifiRemoteService.class).create();
        host.screenOff("WifiRemoteService");

        // Screen off with the firewall and Smart Lock on and with blocked data recorded is what
        // makes the app start the lock page.
        Intent lock = next(() -> shadowOf(app).getNextStartedActivity(), ScreenLockProtectActivity.class);
        assertNotNull(lock);
        ScreenLockProtectActivity page = Robolectric.buildActivity(ScreenLockProtectActivity.class, lock).setup().get();
        TextView used = page.findViewById(R.id.tv_protect_on_dataflow);
        // The text is filled in after setup, so the test waits for it before reading.
        waitUntil(() -> used.getText().length() > 0);
        // The 600,000 bytes show in KB rounded: 600000 / 1024 = 585.94, which reads 586KB.
        assertEquals("586KB", used.getText().toString());
        long saved = ScreenTrafficSaver.getTodayTrafficSave();
        assertTrue(saved >= 60000 && saved <= 174000); // 10 % to 29 % of the blocked data
        TextView savedText = page.findViewById(R.id.tv_flow_save);
        assertEquals(View.VISIBLE, savedText.getVisibility());
        // The shown saving is the stored byte count divided by 1024 and rounded; for example,
        // 102400 bytes would read 100KB.
        assertEquals(Math.round(saved / 1024f) + "KB", savedText.getText().toString());

        // Tapping the figures opens the firewall log with the apps blocked while locked.
        used.performClick();
        Intent log = next(() -> shadowOf(page).getNextStartedActivity(), FireWallManagerActivity.class);
        FireWallManagerActivity manager = Robolectric.buildActivity(FireWallManagerActivity.class, log).setup().get();
        ListView logList = manager.findViewById(R.id.firewall_listview);
        // Four rows: a heading row and one app row for each of the two sections, last blocked and
        // total.
        waitUntil(() -> logList.getAdapter().getCount() == 4);
        // Last blocked shows the 3 blocks made while locked and Total the 7 blocks in all, both
        // from the record stored at the start of the test.
        assertEquals("⛨|Last blocked|1 apps blocked 3 times|Alpha|Blocked 3 times|Stopped|"
                + "⛨|Total blocked|1 apps blocked 7 times|Alpha|Blocked 7 times|Stopped|", listTexts(logList));
        remote.destroy();
    }

    @Test
    public void refusedConsentLeavesTheFirewallOff() throws Exception {
        ShadowVpnService.setPrepareResult(consentScreen());
        FirewllRemindDialogActivity dialog = Robolectric.buildActivity(FirewllRemindDialogActivity.class).setup().get();
        dialog.findViewById(R.id.open_firewall).performClick();
        Intent consent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // A cancelled consent must finish the dialog without asking for any service start.
        shadowOf(dialog).receiveResult(consent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isFinishing());
        // next waits up to 2 s, so null here means no start of VpnFirewallService was requested in
        // that time.
        assertNull(next(() -> shadowOf(app).getNextStartedService(), VpnFirewallService.class));
        assertFalse(policy.isEnableNMVPN());
    }

    @Test
    public void firstRemindTurnsTheFirewallOnWithConsentAlreadyGiven() throws Exception {
        // A null prepare result means consent was already given, so the dialog can start the
        // service without the consent screen.
        ShadowVpnService.setPrepareResult(null);
        FirewllFirstRemindDialogActivity dialog = Robolectric.buildActivity(FirewllFirstRemindDialogActivity.class).setup().get();
        View open = dialog.findViewById(R.id.open_firewall);
        // The open button is disabled at first; the 3-second idle of the main looper lets the
        // dialog's delayed steps run before the click.
        assertFalse(open.isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        open.performClick();

        Intent enable = next(() -> shadowOf(app).getNextStartedService(), VpnFirewallService.class);
        Robolectric.buildService(VpnFirewallService.class, enable).create().startCommand(0, 1);
        waitUntil(() -> policy.isEnableNMVPN());
        // A second 3-second idle lets the dialog show its toast and finish after the service has
        // turned the firewall on.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(dialog.isFinishing());
        assertEquals("Firewall is on", ShadowToast.getTextOfLatestToast());
        // Turning the firewall on from this dialog also turns Smart Lock on.
        assertTrue(SmartLockUtils.isSmartlockOpen(app));
    }

    @Test
    public void firstRemindReportsFailureWhenNoVpnIsEstablished() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // With revoked set, establish returns null, so the service gets no interface and must
        // report failure.
        ShadowVpnBuilder.revoked = true;
        FirewllFirstRemindDialogActivity dialog = Robolectric.buildActivity(FirewllFirstRemindDialogActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        dialog.findViewById(R.id.open_firewall).performClick();

        Intent enable = next(() -> shadowOf(app).getNextStartedService(), VpnFirewallService.class);
        Robolectric.buildService(VpnFirewallService.class, enable).create().startCommand(0, 1);
        // Waits for the failure toast, which appears only after the service has run.
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.save_result_ad_firewall_open_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(policy.isEnableNMVPN());
    }

    @Test
    public void removedAppIsLeftOutOfTheNextVpn() throws Exception {
        // Both apps blocked with the firewall on is the starting state the recommend page receives
        // through its intent extra.
        policy.updateBlockApps(Arrays.asList(blocked(ALPHA), blocked(BETA)));
        policy.enableNMVPN();
        Intent intent = new Intent(app, FirewallAppRecommendActivity.class)
                .putExtra("firewall_auto_app_protect_list", new ArrayList<>(policy.getControlList(1)));
        FirewallAppRecommendActivity recommend = Robolectric.buildActivity(FirewallAppRecommendActivity.class, intent).setup().get();
        ListView list = recommend.findViewById(R.id.app_listview);
        row(list, "Alpha").findViewById(R.id.firewall_remove_protect).performClick();

        assertEquals(2, list.getAdapter().getCount()); // the header and Beta
        assertEquals(Arrays.asList(BETA), policy.getBlockedPkgList());
        // A service built without an intent still establishes from the stored policy, which now
        // lists only Beta.
        Robolectric.buildService(VpnFirewallService.class).create().startCommand(0, 1);
        // The interface may be established after startCommand returns, so the test waits for the
        // builder's record before comparing it.
        waitUntil(() -> ShadowVpnBuilder.established != null);
        assertEquals(Arrays.asList(BETA), ShadowVpnBuilder.established);
    }

    @Test
    public void lockPageStaysAwayWhenItsGatesSayNo() throws Exception {
        policy.updateBlockApps(Arrays.asList(blocked(ALPHA)));
        turnFirewallOnAllDay();
        ServiceController<WifiRemoteService> remote = Robolectric.buildService(WifiRemoteService.class).create();

        // Nothing was blocked or used while locked.
        host.screenOff("WifiRemoteService");
        // Nothing was blocked or used while locked, so screen off must not start the lock page.
        assertNull(next(() -> shadowOf(app).getNextStartedActivity(), ScreenLockProtectActivity.class));

        // Blocked now, but the page was shown a moment ago.
        policy.updateBlockApps(Arrays.asList(new NetControlInfo(null, ALPHA, 1, 3, 3, null, null, null, null, 0L, 0L, 0L, null)));
        SmartLockUtils.setScreenLockShown(app, true);
        SmartLockUtils.setScreenLockShown(app, false);
        host.screenOff("WifiRemoteService");
        assertNull(next(() -> shadowOf(app).getNextStartedActivity(), ScreenLockProtectActivity.class));
        remote.destroy();
    }

    /** The firewall is on, Smart Lock too, and the lock page may show at any hour. */
    private void turnFirewallOnAllDay() {
        policy.enableNMVPN();
        SmartLockUtils.setSmartlockOpen(app, true);
        // One window with start_time 0 and end_time 23, in the JSON list shape that the
        // firewall_time_show setting holds.
        settings.setString("firewall_time_show", "[{\"start_time\":0,\"end_time\":23}]");
    }

    private static Intent consentScreen() {
        // Builds a new intent on each call, so the component that the consent checks compare
        // always comes from a fresh object.
        return new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    }

    private static NetControlInfo blocked(String pkg) {
        // Only the package and control type are set; control type 1 is the value these tests use
        // for a blocked app.
        NetControlInfo info = new NetControlInfo();
        info.setPkgname(pkg);
        info.setControltype(1);
        return info;
    }

    /** The next started intent for the class, waiting up to 2 s; null if none came. */
    private static Intent next(Supplier<Intent> started, Class<?> target) throws InterruptedException {
        return nextStarted(started, target, 0, 2000);
    }

    /** The row of the list that shows the label. */
    private static View row(ListView list, String label) {
        // Each row is built anew through getView with no recycled view, so no state carries over
        // between rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // texts ends each text with "|", so appending it stops a label from matching a longer
            // text that begins with it, such as Alpha against Alphabet.
            if (texts(row).contains(label + "|")) {
                return row;
            }
        }
        // The failure carries the label, which names the row that was not found.
        throw new AssertionError(label);
    }

    /** Name and check state of each app row of the firewall list. */
    private static String appRows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.app_vpn_name);
            // Rows without an app name view, such as a header, are skipped.
            if (name != null) {
                CheckBox check = row.findViewById(R.id.app_vpn_check);
                // Joins each name and checked state with "|", so two checked rows read
                // Alpha|true|Beta|true.
                rows.append(rows.length() > 0 ? "|" : "").append(name.getText()).append('|').append(check.isChecked());
            }
        }
        return rows.toString();
    }

    /** The visible texts of every row. */
    private static String listTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's texts already end in "|", so plain appending keeps the rows apart.
            texts.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }
}
