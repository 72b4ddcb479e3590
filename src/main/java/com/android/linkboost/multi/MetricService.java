/*
 * Holds one MetricTask per network type and drives their lifecycle for the measurement side of the
 * SDK. startPlugin reads a link bitmask to create tasks and choose the master link.
 * activateNetwork adds a task while measuring is on, requests its network and starts it. onStart
 * and onStop forward to every task that is not stopped. removePlugin, removeTask and stopAll stop
 * tasks and remove them from the map.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.Network;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;
import com.android.linkboost.multi.metric.core.MeasureTracker;

import java.util.concurrent.ConcurrentHashMap;

public class MetricService implements PluginRegistry {

    /**
     * Created lazily by getInstance with no locking, so two threads racing the first call can
     * each build their own instance.
     */
    public static MetricService instance;
    /**
     * Keyed by network type. Entries are created by addPlugin and dropped by removePlugin,
     * removeTask or stopAll.
     */
    public final ConcurrentHashMap<Integer, MetricTask> tasks = new ConcurrentHashMap<>();

    /**
     * Records the last type passed to selectMaster, even when no task exists for that type.
     */
    public int linkType;

    public static MetricService getInstance() {
        if (instance == null) {
            instance = new MetricService();
        }
        return instance;
    }

    @Override
    public MetricTask getPlugin(int networkType) {
        return tasks.get(networkType);
    }

    @Override
    public ConcurrentHashMap<Integer, MetricTask> getPlugins() {
        return tasks;
    }

    @Override
    public void activateNetwork(Context context, int networkType, Network network, boolean selected) {
        // Tasks can be added this way only while MeasureTracker reports measuring.
        if(!MeasureTracker.measuring) {
            MpAccLog.e("MetricService", "The metric service is not started and events cannot be added.");
            return;
        }
        MpAccLog.i("MetricService", "addExtraMetric:" + networkType);
        // addPlugin does nothing when a task exists, so calling it again keeps the existing task
        // and its state.
        addPlugin(networkType);
        MetricTask task = tasks.get(networkType);
        if(task == null) {
            return;
        }
        task.setActive(true);
        task.setSelected(selected);
        // The network is requested first, and a caller-supplied Network then overwrites the
        // monitor's own network before the task starts.
        NetworkStateMonitor.getInstance(context).requestNetwork(networkType);
        NetworkMonitor networkMonitor =
                NetworkStateMonitor.getInstance(context).getNetworkByType(networkType);
        if (networkMonitor != null && network != null) {
            networkMonitor.setNetwork(network);
        }
        task.start();
    }

    @Override
    public boolean isSupported(Context context) {
        // Returns true for an empty map, and false as soon as any task is unsupported or a check
        // throws.
        try {
            for (int type : tasks.keySet()) {
                MetricTask task = tasks.get(type);
                if (!task.isSupported(context)) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void startPlugin(int links) {
        MpAccLog.i("MetricService", "setLinks:" + links);
        // bit 2 selects network type 1, bit 1 selects network type 0
        int wifiLink = links & AccConfig.WIFI_LINK;
        // When both links are set, WiFi becomes master and the mobile task is added without being
        // selected.
        if (wifiLink == AccConfig.WIFI_LINK) {
            addPlugin(Constants.TYPE_WIFI);
            selectMaster(Constants.TYPE_WIFI);
        }
        if ((links & AccConfig.MOBILE_LINK) == AccConfig.MOBILE_LINK) {
            addPlugin(Constants.TYPE_MOBILE);
            if (wifiLink != AccConfig.WIFI_LINK) {
                selectMaster(Constants.TYPE_MOBILE);
            }
        }
    }

    @Override
    public void onStart(Context context) {
        // Stopped tasks are skipped, so these lifecycle events reach only tasks that are running.
        tasks.forEach((k, v) -> {
            if(!v.isStopped()) {
                v.onStart(context);
            }
        });
    }

    @Override
    public void stopAll() {
        MpAccLog.i("MetricService", "cleanMetric");
        // Iterating over a ConcurrentHashMap key set while removing entries does not throw; the
        // clear() that follows empties anything added during the loop.
        for (int netType : tasks.keySet()) {
            removeTask(netType);
        }
        tasks.clear();
    }

    @Override
    public void addPlugin(int networkType) {
        MetricTask task = tasks.get(networkType);
        if(task != null) {
            return;
        }
        // The mobile type gets a MobileProbe; every other type gets a generic PhyNetworkPlugin.
        // Both are wrapped in PluginDelegate.
        if (networkType != Constants.TYPE_MOBILE) {
            task = new PluginDelegate(new PhyNetworkPlugin(networkType));
        } else {
            task = new PluginDelegate(new MobileProbe(networkType));
        }
        tasks.put(networkType, task);
    }

    @Override
    public void onStop(Context context) {
        tasks.forEach((k, v) -> {
            if(!v.isStopped()) {
                v.onStop(context);
            }
        });
    }

    @Override
    public void selectMaster(int networkType) {
        linkType = networkType;
        MetricTask task = tasks.get(networkType);
        if (task != null) {
            task.setSelected(true);
        }
    }

    @Override
    public String getMetricSummary(int networkType) {
        byte[] summary = MetricNativeBridge.getMetricSummary(networkType);
        if (summary != null) {
            // The native bytes are decoded with the platform default charset; a null result from
            // native code becomes a null summary.
            return new String(summary);
        }
        return null;
    }

    @Override
    public void removePlugin(int networkType) {
        MpAccLog.i("MetricService", "deleteExtraMetric:" + networkType);
        MetricTask task = tasks.get(networkType);
        if(task != null) {
            task.stop();
        }
        // Removing a type that has no task is a no-op apart from the log line.
        tasks.remove(networkType);
    }

    /**
     * Same as removePlugin but without logging and with an early return when no task exists.
     */
    public void removeTask(int networkType) {
        MetricTask task = tasks.get(networkType);
        if(task == null) {
            return;
        }
        task.stop();
        tasks.remove(networkType);
    }
}
