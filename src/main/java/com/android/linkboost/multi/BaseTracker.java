package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A measurement strategy chosen by TrackerSelector. startTest sets the plugins up once per run;
 * stopTest reports them offline and lets the next startTest run again.
 */
public abstract class BaseTracker {
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final PluginRegistry pluginRegistry = PluginRegistry.getInstance();

    public abstract void startTest(MeasureConfig config);

    public void stopTest() {
        // getAndSet lets only the first stopTest after a start stop the plugins. Repeated calls do
        // nothing.
        if (started.getAndSet(false)) {
            pluginRegistry.getPlugins().forEach((k, v) -> v.stop());
        }
    }

    public boolean isRunning() {
        return started.get();
    }

    public void reportStart() {
        MpAccLog.i(getClass().getSimpleName(), "startMetric");
    }
}
