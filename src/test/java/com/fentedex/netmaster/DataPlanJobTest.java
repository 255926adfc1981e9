package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DataUsageActivity;
import com.fentedex.netmaster.activity.DataUsageReportActivity;
import com.fentedex.netmaster.activity.DataUsageReportDetailActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.eventbus.message.TypedTrafficData;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.service.LocalService;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * J17 data plan and mobile-data engine, J18 daily report, J19 monthly ranking. Usage access is not
 * granted, so the service's traffic engine is ReadFileTrafficController; the kernel stats file is
 * absent on the host, so it reads each uid's TrafficStats counters, which UidTrafficStats below
 * serves from {@link #counters} (Robolectric's own shadow answers UNSUPPORTED per uid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPlanJobTest.UidTrafficStats.class)
public class DataPlanJobTest {
    private static final long MB = 1024L * 1024;
    private static final String VIDEO = "com.example.video";
    private static final String MAPS = "com.example.maps";
    private static final Map<Integer, Long> counters = new HashMap<>();

    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        @Implementation
        protected static long getUidRxBytes(int uid) {
            Long bytes = counters.get(uid);
            return bytes == null ? TrafficStats.UNSUPPORTED : bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return counters.containsKey(uid) ? 0 : TrafficStats.UNSUPPORTED;
        }
    }

    public static class PlanWarnings {
        final List<TypedTrafficData> posted = new ArrayList<>();

        public void onEvent(TypedTrafficData event) {
            posted.add(event);
        }
    }

    private Application app;
    private SettingManager settings;
    private ServiceController<WifiRemoteService> service;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final PlanWarnings warnings = new PlanWarnings();
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A new process holds none of the app's singletons; Robolectric keeps them between tests.
        for (Class<?> holder : new Class<?>[]{SettingManager.class, DaoSessionFactory.class, TrafficManager.class,
                FirewallPolicyManager.class, EventBus.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        settings = SettingManager.getSettingInstance(app);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        install(VIDEO, "Video", 10101);
        install(MAPS, "Maps", 10102);
        counters.clear();
        counters.put(10101, 7 * MB);
        counters.put(10102, 3 * MB);
        EventBus.getDefault().register(warnings);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(warnings);
        for (ActivityController<?> controller : activities) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** J17: plan set on its screen, two engine ticks, the data plan tab before and after. */
    @Test
    public void planTabFollowsMobileTrafficBetweenTicks() throws Exception {
        DataPlanSettingActivity setting = start(DataPlanSettingActivity.class, null).get();
        setting.findViewById(R.id.ll_totalmb).performClick();
        ((TextView) setting.findViewById(R.id.et_total_data_plan)).setText("500");
        setting.findViewById(R.id.ll_usedmb).performClick();
        ((TextView) setting.findViewById(R.id.et_used_data)).setText("100");
        GridView days = (GridView) setting.findViewById(R.id.gv_days);
        days.performItemClick(days.getAdapter().getView(4, null, days), 4, 4);
        setting.findViewById(R.id.btn_dataplan_set).performClick();
        assertEquals(500 * MB, settings.getLong("total_data_flow", -1));
        assertEquals(100 * MB, settings.getLong("use_data_flow", -1));
        assertEquals(5, settings.getInt("data_plan_renews_day", -1));

        startEngine();
        tick();
        // the service's periodic check stored the plan figures as of this tick
        assertEquals(0, settings.getLong("last_total_data_flow", -1));
        assertEquals(100 * MB, settings.getLong("use_data_flow", -1));
        assertEquals(Arrays.asList(0L, 0L, 0L), flowValues());
        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        assertEquals("400", waitForText(main.get(), R.id.tv_plan_value, "400"));

        counters.put(10101, 7 * MB + 20 * MB);
        tick();
        assertEquals(Arrays.asList(20 * MB, 20 * MB, 20 * MB), flowValues());
        main.pause().resume();
        assertEquals("380", waitForText(main.get(), R.id.tv_plan_value, "380"));
        assertEquals("MB", text(main.get(), R.id.tv_plan_unit));
        assertEquals("Used this month: 120 MB", text(main.get(), R.id.tv_plan_des));
        assertEquals("You have used 20.00 MB of data today", text(main.get(), R.id.tv_today_used));
    }

    @Test
    public void withoutPlanTabShowsMonthUseAndEnginePostsSetPlanPush() throws Exception {
        startEngine();
        counters.put(10102, 3 * MB + 12 * MB);
        tick();
        assertEquals(1, warnings.posted.size());
        assertEquals(1, warnings.posted.get(0).type);
        assertEquals(12 * MB, warnings.posted.get(0).todayFlow);

        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        assertEquals("12", waitForText(main.get(), R.id.tv_plan_value, "12"));
        assertEquals(app.getString(R.string.data_plan_noneset_title), text(main.get(), R.id.tv_plan_title));
        assertEquals(app.getString(R.string.data_plan_noneset_btn), text(main.get(), R.id.btn_set_plan));
    }

    @Test
    public void useOverPlanPostsOverusedWarning() throws Exception {
        savePlan(100 * MB, 90 * MB, 1, DateUtils.getCurrentMonth());
        startEngine();
        counters.put(10101, 7 * MB + 25 * MB);
        tick();

        assertEquals(1, warnings.posted.size());
        TypedTrafficData warning = warnings.posted.get(0);
        assertEquals(2, warning.type);
        assertEquals(15 * MB, warning.subplus);
        assertEquals(115, warning.usedPercent);
        assertEquals(115 * MB, settings.getLong("use_data_flow", -1));
    }

    @Test
    public void renewalDayStartsNewPlanPeriod() throws Exception {
        int lastMonth = DateUtils.getCurrentMonth() == 1 ? 12 : DateUtils.getCurrentMonth() - 1;
        savePlan(500 * MB, 450 * MB, DateUtils.getCurrentDayOfMonth(), lastMonth);
        startEngine();
        counters.put(10101, 7 * MB + 30 * MB);
        tick();

        assertEquals(DateUtils.getCurrentMonth(), settings.getInt("data_mobile_set_month", -1));
        assertEquals(30 * MB, settings.getLong("use_data_flow", -1));
        ActivityController<MainActivity> main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment_index", 3));
        assertEquals("470", waitForText(main.get(), R.id.tv_plan_value, "470"));
    }

    /** J18: today's report row, its detail page, and a block toggle that reaches NET_CONTROL_INFO. */
    @Test
    public void dailyReportDetailBlocksAppInFirewallTable() throws Exception {
        FirewallPolicyManager firewall = FirewallPolicyManager.getInstance(app);
        firewall.initDB();
        firewall.enableNMVPN();
        startEngine();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiRemoteService.class),
                service.get().onBind(null));
        // the host creates the LocalService that BaseActivity binds and hands it the remote binder
        Robolectric.buildService(LocalService.class).create();
        ShadowLooper.idleMainLooper();
        tick();
        counters.put(10101, 7 * MB + 20 * MB);
        counters.put(10102, 3 * MB + 5 * MB);
        tick();

        ActivityController<DataUsageReportActivity> report = start(DataUsageReportActivity.class, null);
        ListView list = (ListView) report.get().findViewById(R.id.listview_report);
        waitFor(() -> list.getAdapter().getCount() > 1);
        View today = list.getAdapter().getView(0, null, list);
        assertEquals("25.00", text(today, R.id.tv_total_flow));
        assertEquals("Video", text(today.findViewById(R.id.item_one), R.id.tv_name));
        assertEquals("Maps", text(today.findViewById(R.id.item_two), R.id.tv_name));

        today.performClick();
        Intent detailIntent = shadowOf(report.get()).getNextStartedActivity();
        assertEquals(DataUsageReportDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ActivityController<DataUsageReportDetailActivity> detail = start(DataUsageReportDetailActivity.class, detailIntent);
        ListView detailList = (ListView) detail.get().findViewById(R.id.listView_detail);
        View videoRow = detailList.getAdapter().getView(0, null, detailList);
        assertEquals("Video", text(videoRow, R.id.tv_name));
        videoRow.findViewById(R.id.iv_firewall_switch).performClick();
        assertEquals(app.getString(R.string.firewall_restricted), text(videoRow, R.id.tv_firewall_state));

        // leaving the report hands the queued toggles to the firewall
        report.pause().stop().destroy();
        activities.remove(report);
        waitFor(() -> firewall.getBlockedPkgList().contains(VIDEO));
        assertEquals(Arrays.asList(VIDEO), firewall.getBlockedPkgList());
    }

    /** J19: this month's ranking by mobile data; a row opens the app's traffic dialog. */
    @Test
    public void monthlyRankingRowOpensAppTrafficDialog() throws Exception {
        ShadowTrafficStats.setMobileRxBytes(0);
        startEngine();
        tick();
        counters.put(10101, 7 * MB + 6 * MB);
        counters.put(10102, 3 * MB + 9 * MB);
        tick();

        ActivityController<DataUsageActivity> usage = start(DataUsageActivity.class, null);
        View loading = usage.get().findViewById(R.id.loading_layout);
        waitFor(() -> loading.getVisibility() == View.GONE);
        ListView mobilePage = (ListView) ((android.view.ViewGroup) ((android.support.v4.view.ViewPager)
                usage.get().findViewById(R.id.viewpager)).getChildAt(0)).getChildAt(0);
        View first = mobilePage.getAdapter().getView(1, null, mobilePage);
        assertEquals("Maps", text(first, R.id.tv_processname));
        assertEquals("9.00 MB", text(first, R.id.flow_size));
        assertEquals("Video", text(mobilePage.getAdapter().getView(2, null, mobilePage), R.id.tv_processname));

        first.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Maps", text(dialog.findViewById(R.id.tv_app_name)));
        assertEquals("9.00 MB", text(dialog.findViewById(R.id.tv_carrier_usage)));
    }

    private void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void savePlan(long total, long used, int renewDay, int month) {
        settings.setLong("total_data_flow", total);
        settings.setLong("use_data_flow", used);
        settings.setInt("data_plan_renews_day", renewDay);
        settings.setInt("data_mobile_set_month", month);
    }

    private void startEngine() {
        service = Robolectric.buildService(WifiRemoteService.class).create();
        idleEngine();
    }

    /** One firing of the service's repeating alarm. */
    private void tick() {
        service.withIntent(new Intent("com.example.powerwifi.action.REPEATING").setClass(app, WifiRemoteService.class))
                .startCommand(0, ++startId);
        idleEngine();
    }

    private static void idleEngine() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("TrafficMonitor".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<Long> flowValues() {
        return Arrays.asList(TrafficManager.getInstance(app).getTodayWeekMonthMobileFlowValue(app));
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /** Screens load on their own threads; waits up to 10 s, running the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String waitForText(Activity activity, int id, String expected) throws Exception {
        waitFor(() -> expected.equals(text(activity, id)));
        return text(activity, id);
    }
}
