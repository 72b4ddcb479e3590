/*
 * Represents one physical network type and reports its online or offline state to the native
 * metric library as a MetricPhyEvent. Both reports fill in the type, status, master flag and, when
 * NetworkStateMonitor has a monitor for the type, its IP. onStart and onStop are no-ops, and
 * canStart always returns true.
 */
package com.android.linkboost.multi;

import BrileRa.MetricPhyEvent;

import android.content.Context;

public class PhyNetworkPlugin {

    public boolean isMasterFlag;
    public int networkType;

    public PhyNetworkPlugin(int networkType) {
        this.networkType = networkType;
    }

    /**
     * The flag is sent in every later report; PluginDelegate.setSelected is what sets it.
     */
    public void setMaster(boolean master) {
        isMasterFlag = master;
    }

    public boolean isMaster() {
        return isMasterFlag;
    }

    public boolean canStart(Context context) {
        return true;
    }

    public void reportOnline() {
        MetricPhyEvent event = new MetricPhyEvent();
        event.setNetworkType(this.networkType);
        event.setStatus(true);
        // The IP is set only when a monitor exists for this type; otherwise the event is sent with
        // no IP.
        NetworkMonitor networkMonitor = NetworkStateMonitor.peekInstance().getNetworkByType(this.networkType);
        if (networkMonitor != null)
            event.setIp(networkMonitor.getIp());

        // The interface name is the type number as text, so type 1 gives "1" rather than a name
        // read from the system.
        event.setIfName(String.valueOf(this.networkType));
        event.setIsMaster(isMaster());
        MetricNativeBridge.sendPhyEvent(event);
    }

    public void onStart(Context context) {

    }

    public void reportOffline() {
        MetricPhyEvent event = new MetricPhyEvent();
        event.setNetworkType(this.networkType);
        event.setStatus(false);
        NetworkMonitor networkMonitor = NetworkStateMonitor.peekInstance().getNetworkByType(this.networkType);
        if (networkMonitor != null)
            event.setIp(networkMonitor.getIp());

        event.setIfName(String.valueOf(this.networkType));
        event.setIsMaster(isMaster());
        MetricNativeBridge.sendPhyEvent(event);
    }

    public void onStop(Context context) {

    }
}
