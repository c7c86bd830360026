/*
 * Stand-in for the backend that answers the shift-key heartbeat. Run it with
 * `java stubs/PingServer.java PORT KEY[=required]...`: it listens on 127.0.0.1:PORT and answers a
 * POST whose JSON body's "key" is one it was given with 200 {"app_required": true} for a key
 * marked =required and {"app_required": false} for the others; an unknown key gets 403. It prints
 * one line per request.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PingServer {
    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // Each key maps to whether the app is required for it.
        Map<String, Boolean> keys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            boolean required = args[i].endsWith("=required");
            keys.put(required ? args[i].substring(0, args[i].length() - "=required".length()) : args[i], required);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = KEY.matcher(body);
            Boolean required = "POST".equals(exchange.getRequestMethod()) && matcher.find()
                    ? keys.get(matcher.group(1)) : null;
            byte[] reply = required == null ? new byte[0]
                    : ("{\"app_required\": " + required + "}").getBytes(StandardCharsets.UTF_8);
            int status = required == null ? 403 : 200;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + status
                    + (reply.length > 0 ? " " + new String(reply, StandardCharsets.UTF_8) : ""));
            exchange.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("PingServer on 127.0.0.1:" + port + " knows " + keys);
    }
}
