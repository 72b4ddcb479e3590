/*
 * Adapts a PhyNetworkPlugin to the MetricTask interface. start and stop flip the stopped flag and
 * send the online or offline report. setSelected sets the master flag on the wrapped plugin, while
 * setActive only records the enabled flag that isEnabled returns. With a null plugin every
 * forwarded call does nothing, and isSupported returns false.
 */
package com.android.linkboost.multi;

import android.content.Context;

public class PluginDelegate implements MetricTask {
    /**
     * Read by MetricNativeBridge.bindNetwork: while acceleration status is 0, a false value makes
     * binding return true without binding.
     */
    public boolean enabled;
    public PhyNetworkPlugin phyNetwork;
    public boolean stopped;

    public PluginDelegate(PhyNetworkPlugin phyNetwork) {
        this.phyNetwork = phyNetwork;
    }


    /**
     * Despite the parameter name, this changes the master flag on the plugin and leaves enabled
     * untouched; setActive is what changes enabled.
     */
    @Override
    public void setSelected(boolean enabled) {
        if (phyNetwork != null) {
            phyNetwork.setMaster(enabled);
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSupported(Context context) {
        if (phyNetwork != null) {
            return phyNetwork.canStart(context);
        }
        return false;
    }

    @Override
    public void stop() {
        // The flag is set before the offline report, so it is already true even if reporting
        // throws.
        stopped = true;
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
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void start() {
        stopped = false;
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
