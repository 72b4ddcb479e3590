package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetStatsMonitor {
    public final AtomicBoolean started = new AtomicBoolean(false);

    public void startMonitor(int intervalInSeconds) {
        // The interval is clamped to at least one second, so zero or negative input still yields a
        // usable polling period.
        int interval = Math.max(1, intervalInSeconds);
        // getAndSet makes the check and the claim one atomic step, so concurrent callers cannot
        // both register a callback.
        if (started.getAndSet(true)) {
            MpAccLog.w("NetStatsMonitor", "StatService already exists");
            return;
        }
        DataProcessor dataProcessor = new DataProcessor();

        // Each native stats payload is decoded with the platform default charset and handed to the
        // same DataProcessor with the clamped interval.
        MultipathNativeInterface.initStatService(
                rawData -> {
                    dataProcessor.processJson(new String(rawData), interval);
                },interval);
    }
}
