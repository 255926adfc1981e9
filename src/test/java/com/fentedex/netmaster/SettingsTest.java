/*
 * Checks that SettingActivity's switch rows flip the values that WifiRemoteService and
 * MainActivity later read. It also checks that choosing a language travels through
 * LanguageActivity's result, recreating the settings screen in the new locale and then back in the
 * system one. Outside traffic goes through a LocalProxy with no server behind it.
 */
package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.LanguageActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Locale;

/** The settings switches and the app language. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class SettingsTest {
    @Rule
    public final JobHost host = new JobHost();
    @Rule
    public final LocalProxy outside = new LocalProxy();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesStoreTheirSettingsForTheirReaders() throws Exception {
        SettingManager settings = SettingManager.getSettingInstance(app);
        // Each value starts opposite to what one click should leave, so a click that fails to
        // toggle makes the matching assert fail.
        settings.setBoolean("is_show_tools", true);
        settings.setBoolean("is_show_wifi_signal", true);
        SmartLockUtils.setSmartlockOpen(app, false);
        settings.setRealTimeProtect(false);

        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.ll_wifi_state_switch).performClick();
        screen.findViewById(R.id.ll_wifi_signal_push_switch).performClick();
        screen.findViewById(R.id.ll_smartlock_switch).performClick();
        screen.findViewById(R.id.ll_real_time_protect_switch).performClick();

        // The default of true also makes the assert fail if the click removed the key instead of
        // storing false.
        assertFalse(settings.getBoolean("is_show_tools", true));
        assertFalse(settings.getBoolean("is_show_wifi_signal", true));
        assertTrue(SmartLockUtils.isSmartlockOpen(app));
        assertTrue(settings.getRealTimeProtect(false));
        // The service puts up no tool bar.
        Robolectric.buildService(WifiRemoteService.class).create();
        // Ten rounds give 0.5 s of real time for background threads and 30 s of main-looper time
        // for delayed posts before the notification is checked.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12003));
        // The home screen's protection button now opens the live scan instead of the offer to switch it on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activity starts made while building the home screen, so the next one read is
        // the click's.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.real_time_protect).performClick();
        assertEquals("com.fentedex.netmaster.activity.ScreenWifiScanActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageSwitchAndBack() {
        // Read before any change so that the "auto" choice can be compared with it afterwards.
        Locale system = app.getResources().getConfiguration().locale;
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();

        screen = chooseLanguage(screen, "de");
        assertEquals("Deutsch", ((TextView) screen.findViewById(R.id.tv_cur_language)).getText().toString());
        assertEquals("de", screen.getResources().getConfiguration().locale.getLanguage());
        // LocaleUtils holds the choice app-wide, not only in the screen's configuration.
        assertEquals("de", LocaleUtils.get().getLanguage());

        screen = chooseLanguage(screen, "auto");
        assertEquals(app.getString(R.string.lanuage_item_auto), ((TextView) screen.findViewById(R.id.tv_cur_language)).getText().toString());
        assertEquals(system, screen.getResources().getConfiguration().locale);
    }

    /** Picks a language on the language screen opened from the settings; returns the settings screen that follows. */
    private SettingActivity chooseLanguage(SettingActivity screen, String code) {
        screen.findViewById(R.id.ll_Language).performClick();
        // The settings screen opens the language list for a result; the same intent is needed
        // later to deliver that result.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, open).setup().get();
        ListView list = languages.findViewById(R.id.listview_language);
        // Clicks the row whose LanguageInfo short name matches the code, passing the position as
        // the row id.
        for (int i = 0; i < list.getCount(); i++) {
            if (code.equals(((com.fentedex.netmaster.domain.LanguageInfo) list.getItemAtPosition(i)).getShortName())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // Activities are not linked under Robolectric, so the list's result is handed back to the
        // settings screen by hand.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
        // On that result the settings screen starts its own replacement and finishes, so the test
        // continues on a new instance built from that intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }
}
