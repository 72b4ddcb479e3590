/*
 * Stands for the device-registration server that OkHttpUtils calls (GET .../jh/get/device/info),
 * which can't be had here: a small working replacement on 127.0.0.1. It checks the sign (md5 of the
 * device name and the app's salt), gives each device name a device id and data key (the same ones
 * again when it registers again) and answers {"deviceName","deviceId","dataKey","remark"}, or
 * {"error": ...}.
 */
package com.dorsara.player.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import localserver.JsonServer;

public class RegistrationServer extends JsonServer {
    /** The salt the app appends to the device name before hashing (OkHttpUtils). */
    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    public static final String PATH = "/jh/get/device/info";

    private final Map<String, JsonObject> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RegistrationServer() {
        super(PATH);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Query.parse(exchange.getRequestURI().getRawQuery());
        String name = query.get("deviceName");
        String sign = query.get("sign");
        JsonObject answer;
        int status = 200;
        if (name == null || name.isEmpty() || "null".equals(name)) {
            answer = error("missing device name");
            status = 400;
        } else if (sign == null || !sign.equalsIgnoreCase(md5(name + SIGN_SALT))) {
            answer = error("invalid sign");
            status = 403;
        } else {
            synchronized (devices) {
                answer = devices.computeIfAbsent(name, this::newDevice);
                if (query.get("remark") != null) {
                    answer.addProperty("remark", query.get("remark"));
                }
                answer = answer.deepCopy();
            }
        }
        reply(exchange, status, answer);
    }

    private JsonObject newDevice(String name) {
        JsonObject device = new JsonObject();
        device.addProperty("deviceName", name);
        device.addProperty("deviceId", String.valueOf(100000 + devices.size() + 1));
        byte[] key = new byte[16];
        random.nextBytes(key);
        device.addProperty("dataKey", hex(key));
        return device;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Query-string parsing shared by the replacement servers. */
    static final class Query {
        static Map<String, String> parse(String rawQuery) {
            Map<String, String> values = new HashMap<>();
            if (rawQuery == null) {
                return values;
            }
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }
    }
}
