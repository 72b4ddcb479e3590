/*
 * Broadcasts SDK events to registered acceleration and measurement listeners and, for some events,
 * also updates statistics or the proxy plugin. Callers add listeners to one of two static lists.
 * Each notify method then hands every listener its own task on a shared cached thread pool, so it
 * returns at once and listeners may run in any order, or at the same time. Failure, exception and
 * stop events also write to the StatsManager singleton. State, success and exception events turn
 * the AccProxyPlugin on or off when one is installed.
 */
package com.android.linkboost.multi;

import android.text.TextUtils;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CallbackManager {
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notify loop is running;
     * the loop keeps iterating over the snapshot it started with.
     */
    public static final List<AccCallback> accCallbacks = new CopyOnWriteArrayList<>();
    public static final List<MeasureCallback> measureCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Cached pool: a slow or blocking listener gets its own thread instead of delaying the
     * notifier or the other listeners.
     */
    public static final Executor executor = Executors.newCachedThreadPool();
    public static final StatsManager reportManager = StatsManager.getInstance();

    public static void notifyNoPolicy(int error) {
        MpAccLog.i("CallbackManager", "notifyNoPolicy");
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onNoPolicy(error);
            });
        });
        // Error codes 2 and 3 are only passed to listeners; every other code is also sent to
        // native code, tagged with the device key and SDK version.
        if (error != 3 && error != 2) {
            MultipathNativeInterface.sendMessageWithRetry(
                    "uuid:" + MpAccRegister.deviceKey + " version:" + Constants.SDK_VERSION +
                            " error:notifyNoPolicy:" + error);
        }
    }

    public static void notifyAccStateChanged(int state, int code) {
        MpAccLog.i("CallbackManager", "notifyAccStateChanged:" + state + " code:" + code);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onAccStateChanged(state, code);
            });
        });
        // The proxy is enabled only when the new state equals 1; any other state disables it.
        AccProxyPlugin accProxyPlugin = AccPluginManager.getInstance().getAccProxyPlugin();
        if (accProxyPlugin != null) {
            accProxyPlugin.enableProxy(state == 1);
        }
    }

    public static void notifyAccException(int statusCode, String message) {
        MpAccLog.i("CallbackManager", "notifyAccException: " + statusCode);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onAccException(statusCode);
            });
        });
        // A new stats entry records this exception, and then the current stats object takes the
        // same status code, so both carry it.
        AccStats.AccStatsBuilder builder = new AccStats.AccStatsBuilder();
        builder.setErrorCode(statusCode);
        builder.setMessage("onAccException: " + message);
        reportManager.addStats(builder);
        AccStats stats = reportManager.getStats();
        stats.setCode(statusCode);
        AccProxyPlugin accProxyPlugin = AccPluginManager.getInstance().getAccProxyPlugin();
        if (accProxyPlugin != null) {
            accProxyPlugin.enableProxy(false);
        }
    }

    public static void notifyDetectServerUpdate(int type, String ip, int port) {
        MpAccLog.i("CallbackManager",
                "notifyDetectServerUpdate: type:" + type + " ip:" + ip + " code:" + port);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onDetectServerUpdate(type, ip, port);
            });
        });
    }

    public static void notifyNetworkStateChanged(int netType, boolean state, String ip) {
        accCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onNetworkStateChanged(netType, state, ip);
            });
        });
    }

    public static void notifyAccDataUpdate(long totalRxBytes, long totalTxBytes,
            ArrayList<PathDetail> pathDetails) {
        // The pathDetails list logged here is the same object passed to every listener below, so a
        // listener that changes it changes what the others see.
        MpAccLog.i("CallbackManager",
                "tRx:" + totalRxBytes + " tTx:" + totalTxBytes + " pathDetails:" + pathDetails);
        accCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onAccDataUpdate(totalRxBytes, totalTxBytes, pathDetails);
            });
        });
    }

    /**
     * The contains check stops the same listener from being added twice, which would make each
     * event reach it twice.
     */
    public static void addAccCallback(final AccCallback callback) {
        if (!accCallbacks.contains(callback)) {
            accCallbacks.add(callback);
        }
    }

    public static void addMeasureCallback(final MeasureCallback callback) {
        if (!measureCallbacks.contains(callback)) {
            measureCallbacks.add(callback);
        }
    }

    public static void notifySummaryInfoUpdate(final String info) {
        accCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onSummaryInfoUpdate(info);
            });
        });
    }

    /**
     * Besides notifying listeners, fills in the current stats record and decides whether to flush
     * it, based on failCode and on whether a message is present.
     */
    public static void notifyAccFail(ArrayList<String> apps, int failCode,
            String message) {
        accCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onAccFail(apps, failCode);
            });
        });
        long currentTimeMillis = System.currentTimeMillis();
        AccStats stats = reportManager.getStats();
        stats.setErrorCode(failCode);
        stats.setVersion(Constants.SDK_VERSION);
        stats.setTimestamp(currentTimeMillis);
        stats.setUuid(MpAccRegister.deviceKey);
        // An empty or null message keeps whatever message the stats record already holds.
        if (!TextUtils.isEmpty(message)) {
            stats.setMessage(message);
        }
        // A message present from this call or from an earlier one marks the record as successful
        // and stamps the end time and the duration since getStartTime.
        if (!TextUtils.isEmpty(stats.getMessage())) {
            stats.setSuccess(true);
            stats.setEndTime(currentTimeMillis);
            stats.setDuration(currentTimeMillis - stats.getStartTime());
        }
        // A VPN_SERVICE_DISCONNECTED code always flushes, whether or not a message is present.
        if (failCode == MpAccErrorCode.VPN_SERVICE_DISCONNECTED.getValue()) {
            reportManager.flush();
            return;
        }
        // With a message present and any other code, the record stays unflushed and keeps its
        // success flag.
        if (!TextUtils.isEmpty(stats.getMessage())) {
            return;
        }
        // Only reached when neither this call nor the record has a message; for example failCode 5
        // with an empty message yields success false followed by a flush.
        stats.setSuccess(false);
        reportManager.flush();
    }

    public static void notifyAccSuccess(final ArrayList<String> apps, final String ip,
            final int port) {
        accCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onAccSuccess(apps, ip, port);
            });
        });
        AccProxyPlugin accProxyPlugin = AccPluginManager.getInstance().getAccProxyPlugin();
        if (accProxyPlugin != null) {
            accProxyPlugin.enableProxy(true);
        }
    }

    public static void notifyStartMpAcc(int type) {
        MpAccLog.i("CallbackManager", "notifyStartMpAcc:" + type);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onStartMpAcc(type);
            });
        });
    }

    public static void notifyRttChanged(int type, int value) {
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onRttChanged(type, value);
            });
        });
    }

    public static void notifyStopMpAcc(int type, String message) {
        MpAccLog.i("CallbackManager", "notifyStopMpAcc:" + type);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onStopMpAcc(type);
            });
        });
        AccStats.AccStatsBuilder builder = new AccStats.AccStatsBuilder();
        // Stop types are offset by 1000 in the stats code, so type 2 is recorded as 1002.
        builder.setErrorCode(type + 1000);
        builder.setMessage("notifyStopMpAcc: " + message);
        reportManager.addStats(builder);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public static void removeMeasureCallback(MeasureCallback callback) {
        measureCallbacks.remove(callback);
    }

    public static void notifyStartQos(int type) {
        MpAccLog.i("CallbackManager", "notifyStartQos:" + type);
        measureCallbacks.forEach(callback -> {
            executor.execute(() -> {
                callback.onStartQos(type);
            });
        });
    }

    public static void removeAccCallback(final AccCallback callback) {
        accCallbacks.remove(callback);
    }
}
