// Stand-in host for the app's outside servers (speed test, news, update, feedback, stats): a small HTTP server on 127.0.0.1.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves the handlers it is given on 127.0.0.1 at a free port and records every request. It also
 * answers requests sent to it as an HTTP proxy (absolute URIs), so code that names another host
 * reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
public class LocalServer {

    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /** Starts serving handler for every path. */
    public LocalServer(final Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request(exchange.getRequestMethod(),
                        exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                                : exchange.getRequestHeaders().getFirst("Host"),
                        exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                        readAll(exchange.getRequestBody()));
                requests.add(request);
                Response response = handler.handle(request);
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response.body);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port plus the path. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
