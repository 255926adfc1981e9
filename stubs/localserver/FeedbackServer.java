// Stand-in for the feedback server (parameter API action "feedback"): keeps every feedback it receives.
package localserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes POST /api.php with the form fields data (a JSON object whose action is "feedback") and sig,
 * keeps the data and answers {"code":0}; anything else gets code 1.
 */
public class FeedbackServer implements LocalServer.Handler {
    private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();

    /** The data objects of the feedback received, in order. */
    public synchronized List<JSONObject> getFeedbacks() {
        return new ArrayList<JSONObject>(feedbacks);
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws IOException {
        int code = 1;
        String data = "POST".equals(request.method) && "/api.php".equals(request.path) ? field(request.bodyText(), "data") : null;
        if (data != null && field(request.bodyText(), "sig") != null) {
            try {
                JSONObject feedback = new JSONObject(data);
                if ("feedback".equals(feedback.optString("action"))) {
                    feedbacks.add(feedback);
                    code = 0;
                }
            } catch (JSONException e) {
                code = 2;
            }
        }
        return new LocalServer.Response(200, "application/json", ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static String field(String form, String name) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
