package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DismissKeyguardActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.ScreenLockFunctionManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.ScreenLockViewManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.service.NetworkSpeedService;
import com.fentedex.netmaster.service.WifiRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    private Application app;
    private ServiceController<WifiRemoteService> service;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start(DaoSessionFactory.class, TrafficManager.class, ScreenLockManager.class,
                ScreenLockFunctionManager.class, ScreenLockViewManager.class, PopupWindowManager.class, FirewallPolicyManager.class);
        app = RuntimeEnvironment.getApplication();
        // With usage access granted the app keeps its traffic records from the network statistics.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        service = Robolectric.buildService(WifiRemoteService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        FreshProcess.end();
    }

    /** The screen goes off: the work thread decides, and a page start is recorded on the application. */
    private Intent screenOff() throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        return nextStarted(SmartLockActivity.class, false);
    }

    private static void waitFor(TextView view, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!text.contentEquals(view.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, view.getText().toString());
    }

    private <T> Intent nextStarted(Class<T> type, boolean service) {
        Intent next;
        while ((next = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The traffic the app recorded for a package on mobile data today. */
    private void seedTodayMobileData(String packageName, long bytes) {
        DaoSessionFactory.createDaoSession(app, true).getNewTrafficInfoDao().insert(
                new AppTrafficRecord(packageName + "/mobile", System.currentTimeMillis(), 0, 0, "", String.valueOf(bytes), ""));
    }

    @Test
    public void screenOffOpensLockPageWithPlanSpeedAndCard() throws Exception {
        seedTodayMobileData("com.example.chat", 24L << 20);
        // The server turns the feature cards on in place of the ad.
        SettingManager.getSettingInstance(app).setInt("smartlock_app_function", 1);

        // A 1000 MB plan with 200 MB used, saved with the Smart Lock box ticked.
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        plan.findViewById(R.id.ll_totalmb).performClick();
        ((EditText) plan.findViewById(R.id.et_total_data_plan)).setText("1000");
        plan.findViewById(R.id.ll_usedmb).performClick();
        ((EditText) plan.findViewById(R.id.et_used_data)).setText("200");
        plan.findViewById(R.id.smartlock_checkbox).performClick();
        plan.findViewById(R.id.btn_dataplan_set).performClick();

        ActivityController<SmartLockActivity> lock = Robolectric.buildActivity(SmartLockActivity.class, screenOff()).setup();
        View root = lock.get().getWindow().getDecorView();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) ((ViewGroup) root.findViewById(R.id.screen_date_view)).getChildAt(0)).getText().toString().startsWith("12:"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.battry_view).getVisibility());
        assertEquals("45%", ((TextView) ((ViewGroup) root.findViewById(R.id.battry_view)).getChildAt(3)).getText().toString());
        // 1000 MB - 200 MB - 24 MB used today.
        waitFor((TextView) root.findViewById(R.id.tv_restflow_month), "776");
        assertEquals("MB", ((TextView) root.findViewById(R.id.tv_restflow_month_unit)).getText().toString());

        // The card is the speed card; its figures come from the speed service it starts.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ServiceController<NetworkSpeedService> speed = Robolectric.buildService(NetworkSpeedService.class,
                nextStarted(NetworkSpeedService.class, true)).create().startCommand(0, 1);
        TextView down = root.findViewById(R.id.network_speed_company);
        waitFor(down, "B/s");
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (150 << 10));
        waitFor(down, "MB/s");
        assertEquals("KB/s", ((TextView) root.findViewById(R.id.network_upload_speed_company)).getText().toString());
        speed.destroy();

        // Tapping the card while locked parks its screen until the user unlocks.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ((ViewGroup) root.findViewById(R.id.layout_function)).getChildAt(0).performClick();
        assertTrue(lock.get().isFinishing());
        assertNotNull(nextStarted(DismissKeyguardActivity.class, false));
        assertNull(nextStarted(NetworkSpeedActivity.class, false));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNotNull(nextStarted(NetworkSpeedActivity.class, false));
    }

    @Test
    public void callOrSwitchedOffKeepsLockPageClosed() throws Exception {
        seedTodayMobileData("com.example.chat", 24L << 20);
        View lockSwitch = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ll_smartlock_switch);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        lockSwitch.performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        lockSwitch.performClick();
        assertNull(screenOff());

        lockSwitch.performClick();
        assertNotNull(screenOff());
    }
}
