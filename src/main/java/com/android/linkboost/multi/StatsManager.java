package com.android.linkboost.multi;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report store: the current session record and the events added since the last flush.
 * flush sends them, as one JSON message, through the core and starts a new record.
 */
public class StatsManager {
    private static final StatsManager instance = new StatsManager();

    /**
     * Volatile so other threads see the record that flush puts in its place.
     */
    public volatile AccStats stats = new AccStats();
    public final List<AccStats> records = new CopyOnWriteArrayList<>();

    public static StatsManager getInstance() {
        return instance;
    }

    public AccStats getStats() {
        return stats;
    }

    public void addStats(AccStats.AccStatsBuilder builder) {
        records.add(builder.build());
    }

    public void recordEvent(int code, String message) {
        addStats(new AccStats.AccStatsBuilder().setErrorCode(code).setMessage(message));
    }

    public synchronized void flush() {
        Map<String, Object> report = new HashMap<>();
        report.put("stats", stats);
        // Copied so the serialized list cannot change during serialization.
        report.put("events", new ArrayList<>(records));
        // If sending throws, the two lines below are skipped and the same data goes out with the
        // next flush.
        MultipathNativeInterface.sendMessageWithRetry(new Gson().toJson(report));
        stats = new AccStats();
        records.clear();
    }
}
