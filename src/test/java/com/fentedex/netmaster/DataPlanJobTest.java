/*
 * Runs the traffic service's alarm ticks against per-uid byte counters the test sets, then checks
 * the data plan settings, the EventBus warnings and the usage screens. setUp gives Video (uid
 * 10101) and Maps (uid 10102) a starting count. traffic() raises those counts and fires one alarm,
 * so the figures count only what was added. Plans are stored through the setting screen or through
 * savePlan, into the same SettingManager keys the service updates. A PlanWarnings subscriber
 * collects warnings for the whole test, and every activity goes through start() so tearDown can
 * end it.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.typePlan;
import static com.fentedex.netmaster.JobHost.waitForText;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DataUsageActivity;
import com.fentedex.netmaster.activity.DataUsageReportActivity;
import com.fentedex.netmaster.activity.DataUsageReportDetailActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.eventbus.message.TypedTrafficData;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.DateUtils;

import org.junit.After;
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
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Data plan and mobile-data engine, daily report, monthly ranking. Usage access is not
 * granted, so the service's traffic engine is ReadFileTrafficController; the kernel stats file is
 * absent on the host, so it reads each uid's TrafficStats counters, which ShadowUidTrafficStats
 * serves (Robolectric's own shadow answers UNSUPPORTED per uid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class DataPlanJobTest {
    /**
     * Plan sizes, counters and expected figures are all in bytes, so 500 * MB is 524,288,000.
     */
    private static final long MB = 1024L * 1024;
    private static final String VIDEO = "com.example.video";
    private static final String MAPS = "com.example.maps";

    /**
     * EventBus finds the public onEvent method by name and parameter type, so every
     * TypedTrafficData posted while registered lands in posted, in delivery order.
     */
    public static class PlanWarnings {
        final List<TypedTrafficData> posted = new ArrayList<>();

        public void onEvent(TypedTrafficData event) {
            posted.add(event);
        }
    }

    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingManager settings;
    /**
     * Controllers opened through start(). tearDown ends each one, so a test that destroys one
     * itself must remove it first.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final PlanWarnings warnings = new PlanWarnings();

    @Before
    public void setUp() throws Exception {
        settings = SettingManager.getSettingInstance(app);
        host.usageAccess(false);
        // The figures checked are mobile ones, so the phone has a ready SIM and an active mobile
        // connection.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        host.connect(ConnectivityManager.TYPE_MOBILE);
        host.installApp(VIDEO, "Video", 10101);
        host.installApp(MAPS, "Maps", 10102);
        // Starting counts are 7 MB received by Video and 3 MB by Maps, nothing sent. traffic()
        // sets counts on top of these, so no expected figure includes them.
        ShadowUidTrafficStats.setUidBytes(10101, 7 * MB, 0);
        ShadowUidTrafficStats.setUidBytes(10102, 3 * MB, 0);
        // Registered before any service starts, so no warning from an early tick is missed.
        EventBus.getDefault().register(warnings);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(warnings);
        for (ActivityController<?> controller : activities) {
            // Pause, stop and destroy in lifecycle order, so each screen runs its own teardown
            // before the next test.
            controller.pause().stop().destroy();
        }
    }

    /** Plan set on its screen, two engine ticks, the data plan tab before and after. */
    @Test
    public void planTabFollowsMobileTrafficBetweenTicks() throws Exception {
        DataPlanSettingActivity setting = start(DataPlanSettingActivity.class, null).get();
        // The stored values below show the two fields are read as megabytes.
        typePlan(setting, "500", "100");
        GridView days = (GridView) setting.findViewById(R.id.gv_days);
        // Grid positions start at 0, so the item at position 4 sets the renewal day to 5.
        days.performItemClick(days.getAdapter().getView(4, null, days), 4, 4);
        setting.findViewById(R.id.btn_dataplan_set).performClick();
        assertEquals(500 * MB, settings.getLong("total_data_flow", -1));
        assertEquals(100 * MB, settings.getLong("use_data_flow", -1));
        assertEquals(5, settings.getInt("data_plan_renews_day", -1));

        host.startService();
        // Although the counters already stand at 7 MB and 3 MB, this first tick counts nothing:
        // used stays at 100 MB and all three flow figures are 0.
        host.repeatingAlarm();
        // the service's periodic check stored the plan figures as of this tick
        assertEquals(0, settings.getLong("last_total_data_flow", -1));
        assertEquals(100 * MB, settings.getLong("use_data_flow", -1));
        assertEquals(Arrays.asList(0L, 0L, 0L), flowValues());
        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        // Remaining plan is 500 - 100 = 400 MB.
        waitForText(main.get().findViewById(R.id.tv_plan_value), "400");

        // Video receives 20 MB, which shows up alike in all three mobile figures.
        traffic(20 * MB, 0);
        assertEquals(Arrays.asList(20 * MB, 20 * MB, 20 * MB), flowValues());
        // Pausing and resuming makes the tab read the figures again: 100 + 20 = 120 MB used leaves
        // 500 - 120 = 380 MB.
        main.pause().resume();
        waitForText(main.get().findViewById(R.id.tv_plan_value), "380");
        assertEquals("MB", text(main.get(), R.id.tv_plan_unit));
        assertEquals("Used this month: 120 MB", text(main.get(), R.id.tv_plan_des));
        assertEquals("You have used 20.00 MB of data today", text(main.get(), R.id.tv_today_used));
    }

    @Test
    public void withoutPlanTabShowsMonthUseAndEnginePostsSetPlanPush() throws Exception {
        host.startService();
        // No plan is saved, so the 12 MB Maps receives brings one warning of type 1, carrying that
        // amount as today's flow.
        traffic(0, 12 * MB);
        assertEquals(1, warnings.posted.size());
        assertEquals(1, warnings.posted.get(0).type);
        assertEquals(12 * MB, warnings.posted.get(0).todayFlow);

        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        // Without a plan, the tab's value is this month's use (12 MB), under the title and button
        // that ask for a plan.
        waitForText(main.get().findViewById(R.id.tv_plan_value), "12");
        assertEquals(app.getString(R.string.data_plan_noneset_title), text(main.get(), R.id.tv_plan_title));
        assertEquals(app.getString(R.string.data_plan_noneset_btn), text(main.get(), R.id.btn_set_plan));
    }

    @Test
    public void useOverPlanPostsOverusedWarning() throws Exception {
        // The plan is 100 MB with 90 MB used, renews on day 1 and was set this month, so this tick
        // begins no new period.
        savePlan(100 * MB, 90 * MB, 1, DateUtils.getCurrentMonth());
        host.startService();
        traffic(25 * MB, 0);

        assertEquals(1, warnings.posted.size());
        TypedTrafficData warning = warnings.posted.get(0);
        assertEquals(2, warning.type);
        // 25 MB more gives 90 + 25 = 115 MB used, which is 15 MB over the plan and 115 percent of
        // it; it is reported as a warning of type 2.
        assertEquals(15 * MB, warning.subplus);
        assertEquals(115, warning.usedPercent);
        assertEquals(115 * MB, settings.getLong("use_data_flow", -1));
    }

    @Test
    public void renewalDayStartsNewPlanPeriod() throws Exception {
        // January's previous month is 12, not 0.
        int lastMonth = DateUtils.getCurrentMonth() == 1 ? 12 : DateUtils.getCurrentMonth() - 1;
        // The plan was set last month and renews today. This tick starts a new period: the set
        // month moves to the current one and the 450 MB used before is dropped.
        savePlan(500 * MB, 450 * MB, DateUtils.getCurrentDayOfMonth(), lastMonth);
        host.startService();
        traffic(30 * MB, 0);

        assertEquals(DateUtils.getCurrentMonth(), settings.getInt("data_mobile_set_month", -1));
        assertEquals(30 * MB, settings.getLong("use_data_flow", -1));
        // Only the 30 MB of this tick count in the new period, leaving 500 - 30 = 470 MB.
        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        waitForText(main.get().findViewById(R.id.tv_plan_value), "470");
    }

    /** Today's report row, its detail page, and a block toggle that reaches NET_CONTROL_INFO. */
    @Test
    public void dailyReportDetailBlocksAppInFirewallTable() throws Exception {
        FirewallPolicyManager firewall = FirewallPolicyManager.getInstance(app);
        firewall.initDB();
        firewall.enableNMVPN();
        host.startService();
        // the host creates the LocalService that BaseActivity binds and hands it the remote binder
        host.bindLocalService();
        // This tick takes the counters before the 20 MB and 5 MB are added, so today's row totals
        // 25.00.
        host.repeatingAlarm();
        traffic(20 * MB, 5 * MB);

        ActivityController<DataUsageReportActivity> report = start(DataUsageReportActivity.class, null);
        ListView list = (ListView) report.get().findViewById(R.id.listview_report);
        // The list fills off the test thread; more than one row means today's row is in place.
        waitUntil(() -> list.getAdapter().getCount() > 1);
        View today = list.getAdapter().getView(0, null, list);
        assertEquals("25.00", text(today, R.id.tv_total_flow));
        // The row orders apps by use: Video with 20 MB comes before Maps with 5 MB.
        assertEquals("Video", text(today.findViewById(R.id.item_one), R.id.tv_name));
        assertEquals("Maps", text(today.findViewById(R.id.item_two), R.id.tv_name));

        today.performClick();
        // The row's click only asks for the detail screen, so the test builds that screen from the
        // same intent.
        Intent detailIntent = shadowOf(report.get()).getNextStartedActivity();
        assertEquals(DataUsageReportDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ActivityController<DataUsageReportDetailActivity> detail = start(DataUsageReportDetailActivity.class, detailIntent);
        ListView detailList = (ListView) detail.get().findViewById(R.id.listView_detail);
        View videoRow = detailList.getAdapter().getView(0, null, detailList);
        assertEquals("Video", text(videoRow, R.id.tv_name));
        // The row shows the restricted state at once; the firewall list is only checked once the
        // report is gone.
        videoRow.findViewById(R.id.iv_firewall_switch).performClick();
        assertEquals(app.getString(R.string.firewall_restricted), text(videoRow, R.id.tv_firewall_state));

        // leaving the report hands the queued toggles to the firewall
        report.pause().stop().destroy();
        // Removed so that tearDown does not destroy it a second time.
        activities.remove(report);
        // The hand-over is awaited first; the list must then hold Video alone.
        waitUntil(() -> firewall.getBlockedPkgList().contains(VIDEO));
        assertEquals(Arrays.asList(VIDEO), firewall.getBlockedPkgList());
    }

    /** This month's ranking by mobile data; a row opens the app's traffic dialog. */
    @Test
    public void monthlyRankingRowOpensAppTrafficDialog() throws Exception {
        ShadowTrafficStats.setMobileRxBytes(0);
        host.startService();
        host.repeatingAlarm();
        // Maps gets 9 MB and Video 6 MB, so Maps ranks first.
        traffic(6 * MB, 9 * MB);

        ActivityController<DataUsageActivity> usage = start(DataUsageActivity.class, null);
        View loading = usage.get().findViewById(R.id.loading_layout);
        // The ranking is read only after the loading layout is gone.
        waitUntil(() -> loading.getVisibility() == View.GONE);
        // The first page of the pager holds the mobile ranking, and its first child is the list.
        ListView mobilePage = (ListView) ((android.view.ViewGroup) ((android.support.v4.view.ViewPager)
                usage.get().findViewById(R.id.viewpager)).getChildAt(0)).getChildAt(0);
        // App rows start at adapter position 1.
        View first = mobilePage.getAdapter().getView(1, null, mobilePage);
        assertEquals("Maps", text(first, R.id.tv_processname));
        assertEquals("9.00 MB", text(first, R.id.flow_size));
        assertEquals("Video", text(mobilePage.getAdapter().getView(2, null, mobilePage), R.id.tv_processname));

        first.performClick();
        // The latest dialog is the one the row's click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Maps", text(dialog.findViewById(R.id.tv_app_name)));
        assertEquals("9.00 MB", text(dialog.findViewById(R.id.tv_carrier_usage)));
    }

    /** Video and Maps receive these bytes over their first 7 MB and 3 MB; then the one-minute alarm fires. */
    private void traffic(long video, long maps) {
        // Counters are set to base plus the amount, not added to, so a later call replaces an
        // earlier one: traffic(20 * MB, 0) puts Video at 27 MB.
        ShadowUidTrafficStats.setUidBytes(10101, 7 * MB + video, 0);
        ShadowUidTrafficStats.setUidBytes(10102, 3 * MB + maps, 0);
        host.repeatingAlarm();
    }

    private void savePlan(long total, long used, int renewDay, int month) {
        // Writes the keys the setting screen stores, plus data_mobile_set_month, which the renewal
        // test shows decides whether a tick starts a new period.
        settings.setLong("total_data_flow", total);
        settings.setLong("use_data_flow", used);
        settings.setInt("data_plan_renews_day", renewDay);
        settings.setInt("data_mobile_set_month", month);
    }

    private List<Long> flowValues() {
        // Wrapped in a list so the three figures compare with Arrays.asList in one assertion.
        return Arrays.asList(TrafficManager.getInstance(app).getTodayWeekMonthMobileFlowValue(app));
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }
}
