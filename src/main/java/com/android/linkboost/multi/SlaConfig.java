/*
 * Gson model of the SLA settings held by MultipathConfig. It has two switches for abnormal events
 * and a nested set of thresholds, each threshold with a default that is used when the server omits
 * its key.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SlaConfig {
    @Expose
    @SerializedName("dynamic_threshold_config")
    private DynamicThreshold dynamicThreshold;
    @Expose
    @SerializedName("abnormal_event_report_enable")
    private boolean abnormalEventReportEnable;
    @Expose
    @SerializedName("abnormal_event_escape_enable")
    private boolean abnormalEventEscapeEnable;

    public DynamicThreshold getDynamicThreshold() {
        return dynamicThreshold;
    }

    public boolean isAbnormalEventEscapeEnable() {
        return abnormalEventEscapeEnable;
    }

    public boolean isAbnormalEventReportEnable() {
        return abnormalEventReportEnable;
    }

    /**
     * Gson creates this through its no-arg constructor and overwrites only the keys present in the
     * JSON, so a partial object keeps the defaults below for the missing keys.
     */
    public static class DynamicThreshold {
        @Expose
        @SerializedName("packet_loss_count")
        public int packetLossCount = 4;
        @Expose
        @SerializedName("max_rtt_count")
        public int maxRttCount = 4;
        @Expose
        @SerializedName("max_rtt")
        public long maxRtt = 400;
        /**
         * 60 * 1000 gives 60000; stable_measure_time below uses 5 * 1000, which gives 5000.
         */
        @Expose
        @SerializedName("escape_window_time")
        public long escapeWindowTime = 60 * 1000;
        @Expose
        @SerializedName("acc_benchmark_rtt")
        public int accBenchmarkRtt = 66;
        @Expose
        @SerializedName("acc_benchmark_rtt_diff")
        public int accBenchmarkRttDiff = 10;
        @Expose
        @SerializedName("stable_measure_time")
        public long stableMeasureTime = 5 * 1000;
        @Expose
        @SerializedName("acc_avg_rtt_exception")
        public long accAvgRttException = 130;
        /**
         * The five sla1 defaults rise 40, 45, 55, 95, 150. The class stores whatever the server
         * sends, with no range or order checks.
         */
        @Expose
        @SerializedName("sla1_case1_rtt")
        public long sla1Case1Rtt = 40;
        @Expose
        @SerializedName("sla1_case2_rtt")
        public long sla1Case2Rtt = 45;
        @Expose
        @SerializedName("sla1_case3_rtt")
        public long sla1Case3Rtt = 55;
        @Expose
        @SerializedName("sla1_case4_rtt")
        public long sla1Case4Rtt = 95;
        @Expose
        @SerializedName("sla1_case5_rtt")
        public long sla1Case5Rtt = 150;
        @Expose
        @SerializedName("sla2_rtt")
        public long sla2Rtt = 50;

        /**
         * Each getter returns its field exactly as stored, with no clamping.
         */
        public int getAccBenchmarkRtt() {
            return accBenchmarkRtt;
        }

        public int getAccBenchmarkRttDiff() {
            return accBenchmarkRttDiff;
        }

        public long getEscapeWindowTime() {
            return escapeWindowTime;
        }

        public long getMaxRtt() {
            return maxRtt;
        }

        public int getMaxRttCount() {
            return maxRttCount;
        }

        public int getPacketLossCount() {
            return packetLossCount;
        }

        public long getSla1Case1Rtt() {
            return sla1Case1Rtt;
        }

        public long getSla1Case2Rtt() {
            return sla1Case2Rtt;
        }

        public long getSla1Case3Rtt() {
            return sla1Case3Rtt;
        }

        public long getSla1Case4Rtt() {
            return sla1Case4Rtt;
        }

        public long getSla1Case5Rtt() {
            return sla1Case5Rtt;
        }

        public long getSla2Rtt() {
            return sla2Rtt;
        }

        public long getStableMeasureTime() {
            return stableMeasureTime;
        }

        public long getAccAvgRttException() {
            return accAvgRttException;
        }
    }
}
