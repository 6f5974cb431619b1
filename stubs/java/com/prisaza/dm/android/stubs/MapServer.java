/*
 * Stand-in for the map server (not the real one): a small HTTP server on loopback, on the JDK's
 * com.sun.net.httpserver, that serves the files of a folder in the layout MapDownloader asks for:
 * {customer}/{live|testing}/maps.json, {customer}/customer_projects.json and each map package zip at
 * its map's remote path ({customer}/{live|testing}/{map_file}). A missing file answers 404.
 * It listens on a free port of 127.0.0.1; the setting MapDownloader.MAP_SERVER_URL_PROPERTY
 * (system property hdm.mapserver.url) set to url() points the map SDK at it.
 */
package com.prisaza.dm.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MapServer implements Closeable {
    private final HttpServer server;
    private final File root;

    /** Starts serving the folder root on a free port of 127.0.0.1. */
    public MapServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's base URL, http://127.0.0.1:{port}/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = root;
        // MapDownloader joins its parts with "/" after a base URL that ends in "/": the path starts with
        // "//", which URI.getPath reads as an authority, so the raw request string is split and empty parts skipped.
        for (String part : exchange.getRequestURI().toString().split("\\?")[0].split("/")) {
            if (part.equals("..")) {
                file = null;
                break;
            }
            if (!part.isEmpty()) {
                file = new File(file, part);
            }
        }
        if (file == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
