/*
 * Starts a measurement test that uses only the mobile network.
 */
package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;

public class MobileTracker extends BaseTracker {

    @Override
    public void startTest(MeasureConfig config) {
        MpAccLog.i("MobileTracker", "startTest");

        // getAndSet makes only the first call proceed; later calls return until the started flag
        // is cleared again.
        if(started.getAndSet(true)) return;

        pluginRegistry.addPlugin(Constants.TYPE_MOBILE);
        pluginRegistry.selectMaster(Constants.TYPE_MOBILE);
        // The task is marked inactive before it starts, unlike activateNetwork, which starts tasks
        // marked active.
        pluginRegistry.getPlugin(Constants.TYPE_MOBILE).setActive(false);
        pluginRegistry.getPlugin(Constants.TYPE_MOBILE).start();

        reportStart();
    }
}
