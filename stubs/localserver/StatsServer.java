// Stand-in for the app's stats server (stats.example/api.php, the install and daily reports), on 127.0.0.1.
package localserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the app's report posts (form fields data, a JSON object, and sig) for stats.example,
 * reached as an HTTP proxy, and keeps every report it accepts. It answers "0" for a report that
 * names its aid and type, "1" for any other post, and 404 for other hosts or paths.
 */
public class StatsServer {

    private final LocalServer server;
    private final List<JSONObject> reports = new ArrayList<JSONObject>();

    public StatsServer() throws IOException {
        server = new LocalServer(new LocalServer.Handler() {
            @Override
            public LocalServer.Response handle(LocalServer.Request request) throws IOException {
                if (!"stats.example".equals(request.host) || !"/api.php".equals(request.path)) {
                    return new LocalServer.Response(404, "text/plain", new byte[0]);
                }
                JSONObject report = parseReport(request);
                if (report == null || !report.has("aid") || !report.has("type")) {
                    return new LocalServer.Response(200, "text/plain", "1".getBytes("UTF-8"));
                }
                synchronized (reports) {
                    reports.add(report);
                    reports.notifyAll();
                }
                return new LocalServer.Response(200, "text/plain", "0".getBytes("UTF-8"));
            }
        });
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * Waits up to timeoutMillis until at least count reports whose field name holds value have
     * come, and returns those reports.
     */
    public List<JSONObject> awaitReports(String name, String value, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (reports) {
            while (true) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject report : reports) {
                    if (value.equals(report.optString(name))) {
                        found.add(report);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.size() >= count || left <= 0) {
                    return found;
                }
                reports.wait(left);
            }
        }
    }

    public void stop() {
        server.stop();
    }

    private static JSONObject parseReport(LocalServer.Request request) throws UnsupportedEncodingException {
        if (!"POST".equals(request.method)) {
            return null;
        }
        for (String field : request.bodyText().split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0 && "data".equals(field.substring(0, eq))) {
                try {
                    return new JSONObject(URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
