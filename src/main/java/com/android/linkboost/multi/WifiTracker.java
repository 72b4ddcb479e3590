package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;

public class WifiTracker extends BaseTracker {

    @Override
    public void startTest(MeasureConfig config) {
        MpAccLog.i("WifiTracker", "startTest");
        // Only the first startTest after construction takes effect.
        if (started.getAndSet(true)) return;

        // Type 1 is the cellular plugin. It is stopped, set as master, disabled and then still
        // reported online.
        pluginRegistry.stopPlugin(1);
        pluginRegistry.selectMaster(1);
        pluginRegistry.getPlugin(1).setActive(false);
        pluginRegistry.getPlugin(1).start();
        reportStart();
    }
}
