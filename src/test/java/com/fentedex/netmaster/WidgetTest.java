/*
 * Checks the two home-screen widgets after the app's process restarts: the round one shows the
 * remaining plan and the wide one also shows speeds and the device count. The plan is saved and
 * both widgets created before freshProcess, so only stored state carries over. The service then
 * starts against a 1000-byte baseline, and two ticks with a 3 MB / 100 KB step in between give the
 * speeds. Widget views are read back through the shadow AppWidgetManager, and clicks are resolved
 * with host.opens.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.typePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.DataPlanSettingActivity;
import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.NetworkSpeedActivity;
import com.fentedex.netmaster.manager.AppWidgetProviderThreeManager;
import com.fentedex.netmaster.manager.AppWidgetProviderTwoManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProviderWidgetUpdate.class)
public class WidgetTest {
    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetsShowPlanSpeedDevicesAndOpenScreens() throws Exception {
        // Clock, SIM and loopback Wi-Fi are set before the plan is saved and the widgets exist.
        host.clockAt(12);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        NetworkInfo wifi = host.loopbackWifi();

        // A 1000 MB plan with 200 MB used.
        DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).setup().get();
        // 1000 MB minus 200 MB used leaves 800 MB, which both widgets show.
        typePlan(plan, "1000", "200");
        plan.findViewById(R.id.btn_dataplan_set).performClick();
        // Clears what the plan screen started so later host.opens calls see only widget clicks.
        shadowOf(app).clearNextStartedActivities();

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // As on a phone, a full update replaces what a widget shows.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // Both widgets are placed before freshProcess, so they must be repopulated by the
        // restarted service.
        int two = shadowOf(widgets).createWidget(AppWidgetProviderTwoManager.class, R.layout.item_widgetflow);
        int three = shadowOf(widgets).createWidget(AppWidgetProviderThreeManager.class, R.layout.item_widgetflowthree);

        // Later the app's process starts anew while both widgets stay on the home screen.
        host.freshProcess();
        // The first tick records the 1000-byte baseline; the second measures the 3 MB and 100 KB
        // step, giving MB/s down and KB/s up.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        host.startService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        EventBus.getDefault().register(host);
        host.nextTick();
        ShadowTrafficStats.setTotalRxBytes(1000 + (3 << 20));
        ShadowTrafficStats.setTotalTxBytes(1000 + (100 << 10));
        host.nextTick();

        View circle = shadowOf(widgets).getViewFor(two);
        // The round widget shows the remaining amount with its own unit and label.
        assertEquals("800", text(circle, R.id.flow_num));
        assertEquals("MB", text(circle, R.id.flow_Unit));
        assertEquals(app.getString(R.string.widget_remaining_data), text(circle, R.id.flow_num_up));
        View wide = shadowOf(widgets).getViewFor(three);
        assertEquals("800", text(wide, R.id.tv_widget_three_data));
        assertEquals("MB", text(wide, R.id.tv_widget_three_unit));
        // Download and upload speeds appear only on the wide widget.
        assertTrue(text(wide, R.id.tv_widget_three_down).endsWith("MB/s"));
        assertTrue(text(wide, R.id.tv_widget_three_up).endsWith("KB/s"));
        // The loopback scan finds this device only.
        for (int i = 0; i < 5 && !"1".equals(text(wide, R.id.wifi_spy_detect)); i++) {
            // The device scan needs an unknown number of ticks, so up to five more are given
            // before the count is asserted.
            host.nextTick();
        }
        assertEquals("1", text(wide, R.id.wifi_spy_detect));

        // Each area of the wide widget opens its own screen: speed, devices and the data tab.
        assertEquals(NetworkSpeedActivity.class.getName(), host.opens(wide, R.id.wet3_lyout_down).getComponent().getClassName());
        assertEquals(DevicesNeoActivity.class.getName(), host.opens(wide, R.id.wet3_lyout_up).getComponent().getClassName());
        Intent data = host.opens(wide, R.id.lyout_widget);
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(3, data.getIntExtra("fragment_index", -1));
        // The round widget's data area also opens MainActivity at fragment index 3.
        data = host.opens(circle, R.id.widget_data);
        assertEquals(MainActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(3, data.getIntExtra("fragment_index", -1));
    }
}
