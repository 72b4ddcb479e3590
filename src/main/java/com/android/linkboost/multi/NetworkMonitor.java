/*
 * Base ConnectivityManager callback for one network type. It stores the current Network, IP and
 * interface name, and turns availability and loss into metric refreshes on a background executor.
 * Subclasses supply requestNetwork and waitNetwork. The base onLinkPropertiesChanged reads the old
 * IP, stores the new properties and then calls handleAvailable to compare them. The refresh goes
 * to native code once NetworkStateMonitor is initialized, and otherwise restarts the type's
 * MetricTask.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.text.TextUtils;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.metric.core.MeasureTracker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    /**
     * Refreshes run here, so system callback threads never wait on native calls or task restarts.
     */
    public final Executor executor = Executors.newCachedThreadPool();
    public ConnectivityManager connectivityManager;
    /**
     * Controls whether unregister releases the callback. Only subclasses that call
     * setConnected(true) can be unregistered.
     */
    public boolean connected;
    public String ifName;
    public String ip;
    public int type;

    public Network network;

    public NetworkController.ChangeListener stateListener;

    public NetworkMonitor(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Clears the connection state but keeps type and interface name.
     */
    public void reset() {
        connected = false;
        ip = "";
        network = null;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Once NetworkStateMonitor is initialized, the status goes to native code. Otherwise the metric
     * task is restarted, and only when acceleration status is 1, the network is activating, and
     * measuring is on.
     */
    public void refreshMetric(int networkType, boolean activating, String ip) {
        if(NetworkStateMonitor.peekInstance().isInitialized()) {
            MultipathNativeInterface.setNetworkStatus(networkType, activating, ip, getIfName());
        } else {
            if (AccVpnClient.getAccStatus() == 1) {
                MetricTask task = PluginRegistry.getInstance().getPlugin(networkType);
                if (task == null) return;
                if (activating && MeasureTracker.measuring) {
                    task.stop();
                    task.start();
                }
            }
        }
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public void updateLinkProperties(Network network, LinkProperties linkProperties) {
        String ip = IpUtils.getIpAddress(linkProperties.getLinkAddresses());
        setNetwork(network);
        setIp(ip);
        setIfName(linkProperties.getInterfaceName());
    }

    public void setNetworkStateChangeListener(NetworkController.ChangeListener listener) {
        MpAccLog.i("BasicNetwork", "setNetworkStateChangeListener:" + listener);
        this.stateListener = listener;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public void handleAvailable(String preIp, String ip, int networkType) {
        // No previous IP, or an unchanged one, means the network is available again: only one
        // refresh with activating true is sent.
        if (TextUtils.isEmpty(preIp) || (!TextUtils.isEmpty(preIp) && ip.equals(preIp))) {
            MpAccLog.i("BasicNetwork",
                    "onAvailable type:" + networkType + " ip:" + ip);
            executor.execute(() -> refreshMetric(networkType, true, ip));
        } else {
            MpAccLog.i("BasicNetwork",
                    "onAvailable type:" + networkType + " newIp:" + ip + " lastIp:"
                            + preIp);
            executor.execute(() -> {
                refreshMetric(networkType, false, null);
                refreshMetric(networkType, true, ip);
            });
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getIfName() {
        return ifName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public Network getNetwork() {
        return network;
    }

    public int getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing unless the monitor is marked connected; afterwards the monitor is reset so a
     * later requestNetwork can register again.
     */
    public void unregister() {
        if (isConnected()) {
            connectivityManager.unregisterNetworkCallback(this);
            reset();
        }
    }

    /**
     * Base no-ops: a plain NetworkMonitor never requests a network, and its waitNetwork always
     * returns null.
     */
    public void requestNetwork() {}

    public Network waitNetwork() {
        return null;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        MpAccLog.i("BasicNetwork",
                "onLinkPropertiesChanged type:" + getType() + " network:"
                        + network);
        super.onLinkPropertiesChanged(network, linkProperties);
        // The previous IP has to be read before updateLinkProperties overwrites it.
        String ip = getIp();
        updateLinkProperties(network, linkProperties);
        handleAvailable(ip, getIp(), getType());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        try {
            MpAccLog.i("BasicNetwork", "onLost:" + getNetwork());
            // Network and IP are cleared right away on the callback thread; the refresh happens
            // afterwards on the executor.
            setNetwork(null);
            setIp("");
            // getType is read when the task runs, not when the network is lost.
            executor.execute(() -> refreshMetric(getType(), false, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
