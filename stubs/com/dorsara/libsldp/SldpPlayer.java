/*
 * Stand-in for the maker's native player engine (libsldp), which can't be had here: a plain
 * replacement with only the members the player calls. It decodes nothing. A stream's host is
 * reached over TCP (host and port of the SRT config, the SLDP uri or the plain uri); a refused or
 * unreachable host reports DISCONNECTED with CONN_FAIL. What a host offers (its renditions, a
 * refusal, steady support, ICY metadata, an undecodable stream) is said by the start or a test
 * through offer(), as a server would; when the host closes the connection, playback fails with
 * NO_DATA. Events go to the listener on the listener's handler.
 */
package com.dorsara.libsldp;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SldpPlayer {

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum ABR_MODE {MANUAL}

    public enum STREAM_TYPE {VIDEO, AUDIO}

    public enum CONNECTION_STATE {CONNECTED, STEADY_SUPPORT_CHECK, DISCONNECTED}

    public enum STATUS {SUCCESS, CONN_FAIL, HANDSHAKE_FAIL, AUTH_FAIL, UNKNOWN_FAIL, STEADY_UNSUPPORTED, NO_DATA, CODEC_ERROR}

    public enum PLAYBACK_STATE {BUFFERING, UPDATING_VIDEO, PLAYING, FAILED}

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            return height == 0 ? 0 : (double) width / height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class StreamInfo {
        public int id;
        public STREAM_TYPE type;
        public Size size;
        public String mimeType;
        public int bandwidth;

        public StreamInfo(int id, STREAM_TYPE type, Size size, String mimeType, int bandwidth) {
            this.id = id;
            this.type = type;
            this.size = size;
            this.mimeType = mimeType;
            this.bandwidth = bandwidth;
        }
    }

    public interface PlayerListener {
        void onConnectionStateChanged(int id, CONNECTION_STATE state, STATUS status, JSONObject data);

        void onPlaybackStateChanged(PLAYBACK_STATE state, STATUS status, String info);

        void onIcyMeta(int id, byte[] data);

        void onRtmpMeta(int id, JSONObject info);

        Handler getHandler();
    }

    public interface StreamCallback {
        Handler getHandler();

        void onVideoFormat(int id, String mime, int profile, byte[] data0, byte[] data1, byte[] data2, byte[] data3);

        void onAudioFormat(int id, String mime, int profile, byte[] data);

        void onAudioFrame(int id, long timestamp, byte[] data);

        void onVideoFrame(int id, long timestamp, int duration, byte[] data, boolean keyframe);
    }

    /** What the host at one address offers, as its server would answer. */
    public static class Offer {
        public final List<StreamInfo> streams = new ArrayList<>();
        /** Set to turn every connection down with this status (HANDSHAKE_FAIL, AUTH_FAIL, ...). */
        public STATUS refusal;
        public JSONObject refusalInfo = new JSONObject();
        public boolean steady = true;
        /** ICY metadata sent once playing, such as "StreamTitle='Song';". */
        public String icyMeta;
        /** Set when the stream can't be decoded: playback fails with CODEC_ERROR and this text. */
        public String codecError;
    }

    private static final Map<String, Offer> OFFERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** Says what the host at host:port offers (as the config names the host). */
    public static void offer(String host, int port, Offer offer) {
        OFFERS.put(host + ":" + port, offer);
    }

    private class Connection {
        final int id;
        final boolean steadyCheck;
        final Socket socket = new Socket();
        volatile boolean released;
        Offer offer = new Offer();
        StreamInfo video;
        StreamInfo audio;

        Connection(int id, boolean steadyCheck) {
            this.id = id;
            this.steadyCheck = steadyCheck;
        }
    }

    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    private volatile Connection mCurrent;
    private PlayerListener mListener;
    private StreamCallback mCallback;
    private Surface mSurface;
    private float mVolume = 1.0F;

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    public void setCallback(StreamCallback callback) {
        mCallback = callback;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public int createStream(PlayerConfig config, SrtConfig srt) {
        return open(srt.host, srt.port, false);
    }

    public int createStream(PlayerConfig config, SldpConfig sldp) {
        URI uri = URI.create(sldp.uri);
        return open(uri.getHost(), port(uri), sldp.steady);
    }

    public int createStream(PlayerConfig config, String uri) {
        URI parsed = URI.create(uri);
        return open(parsed.getHost(), port(parsed), false);
    }

    private static int port(URI uri) {
        if (uri.getPort() > 0)
            return uri.getPort();
        switch (uri.getScheme().toLowerCase()) {
            case "rtmp":
                return 1935;
            case "rtmps":
            case "sldps":
            case "wss":
            case "https":
                return 443;
            default:
                return 80;
        }
    }

    private int open(String host, int port, boolean steadyCheck) {
        Connection c = new Connection(NEXT_ID.incrementAndGet(), steadyCheck);
        mConnections.put(c.id, c);
        mCurrent = c;
        new Thread(() -> run(c, host, port), "sldp-" + c.id).start();
        return c.id;
    }

    private void run(Connection c, String host, int port) {
        Socket socket = c.socket;
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException | IllegalArgumentException e) {
            post(c, () -> mListener.onConnectionStateChanged(c.id, CONNECTION_STATE.DISCONNECTED, STATUS.CONN_FAIL, new JSONObject()));
            return;
        }
        Offer offer = OFFERS.get(host + ":" + port);
        if (offer != null)
            c.offer = offer;
        final Offer o = c.offer;
        if (o.refusal != null) {
            close(c);
            post(c, () -> mListener.onConnectionStateChanged(c.id, CONNECTION_STATE.DISCONNECTED, o.refusal, o.refusalInfo));
            return;
        }
        for (StreamInfo s : o.streams) {
            if (s.type == STREAM_TYPE.VIDEO && c.video == null)
                c.video = s;
            if (s.type == STREAM_TYPE.AUDIO && c.audio == null)
                c.audio = s;
        }
        post(c, () -> mListener.onConnectionStateChanged(c.id, CONNECTION_STATE.CONNECTED, STATUS.SUCCESS, new JSONObject()));
        if (c.steadyCheck) {
            STATUS steady = o.steady ? STATUS.SUCCESS : STATUS.STEADY_UNSUPPORTED;
            post(c, () -> mListener.onConnectionStateChanged(c.id, CONNECTION_STATE.STEADY_SUPPORT_CHECK, steady, new JSONObject()));
        }
        post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.BUFFERING, STATUS.SUCCESS, ""));
        if (o.codecError != null) {
            close(c);
            post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR, o.codecError));
            return;
        }
        if (c.video != null)
            post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.UPDATING_VIDEO, STATUS.SUCCESS, ""));
        post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.PLAYING, STATUS.SUCCESS, ""));
        if (o.icyMeta != null)
            post(c, () -> mListener.onIcyMeta(c.id, o.icyMeta.getBytes(StandardCharsets.UTF_8)));
        // playing until the host closes the connection
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // the media data is not decoded here
            }
        } catch (IOException e) {
            // closed by release or by the host
        }
        close(c);
        post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.FAILED, STATUS.NO_DATA, ""));
    }

    private void post(Connection c, Runnable event) {
        Handler handler = mListener.getHandler();
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (!c.released)
                event.run();
        });
    }

    private static void close(Connection c) {
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void releaseConnection(int id) {
        Connection c = mConnections.remove(id);
        if (c != null) {
            c.released = true;
            close(c);
        }
    }

    public void release() {
        for (Integer id : new ArrayList<>(mConnections.keySet()))
            releaseConnection(id);
        mCurrent = null;
    }

    public List<StreamInfo> getStreams(int id, STREAM_TYPE type) {
        List<StreamInfo> result = new ArrayList<>();
        Connection c = mConnections.get(id);
        if (c != null) {
            for (StreamInfo s : c.offer.streams)
                if (s.type == type)
                    result.add(s);
        }
        return result;
    }

    public void playStream(int id, int streamId) {
        Connection c = mConnections.get(id);
        if (c == null)
            return;
        for (StreamInfo s : c.offer.streams) {
            if (s.id != streamId)
                continue;
            if (s.type == STREAM_TYPE.VIDEO) {
                c.video = s;
                post(c, () -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.UPDATING_VIDEO, STATUS.SUCCESS, ""));
            } else {
                c.audio = s;
            }
        }
    }

    public Size getSize() {
        Connection c = mCurrent;
        return c == null || c.video == null ? null : c.video.size;
    }

    public String getVideoCodecMime() {
        Connection c = mCurrent;
        return c == null || c.video == null ? null : c.video.mimeType;
    }

    public String getAudioCodecMime() {
        Connection c = mCurrent;
        return c == null || c.audio == null ? null : c.audio.mimeType;
    }
}
