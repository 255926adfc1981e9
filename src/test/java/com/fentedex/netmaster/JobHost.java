/*
 * Acts as a JUnit rule that stands in for the device a test runs on: before each test it restores
 * the app's static singletons to a fresh-process state, and after it stops the services it
 * started, resets the ARP path and puts back the default time zone. Package-private helpers shape
 * the host between those two points: installed and running apps, network and Wi-Fi, the ARP table
 * file, the clock's zone, accessibility, and the app's background service with its UI-side
 * binding. The running-process list is kept in this object so that runningApp, appInBackground and
 * forgetKills all add to or restore one list. Static helpers read views and wait for background
 * threads by repeatedly running the main looper between short real-time sleeps.
 */
package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.activity.SaveResultActivity;
import com.fentedex.netmaster.activity.SaveResultFullActivity;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.database.BatteryStatDbManager;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.database.VendorDatabase;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallAppListManager;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.FirewallVpnManager;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.ScreenLockFunctionManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.ScreenLockViewManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.service.LocalService;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;

/**
 * The host a job runs on, as a rule of each test class: a fresh app process before each test;
 * installed and running apps, the network, the ARP table and the clock; the app's background
 * service, started and bound as LocalService binds it. After the test it stops what it started
 * and puts the host back.
 */
public class JobHost extends ExternalResource {
    /**
     * Taken when the rule is constructed; a test class that declares this rule as a field shares
     * the same application.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * Every process ever added, so each setProcesses call passes the whole list and earlier apps
     * keep running.
     */
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    /**
     * Atomic because onEvent may be called on a thread other than the one that reads it in
     * nextTick.
     */
    private final AtomicInteger ticks = new AtomicInteger();
    /**
     * The default zone saved before the test, so that clockAt can change it freely.
     */
    private TimeZone zone;
    /**
     * Stays null until a test writes an ARP table; after() uses that to decide whether there is a
     * path to reset and a file to delete.
     */
    private File arpTable;
    /**
     * Package-private so tests can tell whether a service was started, as HotspotTest's tearDown
     * does.
     */
    ServiceController<WifiRemoteService> service;
    private ServiceController<LocalService> local;

    @Override
    protected void before() {
        // Saved before anything can call clockAt.
        zone = TimeZone.getDefault();
        freshProcess();
    }

