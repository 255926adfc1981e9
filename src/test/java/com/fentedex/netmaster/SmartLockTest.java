/*
 * Drives the Smart Lock page that the service opens when the screen goes off. The clock is set to
 * noon, usage access is granted and a mobile traffic record for today is seeded. A data plan saved
 * with Smart Lock ticked then feeds the page's clock, battery and remaining-data figures, and the
 * speed card is fed by the NetworkSpeedService it starts. A tap on that card while the phone is
 * locked waits for user-present. The second test shows that an active call or the switched-off
 * setting stops the page.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.nextStarted;
import static com.fentedex.netmaster.JobHost.typePlan;
import static com.fentedex.netmaster.JobHost.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DismissKeyguardActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.NetworkSpeedService;

import org.junit.Before;
import org.junit.Rule;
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
    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Noon is why the page's clock text must start with "12:".
        host.clockAt(12);
        // With usage access granted the app keeps its traffic records from the network statistics.
        host.usageAccess(true);
        host.startService();
    }

    /** The screen goes off: the work thread decides, and a page start is recorded on the application. */
    private Intent screenOff() throws Exception {
        host.screenOff("WifiRemoteService", "BaseFragmentHandler");
        // Gives null when the screen-off starts no lock page; callOrSwitchedOffKeepsLockPageClosed
        // relies on that.
        return started(SmartLockActivity.class, false);
    }

    private Intent started(Class<?> type, boolean service) throws InterruptedException {
        // The flag picks which of the shadow's start queues is read.
        return nextStarted(service ? () -> shadowOf(app).getNextStartedService() : () -> shadowOf(app).getNextStartedActivity(), type, 0, 0);
    }

    /** The traffic the app recorded for a package on mobile data today. */
    private void seedTodayMobileData(String packageName, long bytes) {
        // The record is keyed by package plus "/mobile", stamped with the current time, and holds
        // the byte count as a decimal string.
        DaoSessionFactory.createDaoSession(app, true).getNewTrafficInfoDao().insert(
                new AppTrafficRecord(packageName + "/mobile", System.currentTimeMillis(), 0, 0, "", String.valueOf(bytes), ""));
    }

    @Test
    public void screenOffOpensLockPageWithPlanSpeedAndCard() throws Exception {
        // 24L << 20 is 25,165,824 bytes, 24 MB.
        seedTodayMobileData("com.example.chat", 24L << 20);
        // The server turns the feature cards on in place of the ad.
        SettingManager.getSettingInstance(app).setInt("smartlock_app_function", 1);

        // A 1000 MB plan with 200 MB used, saved with the Smart Lock box ticked.
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        typePlan(plan, "1000", "200");
        plan.findViewById(R.id.smartlock_checkbox).performClick();
        plan.findViewById(R.id.btn_dataplan_set).performClick();

        // The page is built from the very intent the screen-off started.
        ActivityController<SmartLockActivity> lock = Robolectric.buildActivity(SmartLockActivity.class, screenOff()).setup();
        View root = lock.get().getWindow().getDecorView();
        // Level 45 out of a scale of 100 is expected to show as "45%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) ((ViewGroup) root.findViewById(R.id.screen_date_view)).getChildAt(0)).getText().toString().startsWith("12:"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.battry_view).getVisibility());
        // Child 3 of the battery view holds the percentage text.
        assertEquals("45%", ((TextView) ((ViewGroup) root.findViewById(R.id.battry_view)).getChildAt(3)).getText().toString());
        // 1000 MB - 200 MB - 24 MB used today.
        waitForText(root.findViewById(R.id.tv_restflow_month), "776");
        // The remaining data is worked out after the page opens, so it is polled rather than read
        // once.
        assertEquals("MB", ((TextView) root.findViewById(R.id.tv_restflow_month_unit)).getText().toString());

        // The card is the speed card; its figures come from the speed service it starts.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ServiceController<NetworkSpeedService> speed = Robolectric.buildService(NetworkSpeedService.class,
                started(NetworkSpeedService.class, true)).create().startCommand(0, 1);
        TextView down = root.findViewById(R.id.network_speed_company);
        waitForText(down, "B/s");
        // 3 << 20 is 3,145,728 bytes more received, read as MB/s; 150 << 10 is 153,600 bytes more
        // sent, read as KB/s.
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (150 << 10));
        waitForText(down, "MB/s");
        assertEquals("KB/s", ((TextView) root.findViewById(R.id.network_upload_speed_company)).getText().toString());
        // Destroying the service stops further speed updates once the speed checks are done.
        speed.destroy();

        // Tapping the card while locked parks its screen until the user unlocks.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ((ViewGroup) root.findViewById(R.id.layout_function)).getChildAt(0).performClick();
        assertTrue(lock.get().isFinishing());
        assertNotNull(started(DismissKeyguardActivity.class, false));
        // The card's own screen must not open before the unlock.
        assertNull(started(NetworkSpeedActivity.class, false));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNotNull(started(NetworkSpeedActivity.class, false));
    }

    @Test
    public void callOrSwitchedOffKeepsLockPageClosed() throws Exception {
        seedTodayMobileData("com.example.chat", 24L << 20);
        View lockSwitch = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ll_smartlock_switch);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        // Successive clicks on this one row switch Smart Lock on, then off, then on; only the
        // last, with no call active, opens the page.
        lockSwitch.performClick();
        // An off-hook call during the screen-off must keep the page closed while Smart Lock is on.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        lockSwitch.performClick();
        assertNull(screenOff());

        lockSwitch.performClick();
        assertNotNull(screenOff());
    }
}
