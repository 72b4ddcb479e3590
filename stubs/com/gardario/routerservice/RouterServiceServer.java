/*
 * Stands for the maker's router service (openapi/anywhere/queryStatusOfCurrentDevice), which
 * TVURouterManager polls to learn which router this device goes through. A small working
 * replacement run on 127.0.0.1: it checks the AccessKey header (appkey, and signature = md5 of the
 * app secret and timestamp) against the key and secret it is started with, and answers the router
 * its owner has set (ip and port) or the error code its owner has set.
 */
package com.gardario.routerservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import localserver.JsonServer;

public class RouterServiceServer extends JsonServer {
    public static final String SIGNATURE_ERROR = "80306001";
    public static final String PARAMETER_ERROR = "80306002";

    private final String appKey;
    private final String appSecret;
    private final Gson gson = new Gson();

    private volatile String routerIp;
    private volatile int routerPort;
    private volatile String errorCode;
    private volatile String errorInfo;
    /** The body of the last accepted request. */
    public volatile JsonObject lastRequest;

    public RouterServiceServer(String appKey, String appSecret) {
        super("/openapi/anywhere/queryStatusOfCurrentDevice");
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** Starts on an ephemeral port of 127.0.0.1; returns the base URL to give the SDK. */
    public String start() throws IOException {
        return "http://127.0.0.1:" + start(0) + "/";
    }

    /** Devices are sent to this router from now on. */
    public void setRouter(String ip, int port) {
        errorCode = null;
        routerIp = ip;
        routerPort = port;
    }

    /** Devices get this error from now on. */
    public void setError(String code, String info) {
        errorInfo = info;
        errorCode = code;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject answer = new JsonObject();
        JsonObject accessKey = parse(exchange.getRequestHeaders().getFirst("AccessKey"));
        JsonObject request = parse(body);
        if (!"POST".equals(exchange.getRequestMethod()) || accessKey == null
                || !appKey.equals(string(accessKey, "appkey"))
                || !md5(appSecret + string(accessKey, "timestamp")).equals(string(accessKey, "signature"))) {
            answer.addProperty("errorCode", SIGNATURE_ERROR);
            answer.addProperty("errorInfo", "signature check failed");
        } else if (request == null || string(request, "peerid") == null || string(request, "peerid").isEmpty()) {
            answer.addProperty("errorCode", PARAMETER_ERROR);
            answer.addProperty("errorInfo", "peerid is required");
        } else if (errorCode != null) {
            lastRequest = request;
            answer.addProperty("errorCode", errorCode);
            answer.addProperty("errorInfo", errorInfo);
        } else {
            lastRequest = request;
            JsonObject data = new JsonObject();
            data.addProperty("ip", routerIp);
            data.addProperty("port", routerPort);
            answer.addProperty("errorCode", "0x0");
            answer.addProperty("errorInfo", "");
            answer.add("data", data);
        }
        reply(exchange, 200, answer);
    }

    private JsonObject parse(String json) {
        try {
            return json == null ? null : gson.fromJson(json, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
