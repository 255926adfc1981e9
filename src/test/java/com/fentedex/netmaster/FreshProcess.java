package com.fentedex.netmaster;

import android.app.Application;
import android.content.Context;

import com.fentedex.netmaster.manager.SettingManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Robolectric gives each test a new application but keeps the app's static singletons (settings,
 * database, managers, the event bus) from earlier tests in the same JVM. A real process starts
 * without them, so the tests drop them first; and they set the device's time zone so that the
 * local time is noon (or a given hour), inside the hours in which the app shows its pages and
 * pushes.
 */
final class FreshProcess {
    private static final TimeZone HOST_ZONE = TimeZone.getDefault();

    static void start(Class<?>... singletonHolders) throws Exception {
        start(12, singletonHolders);
    }

    /** As start, with the device clock at the given local hour. */
    static void start(int hour, Class<?>... singletonHolders) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> holder : singletonHolders) {
            for (Field field : holder.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Threads left over from earlier tests may still read settings; they must not bind the
        // new settings store to an old application.
        Field settings = SettingManager.class.getDeclaredField("instance");
        settings.setAccessible(true);
        Constructor<SettingManager> create = SettingManager.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        settings.set(null, create.newInstance(app));
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        long offsetMinutes = (hour * 60 - minuteOfDay + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) offsetMinutes * 60000, "Test"));
    }

    static void end() {
        TimeZone.setDefault(HOST_ZONE);
    }
}
