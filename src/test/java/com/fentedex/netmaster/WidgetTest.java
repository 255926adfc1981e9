package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.manager.AppWidgetProviderThreeManager;
import com.fentedex.netmaster.manager.AppWidgetProviderTwoManager;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.service.WifiRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProviderWidgetUpdate.class)
public class WidgetTest {
    private Application app;
    private ServiceController<WifiRemoteService> service;
    private final AtomicInteger ticks = new AtomicInteger();

    public void onEvent(EventRefreshToolsBarData event) {
        ticks.incrementAndGet();
    }

    private static void freshProcess() throws Exception {
        FreshProcess.start(DaoSessionFactory.class, TrafficManager.class, ScreenLockManager.class, PopupWindowManager.class,
                FirewallPolicyManager.class, WifiConfigManager.class);
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        FreshProcess.end();
    }

    private void waitTicks(int count) throws InterruptedException {
        int until = ticks.get() + count;
        long end = System.currentTimeMillis() + 15000;
        while (ticks.get() < until && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent opens(View widget, int area) {
        widget.findViewById(area).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetsShowPlanSpeedDevicesAndOpenScreens() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // On Wi-Fi at 127.0.0.2/24, so the device scan stays on the loopback network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);

        // A 1000 MB plan with 200 MB used.
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        plan.findViewById(R.id.ll_totalmb).performClick();
        ((EditText) plan.findViewById(R.id.et_total_data_plan)).setText("1000");
        plan.findViewById(R.id.ll_usedmb).performClick();
        ((EditText) plan.findViewById(R.id.et_used_data)).setText("200");
        plan.findViewById(R.id.btn_dataplan_set).performClick();
        shadowOf(app).clearNextStartedActivities();

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int two = shadowOf(widgets).createWidget(AppWidgetProviderTwoManager.class, R.layout.item_widgetflow);
        int three = shadowOf(widgets).createWidget(AppWidgetProviderThreeManager.class, R.layout.item_widgetflowthree);

        // Later the app's process starts anew while both widgets stay on the home screen.
        freshProcess();
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        service = Robolectric.buildService(WifiRemoteService.class).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        EventBus.getDefault().register(this);
        waitTicks(1);
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (100 << 10));
        waitTicks(1);

        View circle = shadowOf(widgets).getViewFor(two);
        assertEquals("800", text(circle, R.id.flow_num));
        assertEquals("MB", text(circle, R.id.flow_Unit));
        assertEquals(app.getString(R.string.widget_remaining_data), text(circle, R.id.flow_num_up));
        View wide = shadowOf(widgets).getViewFor(three);
        assertEquals("800", text(wide, R.id.tv_widget_three_data));
        assertEquals("MB", text(wide, R.id.tv_widget_three_unit));
        assertTrue(text(wide, R.id.tv_widget_three_down).endsWith("MB/s"));
        assertTrue(text(wide, R.id.tv_widget_three_up).endsWith("KB/s"));
        // The loopback scan finds this device only.
        for (int i = 0; i < 5 && !"1".equals(text(wide, R.id.wifi_spy_detect)); i++) {
            waitTicks(1);
        }
        assertEquals("1", text(wide, R.id.wifi_spy_detect));

        assertEquals(NetworkSpeedActivity.class.getName(), opens(wide, R.id.wet3_lyout_down).getComponent().getClassName());
        assertEquals(DevicesNeoActivity.class.getName(), opens(wide, R.id.wet3_lyout_up).getComponent().getClassName());
        Intent data = opens(wide, R.id.lyout_widget);
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(3, data.getIntExtra("fragment_index", -1));
        data = opens(circle, R.id.widget_data);
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(3, data.getIntExtra("fragment_index", -1));
    }
}
