// Stand-in for the app maker's web server, which can't be had (stubs/, see README). It serves the
// files of the folder www beside it (the promotion feed promo.xml and the more-apps page
// moreapps.html) and records and prints each statistic id POSTed to /stat?id=<package>.
// Start it before the app: java stubs/server/StubServer.java [port] [folder]
// (port 8765 and stubs/server/www by default: the app's url_* strings point there).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    public static final int PORT = 8765;

    /** The statistic ids received, in order. */
    public static final List<String> statistics = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stat", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod()) && query != null && query.startsWith("id=")) {
                String id = URLDecoder.decode(query.substring(3), "UTF-8");
                statistics.add(id);
                System.out.println("statistic: " + id);
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 400, "text/plain", "POST /stat?id=<package>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                String name = file.getFileName().toString();
                String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
                reply(exchange, 200, type, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/server/www"));
        System.out.println("stub server on http://localhost:" + port + "/");
    }
}
