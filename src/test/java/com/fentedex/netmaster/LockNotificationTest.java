package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.NotificationMonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockNotificationTest {
    private Application app;
    private ServiceController<NotificationMonitorService> listener;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationMonitorService.class).flattenToString());
        listener = Robolectric.buildService(NotificationMonitorService.class).create().bind();
    }

    @After
    public void tearDown() {
        listener.unbind().destroy();
        FreshProcess.end();
    }

    private StatusBarNotification post(String pkg, int id, String title) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent open = new Intent(Intent.ACTION_VIEW).setClassName(pkg, pkg + ".Chat");
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(title + " text")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE)).build();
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
        lock.findViewById(R.id.rl_notification).performClick();
        ShadowLooper.idleMainLooper();
        return lock;
    }

    private static String titles(ListView list) {
        ShadowLooper.idleMainLooper();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void postedNotificationsListOpenAndClear() throws Exception {
        StatusBarNotification chat = post("com.example.chat", 1, "Anna");
        StatusBarNotification mail = post("com.example.mail", 2, "Invoice");
        SmartLockActivity lock = openNotificationPage();
        ListView list = lock.findViewById(R.id.lv_notification);
        assertEquals("Anna;Invoice;", titles(list));
        assertEquals("2", ((TextView) lock.findViewById(R.id.tv_notification_count)).getText().toString());

        // Opening a row sends its content intent and asks the listener to clear it.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Chat"), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(1, listener.get().getActiveNotifications().length);
        listener.get().onNotificationRemoved(chat);
        assertEquals("Invoice;", titles(list));

        list.getChildAt(0).findViewById(R.id.font_icon_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.get().getActiveNotifications().length);
        listener.get().onNotificationRemoved(mail);
        assertEquals("", titles(list));
    }

    @Test
    public void filteredAppIsNotShown() throws Exception {
        post("com.example.chat", 1, "Anna");
        post("com.example.mail", 2, "Invoice");
        SmartLockActivity lock = openNotificationPage();
        ListView list = lock.findViewById(R.id.lv_notification);
        assertEquals("Anna;Invoice;", titles(list));
        // The dialog opens once the installed apps are loaded.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            lock.findViewById(R.id.font_icon_filter).performClick();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        GridView apps = dialog.findViewById(R.id.apps);
        for (int i = 0; i < apps.getChildCount(); i++) {
            if ("com.example.mail".contentEquals(((TextView) apps.getChildAt(i).findViewById(R.id.app_name)).getText())) {
                apps.performItemClick(apps.getChildAt(i), i, i);
            }
        }
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("Anna;", titles(list));
    }
}
