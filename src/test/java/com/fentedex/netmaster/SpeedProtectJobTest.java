/*
 * Drives the speed, protection and screen-on boost screens under Robolectric and checks what they
 * show, start and store. setUp registers three running apps with zeroed counters. Each test then
 * raises the video, chat and gray fields and calls counters() to publish them, so the app only
 * sees new traffic after that call. Results are read from list rows, dialogs, toasts, started
 * intents and the DAO tables. screenOn() sets up what the screen-on popup needs and is shared by
 * two tests; RealTimeProtectTracker.boostAppMap is a static map checked between steps.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.rowTexts;
import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.CleanHistoryActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.activity.OpenRealTimeProtectActivity;
import com.fentedex.netmaster.activity.RealTimeProtectHistoryActivity;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.activity.ScreenWifiBoostActivity;
import com.fentedex.netmaster.activity.ScreenWifiScanActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Real-time speed and speed protection, real-time protection and the screen-on boost
 * popup. Video (uid 10101), Chat (10102) and WhatsApp (10103, on the asset gray list) run;
 * their per-uid received bytes, and the device total, are the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class SpeedProtectJobTest {
    /**
     * Package names of the three running apps; rows and records are matched on these, while
     * screens show the labels passed to runningApp.
     */
    private static final String VIDEO = "com.example.video";
    private static final String CHAT = "com.example.chat";
    private static final String GRAY = "com.whatsapp";
    @Rule
    public final JobHost host = new JobHost();
    /**
     * Cumulative received bytes per uid, published only by counters(); they start at zero in every
     * test because JUnit builds a new instance per test.
     */
    private long video, chat, gray;

    @Before
    public void setUp() {
        // Usage access starts off, so the first protection attempt has to go through the settings
        // dialog.
        host.usageAccess(false);
        // The device has a usage access settings screen.
        ResolveInfo usageSettings = new ResolveInfo();
        usageSettings.activityInfo = new ActivityInfo();
        usageSettings.activityInfo.packageName = "com.android.settings";
        usageSettings.activityInfo.name = "UsageAccessSettings";
        shadowOf(host.context.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usageSettings);
        host.runningApp(VIDEO, "Video", 10101);
        host.runningApp(CHAT, "Chat", 10102);
        host.runningApp(GRAY, "WhatsApp", 10103);
        counters();
    }

    /**
     * Pushes the three fields into the shadow; transmitted bytes stay 0, and the device total is
     * their sum.
     */
    private void counters() {
        ShadowUidTrafficStats.setUidBytes(10101, video, 0);
        ShadowUidTrafficStats.setUidBytes(10102, chat, 0);
        ShadowUidTrafficStats.setUidBytes(10103, gray, 0);
        // The sum is narrowed to int, so the three counters together must stay below 2^31 bytes;
        // the largest here is 30 MB + 20 MB + 20 KB + 500 KB + 20 MB for the protection test.
        ShadowUidTrafficStats.setTotalRxBytes((int) (video + chat + gray));
    }

    @Test
    public void networkSpeedShowsAppSpeedsAndProtectionStopsTheHeavyApp() throws Exception {
        ActivityController<NetworkSpeedActivity> controller = Robolectric.buildActivity(NetworkSpeedActivity.class).setup();
        NetworkSpeedActivity speed = controller.get();
        ListView list = speed.findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter() != null);
        // 30 << 20 is 31,457,280 bytes and 20 << 10 is 20,480, chosen to land in the MB/s and KB/s
        // ranges respectively.
        video = 30 << 20;
        chat = 20 << 10;
        counters();
        // The unit label only becomes MB/s after a sampling round has seen the new counters, so
        // this wait also ensures the rows were refreshed.
        waitUntil(() -> text(speed, R.id.network_speed_company).equals("MB/s"));
        assertEquals(List.of("Video", "Chat", "WhatsApp"), rowTexts(list, R.id.tv_name));
        List<String> speeds = rowTexts(list, R.id.tv_flow_size);
        assertTrue(speeds.get(0), speeds.get(0).endsWith("MB/s"));
        assertTrue(speeds.get(1), speeds.get(1).endsWith("KB/s"));
        // The gray-listed app received nothing, so its row reads exactly 0 B/s.
        assertEquals("0 B/s", speeds.get(2));

        // Protection needs usage access: the dialog leads to its settings, where the user grants it.
        speed.findViewById(R.id.btn_open_protable_layout).performClick();
        // Confirming the permission dialog starts the usage access settings for a result rather
        // than a plain start.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Intent usageAccess = shadowOf(speed).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usageAccess.getAction());
        // Access is granted before the result arrives, so the result handler finds it enabled and
        // turns protection on.
        host.usageAccess(true);
        shadowOf(speed).receiveResult(usageAccess, Activity.RESULT_OK, null);
        // Gives the posted work after the result two seconds of main-looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(SmartLockUtils.isNetworkProtectEnabled(host.context));
        assertEquals("(Protecting)", text(speed, R.id.state_text));
        // The screen is paused before the service's checks run, leaving them to the service alone.
        controller.pause();

        // The service's protection check, every 10 s: Video and WhatsApp receive 2 MB each time,
        // Chat 50 KB. Video is stopped at the fourth reading over its threshold after it is first
        // seen; WhatsApp is on the gray list and only logged, again on the next round.
        // The service shows the toast for what the check stops.
        host.startService();
        // Each loop pass stands for one 10 s check: all three counters grow, are published, and
        // doNetworkBlock is called once directly.
        TcpConnectionManager protection = TcpConnectionManager.getInstance(host.context);
        for (int check = 1; check <= 10; check++) {
            video += 2 << 20;
            chat += 50 << 10;
            gray += 2 << 20;
            counters();
            protection.doNetworkBlock();
            // Traced: check 1 is the first sighting and checks 2 to 5 are the four readings over
            // the threshold, so killed(VIDEO) is false for checks 1 to 4 and true from 5 on.
            assertEquals("check " + check, check >= 5, host.killed(VIDEO));
        }
        // Chat's 50 KB per check stays under the threshold, and the gray-listed app is never
        // killed despite its 2 MB.
        assertFalse(host.killed(CHAT));
        assertFalse(host.killed(GRAY));
        // The toast names the app that was stopped.
        ShadowLooper.idleMainLooper();
        // The toast is the format string with the app's label, Video, not its package name.
        assertEquals(String.format(host.context.getString(R.string.toast_block_app_content), "Video"), ShadowToast.getTextOfLatestToast());
        // Records are read back through a fresh DAO session on the same context.
        NetMasterDaoSession session = DaoSessionFactory.createDaoSession(host.context, false);
        // Video was killed once, so its cleaned record holds one clean.
        assertEquals(1, session.getCleanedAppInfoDao().load(VIDEO).getCleanTimes());
        assertNull(session.getCleanedAppInfoDao().load(CHAT));
        assertNull(session.getCleanedAppInfoDao().load(GRAY));
        // The gray app is recorded in its own table, twice, and never in the cleaned table; Chat
        // is in neither.
        assertEquals(2, session.getCleanGrayAppInfoDao().load(GRAY).getCleanTimes());
        assertNull(session.getCleanGrayAppInfoDao().load(CHAT));

        // The history link starts CleanHistoryActivity, which is built from the very intent the
        // speed screen started.
        speed.findViewById(R.id.view_clean_history).performClick();
        Activity history = Robolectric.buildActivity(CleanHistoryActivity.class, shadowOf(speed).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Video"), rowTexts(history.findViewById(R.id.clean_history_listview), R.id.tv_name));
        // total_layout switches the history to the gray list, which holds only the gray-listed
        // app.
        history.findViewById(R.id.total_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("WhatsApp"), rowTexts(history.findViewById(R.id.clean_gray_package_listview), R.id.tv_name));
    }

    @Test
    public void realTimeProtectionRecordsFastAppsAndBoostsThem() throws Exception {
        // Turning real-time protection on from its opening screen both saves the setting and
        // starts the scan screen.
        Activity open = Robolectric.buildActivity(OpenRealTimeProtectActivity.class).setup().get();
        open.findViewById(R.id.button).performClick();
        // The default passed is false, so a true result shows the value was actually written.
        assertTrue(SettingManager.getSettingInstance(host.context).getRealTimeProtect(false));
        Intent scanIntent = shadowOf(open).getNextStartedActivity();
        assertEquals(ScreenWifiScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        // The scan screen measures the running apps every 5 s; Video then downloads 5 MB.
        ActivityController<ScreenWifiScanActivity> controller = Robolectric.buildActivity(ScreenWifiScanActivity.class, scanIntent).setup();
        // time_length gains text once the scan screen is measuring; the boost count is still 0
        // before Video's 5 MB arrive.
        ScreenWifiScanActivity scan = controller.get();
        waitUntil(() -> text(scan, R.id.time_length).length() > 0);
        assertEquals("0", text(scan, R.id.boost_count_text));
        video = 5 << 20;
        counters();
        // After Video's 5 MB is published, the next measurement counts it as one app to boost and
        // records it in the static boostAppMap under its package name.
        waitUntil(() -> text(scan, R.id.boost_count_text).equals("1"));
        assertEquals(List.of(VIDEO), new ArrayList<>(RealTimeProtectTracker.boostAppMap.keySet()));
        controller.pause();

        scan.findViewById(R.id.protect_history_layout).performClick();
        // The accessibility service is enabled before the history screen is built, so boosting
        // takes the path that opens each app's details settings.
        host.enableAccessibilityService();
        Activity history = Robolectric.buildActivity(RealTimeProtectHistoryActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        assertEquals(List.of("Video"), rowTexts(history.findViewById(R.id.list_view), R.id.app_name));
        // The boost button opens the application details settings for Video; the package is the
        // scheme-specific part of the intent's data URI.
        history.findViewById(R.id.boost_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent settings = shadowOf(history).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(VIDEO, settings.getData().getSchemeSpecificPart());

        // No force-stop confirmation reaches the boost window here, so it moves on after its timeout.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // With no confirmation, the boost moves on after the timeout, so the test waits for the
        // next started activity to appear.
        waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent result = shadowOf(history).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen receives start_from 12 and a count of 1 boosted app, and the boost
        // clears boostAppMap.
        assertEquals(12, result.getIntExtra("start_from", -1));
        assertEquals(1, result.getIntExtra("apps", -1));
        assertTrue(RealTimeProtectTracker.boostAppMap.isEmpty());
    }

    /**
     * Video used 8 MB in the last minute; popups are on, the app was installed two days ago and the
     * service has run for two minutes. Returns what the screen turning on opens, or null.
     */
    private Intent screenOn() {
        // Order matters: traffic, alarm and bound service are in place before the settings and the
        // service's createTime that the popup checks.
        host.startService();
        video = 8 << 20;
        counters();
        host.repeatingAlarm();
        host.bindLocalService();
        SettingManager settings = SettingManager.getSettingInstance(host.context);
        settings.setRealTimeProtect(true);
        // 2 * 86,400,000 ms puts the stored install time two days back, and createTime is set
        // 120,000 ms (two minutes) back by reflection on the running service.
        settings.setLong("inStall_time", System.currentTimeMillis() - 2 * 86400000L);
        ReflectionHelpers.setField(host.service.get(), "createTime", System.currentTimeMillis() - 120000L);

        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Lets the main looper run for a second, then the work JobHost names WifiRemoteService,
        // before reading what the application started; null means nothing was opened.
        JobHost.idle("WifiRemoteService");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void screenOnPopupBoostsAndItsMenuDisablesPopups() throws Exception {
        // With the popup conditions met and no call ringing, the screen-on broadcast opens
        // ScreenWifiBoostActivity.
        Intent popup = screenOn();
        assertEquals(ScreenWifiBoostActivity.class.getName(), popup.getComponent().getClassName());

        ScreenWifiBoostActivity boost = Robolectric.buildActivity(ScreenWifiBoostActivity.class, popup).setup().get();
        // The popup asks the service to boost; the service kills the apps on its own thread.
        waitUntil(() -> host.killed(VIDEO));
        // Seven seconds of looper time let the boost animation reach its final percentage and
        // text.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals("9%", text(boost, R.id.boost_percent));
        assertTrue(text(boost, R.id.boost_text).startsWith("Speed improved by"));

        boost.findViewById(R.id.menu_about).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_disable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // The default passed is true, so reading false proves the disable choice was saved.
        assertFalse(SettingManager.getSettingInstance(host.context).getRealTimeProtect(true));
    }

    @Test
    public void noPopupWhileThePhoneRings() {
        // The only difference from the popup test is the ringing call state, which suppresses the
        // popup.
        shadowOf((TelephonyManager) host.context.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);

        assertNull(screenOn());
    }
}
