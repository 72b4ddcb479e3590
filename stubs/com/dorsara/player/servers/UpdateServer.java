/*
 * Stands for the app-update server that the update check calls, which can't be had here: a small
 * working replacement on 127.0.0.1. The releases are read from a data file (by default
 * stubs/update-releases.json); for the version code asked it answers, as CustomResult reads it,
 * the newest release with HasUpdate true when that release is newer.
 */
package com.dorsara.player.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class UpdateServer {
    public static final String PATH = "/app/update.monitor/android";

    private final Path dataFile;
    private HttpServer server;

    public UpdateServer() {
        this(Paths.get(System.getProperty("update.server.data", "stubs/update-releases.json")));
    }

    public UpdateServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = RegistrationServer.Query.parse(exchange.getRequestURI().getRawQuery());
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            int asked = Integer.parseInt(query.get("versionCode"));
            JsonObject newest = newestRelease();
            boolean newer = newest.get("VersionCode").getAsInt() > asked;
            answer.addProperty("HasUpdate", newer);
            if (newer) {
                for (Map.Entry<String, JsonElement> field : newest.entrySet()) {
                    answer.add(field.getKey(), field.getValue());
                }
                String download = newest.get("DownloadUrl").getAsString();
                if (download.startsWith("/")) {
                    answer.addProperty("DownloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + download);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", "versionCode is missing or not a number");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject newestRelease() throws IOException {
        JsonArray releases = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject()
                .getAsJsonArray("releases");
        JsonObject newest = null;
        for (JsonElement release : releases) {
            JsonObject r = release.getAsJsonObject();
            if (newest == null || r.get("VersionCode").getAsInt() > newest.get("VersionCode").getAsInt()) {
                newest = r;
            }
        }
        return newest;
    }
}
