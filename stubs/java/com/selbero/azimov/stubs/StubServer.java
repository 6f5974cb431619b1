/*
 * STAND-IN: the event app's servers (session and link authorisation, event list, version check,
 * event database, theme files, terms page) on loopback, for the start command and the tests.
 * Not the real servers: it serves the files under its data folder (target/stub-server, which the build
 * makes from stubs/server with each db/<event>.sql built into the SQLite file db/<event>) and answers the
 * session calls itself. Run: new StubServer(new File("target/stub-server")).start(), then point the
 * app's server_url setting at url().
 */
package com.selbero.azimov.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {
    private final File root;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
    private HttpServer server;

    public StubServer(File root) {
        this.root = root;
    }

    /** Starts on a free loopback port. */
    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a sign-in token, as the event's login mail or notification link carries one. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    /** Answers path with body instead of its file (status 200), or with 404 when body is null. */
    public void put(String path, String body) {
        answers.put(path, body);
    }

    /** Answers path with its file again. */
    public void restore(String path) {
        answers.remove(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String event = query.get("event");
        byte[] body = null;
        if (answers.containsKey(path)) {
            String answer = answers.get(path);
            body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/session") || path.equals("/session/resolve")) {
            if (event != null && database(event).exists()) {
                body = session(path.equals("/session"));
            }
        } else if (path.equals("/authorize")) {
            if (tokens.remove(query.get("token"))) {
                body = session(true);
            }
        } else if (path.equals("/events")) {
            StringBuilder names = new StringBuilder();
            File[] files = new File(root, "db").listFiles();
            for (File file : files == null ? new File[0] : files) {
                names.append(names.length() == 0 ? "\"" : ",\"").append(file.getName()).append('"');
            }
            body = ("[" + names + "]").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/events/")) {
            if (database(path.substring(8)).exists()) {
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private File database(String event) {
        return new File(new File(root, "db"), event);
    }

    private byte[] session(boolean autoLogin) {
        return ("{\"autoLogin\":" + autoLogin + ",\"userId\":\"user-" + tokens.size() + "\",\"token\":\""
                + issueToken() + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
