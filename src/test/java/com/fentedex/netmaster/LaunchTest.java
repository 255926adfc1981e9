/*
 * Drives the app's launch path under Robolectric: each test builds SplashActivity with a launcher
 * intent, lets its main looper run and reads which activity it starts next, then follows that
 * screen's button. A first run must reach WhatsNewActicity, whose smart lock button opens
 * GuideActivity. A later run depends on SmartLockUtils.isShowWhatsNew turning false once the intro
 * screen has been created; only then does the splash open MainActivity, whose settings item opens
 * SettingActivity. JobHost, applied as a rule, supplies waitUntil and texts.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.texts;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.GuideActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.activity.SettingActivity;
import com.fentedex.netmaster.activity.SplashActivity;
import com.fentedex.netmaster.activity.WhatsNewActicity;
import com.fentedex.netmaster.utils.SmartLockUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher intent on SplashActivity, first run and later runs. Prints the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final JobHost host = new JobHost();

    /**
     * Creates, starts and resumes the activity, then idles the main looper for up to 30 seconds of
     * looper time so delayed posts fire before the started intent is read. Returns null when
     * nothing was started, and the log line then prints "none".
     */
    static Intent launch(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The regex drops everything up to the last dot, so only the simple class name is printed.
        System.out.println("screen: " + type.getSimpleName() + " -> " + (next == null ? "none" : next.getComponent().getClassName().replaceAll(".*\\.", "")));
        return next;
    }

    @Test
    public void firstRunShowsIntroThenGuide() {
        Intent next = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(WhatsNewActicity.class.getName(), next.getComponent().getClassName());

        Activity whatsNew = Robolectric.buildActivity(WhatsNewActicity.class, next).setup().get();
        whatsNew.findViewById(R.id.btn_open_smart_lock).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunOpensMainScreen() throws InterruptedException {
        Intent intro = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity whatsNew = Robolectric.buildActivity(WhatsNewActicity.class, intro).setup().get();
        // The second launch is meaningful only after the intro screen has recorded itself as
        // shown, so waitUntil polls until that flag reads false.
        waitUntil(() -> !SmartLockUtils.isShowWhatsNew(whatsNew));
        Intent next = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the main screen's posted work run for five seconds of looper time before its
        // visible texts are printed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        System.out.println("MainActivity shows: " + texts(main.getWindow().getDecorView()));
        main.findViewById(R.id.menu_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
