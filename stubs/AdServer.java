/*
 * Stand-in for the ad server and its wallet ("eth") routes, which cannot be had here. It is not the
 * real service: it answers each POST on a known route with 200 and a JSON object holding the route
 * and the request's own fields, answers 404 to any other route, and serves the files of DIR on GET
 * so that downloads have something to fetch. JDK only.
 *
 * Start: java stubs/AdServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class AdServer {
    private static final Set<String> ROUTES = Set.of(
            "/ad-config", "/ad-ready", "/ad-req", "/ad-impression", "/ad-click", "/ad-watch",
            "/ad-eth-addresscount", "/ad-eth-getmyinfo", "/ad-eth-putaddress", "/ad-eth-withdraw");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, dir));
        server.start();
        System.out.println("AdServer on http://127.0.0.1:" + port + ", files from " + dir);
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String method = exchange.getRequestMethod();
        String route = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + route + " " + body);

        if ("POST".equals(method) && ROUTES.contains(route)) {
            String fields = body.isBlank() ? "{}" : body;
            String answer = "{\"route\":\"" + route + "\",\"request\":" + fields + "}";
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = dir.resolve(route.substring(1)).normalize();
        if ("GET".equals(method) && file.startsWith(dir) && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
            return;
        }
        send(exchange, 404, ("no route " + route).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
