/*
 * Declares the registry of metric tasks keyed by network type in a concurrent map. getInstance
 * returns the MetricService singleton, so the trackers and bindNetwork all share one registry.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.Network;

import java.util.concurrent.ConcurrentHashMap;

public interface PluginRegistry {

    static PluginRegistry getInstance() {
        return MetricService.getInstance();
    }

    /**
     * Callers such as bindNetwork check the result for null before using it.
     */
    MetricTask getPlugin(int networkType);

    ConcurrentHashMap<Integer, MetricTask> getPlugins();

    void activateNetwork(Context context, int networkType, Network network, boolean selected);

    boolean isSupported(Context context);

    /**
     * AccTracker passes the acceleration config's link value here before starting every registered
     * plugin.
     */
    void startPlugin(int mask);

    void onStart(Context context);

    void stopAll();

    void addPlugin(int networkType);

    void onStop(Context context);

    void selectMaster(int networkType);

    String getMetricSummary(int networkType);

    void removePlugin(int networkType);
}
