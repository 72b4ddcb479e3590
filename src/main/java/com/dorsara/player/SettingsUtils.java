/*
 * Validates and normalizes stream URLs, creates image files for snapshots, finds the screen size,
 * and imports M3U playlists into saved Stream records. parseUrl is the central check:
 * importPlaylist runs it on each playlist entry and keeps only entries it accepts, while
 * toRegisteredScheme applies the same supported-scheme list to rewrite WebSocket URLs. Image
 * output goes to DCIM/SLDP either through a plain File or through MediaStore, depending on the API
 * level. The only shared state is a set of immutable lists and maps built once at class load.
 */
package com.dorsara.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SettingsUtils {
    private static final String TAG = "SettingsUtils";
    /**
     * Lowercase schemes that parseUrl and toRegisteredScheme accept; the list is wrapped
     * unmodifiable, so it cannot grow at runtime.
     */
    private static final List<String> SUPPORTED_SCHEMES = createSchemesList();

    public static final List<String> HTTP_SCHEMES = createHttpSchemesList();
    /**
     * ws and wss count as SLDP here, and toRegisteredScheme rewrites them to sldp and sldps.
     */
    public static final List<String> SLDP_SCHEMES = Arrays.asList("sldp", "sldps", "ws", "wss");

    /**
     * Stream type codes; TYPE_AUTO is 0, the same value the full Stream constructor gives its type
     * field.
     */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_HLS = 1;
    public static final int TYPE_DASH = 2;
    public static final int TYPE_PROGRESSIVE_MEDIA = 3;

    private static List<String> createSchemesList() {
        final List<String> list = new ArrayList<String>();
        list.add("rtmp");
        list.add("rtmps");
        list.add("sldp");
        list.add("sldps");
        list.add("ws");
        list.add("wss");
        list.add("http");
        list.add("https");
        list.add("srt");
        return Collections.unmodifiableList(list);
    }

    private static List<String> createHttpSchemesList() {
        final List<String> list = new ArrayList<String>();
        list.add("http");
        list.add("https");
        return Collections.unmodifiableList(list);
    }

    /**
     * Outcome of parseUrl: a non-null error means failure, and uri then stays null. On success,
     * scheme is lowercased and uri is the address to connect to. username and password are set
     * only when the user info has exactly one colon.
     */
    public static class UriResult {
        public String uri;
        public String scheme;
        public String host;
        public String username;
        public String password;
        public String error;

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        /**
         * The static checks accept null and ignore case, so they also work on raw schemes before
         * parseUrl lowercases them.
         */
        public static boolean isRtmp(String scheme) {
            return scheme != null && ("rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme));
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public static boolean isSrt(String scheme) {
            return scheme != null && "srt".equalsIgnoreCase(scheme);
        }

        public boolean isSldp() {
            return isSldp(scheme);
        }

        public static boolean isSldp(String scheme) {
            return scheme != null && SLDP_SCHEMES.contains(scheme.toLowerCase());
        }

        public boolean isHttp() {
            return isHttp(scheme);
        }

        public static boolean isHttp(String scheme) {
            return scheme != null && HTTP_SCHEMES.contains(scheme.toLowerCase());
        }
    }

    /**
     * Checks run in this order: syntax, host, scheme, supported scheme, RTMP path depth, SRT port.
     * The first check that fails sets error and returns, so fields filled before that point (such
     * as host) may already be set.
     */
    public static UriResult parseUrl(Context context, String path) {
        final UriResult ret = new UriResult();
        final URI url;
        try {
            url = new URI(path);
        } catch (URISyntaxException e) {
            ret.error = e.getMessage();
            return ret;
        }
        final String host = url.getHost();
        if (host == null) {
            ret.error = context.getString(R.string.no_host);
            return ret;
        }
        ret.host = host;
        final String scheme = url.getScheme();
        if (scheme == null) {
            ret.error = context.getString(R.string.no_scheme);
            return ret;
        }
        if (!SUPPORTED_SCHEMES.contains(scheme.toLowerCase())) {
            ret.error = String.format(context.getString(R.string.unsupported_scheme), scheme);
            return ret;
        }
        ret.scheme = scheme.toLowerCase();
        if (ret.isRtmp()) {
            final String[] parts = path.split("/");
            if (parts.length < 5) {
                ret.error = context.getString(R.string.no_app_stream);
                return ret;
            }
        }
        String uri = path;
        // getPort returns -1 when the URL names no port, so the check below catches both a missing
        // port and zero.
        int port = url.getPort();
        if (ret.isSrt() && port <= 0) {
            ret.error = context.getString(R.string.no_port);
            return ret;
        }
        if (ret.isSrt()) {
            uri = scheme + "://" + host + ":" + port;
        } else {
            final String userInfo = url.getUserInfo();
            if (userInfo != null) {
                // "user:pa:ss" splits into 3 parts, so no credentials are stored, but the user
                // info is still cut from uri below.
                final String[] parts = userInfo.split(":");
                if (parts.length == 2) {
                    ret.username = parts[0];
                    ret.password = parts[1];
                }
                int delimiter = path.indexOf("@");
                if (delimiter != -1) {
                    uri = scheme + "://" + path.substring(delimiter + 1);
                }
            }
        }
        ret.uri = uri;
        return ret;
    }

    public static String toRegisteredScheme(String url) {
        final Uri uri = Uri.parse(url);
        if (uri.getHost() == null || uri.getScheme() == null) {
            return null;
        }
        final String scheme = uri.getScheme().toLowerCase();
        if (!SUPPORTED_SCHEMES.contains(scheme)) {
            return null;
        }
        if (scheme.equals("ws")) {
            int delimiter = url.indexOf("://");
            if (delimiter != -1) {
                url = "sldp" + url.substring(delimiter);
            }
        }
        if (scheme.equals("wss")) {
            int delimiter = url.indexOf("://");
            if (delimiter != -1) {
                url = "sldps" + url.substring(delimiter);
            }
        }
        return url;
    }

    /**
     * Folder under DCIM that both image-file paths write into.
     */
    public static final String folder = "SLDP";
    /**
     * File extension for each compress format, appended by createImageFilename.
     */
    private static final Map<Bitmap.CompressFormat, String> EXT_MAP = createExtMap();

    private static Map<Bitmap.CompressFormat, String> createExtMap() {
        final Map<Bitmap.CompressFormat, String> map = new HashMap<>();
        map.put(Bitmap.CompressFormat.JPEG, ".jpg");
        map.put(Bitmap.CompressFormat.PNG, ".png");
        map.put(Bitmap.CompressFormat.WEBP, ".webp");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Below Android Q, this writes straight to DCIM/SLDP through a File. From Q on, it inserts a
     * MediaStore row with relative path DCIM/SLDP and opens it through the resolver. It returns
     * null when storage is not mounted, when the insert returns null, or when opening throws
     * FileNotFoundException, so callers must check the result and close the stream. logTo receives
     * the file path or the content URI.
     */
    public static OutputStream newImageFile(Context context, Bitmap.CompressFormat format, StringBuilder logTo) {
        OutputStream outputStream = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                final File directory = getDirectory();
                if (directory != null) {
                    final File file = new File(directory, createImageFilename(format));
                    if (logTo != null) {
                        logTo.append(file.getAbsolutePath());
                    }
                    outputStream = new FileOutputStream(file);
                }
            } else {
                final ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, createImageFilename(format));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM.concat("/").concat(folder));
                // IS_PENDING 1 marks the MediaStore entry as pending, which keeps it hidden from
                // other apps while it stays pending.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                final Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (imageUri != null) {
                    if (logTo != null) {
                        logTo.append(imageUri.toString());
                    }
                    outputStream = resolver.openOutputStream(imageUri);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open file ");
        }
        return outputStream;

    }

    /**
     * Returns null when external storage is not mounted; otherwise creates DCIM/SLDP if it is
     * absent.
     */
    public static File getDirectory() {
        final File file;
        if (isExternalStorageWritable()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            file = null;
        }
        return file;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static String createImageFilename(Bitmap.CompressFormat format) {
        // Locale.US keeps the digits ASCII whatever the device locale. The stamp has one-second
        // resolution, so two calls with the same format in the same second give the same name.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "IMG_".concat(timeStamp).concat(EXT_MAP.get(format));
    }

    /**
     * android.os.SystemProperties is a hidden class reached by reflection; a null result means it
     * could not be loaded.
     */
    private static Class<?> getSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Any reflection failure, including the NullPointerException from a null class, is logged and
     * turned into null.
     */
    private static String getSystemProperty(String name) {
        try {
            return (String) getSystemPropertiesClass().getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read system property " + name, e);
            return null;
        }
    }

    public static Point getDisplaySize(Context context) {
        // The property name depends on the SDK, and the expected value is WIDTHxHEIGHT:
        // "3840x2160" yields x=3840 and y=2160.
        String displaySizeProp = Util.SDK_INT < 28 ? "sys.display-size" : "vendor.display-size";
        final Point displaySize = new Point();
        String value = getSystemProperty(displaySizeProp);
        if (value != null && !value.isEmpty()) {
            try {
                String[] tokens = value.trim().split("x");
                if (tokens.length == 2) {
                    displaySize.x = Integer.parseInt(tokens[0]);
                    displaySize.y = Integer.parseInt(tokens[1]);
                    // Only sizes with both dimensions positive are returned. Anything else falls
                    // through to the Display query, which overwrites any half-parsed values.
                    if (displaySize.x > 0 && displaySize.y > 0) {
                        return displaySize;
                    }
                }
            } catch (NumberFormatException e) {
            }
            Log.e(TAG, "Failed to parse display size: " + displaySize);
        }

        // API 23 and later report the physical mode size, 17 to 22 the real size without
        // subtracting system decorations, and older versions the app-usable size.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Util.SDK_INT >= 23) {
            Display.Mode mode = display.getMode();
            displaySize.x = mode.getPhysicalWidth();
            displaySize.y = mode.getPhysicalHeight();
        } else if (Util.SDK_INT >= 17) {
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }

        return displaySize;
    }

    /**
     * Reads an M3U file from a content URI. Leading blank lines are skipped, and the first
     * non-blank line must start with #EXTM3U. Each #EXTINF line sets the name for the next URL,
     * and each non-comment line that parseUrl accepts is saved as a Stream. Returns the number
     * saved, or 0 when the file is not M3U or an IO error occurs; streams saved before such an
     * error stay saved.
     */
    static int importPlaylist(Uri m3uUri, Context context) {
        // The descriptor closes on every way out, also when a read or a save throws.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(m3uUri, "r")) {
            if (parcelFileDescriptor == null) //something went wrong
                return 0;

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream inputStream = new FileInputStream(fileDescriptor);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            do {
                line = reader.readLine();
                if (line != null)
                    line = line.trim();
            } while (line != null && line.length() == 0);

            if (line == null || !line.startsWith("#EXTM3U")) { //not a M3U
                inputStream.close();
                return 0;
            }

            int counter = 0;
            String streamName = "";
            while (true) {
                String rawLine = reader.readLine();
                if (rawLine == null)
                    break;
                String trimmedLine = rawLine.trim();
                if (trimmedLine.startsWith("#EXTINF")) {
                    // The text after the last comma is the name: "#EXTINF:-1,My Channel" has its
                    // comma at index 10, giving "My Channel", and "#EXTINF:-1,A, B" gives "B".
                    final int idx = trimmedLine.lastIndexOf(',');
                    if (idx > 0)
                        streamName = trimmedLine.substring(idx + 1).trim();
                } else if (!trimmedLine.isEmpty() && !trimmedLine.startsWith("#")) {
                    UriResult urlResult = SettingsUtils.parseUrl(context, trimmedLine);
                    // parseUrl signals failure with a null uri and a non-null error.
                    if (urlResult.uri == null) {
                        // skip invalid entries, the name belongs to this entry only
                        streamName = "";
                        continue;
                    }
                    Stream stream = new Stream();
                    // With no #EXTINF name, the URL doubles as the name. The stored uri is the
                    // trimmed line as written, credentials included, not parseUrl's stripped uri.
                    stream.name = streamName.isEmpty() ? trimmedLine : streamName;
                    stream.uri = trimmedLine;
                    stream.save();
                    ++counter;
                    // Cleared so that a name applies only to the URL that follows it.
                    streamName = "";
                }
            }

            inputStream.close();

            return counter;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open file");
        } catch (IOException e) {
            Log.e(TAG, "Failed to read line");
        }

        return 0;
    }
}
