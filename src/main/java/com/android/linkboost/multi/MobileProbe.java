/*
 * Measurement plugin for the mobile network type. Its lifecycle hooks work the other way round
 * from their names: onStart releases the mobile network request through NetworkStateMonitor, and
 * onStop requests it again.
 */
package com.android.linkboost.multi;

import android.content.Context;

public class MobileProbe extends PhyNetworkPlugin {

    public MobileProbe(int networkType) {
        super(networkType);
        this.networkType = networkType;
    }

    @Override
    public void onStart(Context context) {
        // Releases the request when the task starts; onStop below re-requests the same network.
        NetworkStateMonitor.getInstance(context).releaseNetwork(networkType);
    }

    @Override
    public void onStop(Context context) {
        NetworkStateMonitor.getInstance(context).requestNetwork(networkType);
    }
}
