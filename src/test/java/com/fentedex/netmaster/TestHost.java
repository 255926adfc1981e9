package com.fentedex.netmaster;

import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.database.VendorDatabase;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.WifiConfigManager;

import java.io.IOException;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import localserver.LocalServer;

/** Shared set-up of the job tests in this package. */
final class TestHost {

    private TestHost() {
    }

    /**
     * Singletons, the event bus and the open app database outlive a test in the shared sandbox;
     * each test starts without them.
     */
    static void clearSingletons() throws Exception {
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(SettingManager.class, "instance");
        clearStatic(VendorDatabase.class, "sInstance");
        clearStatic(WifiConfigManager.class, "instance");
        clearStatic(DaoSessionFactory.class, "dbHelper");
        clearStatic(DaoSessionFactory.class, "database");
    }

    /**
     * Sends every HTTP and HTTPS request of the app to a proxy on 127.0.0.1 that serves none of
     * them, so no request leaves the loopback network.
     */
    static LocalServer startLoopbackProxy() throws IOException {
        LocalServer proxy = new LocalServer(new LocalServer.Handler() {
            @Override
            public LocalServer.Response handle(LocalServer.Request request) {
                return new LocalServer.Response(502, "text/plain", new byte[0]);
            }
        });
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getPort()));
        }
        return proxy;
    }

    static void stopLoopbackProxy(LocalServer proxy) {
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        proxy.stop();
    }

    private static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
