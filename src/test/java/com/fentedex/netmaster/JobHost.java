package com.fentedex.netmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.database.BatteryStatDbManager;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.database.VendorDatabase;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.service.LocalService;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * The host a job runs on: installed and running apps with their per-uid traffic, and the app's
 * background service, started and bound as LocalService binds it.
 */
class JobHost {
    final Context context = RuntimeEnvironment.getApplication();
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    ServiceController<WifiRemoteService> service;
    private ServiceController<LocalService> local;

    /**
     * The app's singletons and static state outlive a test in this JVM and keep the previous
     * test's application, databases and events: each test starts them afresh.
     */
    JobHost() {
        ReflectionHelpers.setStaticField(SettingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DaoSessionFactory.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(DaoSessionFactory.class, "database", null);
        ReflectionHelpers.setStaticField(BatteryStatDbManager.class, "instance", null);
        BatteryStatDbManager.init(context);
        ReflectionHelpers.setStaticField(OperatorDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(TcpConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PopupWindowManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VendorDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WifiConfigManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(StickyEventMessage.class, "stickyEvents").clear();
        BoostManager.lastBoostTime = 0;
        RealTimeProtectTracker.boostAppMap.clear();
    }

    /** A user app that runs in its own process, pid = uid - 8000. */
    void runningApp(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, uid - 8000, new String[]{pkg});
        process.uid = uid;
        processes.add(process);
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Usage access granted or refused; the traffic engine reads the per-uid counters without it. */
    void usageAccess(boolean granted) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Forgets which packages were stopped; the same apps keep running. */
    void forgetKills() {
        ShadowActivityManager.reset();
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Accessibility on, with the app's service among the enabled ones (the "strong" boost). */
    void enableAccessibilityService() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, PowerAccessibilityService.class).flattenToString());
    }

    boolean killed(String pkg) {
        return shadowOf(activityManager).isPackageForceStopped(pkg);
    }

    /** Starts the background service; its traffic engine takes the current counters as baseline. */
    void startService() {
        service = Robolectric.buildService(WifiRemoteService.class).create();
        idle("TrafficMonitor");
    }

    /** The one-minute alarm: the traffic engine records what the counters grew by since the last one. */
    void repeatingAlarm() {
        service.withIntent(new Intent("com.example.powerwifi.action.REPEATING")).startCommand(0, 1);
        idle("TrafficMonitor");
    }

    /** Binds the UI side to the service the way every screen's LocalService does. */
    void bindLocalService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, WifiRemoteService.class), service.get().onBind(null));
        local = Robolectric.buildService(LocalService.class).create();
        ShadowLooper.idleMainLooper();
    }

    void stop() {
        if (local != null) {
            local.destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** The texts of the given view in each row of a list, headers and footers included. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs what is queued on the background looper of the named thread. */
    static void idle(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread)) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Runs the main looper until the app's own background threads have delivered, 10 s at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
