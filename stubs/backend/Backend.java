// Stand-in for the DriveLogic backend, which can't be had here: serves just the calls the app makes.
// Run from the project's root: java stubs/backend/Backend.java [port]   (default 8080, on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Backend {

    static final Path DIR = Paths.get("stubs", "backend");
    static final Path FILES = DIR.resolve("files").toAbsolutePath().normalize();
    static final List<String> posts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("Backend on http://127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path);
        if (method.equals("POST") && (path.equals("/api/Login/Ping") || path.equals("/api/Localization"))) {
            posts.add(path + " " + body);
            System.out.println("  recorded #" + posts.size() + ": " + body);
            reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/api/Parameter")) {
            StringBuilder json = new StringBuilder("[");
            for (String line : Files.readAllLines(DIR.resolve("parameters.txt"))) {
                String[] pair = line.split("=", 2);
                if (pair.length < 2) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"id\":").append(pair[0].trim()).append(",\"value\":\"").append(pair[1].trim()).append("\"}");
            }
            reply(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = FILES.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
            if (method.equals("GET") && file.startsWith(FILES) && Files.isRegularFile(file)) {
                reply(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : path.equals("/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
