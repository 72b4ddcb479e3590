/*
 * Java side of a native streaming library that registers connections by id, connects them over SRT
 * or RIST, sends video frames, AAC frames and PAT/PMT tables, and reads statistics. The static
 * initializer loads the shared libraries before any native method can run. The deprecated
 * overloads forward to the newer native signatures with a fixed extra argument of 0. Listeners are
 * stored by port number, and the two process methods route each video or audio message to the
 * listener for its port.
 */
package com.dorsara.libsrtsender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SrtSender {
    public static final int SRT_ERROR = -1;

    public static final int STREAMER = 0x01;
    public static final int PLAYER = 0x02;

    static {
        // Runs once, when the class is first initialized, so every native method below has its
        // libraries loaded before first use; the three support libraries are loaded before
        // srtsender.
        System.loadLibrary("c++_shared");
        System.loadLibrary("srt");
        System.loadLibrary("rist");
        System.loadLibrary("srtsender");
    }

    /**
     * Declared synchronized on the instance, like unregister, srtStartup, srtCleanup and
     * ristRegister, so those five calls never overlap on one SrtSender object.
     */
    public native synchronized void register(int id, int mode, boolean listen, String host, int port,
                                             int latency, int bitrate, String passphrase, int pbkeylen);

    @Deprecated
    public void register(int id, int mode, boolean listen, String host, int port,
                         int latency, int bitrate, String passphrase) {
        // Old signature without a key length; it forwards with pbkeylen set to 0.
        register(id, mode, listen, host, port, latency, bitrate, passphrase, 0);
    }

    public native synchronized void unregister(int id);

    public native int receive(int id, int max_msecs, int[] network_counters);

    public native int getSrtStats(int id, CBytePerfMon stats);

    public native int getRistStatsSenderPeer(int id, RistStatsSenderPeer stats);

    public native void getActualIds(int streamer_id, int[] video_id, int[] audio_id);

    public static final int VIDEO = 0x00;
    public static final int AUDIO = 0x01;

    @Deprecated
    public native int pktSndDrop(int id);

    public native synchronized int srtStartup();

    public synchronized native int srtCleanup();

    @Deprecated
    public int srtConnect(int id, String ip, int port, int[] network_counters) {
        // Old signature without a connection type; it forwards with conn_type 0.
        return srtConnect(id, 0, ip, port, network_counters);
    }

    public native int srtConnect(int id, int conn_type, String ip, int port, int[] network_counters);

    public native int srtClose(int id);

    public synchronized native void ristRegister(int id, int is_sender);

    public native int ristConnect(int id, String ip, int port);

    public static final int AVC_CODEC_TYPE = 27;
    public static final int HEVC_CODEC_TYPE = 36;

    public static final int AVC = 0;
    public static final int SPS = 2;
    public static final int PPS = 3;

    public native byte[] getConfigRecord(int codec_type, int nalu_type);

    public native int sendVideoFrame(int id, int codec, byte[] config_record, long timestamp,
                                     int composition_offset, byte[] nalu, boolean key_frame, int[] network_counters);

    public static final int AAC_ADTS_CODEC_TYPE = 15;
    public static final int MPEG13_AUDIO_CODEC_TYPE = 3;
    public static final int MPEG23_AUDIO_CODEC_TYPE = 4;

    public static final int AAC = 4;
    public native int sendAacFrame(int id, int profile, int channels, int sampling_rate, long timestamp,
                                   int size, byte[] frame, boolean key_frame, int[] network_counters);

    public native int sendPatPmt(int id, int pmt_pid, int stream_count, int[] network_counters);

    @Deprecated
    public native long pktSent(int id);

    @Deprecated
    public native void srtBstats(int id);

    public interface SrtListener {
        void processVideoMessage(byte[] nalu, long timestamp,
                                 long composition_offset, boolean key_frame);
        void processAudioMessage(byte[] asc_codec_config, long timestamp);
    }

    /**
     * A ConcurrentHashMap, so listeners can be added and removed while messages are dispatched,
     * with no extra locking. Each port holds one listener, so put replaces any earlier one. A null
     * listener would throw NullPointerException, because this map rejects null values.
     */
    private final Map<Integer, SrtListener> mListeners = new ConcurrentHashMap<>();
    public void addListener(int port_number, SrtListener listener) {
        mListeners.put(port_number, listener);
    }

    public void removeListener(int port_number) {
        mListeners.remove(port_number);
    }

    /**
     * Finds the listener for the port; if none is registered, the message is dropped without an
     * error.
     */
    public void processVideoMessage(int port_number, byte[] nalu, long timestamp,
                                    long composition_offset, boolean key_frame) {
        SrtListener listener = mListeners.get(port_number);
        if (listener != null) {
            listener.processVideoMessage(nalu, timestamp, composition_offset, key_frame);
        }
    }

    /**
     * The raw bytes are handed to the listener as its asc_codec_config argument.
     */
    public void processAudioMessage(int port_number, byte[] raw, long timestamp) {
        SrtListener listener = mListeners.get(port_number);
        if (listener != null) {
            listener.processAudioMessage(raw, timestamp);
        }
    }

    public static final int VPS = 0x01;

    // Utils
    public static final int TIMESCALE = 90000;

    // Errors
    public static final int UNKNOWN_FAIL = 0x00;
    public static final int AUTH_FAIL = 0x01;
    public static final int HANDSHAKE_FAIL = 0x02;
    public static final int CONNECTION_FAIL = 0x03;
}
