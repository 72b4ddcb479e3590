/*
 * A plain mutable record: each setter assigns one field, and the builder sets only errorCode and
 * message on its own instance. timestamp is taken when the object is created. errorCode starts at
 * Integer.MAX_VALUE rather than 0, so an error code never set differs from code 0. Nothing here
 * links the time fields to one another.
 */
package com.android.linkboost.multi;

/**
 * One report record: the acceleration session's outcome (times, peaks, code, message) or one
 * event added to the store.
 */
public class AccStats {
    public int code;
    public int errorCode = Integer.MAX_VALUE;
    public String message;
    public String version;
    public String uuid;
    public String sessionId;
    /**
     * Creation time in epoch milliseconds; setTimestamp replaces it.
     */
    public long timestamp = System.currentTimeMillis();
    public long startTime;
    public long endTime;
    public long updateTime;
    /**
     * Stored as given; nothing here computes it from startTime and endTime.
     */
    public long duration;
    public long peakRxBytes;
    public long peakTxBytes;
    public boolean success;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setVersion(String version) { this.version = version; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getPeakRxBytes() { return peakRxBytes; }
    public void setPeakRxBytes(long peakRxBytes) { this.peakRxBytes = peakRxBytes; }
    public long getPeakTxBytes() { return peakTxBytes; }
    public void setPeakTxBytes(long peakTxBytes) { this.peakTxBytes = peakTxBytes; }
    public void setSuccess(boolean success) { this.success = success; }

    public static class AccStatsBuilder {
        /**
         * The builder changes this one instance and build returns it, so two build calls give the
         * same object, and setter calls made after build still change it.
         */
        private final AccStats stats = new AccStats();

        public AccStatsBuilder setErrorCode(int errorCode) {
            stats.errorCode = errorCode;
            return this;
        }

        public AccStatsBuilder setMessage(String message) {
            stats.message = message;
            return this;
        }

        public AccStats build() {
            return stats;
        }
    }
}
