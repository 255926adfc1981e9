/*
 * Drives the background engine through one full run in a single test. A boot broadcast makes the
 * app ask for a start of WifiRemoteService, and the test builds that service from the requested
 * intent. It then reads the alarms the service scheduled, fires the repeating one and feeds the
 * resulting start back in. Last, it delivers a package-added broadcast and feeds that start back
 * in too. Every startCommand goes to the same ServiceController with a rising start id, so one
 * service instance and its state carry across all the steps.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.await;
import static com.fentedex.netmaster.JobHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.service.WifiRemoteService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** The background engine: its start from boot, its alarms, its tick and its package handling. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Prefix of the actions carried by the engine's alarm intents; the alarm map is keyed by the
     * full action, such as ACTION + "REPEATING".
     */
    private static final String ACTION = "com.example.powerwifi.action.";

    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next start of WifiRemoteService that the app asked the system for. */
    private Intent nextEngineStart() throws InterruptedException {
        // Reads the shadow application's queue of started-service intents, so each call takes the
        // next request and a request taken here is gone for later calls.
        return nextStarted(() -> shadowOf(app).getNextStartedService(), WifiRemoteService.class, 0, 0);
    }

    @Test
    public void bootStartsEngineWhichSetsAlarmsRunsTicksAndFollowsAddedPackages() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper; idling it lets the receiver ask for the
        // service start before the test looks for it.
        ShadowLooper.idleMainLooper();
        Intent start = nextEngineStart();
        assertNotNull(start);
        // startCommand(0, 1) passes flags 0 and start id 1; later steps raise the start id to 2
        // and then 3 on this same controller.
        ServiceController<WifiRemoteService> engine = Robolectric.buildService(WifiRemoteService.class, start)
                .create().startCommand(0, 1);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms are keyed by the action saved in each alarm's PendingIntent, so a later alarm
        // with the same action replaces an earlier one in the map.
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        // Intervals are in milliseconds: 60 * 1000 is one minute, 5 * 60 * 1000 is five minutes
        // and 2 * 60 * 60 * 1000 is two hours.
        assertEquals(60 * 1000L, alarms.get(ACTION + "REPEATING").interval);
        assertEquals(5 * 60 * 1000L, alarms.get(ACTION + "CHECKINGWIFI").interval);
        assertEquals(2 * 60 * 60 * 1000L, alarms.get(ACTION + "REFRESHNEWS").interval);

        // The repeating alarm fires: its first tick runs the periodic check and stores its time.
        alarms.get(ACTION + "REPEATING").operation.send();
        // Sending the PendingIntent only queues a service start; the tick runs only once the test
        // hands that intent to the live service.
        engine.withIntent(nextEngineStart()).startCommand(0, 2);
        // Any positive stored time passes; the default 0 would mean the tick never stored one.
        assertTrue(app.getSharedPreferences("remote_service_config", 0).getLong("repeating_check_last_time", 0) > 0);

        // Robolectric hands manifest receivers only broadcasts without data, so the package
        // broadcast goes to the receiver that the manifest declares for it, as the system does.
        host.installApp("com.example.added", null, 0);
        Intent broadcast = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added"));
        // Takes the first manifest receiver that matches the package-added intent; if none is
        // declared, the get(0) call fails the test.
        String receiver = app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, broadcast);
        engine.withIntent(nextEngineStart()).startCommand(0, 3);

        // The traffic tables get the new package's records on the engine's traffic thread.
        assertNotNull(await(0, 10000, () -> DaoSessionFactory.createDaoSession(app, true).getNewTrafficInfoDao().load("com.example.added/mobile")));
        engine.destroy();
    }
}
