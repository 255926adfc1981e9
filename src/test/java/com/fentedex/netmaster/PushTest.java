/*
 * Runs each push type through the running service and checks the notification it posts. Each row
 * of the parameter table gives a trigger name, how many times to fire it, the notification id to
 * look for and the activity a tap must open. setUp fixes the clock, install age, background state
 * and service age before any trigger. fire() turns the trigger name into a broadcast, event-bus
 * post or replayed alarm, then drains the main looper so the notification is already posted. The
 * test fires times - 1 times, cancelling each push, then fires once more and checks the last
 * result.
 */
package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.CheckAllActivity;
import com.fentedex.netmaster.activity.DataUsageReportActivity;
import com.fentedex.netmaster.activity.FireWallManagerActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.ProcessInfoActivity;
import com.fentedex.netmaster.activity.SpeedBoostActivity;
import com.fentedex.netmaster.activity.SpyProtectActivity;
import com.fentedex.netmaster.beans.CpuInfoMapBean;
import com.fentedex.netmaster.eventbus.message.EventNotificationCpuInfo;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.fentedex.netmaster.eventbus.message.EventWeakerSignal;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.TrafficReportEvent;
import com.fentedex.netmaster.eventbus.message.TrafficTotals;
import com.fentedex.netmaster.eventbus.message.TypedTrafficData;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

/**
 * Each push type, from its trigger to the screen its tap opens. Unsafe Wi-Fi comes from the host's
 * connectivity broadcast and the firewall push from the service's alarm; the other triggers are
 * posted as the service's traffic, scan and CPU parts post them. The phone's clock reads 20:00,
 * inside both the push hours and the evening hours of the daily usage push.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushTest {
    /**
     * Each row holds the display name (the {0} in the test name), the total fire count, the
     * notification id and the expected activity; the name is also the switch key in fire(), so a
     * new row needs a matching case there.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> pushes() {
        return Arrays.asList(new Object[][]{
                {"unsafe Wi-Fi", 1, 1, CheckAllActivity.class},
                {"weak signal", 1, 2, CheckAllActivity.class},
                {"heavy background traffic", 1, 5, SpeedBoostActivity.class},
                {"data plan not set", 1, 7, MainActivity.class},
                {"CPU high", 1, 12, ProcessInfoActivity.class},
                {"firewall off", 1, 14, FireWallManagerActivity.class},
                {"daily use", 1, 6, DataUsageReportActivity.class},
                {"new device", 1, 8, SpyProtectActivity.class},
                // The unsafe Wi-Fi push shows at most twice a day.
                {"unsafe Wi-Fi", 3, 1, null},
        });
    }

    /**
     * Selects the case in fire(); a name with no case fires nothing but still idles the looper.
     */
    private final String trigger;
    /**
     * All fires but the last are followed by a cancel, so 3 means two shown-and-dismissed pushes
     * before the one that is checked.
     */
    private final int times;
    /**
     * The notification id is used both to cancel between fires and to look the push up after the
     * last fire.
     */
    private final int id;
    /**
     * Null reverses the check: the last fire must leave no notification under id.
     */
    private final Class<?> screen;
    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();

    public PushTest(String trigger, int times, int id, Class<?> screen) {
        this.trigger = trigger;
        this.times = times;
        this.id = id;
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host.clockAt(20);
        // Installed two days ago; the app is in the background; the service has run for two minutes.
        SettingManager.getSettingInstance(app).setLong("inStall_time", System.currentTimeMillis() - 2 * 86400000L);
        host.appInBackground();
        host.startService();
        // host.service is the controller that startService created, so this line must come after
        // it; moving createTime back by 120,000 ms ages the service without waiting.
        host.service.get().createTime -= 2 * 60 * 1000L;
    }

    /**
     * Each case ends at the shared idleMainLooper call, so handlers and posted runnables have run
     * before the test reads the notification manager.
     */
    private void fire() {
        switch (trigger) {
            case "unsafe Wi-Fi": {
                host.joinWifi("CafeNet", "02:11:22:33:44:55", -45);
                NetworkInfo wifi = host.connect(ConnectivityManager.TYPE_WIFI);
                // The broadcast carries the NetworkInfo that host.connect returned as its extra,
                // as a system connectivity broadcast would.
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
                break;
            }
            case "weak signal":
                EventBus.getDefault().post(new EventWeakerSignal());
                break;
            case "heavy background traffic": {
                HashMap<String, Long> apps = new HashMap<>();
                // 80L << 20 is 83,886,080 bytes, 80 MB, reported for one package in a type 2
                // traffic report.
                apps.put("com.example.video", 80L << 20);
                EventBus.getDefault().post(new TrafficReportEvent().setType(2).setAppInfo(apps));
                break;
            }
            case "data plan not set": {
                TypedTrafficData data = new TypedTrafficData().setType(1);
                // 30L << 20 is 31,457,280 bytes; setUp saves no data plan before this post.
                data.todayFlow = 30L << 20;
                EventBus.getDefault().post(data);
                break;
            }
            case "CPU high":
                // A reading of 95 with an empty per-process map.
                StickyEventMessage.postRemoteAndLoal(new EventNotificationCpuInfo(new CpuInfoMapBean(95, new HashMap<>())), false);
                break;
            case "firewall off": {
                // The service's two-hourly alarm goes off on a phone with a SIM and the firewall off.
                shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
                // The shadow only records scheduled alarms, so the test finds the one whose saved
                // intent has the refresh action and delivers that intent to the service itself;
                // the SIM state must be set first so the service sees it when the alarm runs.
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    if ("com.example.powerwifi.action.REFRESHNEWS".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                        host.service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 1);
                    }
                }
                break;
            }
            case "daily use": {
                TrafficTotals totals = new TrafficTotals();
                totals.todayValue = 30L << 20;
                EventBus.getDefault().post(totals);
                break;
            }
            case "new device":
                SmartLockUtils.setDeviceProtectStatus(app, true);
                // Protection is switched on before the post, so the flag is already set when the
                // scan update is handled.
                StickyEventMessage.postRemoteAndLoal(new EventScanWifiDeviceUpdateNew(2, 0, 0, "HomeNet"), true);
                break;
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void triggerShowsPushThatOpensItsScreen() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Runs times - 1 rounds: none when times is 1, two when it is 3.
        for (int i = 1; i < times; i++) {
            fire();
            // The user swipes the push away.
            notifications.cancel(id);
        }
        fire();
        // The shadow returns null when nothing is posted under id, which is what the null-screen
        // row expects.
        Notification push = shadowOf(notifications).getNotification(id);
        if (screen == null) {
            assertNull(push);
            return;
        }
        // Applying the custom RemoteViews into a FrameLayout parent inflates the real layout, so
        // the title can be read as a TextView.
        TextView title = push.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_push_title);
        assertTrue(title.getText().length() > 0);
        push.contentIntent.send();
        // Sending the PendingIntent only queues the activity start; idling lets it be recorded
        // before getNextStartedActivity reads it.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
    }
}