    @Override
    protected void after() {
        // The UI-side service is destroyed before the background service it was bound to.
        if (local != null) {
            local.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (arpTable != null) {
            // The static path is reset as well as the file deleted, so that a later test without
            // its own table does not read a file that no longer exists.
            Constants.arpTablePath = "/proc/net/arp";
            arpTable.delete();
        }
        // The shadow keeps this level in static state, so it is put back to 1f in case a test
        // changed it.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        TimeZone.setDefault(zone);
    }

    /**
     * The app's singletons and static state outlive a test in this JVM (Robolectric keeps statics)
     * and would keep the previous test's application, databases, threads and events. A new process
     * starts without them.
     */
    void freshProcess() {
        // The leftover instance is given its onDestroy call before the next test's code runs.
        WifiConfigManager wifiConfig = ReflectionHelpers.getStaticField(WifiConfigManager.class, "instance");
        if (wifiConfig != null) {
            wifiConfig.onDestroy();
        }
        // The previous helper is closed before its fields are nulled, so its open database is shut
        // down rather than simply dropped.
        SQLiteOpenHelper traffic = ReflectionHelpers.getStaticField(DaoSessionFactory.class, "dbHelper");
        if (traffic != null) {
            traffic.close();
        }
        forget(DaoSessionFactory.class, "dbHelper");
        forget(DaoSessionFactory.class, "database");
        forget(TrafficManager.class, "instance");
        forget(FirewallPolicyManager.class, "instance");
        forget(FirewallVpnManager.class, "instance");
        forget(FirewallAppListManager.class, "instance");
        forget(ScreenLockManager.class, "instance");
        forget(ScreenLockFunctionManager.class, "instance");
        forget(ScreenLockViewManager.class, "sInstance");
        forget(PopupWindowManager.class, "instance");
        forget(TcpConnectionManager.class, "instance");
        forget(OperatorDbHelper.class, "instance");
        forget(VendorDatabase.class, "sInstance");
        forget(AdManager.class, "instance");
        forget(LocaleUtils.class, "instance");
        forget(EventBus.class, "defaultInstance");
        // The sticky map is emptied in place rather than replaced, so the same map object stays in
        // use.
        ReflectionHelpers.<Map<?, ?>>getStaticField(StickyEventMessage.class, "stickyEvents").clear();
        // Reset to 0 so no boost from an earlier test counts as recent.
        BoostManager.lastBoostTime = 0;
        RealTimeProtectTracker.boostAppMap.clear();
        // Made on this test's application now: threads left from an earlier test may still read
        // settings and must not make it on their old one.
        ReflectionHelpers.setStaticField(SettingManager.class, "instance", ReflectionHelpers.callConstructor(
                SettingManager.class, ClassParameter.from(Context.class, context)));
        // Nulled first, then init runs against this test's application.
        forget(BatteryStatDbManager.class, "instance");
        BatteryStatDbManager.init(context);
    }

    /**
     * Clears a static field through reflection, which also works on private fields; the named
     * class then no longer holds the earlier test's object.
     */
    private static void forget(Class<?> holder, String field) {
        ReflectionHelpers.setStaticField(holder, field, null);
    }

    /** The device clock at the given local hour: the app shows its pages and pushes in set hours. */
    void clockAt(int hour) {
        // currentTimeMillis counts from the UTC epoch, so this is the UTC minute of the day, from
        // 0 to 1439.
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        // This gives the offset that makes local time equal hour:00 right now, kept within
        // -720..719 minutes; the +1440 keeps the value non-negative before %. Example: at UTC
        // 10:30 (630) with hour 14, 840-630+2160 = 2370, 2370 % 1440 = 930, minus 720 gives 210, a
        // +3:30 zone showing 14:00. At UTC 23:00 (1380) with hour 2, the result is 180, so the
        // clock shows 02:00 of the next day.
        long offsetMinutes = (hour * 60 - minuteOfDay + 1440 + 720) % 1440 - 720;
        // Only the default zone changes: System.currentTimeMillis is untouched, and after()
        // restores the saved zone.
        TimeZone.setDefault(new SimpleTimeZone((int) offsetMinutes * 60000, "Test"));
    }

    /** Installs a user app; it requests the given permissions and holds them. */
    void installApp(String pkg, String label, int uid, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = granted;
        // The flags array is kept the same length as the permissions, with every entry marked
        // granted; with no permissions given, both arrays are empty.
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** A user app that runs in its own process, pid = uid - 8000. */
    void runningApp(String pkg, String label, int uid) {
        installApp(pkg, label, uid);
        // For example, uid 10050 runs as pid 2050.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, uid - 8000, new String[]{pkg});
        process.uid = uid;
        processes.add(process);
        shadowOf(activityManager).setProcesses(processes);
    }

    /** The app's own process runs in the background. */
    void appInBackground() {
        // A null package list and the cached importance make the app's own process look like a
        // background one.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        processes.add(process);
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Usage access granted or refused; the traffic engine reads the per-uid counters without it. */
    void usageAccess(boolean granted) {
        // Only the mode for the app's own uid and package is set; the other apps' modes are left
        // as they are.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Connected to a network of the given type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), which is returned. */
    NetworkInfo connect(int type) {
        // Subtype 0 and available; the same object is returned so a test can compare it or change
        // it.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        return network;
    }

    /** No network is connected. */
    void offline() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The Wi-Fi access point the phone is joined to, as WifiManager reports it. */
    WifiInfo joinWifi(String ssid, String bssid, int rssi) {
        // The values are set on a shadow WifiInfo and handed to WifiManager as its connection
        // info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return info;
    }

    /** On Wi-Fi at 127.0.0.2/24, so a device scan stays on the loopback network. */
    NetworkInfo loopbackWifi() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.gateway = 0x0100007F;
        // Three full octets, the /24 mask.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return connect(ConnectivityManager.TYPE_WIFI);
    }

    /** The ARP table the app reads in place of /proc/net/arp holds these entries. */
    void arpTable(String... entries) throws IOException {
        // The temporary file is made on the first call only; later calls overwrite the same file
        // that the app path already points to.
        if (arpTable == null) {
            arpTable = File.createTempFile("arp", ".txt");
            Constants.arpTablePath = arpTable.getPath();
        }
        // The app is given one header line first, followed by the entries, each ending with a
        // newline.
        StringBuilder table = new StringBuilder("IP address HW type Flags HW address Mask Device\n");
        for (String entry : entries) {
            table.append(entry).append('\n');
        }
        // Files.write truncates by default, so each call replaces the whole table instead of
        // adding to it.
        Files.write(arpTable.toPath(), table.toString().getBytes());
    }

    /** Forgets which packages were stopped; the same apps keep running. */
    void forgetKills() {
        // Resetting drops all of the shadow's recorded state, including the process list, which is
        // why the same list is set again.
        ShadowActivityManager.reset();
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Accessibility on, with the app's service among the enabled ones (the "strong" boost). */
    void enableAccessibilityService() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // flattenToString gives the package/class form that the secure setting lists.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, PowerAccessibilityService.class).flattenToString());
    }

    /**
     * True once the app has force-stopped the package since the last forgetKills.
     */
    boolean killed(String pkg) {
        return shadowOf(activityManager).isPackageForceStopped(pkg);
    }

    /** Starts the background service; its traffic engine takes the current counters as baseline. */
    void startService() {
        // Only create runs, not startCommand; the baseline is then taken on the TrafficMonitor
        // thread, which is why that looper is idled.
        service = Robolectric.buildService(WifiRemoteService.class).create();
        idle("TrafficMonitor");
    }

    /** The one-minute alarm: the traffic engine records what the counters grew by since the last one. */
    void repeatingAlarm() {
        // Delivered as a start command with flags 0 and startId 1; startService must have run
        // first, or service is null.
        service.withIntent(new Intent("com.example.powerwifi.action.REPEATING")).startCommand(0, 1);
        idle("TrafficMonitor");
    }

    /** Binds the UI side to the service the way every screen's LocalService does. */
    void bindLocalService() {
        // Registers the running service's binder for bindService to that component, so
        // LocalService receives it when it binds; startService must come first.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, WifiRemoteService.class), service.get().onBind(null));
        local = Robolectric.buildService(LocalService.class).create();
        // Delivers the connection callback, which Robolectric posts to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The screen goes off; waits until the named threads of the app have handled it. */
    void screenOff(String... threads) {
        // Interactive is set to false before the broadcast, so receivers that query PowerManager
        // already see the screen off.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Each named thread's queue is run after the broadcast has been delivered, since that is
        // when the work is posted to it.
        for (String thread : threads) {
            idle(thread);
        }
        // A second round delivers what those threads posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Counts the service's refresh ticks while this host is registered on the event bus. */
    public void onEvent(EventRefreshToolsBarData event) {
        // The bus finds this method by its onEvent name, so the signature must stay public with
        // one argument.
        ticks.incrementAndGet();
    }

    /** Waits, 15 s at most, until the next refresh tick has been handled, then runs the main looper. */
    void nextTick() throws InterruptedException {
        int seen = ticks.get();
        // The count is taken before waiting, so only a tick that comes after this call ends the
        // wait; after 15 s it returns anyway without asserting.
        waitFor(0, 15000, () -> ticks.get() != seen);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view and returns the activity it starts. */
    Intent opens(View parent, int id) {
        // The view is found anywhere under parent, so a window's decor view reaches every row on
        // the screen.
        parent.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the next started intent off the shadow's queue; it is null if the click started no
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the result page, which hands a successful result on to the full page. */
    static Activity openFullResult(Intent result) {
        // create alone is enough, since the page is expected to start the full page while it is
        // being created.
        SaveResultActivity page = Robolectric.buildActivity(SaveResultActivity.class, result).create().get();
        // An intent for the wrong page fails the next assertion; no intent at all would throw on
        // full.getComponent().
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(SaveResultFullActivity.class.getName(), full.getComponent().getClassName());
        return Robolectric.buildActivity(SaveResultFullActivity.class, full).setup().get();
    }

    /** Types a plan of totalMb with usedMb used on the data plan screen; the caller saves it. */
    static void typePlan(Activity plan, String totalMb, String usedMb) {
        // Each row is clicked before its field is filled in.
        plan.findViewById(R.id.ll_totalmb).performClick();
        ((TextView) plan.findViewById(R.id.et_total_data_plan)).setText(totalMb);
        plan.findViewById(R.id.ll_usedmb).performClick();
        ((TextView) plan.findViewById(R.id.et_used_data)).setText(usedMb);
    }

    /** The texts of the given view in each row of a list, headers and footers included. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // getView is called with no view to recycle, so every row is built fresh, headers and
        // footers included.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            // Rows without that view are skipped, so the list can be shorter than the adapter's
            // count.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The visible texts of a view tree, each followed by '|'. */
    static String texts(View view) {
        // Both INVISIBLE and GONE drop the whole subtree; only this view and its children are
        // checked, not its ancestors.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Empty texts add nothing; a Button is a TextView, so its label counts too.
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited in order, so a visible layout holding "Wi-Fi" and "On" gives
        // "Wi-Fi|On|".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    static String text(View view) {
        // A missing id fails as an assertion here instead of a NullPointerException; a view that
        // is not a TextView fails on the cast.
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** Runs what is queued on the background looper of the named thread. */
    static void idle(String thread) {
        // Every live looper whose thread has that name is run; if no thread matches, nothing
        // happens.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Runs the main looper, its clock moving on by stepMillis a round, while the app's own threads
     * work, until value gives non-null after a round or timeoutMillis have passed; returns the
     * last value.
     */
    static <T> T await(long stepMillis, long timeoutMillis, Supplier<T> value) throws InterruptedException {
        // The deadline is measured in real time, not by the looper clock that stepMillis moves
        // forward.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // A step of 0 runs only what is already due; a larger step moves the shadow clock so
            // that delayed tasks come due.
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            T result = value.get();
            // The value is always checked at least once, and the last value is returned even if it
            // is null at the timeout.
            if (result != null || System.currentTimeMillis() >= end) {
                return result;
            }
            // The real sleep gives the app's own threads time to post more work between rounds.
            Thread.sleep(20);
        }
    }

    /** As await, until done holds; says whether it does. */
    static boolean waitFor(long stepMillis, long timeoutMillis, BooleanSupplier done) throws InterruptedException {
        // A true result is mapped to a non-null marker (the supplier itself) and false to null;
        // the answer is not asserted, so callers must check it themselves.
        return await(stepMillis, timeoutMillis, () -> done.getAsBoolean() ? done : null) != null;
    }

    /** Runs the main looper until the app's own background threads have delivered, 10 s at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        assertTrue(waitFor(0, 10000, done));
    }

    /** Waits, 10 s at most, while the main looper runs, for the view to show the text, and asserts it. */
    static void waitForText(TextView view, String expected) throws InterruptedException {
        // contentEquals compares the characters even when the view holds a styled CharSequence;
        // the assert then gives a readable failure after a timeout.
        waitFor(0, 10000, () -> expected.contentEquals(view.getText()));
        assertEquals(expected, view.getText().toString());
    }

    /**
     * Takes started intents (activities or services) until one for the target class, as await
     * waits for it; null if none came.
     */
    static Intent nextStarted(Supplier<Intent> started, Class<?> target, long stepMillis, long timeoutMillis)
            throws InterruptedException {
        return await(stepMillis, timeoutMillis, () -> {
            // Each round drains every intent started so far; those for other classes are consumed
            // and gone, and intents without a component are skipped.
            for (Intent intent = started.get(); intent != null; intent = started.get()) {
                if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            return null;
        });
    }
}
