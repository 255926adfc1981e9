/*
 * Drives the speed boost screen, the home-screen boost shortcut and the CPU boost screen under
 * Robolectric. Each test checks which fake apps the JobHost rule records as killed and which
 * result page each flow starts. setUp registers the two apps at zero bytes and starts the service.
 * Each test then sets new per-uid byte counts and fires the repeating alarm, so the service has
 * recorded that traffic before any screen opens. Screens are built with ActivityController, and
 * the main looper is idled by fixed amounts of virtual time so that delayed steps run. waitUntil
 * polls for conditions that background work sets, and results are read from started intents, the
 * operation_record table and RatePreferences.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.openFullResult;
import static com.fentedex.netmaster.JobHost.rowTexts;
import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.AppIgnoreListActivity;
import com.fentedex.netmaster.activity.BoostShortcutsActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.ProcessInfoActivity;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.activity.SpeedBoostActivity;
import com.fentedex.netmaster.beans.CpuInfoBean;
import com.fentedex.netmaster.database.BatteryStatDbManager;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.view.PullToScaleLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Speed boost, the home-screen "Boost" shortcut and the CPU boost. Two apps run:
 * Video (uid 10101) and Chat (uid 10102); their per-uid traffic is the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class BoostJobTest {
    private static final String VIDEO = "com.example.video";
    private static final String CHAT = "com.example.chat";
    /**
     * The rule owns the context, the fake running apps, the service and the record of killed
     * packages that every assertion here reads.
     */
    @Rule
    public final JobHost host = new JobHost();

    @Before
    public void setUp() {
        host.usageAccess(false);
        host.runningApp(VIDEO, "Video", 10101);
        host.runningApp(CHAT, "Chat", 10102);
        // Both uids start at zero bytes before the service starts, so the counts that traffic()
        // sets later are the only traffic seen between alarms.
        ShadowUidTrafficStats.setUidBytes(10101, 0, 0);
        ShadowUidTrafficStats.setUidBytes(10102, 0, 0);
        host.startService();
    }

    /** Traffic over the next minute, recorded by the service's traffic engine. */
    private void traffic(long videoBytes, long chatBytes) {
        // The counts set here reach the service only through the alarm pass that
        // host.repeatingAlarm() fires next; without that pass the screens would see no new
        // traffic.
        ShadowUidTrafficStats.setUidBytes(10101, videoBytes, 0);
        ShadowUidTrafficStats.setUidBytes(10102, chatBytes, 0);
        host.repeatingAlarm();
    }

    private ActivityController<SpeedBoostActivity> openSpeedBoost() throws InterruptedException {
        // The intent is built by ActivityLauncher as the app builds it. setup() takes the activity
        // through create, start and resume and makes it visible.
        ActivityController<SpeedBoostActivity> boost = Robolectric.buildActivity(SpeedBoostActivity.class,
                ActivityLauncher.getSpeedBoostIntent(host.context, null, null, -1, false)).setup();
        ListView list = boost.get().findViewById(R.id.power_consumption_list);
        // Either outcome ends the wait. The list gets an adapter once there are apps to show, and
        // the activity finishes at once when there are none, as
        // speedBoostWithNothingToBoostGoesStraightToTheResult relies on.
        waitUntil(() -> list.getAdapter() != null || boost.get().isFinishing());
        return boost;
    }

    @Test
    public void speedBoostKillsTheAppsUsingTheNetworkAndRecordsTheBoost() throws Exception {
        // 8 << 20 is 8,388,608 bytes for Video and 300 << 10 is 307,200 bytes for Chat. At 300 KiB
        // Chat is left off the list, while the 6 MiB it gets in appOnTheIgnoreListIsNotKilled puts
        // it on.
        traffic(8 << 20, 300 << 10);

        ActivityController<SpeedBoostActivity> boost = openSpeedBoost();
        ListView list = boost.get().findViewById(R.id.power_consumption_list);
        assertEquals(List.of("Video"), rowTexts(list, R.id.tv_processname));
        assertEquals("9%", text(boost.get(), R.id.tv_network_promotion));

        // bt_Normal starts the kill of the listed apps. Idling five seconds of looper time runs
        // the delayed steps up to the start of SaveResultActivity.
        boost.get().findViewById(R.id.bt_Normal).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(host.killed(VIDEO));
        assertFalse(host.killed(CHAT));
        Intent result = shadowOf(boost.get()).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        // The extras carry the count of killed apps and the same 9 that the screen showed as a
        // percentage.
        assertEquals(1, result.getIntExtra("apps", -1));
        assertEquals(9L, result.getLongExtra("boost_percent", -1));
        // The boost is also written to the database: the first operation_record row must name
        // Video among its package names. The try block closes the cursor.
        try (Cursor record = BatteryStatDbManager.instance().getDBHelper().getReadableDatabase()
                .rawQuery("select type, packagenames from operation_record", null)) {
            assertTrue(record.moveToFirst());
            assertEquals(41, record.getInt(0));
            assertTrue(record.getString(1).contains(VIDEO));
        }
        // One boost counts as one clean and stamps a last-boost time, both kept in
        // RatePreferences.
        assertEquals(1, RatePreferences.getCleanTimes(host.context));
        assertTrue(RatePreferences.getLastBoostTime(host.context) > 0);
    }

    @Test
    public void afterAHeaderDragTheScrolledListKeepsItsTouches() throws Exception {
        // Twelve more apps, with uids 10110 to 10121, make the boost list long enough to scroll.
        for (int i = 0; i < 12; i++) {
            host.runningApp("com.example.app" + i, "App " + i, 10110 + i);
            ShadowUidTrafficStats.setUidBytes(10110 + i, 0, 0);
        }
        // The first alarm runs while the new apps are at zero bytes. The second runs after each
        // app has 4 << 20 = 4,194,304 bytes, so all twelve show traffic between two alarm passes.
        host.repeatingAlarm();
        for (int i = 0; i < 12; i++) {
            ShadowUidTrafficStats.setUidBytes(10110 + i, 4 << 20, 0);
        }
        host.repeatingAlarm();
        ActivityController<SpeedBoostActivity> boost = openSpeedBoost();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        PullToScaleLayout pull = boost.get().findViewById(R.id.pcl_scale_layout);
        // The drag goes 200 px down from y = 200 when the header can be pulled down, and 200 px up
        // otherwise. Either way the move must be intercepted.
        float endY = pull.isReadyForDragDown() ? 400 : 0;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Down, move
        // and up are fed in by hand to run one full header drag.
        pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        assertTrue(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, endY, 0)));
        pull.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, endY, 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        ListView list = boost.get().findViewById(R.id.power_consumption_list);
        // Scrolling the list to row 8 takes it off its top. The layout must then stop claiming
        // drags, so a fresh ACTION_DOWN is left for the list.
        list.setSelection(8);
        ShadowLooper.idleMainLooper();
        assertFalse(pull.isReadyForDrag());
        assertFalse(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_DOWN, 10, 200, 0)));
    }

    @Test
    public void speedBoostWithNothingToBoostGoesStraightToTheResult() throws Exception {
        // Zero bytes for both apps leaves nothing to boost.
        traffic(0, 0);

        ActivityController<SpeedBoostActivity> boost = openSpeedBoost();

        // openSpeedBoost returned through its isFinishing branch, so the result page opens without
        // a click and reports zero apps.
        assertTrue(boost.get().isFinishing());
        Intent result = shadowOf(boost.get()).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(0, result.getIntExtra("apps", -1));
        assertFalse(host.killed(VIDEO));
        assertFalse(host.killed(CHAT));
    }

    @Test
    public void appOnTheIgnoreListIsNotKilled() throws Exception {
        // Both apps use several MiB here (8 << 20 and 6 << 20), so both would be boosted if Chat
        // were not ignored.
        traffic(8 << 20, 6 << 20);
        ActivityController<AppIgnoreListActivity> ignoreList = Robolectric.buildActivity(AppIgnoreListActivity.class).setup();
        ListView others = ignoreList.get().findViewById(R.id.lv_other_apps);
        // The ignore-list screen loads its rows off the main thread, so both running apps must be
        // listed before Chat's row can be found.
        waitUntil(() -> others.getAdapter().getCount() == 2);
        int chatRow = rowTexts(others, R.id.nowhite_list_item_text_name).indexOf("Chat");
        // The row view is built straight from the adapter, so the click works even if the row is
        // not laid out on screen.
        others.getAdapter().getView(chatRow, null, others).findViewById(R.id.nowhite_list_item_ok_layout).performClick();

        ActivityController<SpeedBoostActivity> boost = openSpeedBoost();
        ListView list = boost.get().findViewById(R.id.power_consumption_list);
        // Ignored apps stay in the boost list and only the kill skips them, so the apps count
        // stays 1.
        assertEquals(List.of("Video", "Chat"), rowTexts(list, R.id.tv_processname));
        boost.get().findViewById(R.id.bt_Normal).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(host.killed(VIDEO));
        assertFalse(host.killed(CHAT));
        assertEquals(1, shadowOf(boost.get()).getNextStartedActivity().getIntExtra("apps", -1));
    }

    /** The boost overlay windows: phone-type windows over other apps. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        // Views added through the WindowManager are read from Robolectric's shadow. The cast below
        // expects each of them to carry WindowManager.LayoutParams.
        WindowManager windowManager = (WindowManager) host.context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only TYPE_PHONE windows are counted, which keeps windows from the test's own screens
            // out of the list.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void strongBoostOpensEachAppsSettingsPageUnderTheOverlay() throws Exception {
        traffic(8 << 20, 300 << 10);
        // With the accessibility service enabled, bt_Strong takes the path that opens each app's
        // settings page under an overlay window.
        host.enableAccessibilityService();

        ActivityController<SpeedBoostActivity> boost = openSpeedBoost();
        boost.get().findViewById(R.id.bt_Strong).performClick();
        // The overlay is added on the click itself, before any looper time passes.
        assertEquals(1, overlays().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent settings = shadowOf(boost.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // For a package: URI the scheme-specific part is the package name, so this checks that the
        // settings page is Video's.
        assertEquals(VIDEO, settings.getData().getSchemeSpecificPart());

        // No force-stop confirmation reaches the window here, so it moves on after its timeout.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitUntil(() -> shadowOf(boost.get()).peekNextStartedActivity() != null);
        Intent result = shadowOf(boost.get()).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("apps", -1));
        // Each poll idles 100 ms of looper time so that the overlay's removal, posted to the main
        // looper, gets to run.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return overlays().isEmpty();
        });
        assertTrue(boost.get().isFinishing());
    }

    /** The shortcut MainActivity installs, tapped: the service kills the apps and the overlay shows the count. */
    private BoostShortcutsActivity tapBoostShortcut(Intent shortcut) throws InterruptedException {
        BoostShortcutsActivity overlay = Robolectric.buildActivity(BoostShortcutsActivity.class, shortcut).setup().get();
        // tv_title is filled only once the boost has answered, which can happen off the main
        // thread, so the method polls for it.
        waitUntil(() -> text(overlay, R.id.tv_title).length() > 0);
        // The result is shown once the blade has turned for 3.5 s.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // A visible ll_result confirms the 3.5 s animation has finished.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.ll_result).getVisibility());
        return overlay;
    }

    @Test
    public void boostShortcutKillsTheAppsOnceInHalfAnHour() throws Exception {
        traffic(8 << 20, 300 << 10);
        host.bindLocalService();
        // MainActivity is set up twice, yet exactly one INSTALL_SHORTCUT broadcast must be found,
        // so the shortcut is installed only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> installs = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                installs.add(broadcast);
            }
        }
        assertEquals(1, installs.size());
        // The launcher broadcast carries the intent that the shortcut starts, under
        // EXTRA_SHORTCUT_INTENT.
        Intent shortcut = installs.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        BoostShortcutsActivity overlay = tapBoostShortcut(shortcut);
        // Unlike the speed boost screen, the shortcut stops Chat too, despite its 300 KiB.
        assertTrue(host.killed(VIDEO));
        assertTrue(host.killed(CHAT));
        assertEquals("Speed improved by 9%", text(overlay, R.id.tv_title));
        assertEquals("Stopped 2 apps and closed 0 connections", text(overlay, R.id.tv_content));

        // Tapped again within 30 minutes: nothing is killed and the overlay says all is well.
        host.forgetKills();
        overlay = tapBoostShortcut(shortcut);
        assertFalse(host.killed(VIDEO));
        assertEquals("Your network is in its best state", text(overlay, R.id.tv_title));
        assertEquals(View.GONE, overlay.findViewById(R.id.tv_content).getVisibility());
    }

    @Test
    public void cpuBoostKillsTheSelectedApps() throws Exception {
        // The CPU notification's snapshot: Video's process uses 35 % CPU and 40 MB.
        CpuInfoBean videoCpu = new CpuInfoBean();
        videoCpu.setPid(2101);
        videoCpu.setCpuPercent(35);
        // pid 2101 is the map key. The memory size 40960 is shown as 40.0M, that is 40960 / 1024.
        videoCpu.setMemSize(40960);
        videoCpu.setDescribe(VIDEO);
        HashMap<Integer, CpuInfoBean> cpuMap = new HashMap<>();
        cpuMap.put(2101, videoCpu);
        Intent intent = ActivityLauncher.getProcessInfoIntentNotify(host.context, "click_notification_cpu", true, cpuMap, 60L);

        ProcessInfoActivity cpu = Robolectric.buildActivity(ProcessInfoActivity.class, intent).setup().get();
        ListView list = cpu.findViewById(R.id.list_view);
        // A System row at 25% leads the list ahead of the apps, and Chat is listed at 0%.
        assertEquals(List.of("System", "Video", "Chat"), rowTexts(list, R.id.nativeAdTitle));
        assertEquals(List.of("25%", "35%", "0%"), rowTexts(list, R.id.cpu_info));
        assertEquals("40.0M", rowTexts(list, R.id.mem_info).get(1));
        // Chat is unticked, so only Video is boosted.
        ((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.checkbox)).setChecked(false);
        cpu.findViewById(R.id.bt_Normal).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(host.killed(VIDEO));
        assertFalse(host.killed(CHAT));
        Intent result = shadowOf(cpu).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        // start_from is 10 on this CPU path, and cpuPercent is Video's 35 alone because Chat was
        // unticked.
        assertEquals(10, result.getIntExtra("start_from", -1));
        assertEquals(1, result.getIntExtra("apps", -1));
        assertEquals(35, result.getIntExtra("cpuPercent", -1));
        // The boost started only one activity.
        assertNull(shadowOf(cpu).getNextStartedActivity());
        // The result text gives the CPU share the stopped apps were using.
        assertTrue(text(openFullResult(result), R.id.speed_test_success_text_small).startsWith("Stopped 1 apps that were using 35% of the CPU"));
    }
}
