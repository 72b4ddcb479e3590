/*
 * Starts measurement of the acceleration links and reports each plugin online, doing so only on
 * the first startTest call.
 */
package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;

/**
 * 加速链路的测量：启动加速链路插件并上报各插件上线
 */
public class AccTracker extends BaseTracker {


    public AccTracker() {

    }

    @Override
    public void startTest(MeasureConfig config) {
        MpAccLog.i("AccTracker", "startTest");
        // getAndSet marks the tracker started and returns the old value, so repeat calls return
        // early and plugins are not registered or started twice.
        if (started.getAndSet(true)) return;

        pluginRegistry.startPlugin(AccVpnClient.getInstance().getAccConfig().getAccLinks());
        pluginRegistry.getPlugins().forEach((k, v) -> v.start());
    }

}
