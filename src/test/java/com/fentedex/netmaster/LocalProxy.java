/*
 * Sets the http.proxyHost and http.proxyPort system properties for exactly one test: before()
 * starts the server and points the properties at its port, and after() clears them before stopping
 * the server.
 */
package com.fentedex.netmaster;

import localserver.LocalServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;

/**
 * Runs a LocalServer with the given handler for one test and makes it the JVM's HTTP proxy, so
 * every outside request of the app reaches it and none leaves the machine. Classes whose code uses
 * Apache's DefaultHttpClient also need {@link ShadowAbstractHttpClient}.
 */
public class LocalProxy extends ExternalResource {
    private final LocalServer.Handler handler;
    /**
     * Assigned in before(), so server() returns null until the rule has started.
     */
    private LocalServer server;

    /** Answers every request with 404. */
    public LocalProxy() {
        this(new LocalServer.Handler() {
            @Override
            public LocalServer.Response handle(LocalServer.Request request) {
                // The empty body suits tests that only need outside calls to stay on the machine.
                return new LocalServer.Response(404, "text/plain", new byte[0]);
            }
        });
    }

    public LocalProxy(LocalServer.Handler handler) {
        this.handler = handler;
    }

    public LocalServer server() {
        return server;
    }

    @Override
    protected void before() throws IOException {
        server = new LocalServer(handler);
        use(server.getPort());
    }

    @Override
    protected void after() {
        // Clearing the properties first leaves no later test with a proxy setting that points at a
        // closed port.
        clear();
        server.stop();
    }

    /** Makes the server on the port of 127.0.0.1 the JVM's HTTP proxy. */
    static void use(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void clear() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
