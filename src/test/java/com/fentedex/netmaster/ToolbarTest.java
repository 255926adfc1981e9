/*
 * Checks the ongoing toolbar notification the service posts: its speed units, icons, device count
 * and data plan warning, and the screens its buttons open. setUp fixes the clock, a ready SIM,
 * loopback Wi-Fi and a 1000-byte traffic baseline, then starts the service and hands it the
 * current connectivity. Each check advances one refresh tick with host.nextTick() and inflates the
 * notification's RemoteViews to read them as views. The settings test binds LocalService so a
 * switch on SettingActivity reaches the service.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.typePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.activity.ProcessInfoActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.activity.SpeedBoostActivity;
import com.fentedex.netmaster.activity.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        host.clockAt(12);
        // A ready SIM is set in setUp for every test in this class.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        NetworkInfo wifi = host.loopbackWifi();
        // Both totals start at 1000 bytes, so the first tick measures zero bytes per second.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        host.startService();
        // The system hands a new connectivity receiver the current state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // The host is registered on the default EventBus only after the service has started and
        // received connectivity.
        EventBus.getDefault().register(host);
    }

    /** The toolbar as the status bar draws it, once the next refresh tick has been handled. */
    private View toolbarAfterTick() throws InterruptedException {
        // Advances one refresh, then inflates the notification posted under id 12003 into a
        // throwaway FrameLayout; null when no such notification is posted.
        host.nextTick();
        Notification toolbar = shadowOf(notifications).getNotification(12003);
        return toolbar == null ? null : toolbar.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Re-reads the toolbar for up to five more ticks until the view with this id shows the text,
     * and returns the last toolbar either way so the caller's assertion reports the final text.
     */
    private View toolbarWhen(int id, String shown) throws InterruptedException {
        View toolbar = toolbarAfterTick();
        for (int i = 0; i < 5 && !shown.equals(text(toolbar, id)); i++) {
            toolbar = toolbarAfterTick();
        }
        return toolbar;
    }

    @Test
    public void toolbarShowsSpeedDevicesPlanAndOpensScreens() throws Exception {
        View toolbar = toolbarAfterTick();
        // No bytes moved since the baseline, so the download unit is B/s.
        assertEquals("B/s", text(toolbar, R.id.tv_download_content_company));
        // 3 << 20 (3 MB) received and 100 << 10 (100 KB) sent within one tick show as MB/s and
        // KB/s.
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (100 << 10));
        toolbar = toolbarAfterTick();
        assertEquals("MB/s", text(toolbar, R.id.tv_download_content_company));
        assertEquals("KB/s", text(toolbar, R.id.tv_upload_content_company));
        assertNotNull(((ImageView) toolbar.findViewById(R.id.cpu_icon)).getDrawable());
        // The loopback scan finds this device only.
        assertEquals("1 devices", text(toolbarWhen(R.id.tv_tools_check, "1 devices"), R.id.tv_tools_check));

        // host.opens returns the intent that clicking the given view fires.
        assertEquals(NetworkSpeedActivity.class.getName(), host.opens(toolbar, R.id.toolbar_speed_layout).getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), host.opens(toolbar, R.id.toolbar_icon_layout).getComponent().getClassName());
        assertEquals(SpeedBoostActivity.class.getName(), host.opens(toolbar, R.id.toolbar_boost_layout).getComponent().getClassName());
        assertEquals(ProcessInfoActivity.class.getName(), host.opens(toolbar, R.id.toolbar_cpu_layout).getComponent().getClassName());
        assertEquals(DevicesNeoActivity.class.getName(), host.opens(toolbar, R.id.toolbar_spy_layout).getComponent().getClassName());

        // On mobile data with the whole 1000 MB plan used, the last button warns of the plan.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The active network and the connectivity broadcast both switch to LTE mobile data, so the
        // toolbar judges the plan on mobile.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        // A plan of 1000 MB with 1000 MB used leaves nothing.
        typePlan(plan, "1000", "1000");
        plan.findViewById(R.id.btn_dataplan_set).performClick();
        // Clears what the plan screen started, so those intents are not queued ahead of what the
        // toolbar opens.
        shadowOf(app).clearNextStartedActivities();
        toolbar = toolbarAfterTick();
        // With the plan used up, the device-count slot shows the data text and the error icon, and
        // its button leads to the data tab instead of the devices screen.
        assertEquals(app.getString(R.string.toolbar_data), text(toolbar, R.id.tv_tools_check));
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.spy_err_icon).getVisibility());
        Intent data = host.opens(toolbar, R.id.toolbar_spy_layout);
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        // Fragment index 3 of MainActivity is the target of the data warning.
        assertEquals(3, data.getIntExtra("fragment_index", -1));
    }

    @Test
    public void settingsSwitchTurnsToolbarOffAndOn() throws Exception {
        // The settings screen runs in the app's main process; LocalService carries its events to
        // the service.
        host.bindLocalService();
        // The toolbar is present before the switch is touched.
        assertNotNull(toolbarAfterTick());

        View toolsSwitch = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ll_wifi_state_switch);
        // The first click hides the toolbar: its notification is removed and a further tick does
        // not post it again.
        toolsSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(12003));
        assertNull(toolbarAfterTick());

        // The second click posts the notification under the same id again.
        toolsSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications).getNotification(12003));
    }
}
