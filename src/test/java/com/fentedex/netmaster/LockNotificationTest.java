/*
 * Drives the smart-lock notification page against NotificationMonitorService bound as a
 * notification listener. Notifications are posted through the listener's shadow, listed on
 * SmartLockActivity, opened, cleared and filtered by app. A delete broadcast from another package
 * is checked to change nothing. setUp fixes the clock, names the service in
 * enabled_notification_listeners and creates and binds it, and tearDown unbinds and destroys it.
 * post() and the tests call onNotificationPosted and onNotificationRemoved themselves, so the page
 * sees each change only after that call.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.rowTexts;
import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.beans.NotificationDeleteInfo;
import com.fentedex.netmaster.service.NotificationMonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockNotificationTest {
    @Rule
    public final JobHost host = new JobHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotificationMonitorService> listener;

    @Before
    public void setUp() throws Exception {
        host.clockAt(12);
        // The flattened component name marks this listener as enabled in the secure setting the
        // platform keeps for notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationMonitorService.class).flattenToString());
        listener = Robolectric.buildService(NotificationMonitorService.class).create().bind();
    }

    @After
    public void tearDown() {
        listener.unbind().destroy();
    }

    private StatusBarNotification post(String pkg, int id, String title) {
        // Each notification's package is installed on the fake device before its notification is
        // added.
        host.installApp(pkg, null, 0);
        // The content intent opens pkg.Chat, so a started activity can be matched to the row that
        // was tapped.
        Intent open = new Intent(Intent.ACTION_VIEW).setClassName(pkg, pkg + ".Chat");
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(title + " text")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE)).build();
        // addActiveNotification returns the key that finds the StatusBarNotification the listener
        // now lists. That instance is posted to onNotificationPosted and returned for a later
        // removal; null comes back only if the key is not listed.
        String key = shadowOf(listener.get()).addActiveNotification(pkg, id, n);
        for (StatusBarNotification sbn : listener.get().getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                listener.get().onNotificationPosted(sbn);
                return sbn;
            }
        }
        return null;
    }

    private SmartLockActivity openNotificationPage() {
        SmartLockActivity lock = Robolectric.buildActivity(SmartLockActivity.class).setup().get();
        // rl_notification opens the notification list on the lock page.
        lock.findViewById(R.id.rl_notification).performClick();
        ShadowLooper.idleMainLooper();
        return lock;
    }

    private static List<String> titles(ListView list) {
        // Idles first so that adapter updates queued by the last listener call are shown.
        ShadowLooper.idleMainLooper();
        return rowTexts(list, R.id.tv_title);
    }

    @Test
    public void postedNotificationsListOpenAndClear() throws Exception {
        StatusBarNotification chat = post("com.example.chat", 1, "Anna");
        StatusBarNotification mail = post("com.example.mail", 2, "Invoice");
        SmartLockActivity lock = openNotificationPage();
        ListView list = lock.findViewById(R.id.lv_notification);
        assertEquals(List.of("Anna", "Invoice"), titles(list));
        assertEquals("2", text(lock, R.id.tv_notification_count));

        // Opening a row sends its content intent and asks the listener to clear it.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Chat"), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(1, listener.get().getActiveNotifications().length);
        listener.get().onNotificationRemoved(chat);
        assertEquals(List.of("Invoice"), titles(list));

        // The close icon cancels the remaining notification, leaving none active.
        list.getChildAt(0).findViewById(R.id.font_icon_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.get().getActiveNotifications().length);
        listener.get().onNotificationRemoved(mail);
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void anotherAppCannotClearNotifications() throws Exception {
        StatusBarNotification chat = post("com.example.chat", 1, "Anna");
        // The delete info names the chat notification by package, tag, id and key.
        NotificationDeleteInfo info = new NotificationDeleteInfo(chat.getPackageName(), chat.getTag(), chat.getId());
        info.key = chat.getKey();
        // The broadcast is sent from com.example.chat's package context, and the notification must
        // still be active afterwards.
        app.createPackageContext("com.example.chat", 0).sendBroadcast(
                new Intent("com.fentedex.netmaster.ACTION_DELETE_NOTIFICATION").putExtra("delete_notification", info));
        ShadowLooper.idleMainLooper();
        assertEquals(1, listener.get().getActiveNotifications().length);
    }

    @Test
    public void filteredAppIsNotShown() throws Exception {
        post("com.example.chat", 1, "Anna");
        post("com.example.mail", 2, "Invoice");
        SmartLockActivity lock = openNotificationPage();
        ListView list = lock.findViewById(R.id.lv_notification);
        assertEquals(List.of("Anna", "Invoice"), titles(list));
        // The dialog opens once the installed apps are loaded.
        waitUntil(() -> {
            if (ShadowDialog.getLatestDialog() == null) {
                lock.findViewById(R.id.font_icon_filter).performClick();
            }
            return ShadowDialog.getLatestDialog() != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        GridView apps = dialog.findViewById(R.id.apps);
        // Ticks com.example.mail in the dialog's app grid; OK then hides its notifications from
        // the list.
        for (int i = 0; i < apps.getChildCount(); i++) {
            if ("com.example.mail".contentEquals(((TextView) apps.getChildAt(i).findViewById(R.id.app_name)).getText())) {
                apps.performItemClick(apps.getChildAt(i), i, i);
            }
        }
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(List.of("Anna"), titles(list));
    }
}
