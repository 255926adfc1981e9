/*
 * Clicks through the force-stop flow in two steps, tracked by forceStopClicked. An event while the
 * flag is clear looks for Force stop. An event while it is set looks for the dialog's OK. The
 * "cando" preference is the gate between the caller and the service. The caller sets it before
 * opening each App info page. The service clears it after each stop, then sends the broadcast that
 * tells the caller to go on to the next app. The static helpers let screens check the service is
 * enabled, open the settings that enable it, and listen for that broadcast.
 */
package com.fentedex.netmaster.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Presses "Force stop" on the system App info page that PowerBoostWindow opens for each app, then
 * OK in the confirm dialog, and broadcasts ACTION_FORCE_STOP_DONE. It acts only while the boost
 * window has allowed it through setCando, so the user's own visits to Settings are left alone.
 * The events it gets are limited to the Settings app by res/xml/power_accessibility_service.xml.
 */
public class PowerAccessibilityService extends AccessibilityService {

    /**
     * Sent only to this app's package; addCallback registers for it.
     */
    public static final String ACTION_FORCE_STOP_DONE = "com.fentedex.netmaster.ACTION_FORCE_STOP_DONE";

    /**
     * Kept in SharedPreferences so setCando from the caller and isCando here, called on each
     * event, agree.
     */
    private static final String PREFS_NAME = "power_accessibility";
    private static final String KEY_CANDO = "cando";
    private static final String SETTINGS_PACKAGE = "com.android.settings";

    /** Request codes the calling activities check in onActivityResult. */
    private static final int REQUEST_ACCESSIBILITY_SETTINGS = 1586;
    private static final int REQUEST_USAGE_ACCESS_SETTINGS = 4436;

    /**
     * Set once Force stop was pressed, so the next step is the confirm dialog's OK button.
     */
    private boolean forceStopClicked = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Clearing the flag while not allowed makes the next allowed page start at the Force stop
        // step rather than wait for an OK dialog.
        if (!isCando(this)) {
            forceStopClicked = false;
            return;
        }
        // Null while no window is active or it cannot be read; the next event tries again.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        if (!forceStopClicked) {
            // Looked up on every event so the label matches the Settings language in use.
            AccessibilityNodeInfo forceStop = findNodeByText(root, getSettingsString("force_stop", "Force stop"));
            if (forceStop != null) {
                if (forceStop.isEnabled()) {
                    // The click result is kept, so a refused click leaves the flag clear and the
                    // next event retries.
                    forceStopClicked = forceStop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                } else {
                    // A disabled button means the app is not running: nothing left to stop.
                    onForceStopDone();
                }
            }
        } else {
            // android:id/button1 is the positive button of a framework AlertDialog, which is OK in
            // the confirm dialog.
            List<AccessibilityNodeInfo> buttons = root.findAccessibilityNodeInfosByViewId("android:id/button1");
            // Until the dialog shows with an enabled button, events are ignored and the flag stays
            // set.
            if (buttons != null && buttons.size() > 0 && buttons.get(0).isEnabled()) {
                buttons.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                onForceStopDone();
            }
        }
    }

    @Override
    public void onInterrupt() {
        // Restarts at the Force stop step after the system interrupts the service.
        forceStopClicked = false;
    }

    /**
     * Stops acting until the boost window allows the next app, so repeated events on the same page
     * send only one broadcast.
     */
    private void onForceStopDone() {
        forceStopClicked = false;
        setCando(this, false);
        Intent intent = new Intent(ACTION_FORCE_STOP_DONE);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The clickable node (or its clickable parent) whose text equals the label, ignoring case.
     */
    private AccessibilityNodeInfo findNodeByText(AccessibilityNodeInfo root, String label) {
        // The search also matches text that merely contains the label, so the equality check below
        // keeps only exact labels.
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(label);
        if (nodes == null) {
            return null;
        }
        for (AccessibilityNodeInfo node : nodes) {
            CharSequence text = node.getText();
            if (text != null && label.equalsIgnoreCase(text.toString())) {
                AccessibilityNodeInfo target = node;
                // The label's text view is often not clickable itself, so the walk goes up to the
                // first clickable ancestor; with none, the next match is tried.
                while (target != null && !target.isClickable()) {
                    target = target.getParent();
                }
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * The Settings app's own text for a label, in the device language; the fallback when Settings
     * does not have it.
     */
    private String getSettingsString(String name, String fallback) {
        try {
            // Throws if the Settings package is missing; the empty catch then falls through to the
            // fallback.
            Resources resources = getPackageManager().getResourcesForApplication(SETTINGS_PACKAGE);
            // getIdentifier returns 0 when Settings has no string by that name.
            int id = resources.getIdentifier(name, "string", SETTINGS_PACKAGE);
            if (id != 0) {
                return resources.getString(id);
            }
        } catch (Exception e) {
        }
        return fallback;
    }

    private static boolean isCando(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CANDO, false);
    }

    /**
     * Allows (true) or stops (false) the service pressing buttons in Settings.
     */
    public static void setCando(Context context, boolean cando) {
        // commit writes before returning, so the next event already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_CANDO, cando).commit();
    }

    /**
     * The receiver is called with ACTION_FORCE_STOP_DONE each time an app has been stopped.
     */
    public static void addCallback(Activity activity, BroadcastReceiver receiver) {
        // Pair with removeCallback in the activity's teardown; the receiver runs on the main
        // thread.
        activity.registerReceiver(receiver, new IntentFilter(ACTION_FORCE_STOP_DONE));
    }

    public static void removeCallback(Activity activity, BroadcastReceiver receiver) {
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * True when accessibility is on and this service is among the enabled services.
     */
    public static boolean isEnabled(Context context) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        // A colon-separated list of enabled services' component names.
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName component = new ComponentName(context, PowerAccessibilityService.class);
        for (String service : services.split(":")) {
            // An entry may be stored as "pkg/pkg.Class" or "pkg/.Class", so both forms are
            // compared, ignoring case.
            if (service.equalsIgnoreCase(component.flattenToString()) || service.equalsIgnoreCase(component.flattenToShortString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system accessibility settings for result 1586. False when the device has no such
     * screen.
     */
    public static boolean showAccessibilitySettings(Activity activity) {
        try {
            // startActivityForResult throws when no activity handles the action; the catch turns
            // that into false.
            activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), REQUEST_ACCESSIBILITY_SETTINGS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the usage access settings for result 4436. False when the device has no such screen.
     */
    public static boolean showUsageAccessSettings(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_ACCESS_SETTINGS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
