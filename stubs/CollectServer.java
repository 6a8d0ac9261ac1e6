/*
 * Stand-in for the SDK's collection server, which can't be had here. It is not the real server:
 * it answers the two calls the SDK makes, on 127.0.0.1 only.
 *   POST /info  replies {"serverTime": <this machine's clock in ms>}
 *   POST /log   gunzips the body, prints the JSON text as one line on standard output and replies
 *               {"received": <bytes of JSON text it got>}
 * Start: java stubs/CollectServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class CollectServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/info", exchange -> reply(exchange, "{\"serverTime\":" + System.currentTimeMillis() + "}"));
        server.createContext("/log", exchange -> {
            byte[] json = gunzip(exchange.getRequestBody());
            System.out.println(new String(json, StandardCharsets.UTF_8));
            reply(exchange, "{\"received\":" + json.length + "}");
        });
        server.start();
        System.err.println("CollectServer listening on 127.0.0.1:" + port);
    }

    private static byte[] gunzip(InputStream body) throws IOException {
        try (InputStream in = new GZIPInputStream(body)) {
            return in.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
