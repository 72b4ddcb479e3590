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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import localserver.JsonServer;

public class UpdateServer extends JsonServer {
    public static final String PATH = "/app/update.monitor/android";

    private final Path dataFile;

    public UpdateServer() {
        this(Paths.get(System.getProperty("update.server.data", "stubs/update-releases.json")));
    }

    public UpdateServer(Path dataFile) {
        super(PATH);
        this.dataFile = dataFile;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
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
        reply(exchange, status, answer);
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
