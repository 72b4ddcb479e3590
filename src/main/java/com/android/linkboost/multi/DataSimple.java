/*
 * Gson data model for one multipath traffic snapshot: session-wide byte totals plus a map of
 * per-path samples, each with a source and destination address. The SerializedName annotations fix
 * the JSON keys, so the capitalized names must match the producer exactly. DataProcessor
 * deserializes it with a default Gson, which ignores the Expose annotations, so every field is
 * filled regardless of them. The toString methods exist for logging.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DataSimple {
    @SerializedName("SessionId")
    @Expose
    public long sessionId;

    @SerializedName("Scheduler")
    @Expose
    public int scheduler;

    @SerializedName("TotalRxBytes")
    @Expose
    public long totalRxBytes;

    @SerializedName("TotalTxBytes")
    @Expose
    public long totalTxBytes;

    /**
     * The JSON object keys are strings; Gson converts them to Integer keys and fails the parse if
     * a key is not numeric.
     */
    @SerializedName("PathSamples")
    @Expose
    public HashMap<Integer, PathSimple> pathSamples;

    public HashMap<Integer, PathSimple> getPathSamples() {
        return pathSamples;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    @Override
    public String toString() {
        return "DataSimple{" +
                "SessionId=" + sessionId +
                ", Scheduler=" + scheduler +
                ", TotalRxBytes=" + totalRxBytes +
                ", TotalTxBytes=" + totalTxBytes +
                ", PathSamples=" + pathSamples +
                '}';
    }

    public static class Addr {
        @SerializedName("IP")
        @Expose
        public String ip;

        @SerializedName("Port")
        @Expose
        public int port;

        @SerializedName("Zone")
        @Expose
        public String zone;

        public String getIp() {
            return ip;
        }

        @Override
        public String toString() {
            return "Addr{" +
                    "IP='" + ip + '\'' +
                    ", Port=" + port +
                    ", Zone='" + zone + '\'' +
                    '}';
        }
    }

    public static class PathSimple {
        /**
         * PathID 0 marks a sample that DataProcessor skips.
         */
        @SerializedName("PathID")
        @Expose
        public short pathId;

        @SerializedName("RxPackets")
        @Expose
        public long rxPackets;

        @SerializedName("TxPackets")
        @Expose
        public long txPackets;

        @SerializedName("RxBytes")
        @Expose
        public long rxBytes;

        @SerializedName("TxBytes")
        @Expose
        public long txBytes;

        @SerializedName("Lost")
        @Expose
        public float lost;

        @SerializedName("RTT")
        @Expose
        public int rtt;

        @SerializedName("TotalRxBytes")
        @Expose
        public long totalRxBytes;

        @SerializedName("TotalTxBytes")
        @Expose
        public long totalTxBytes;

        /**
         * Lowercase "type" is the only key here that is not capitalized; DataProcessor does not
         * read it and instead derives the network type from Src.
         */
        @SerializedName("type")
        @Expose
        public String type;

        /**
         * Src is the only address DataProcessor reads. It uses Src's IP to look up the network
         * type.
         */
        @SerializedName("Src")
        @Expose
        public Addr src;

        @SerializedName("Dst")
        @Expose
        public Addr dst;

        /**
         * State -2 marks a sample that DataProcessor skips.
         */
        @SerializedName("State")
        @Expose
        public int state;

        public float getLost() {
            return lost;
        }

        public short getPathId() {
            return pathId;
        }

        public int getRtt() {
            return rtt;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getRxPackets() {
            return rxPackets;
        }

        public Addr getSrc() {
            return src;
        }

        public int getState() {
            return state;
        }

        public long getTotalRxBytes() {
            return totalRxBytes;
        }

        public long getTotalTxBytes() {
            return totalTxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public long getTxPackets() {
            return txPackets;
        }

        @Override
        public String toString() {
            return "PathSimple{" +
                    "PathID=" + pathId +
                    ", RxPackets=" + rxPackets +
                    ", TxPackets=" + txPackets +
                    ", RxBytes=" + rxBytes +
                    ", TxBytes=" + txBytes +
                    ", Lost=" + lost +
                    ", RTT=" + rtt +
                    ", TotalRxBytes=" + totalRxBytes +
                    ", TotalTxBytes=" + totalTxBytes +
                    ", type='" + type + '\'' +
                    ", Src=" + src +
                    ", Dst=" + dst +
                    ", State=" + state +
                    '}';
        }
    }
}
