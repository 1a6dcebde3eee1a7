package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web editor's server, on a loopback port, holding its sessions in memory:
 * POST /api/save (body: snapshot) answers {"key": ...} and starts the session at version 1;
 * GET /api/load/KEY answers the snapshot; GET /api/poll/KEY?version=N answers the snapshot when
 * the session's version is above N; POST /api/delete/KEY removes the session; POST /api/edit/KEY
 * (body: a whole new snapshot) is the edit that the editor's page makes, raising the version by
 * one. An unknown key answers 404.
 */
public class EditorServer {
    private record Session(String snapshot, int version) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Editor stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        EditorServer editor = new EditorServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", editor::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length > 2 ? path[2] : "";
        String key = path.length > 3 ? path[3] : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (action.equals("save")) {
            key = UUID.randomUUID().toString().substring(0, 8);
            sessions.put(key, new Session(body, 1));
            respond(exchange, 200, "{\"key\": \"" + key + "\"}");
            return;
        }
        Session session = sessions.get(key);
        if (session == null) {
            respond(exchange, 404, "{\"error\": \"unknown key\"}");
        } else if (action.equals("load")) {
            respond(exchange, 200, session.snapshot());
        } else if (action.equals("poll")) {
            String query = exchange.getRequestURI().getQuery();
            int known = query != null && query.startsWith("version=") ? Integer.parseInt(query.substring(8)) : 0;
            respond(exchange, 200, session.version() > known
                    ? "{\"changed\": true, \"version\": " + session.version() + ", \"data\": " + session.snapshot() + "}"
                    : "{\"changed\": false}");
        } else if (action.equals("delete")) {
            sessions.remove(key);
            respond(exchange, 200, "{}");
        } else if (action.equals("edit")) {
            Session edited = sessions.computeIfPresent(key, (k, old) -> new Session(body, old.version() + 1));
            respond(exchange, edited == null ? 404 : 200, "{\"version\": " + (edited == null ? 0 : edited.version()) + "}");
        } else {
            respond(exchange, 404, "{\"error\": \"unknown action\"}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
