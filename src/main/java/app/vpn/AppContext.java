package app.vpn;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The application the router SDK was registered from, and the small network helpers it shares.
 */
public final class AppContext {
    /**
     * Set from outside. getContext returns null until it is.
     */
    public static Application application;

    public static Context getContext() {
        return application;
    }

    /**
     * The cast assumes an http or https URL; any other scheme throws ClassCastException.
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /** Reads the answer body as UTF-8, at most maxChars characters. */
    public static CharSequence readResponse(HttpURLConnection connection, int maxChars) throws IOException {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes both the reader and the stream, even when a read fails.
        try (InputStream in = connection.getInputStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            int n;
            // Each read asks for at most the room left, so the result never exceeds maxChars. For
            // example, with maxChars 5000 the loop reads 4096 and then at most 904. If maxChars is
            // zero or less, the result is empty.
            while (sb.length() < maxChars && (n = reader.read(buf, 0, Math.min(buf.length, maxChars - sb.length()))) != -1) {
                sb.append(buf, 0, n);
            }
        }
        return sb;
    }

    /** True for a dotted IPv4 address such as 10.0.0.1. */
    public static boolean isIpAddress(String address) {
        return address != null
                && address.matches("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    }

    /** Dotted form of an IPv4 address held in an int, highest byte first. */
    public static String intToIp(int address) {
        // For example, 0x0A000001 gives 10.0.0.1. Masking with 0xFF keeps each part within 0 to
        // 255, even for negative ints.
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "." + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }
}
