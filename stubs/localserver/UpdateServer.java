// Stand-in for the app's update server: answers the update check with the release the test publishes and serves that release's APK.
package localserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * GET /check answers with the published release as {@code {"versionCode", "title", "description",
 * "forceUpdate", "url"}}, url pointing at GET /download/&lt;versionCode&gt;.apk on this server; with
 * nothing published it answers {}.
 */
public class UpdateServer implements LocalServer.Handler {
    private int versionCode;
    private String title;
    private String description;
    private boolean forceUpdate;
    private byte[] apk;

    public synchronized void publish(int versionCode, String title, String description, boolean forceUpdate, byte[] apk) {
        this.versionCode = versionCode;
        this.title = title;
        this.description = description;
        this.forceUpdate = forceUpdate;
        this.apk = apk;
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws IOException {
        if (!"GET".equals(request.method)) {
            return new LocalServer.Response(405, "text/plain", new byte[0]);
        }
        if ("/check".equals(request.path)) {
            JSONObject release = new JSONObject();
            try {
                if (apk != null) {
                    release.put("versionCode", versionCode).put("title", title).put("description", description)
                            .put("forceUpdate", forceUpdate).put("url", "http://" + request.host + "/download/" + versionCode + ".apk");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return new LocalServer.Response(200, "application/json", release.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (apk != null && ("/download/" + versionCode + ".apk").equals(request.path)) {
            return new LocalServer.Response(200, "application/vnd.android.package-archive", apk);
        }
        return new LocalServer.Response(404, "text/plain", new byte[0]);
    }
}
