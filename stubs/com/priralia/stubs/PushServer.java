// Stand-in of Firebase Cloud Messaging's HTTP send API (POST /fcm/send), for running under
// Robolectric: the real service can't be had here. It accepts PushNotificationSender's POST on
// 127.0.0.1, keeps the JSON body and the Authorization header, and answers like the real one.
// A test points the app at it with the "push_server_url" preference in "com.priralia":
//     prefs.edit().putString("push_server_url", PushServer.start()).apply()
package com.priralia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class PushServer {

    private static final String PATH = "/fcm/send";
    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static final int MAX_KEPT = 100;

    /**
     * The JSON bodies received, oldest first; only the latest MAX_KEPT are kept.
     */
    public static final List<String> receivedBodies = Collections.synchronizedList(new ArrayList<>());
    /**
     * The Authorization header of the latest request, e.g. "key=...".
     */
    public static volatile String lastAuthorization;

    private static final AtomicLong messageIds = new AtomicLong();
    private static HttpServer server;

    private PushServer() {
    }

    /**
     * Starts the server on a free port of 127.0.0.1, if not already running, and returns the URL
     * to put under "push_server_url".
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = LocalServer.start("PushServer", PATH, PushServer::handle);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static synchronized void stop() {
        if (server != null) {
            LocalServer.stop(server);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readNBytes(MAX_BODY_BYTES), StandardCharsets.UTF_8);
        }
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (receivedBodies) {
            if (receivedBodies.size() == MAX_KEPT) {
                receivedBodies.remove(0);
            }
            receivedBodies.add(body);
        }

        long id = messageIds.incrementAndGet();
        byte[] answer = ("{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,"
                + "\"results\":[{\"message_id\":\"0:" + id + "\"}]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
