/*
 * Makes every AbstractHttpClient plan its routes from the default ProxySelector.
 */
package com.fentedex.netmaster;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's own DefaultHttpClient routes through the proxy of the system properties
 * (http.proxyHost/http.proxyPort); the served HttpClient does not, so this gives it that routing.
 * Use with {@code @Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")}.
 */
@Implements(AbstractHttpClient.class)
public class ShadowAbstractHttpClient {
    @RealObject
    private AbstractHttpClient realClient;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        // With a null selector the planner asks ProxySelector.getDefault() on each request, and
        // that selector honours http.proxyHost and http.proxyPort; the client's own scheme
        // registry is kept.
        return new ProxySelectorRoutePlanner(realClient.getConnectionManager().getSchemeRegistry(), null);
    }
}
