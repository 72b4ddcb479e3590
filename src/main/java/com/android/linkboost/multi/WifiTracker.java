package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;

public class WifiTracker extends BaseTracker {

    @Override
    public void startTest(MeasureConfig config) {
        MpAccLog.i("WifiTracker", "startTest");
        // Only the first startTest after construction takes effect.
        if (started.getAndSet(true)) return;

        // Type 1 is Wi-Fi, as type 0 is mobile for MobileTracker: its task is created if absent,
        // set as master, marked inactive and reported online.
        pluginRegistry.addPlugin(Constants.TYPE_WIFI);
        pluginRegistry.selectMaster(Constants.TYPE_WIFI);
        pluginRegistry.getPlugin(Constants.TYPE_WIFI).setActive(false);
        pluginRegistry.getPlugin(Constants.TYPE_WIFI).start();
        reportStart();
    }
}
