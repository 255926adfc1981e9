// Stand-in for the speed-test download servers: a small HTTP server on 127.0.0.1 that sends the number of bytes the file name asks for.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a GET for a file named by its size, such as /100MB-newark.bin, /512KB.bin or /4096.bin,
 * with that many bytes. They go out in 8 KB pieces no faster than the link rate given, and the
 * running total of bytes sent is handed to the listener after each piece.
 */
public class SpeedTestServer {

    public interface Listener {
        void onSent(long totalBytes);
    }

    private static final Pattern SIZE = Pattern.compile("/(\\d+)(MB|KB)?[^/]*$");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong sent = new AtomicLong();
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    public SpeedTestServer(final long bytesPerSecond, final Listener listener) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                paths.add(path);
                Matcher m = SIZE.matcher(path);
                if (!m.find()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                long unit = "MB".equals(m.group(2)) ? 1024 * 1024 : "KB".equals(m.group(2)) ? 1024 : 1;
                long size = Long.parseLong(m.group(1)) * unit;
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, size);
                OutputStream out = exchange.getResponseBody();
                byte[] piece = new byte[8192];
                long start = System.nanoTime();
                long done = 0;
                try {
                    while (done < size) {
                        int n = (int) Math.min(piece.length, size - done);
                        out.write(piece, 0, n);
                        out.flush();
                        done += n;
                        listener.onSent(sent.addAndGet(n));
                        // Wait until the link would have carried everything sent so far.
                        long wait = start + done * 1000000000L / bytesPerSecond - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                        }
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    // The client stopped reading.
                }
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** http://127.0.0.1:port plus the path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The paths asked for, in order. */
    public List<String> getPaths() {
        synchronized (paths) {
            return new ArrayList<String>(paths);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
