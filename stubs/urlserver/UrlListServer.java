/*
 * Replacement for the organization's URL-list server, which can't be had here. It answers the
 * player's POST of code, type[] and mode[] with the entries its data file (streams.json, a JSON
 * object keyed by organization code, each a list of {type, mode, number, url}) holds for that
 * code, filtered by the asked types and modes; an unknown code gets a failure with a message.
 * The data file is read on every request.
 */
package urlserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.JsonServer;

public class UrlListServer extends JsonServer {
    public static final String PATH = "/api/url/urls";
    public static final Path DEFAULT_DATA = Paths.get("stubs", "urlserver", "streams.json");

    private final Path dataFile;

    public UrlListServer(Path dataFile) {
        super(PATH);
        this.dataFile = dataFile;
    }

    public UrlListServer() {
        this(DEFAULT_DATA);
    }

    /** The address to give the player (UrlViewModel's player.urllist.url). */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer.addProperty("success", false);
            answer.addProperty("message", "POST only");
        } else {
            Map<String, List<String>> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String code = first(form.get("code"));
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            if (code == null || !data.has(code)) {
                answer.addProperty("success", false);
                answer.addProperty("message", "Unknown organization code: " + code);
            } else {
                List<String> types = form.getOrDefault("type[]", new ArrayList<>());
                List<String> modes = form.getOrDefault("mode[]", new ArrayList<>());
                JsonArray entries = new JsonArray();
                for (JsonElement e : data.getAsJsonArray(code)) {
                    JsonObject entry = e.getAsJsonObject();
                    if (types.contains(entry.get("type").getAsString()) && modes.contains(entry.get("mode").getAsString()))
                        entries.add(entry);
                }
                answer.addProperty("success", true);
                answer.addProperty("message", "");
                answer.add("data", entries);
            }
        }
        reply(exchange, 200, answer);
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }
}
