package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.activity.ProcessInfoActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.activity.SpeedBoostActivity;
import com.fentedex.netmaster.activity.SplashActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.service.LocalService;
import com.fentedex.netmaster.service.WifiRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private Application app;
    private NotificationManager notifications;
    private ServiceController<WifiRemoteService> service;
    /** Refresh ticks the service has posted; the toolbar has handled each one by the time it counts. */
    private final AtomicInteger ticks = new AtomicInteger();

    public void onEvent(EventRefreshToolsBarData event) {
        ticks.incrementAndGet();
    }

    @Before
    public void setUp() throws Exception {
        FreshProcess.start(DaoSessionFactory.class, TrafficManager.class, ScreenLockManager.class, PopupWindowManager.class,
                FirewallPolicyManager.class, WifiConfigManager.class);
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // On Wi-Fi at 127.0.0.2/24, so the device scan stays on the loopback network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        service = Robolectric.buildService(WifiRemoteService.class).create();
        // The system hands a new connectivity receiver the current state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        service.destroy();
        FreshProcess.end();
    }

    /** The toolbar as the status bar draws it, once the next refresh tick has been handled. */
    private View toolbarAfterTick() throws InterruptedException {
        int seen = ticks.get();
        long end = System.currentTimeMillis() + 15000;
        while (ticks.get() == seen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        Notification toolbar = shadowOf(notifications).getNotification(12003);
        return toolbar == null ? null : toolbar.contentView.apply(app, new FrameLayout(app));
    }

    private View toolbarWhen(int id, String shown) throws InterruptedException {
        View toolbar = toolbarAfterTick();
        for (int i = 0; i < 5 && !shown.equals(text(toolbar, id)); i++) {
            toolbar = toolbarAfterTick();
        }
        return toolbar;
    }

    private static String text(View toolbar, int id) {
        return ((TextView) toolbar.findViewById(id)).getText().toString();
    }

    private ComponentName opens(View toolbar, int button) {
        toolbar.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity().getComponent();
    }

    @Test
    public void toolbarShowsSpeedDevicesPlanAndOpensScreens() throws Exception {
        View toolbar = toolbarAfterTick();
        assertEquals("B/s", text(toolbar, R.id.tv_download_content_company));
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (100 << 10));
        toolbar = toolbarAfterTick();
        assertEquals("MB/s", text(toolbar, R.id.tv_download_content_company));
        assertEquals("KB/s", text(toolbar, R.id.tv_upload_content_company));
        assertNotNull(((ImageView) toolbar.findViewById(R.id.cpu_icon)).getDrawable());
        // The loopback scan finds this device only.
        assertEquals("1 devices", text(toolbarWhen(R.id.tv_tools_check, "1 devices"), R.id.tv_tools_check));

        assertEquals(NetworkSpeedActivity.class.getName(), opens(toolbar, R.id.toolbar_speed_layout).getClassName());
        assertEquals(SplashActivity.class.getName(), opens(toolbar, R.id.toolbar_icon_layout).getClassName());
        assertEquals(SpeedBoostActivity.class.getName(), opens(toolbar, R.id.toolbar_boost_layout).getClassName());
        assertEquals(ProcessInfoActivity.class.getName(), opens(toolbar, R.id.toolbar_cpu_layout).getClassName());
        assertEquals(DevicesNeoActivity.class.getName(), opens(toolbar, R.id.toolbar_spy_layout).getClassName());

        // On mobile data with the whole 1000 MB plan used, the last button warns of the plan.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        plan.findViewById(R.id.ll_totalmb).performClick();
        ((EditText) plan.findViewById(R.id.et_total_data_plan)).setText("1000");
        plan.findViewById(R.id.ll_usedmb).performClick();
        ((EditText) plan.findViewById(R.id.et_used_data)).setText("1000");
        plan.findViewById(R.id.btn_dataplan_set).performClick();
        shadowOf(app).clearNextStartedActivities();
        toolbar = toolbarAfterTick();
        assertEquals(app.getString(R.string.toolbar_data), text(toolbar, R.id.tv_tools_check));
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.spy_err_icon).getVisibility());
        toolbar.findViewById(R.id.toolbar_spy_layout).performClick();
        ShadowLooper.idleMainLooper();
        Intent data = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(3, data.getIntExtra("fragment_index", -1));
    }

    @Test
    public void settingsSwitchTurnsToolbarOffAndOn() throws Exception {
        // The settings screen runs in the app's main process; LocalService carries its events to
        // the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiRemoteService.class), service.get().onBind(null));
        ServiceController<LocalService> local = Robolectric.buildService(LocalService.class).create();
        ShadowLooper.idleMainLooper();
        assertNotNull(toolbarAfterTick());

        View toolsSwitch = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ll_wifi_state_switch);
        toolsSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(12003));
        assertNull(toolbarAfterTick());

        toolsSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications).getNotification(12003));
        local.destroy();
    }
}
