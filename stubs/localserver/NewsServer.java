// Stand-in for the news servers: the news switch (portal action "news_stat") and the article service's popular articles per country, with their images.
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /countries/&lt;cc&gt;/popular-articles?limit=n with the articles given for that
 * country, POST /view/portal/api.php with action news_stat with the switch values given, and GET
 * of an image path with the bytes given for it. After {@link #failWith} every request gets that
 * status.
 */
public class NewsServer implements LocalServer.Handler {
    private static final Pattern ARTICLES = Pattern.compile("/countries/([^/]+)/popular-articles");

    private final Map<String, JSONArray> articles = new HashMap<String, JSONArray>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<String> switchActions = new ArrayList<String>();
    private JSONObject switchData;
    private int failStatus;

    public synchronized void addArticle(String country, String id, String header, String publication, String published, String imageUrl) throws JSONException {
        JSONObject article = new JSONObject();
        article.put("ArticleId", id);
        article.put("Header", header);
        article.put("Excerpt", header);
        article.put("PublicationName", publication);
        article.put("Published", published);
        if (imageUrl != null) {
            article.put("Image", new JSONObject().put("url", imageUrl).put("width", 120).put("height", 90));
        }
        JSONArray list = articles.get(country.toLowerCase());
        if (list == null) {
            list = new JSONArray();
            articles.put(country.toLowerCase(), list);
        }
        list.put(article);
    }

    public synchronized void putImage(String path, byte[] bytes) {
        images.put(path, bytes);
    }

    /** The switch answer: news on/off, on/off for devices with the VPN firewall, and the client ids. */
    public synchronized void setSwitch(boolean open, boolean open4x, String listClient, String detailClient) throws JSONException {
        switchData = new JSONObject().put("status", open ? 1 : 0).put("status_4x", open4x ? 1 : 0)
                .put("clientIdApi", listClient).put("clientIdDetail", detailClient);
    }

    public synchronized void failWith(int status) {
        failStatus = status;
    }

    /** The actions of the portal requests received, in order. */
    public synchronized List<String> getSwitchActions() {
        return new ArrayList<String>(switchActions);
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws IOException {
        if (failStatus != 0) {
            return text(failStatus, "server error");
        }
        try {
            Matcher matcher = ARTICLES.matcher(request.path);
            if ("GET".equals(request.method) && matcher.matches()) {
                JSONArray list = articles.get(matcher.group(1));
                int limit = Integer.parseInt(param(request.query, "limit", "30"));
                JSONArray answer = new JSONArray();
                for (int i = 0; list != null && i < list.length() && i < limit; i++) {
                    answer.put(list.get(i));
                }
                return json(answer.toString());
            }
            if ("POST".equals(request.method) && "/view/portal/api.php".equals(request.path)) {
                String data = param(request.bodyText(), "data", null);
                String action = data != null ? new JSONObject(data).optString("action") : null;
                switchActions.add(action);
                if ("news_stat".equals(action) && switchData != null) {
                    return json(new JSONObject().put("status", new JSONObject().put("code", 0)).put("data", switchData).toString());
                }
                return json(new JSONObject().put("status", new JSONObject().put("code", 1)).toString());
            }
        } catch (JSONException e) {
            return text(400, e.getMessage());
        }
        byte[] image = images.get(request.path);
        if ("GET".equals(request.method) && image != null) {
            return new LocalServer.Response(200, "image/png", image);
        }
        return text(404, "not found");
    }

    /** A parameter of a query string or form body, decoded. */
    private static String param(String encoded, String name, String defValue) throws UnsupportedEncodingException {
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return defValue;
    }

    private static LocalServer.Response json(String body) {
        return new LocalServer.Response(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static LocalServer.Response text(int status, String body) {
        return new LocalServer.Response(status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }
}
