package com.android.linkboost.multi;

import android.content.Context;

/**
 * Adapts a PhyNetworkPlugin to MetricTask. A null plugin turns every forwarded call into a no-op,
 * and canStart then returns false.
 */
public class PluginDelegate implements MetricTask {
    public boolean enabled;
    public PhyNetworkPlugin phyNetwork;

    public PluginDelegate(PhyNetworkPlugin phyNetwork) {
        this.phyNetwork = phyNetwork;
    }


    @Override
    public void setPhyEnabled(boolean enabled) {
        if (phyNetwork != null) {
            phyNetwork.setMaster(enabled);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean canStart(Context context) {
        if (phyNetwork != null) {
            return phyNetwork.canStart(context);
        }
        return false;
    }

    @Override
    public void reportOffline() {
        if (phyNetwork != null) {
            phyNetwork.reportOffline();
        }
    }

    @Override
    public void onStart(Context context) {
        if (phyNetwork != null) {
            phyNetwork.onStart(context);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void reportOnline() {
        if (phyNetwork != null) {
            phyNetwork.reportOnline();
        }
    }

    @Override
    public void onStop(Context context) {
        if (phyNetwork != null) {
            phyNetwork.onStop(context);
        }
    }


}
