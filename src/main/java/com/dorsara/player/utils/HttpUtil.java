package com.dorsara.player.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HttpUtil {
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the body to url and returns the answer's body; an HTTP error status throws.
     */
    public String post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " " + response.message());
            return response.body().string();
        }
    }
}
