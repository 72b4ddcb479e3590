/*
 * Wraps the static entry points of the native BrileRa metric library and also acts as that
 * library's AndroidNetworkService callback. The static helpers forward acceleration and
 * physical-network events, JSON metric config, probe addresses and summary requests to BrileRa.
 * initNetworkService registers this instance, so the library can call bindNetwork to tie a socket
 * descriptor to a chosen Android network. startMetricService runs BrileRa.startMpMetricService on
 * a new thread, so the caller returns at once.
 */
package com.android.linkboost.multi;

import BrileRa.AccNotifyService;
import BrileRa.AndroidNetworkService;
import BrileRa.MetricAccEvent;
import BrileRa.MetricPhyEvent;
import BrileRa.BrileRa;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;
import com.google.gson.Gson;

public class MetricNativeBridge implements AndroidNetworkService {

    public static void sendMetricAccEvent(int protocol, boolean status) {
        MetricAccEvent event = new MetricAccEvent();
        event.setStatus(status);
        event.setNetworkType(Constants.TYPE_ACC);
        event.setMode(protocol);
        if (MpAccRegister.mTcp2Socks5) {
            event.setEnableSocksProxy(true);
            event.setSocksProxyServer("127.0.0.1:" + MpAccRegister.mTcp2Socks5Port);
        }
        BrileRa.sendMpMetricAccEvent(event);
    }

    public void initNetworkService() {
        BrileRa.initNetworkService(this);
    }

    /**
     * Serializes config to JSON with a fresh Gson and passes it with the source id. Any exception
     * is printed and swallowed, so a failure never reaches the caller.
     */
    public static void setMetricConfig(long source, MetricConfig config) {
        try {
            MpAccLog.i("MetricNative", "setMetricConfig" + ":" + config);
            BrileRa.setMetricConfig(source, new Gson().toJson(config));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendPhyEvent(MetricPhyEvent event) {
        BrileRa.sendMpMetricPhyEvent(event);
    }


    public static void addProbeAddrs(String addrList) {
        MpAccLog.i("MetricNative", "addProbeAddrs" + ":" + addrList);
        BrileRa.addProbeAddrs(addrList);
    }

    /**
     * Returns the native summary bytes, or null when the call throws, so callers must handle null.
     */
    public static byte[] getMetricSummary(int sourceId) {
        try {
            return BrileRa.getMpMetricSummary(sourceId);
        } catch (Exception e) {
            MpAccLog.w("MetricNative", e.getMessage());
            return null;
        }
    }

    public static void stopMetricService() {
        BrileRa.stopMpMetricService();
    }

    /**
     * Always answers false and does nothing with the descriptor.
     */
    @Override
    public boolean protect(long fd) {
        return false;
    }


    /**
     * Called back by the native library once initNetworkService has registered this instance.
     * Returns true without binding when acceleration status is 0 and the task for this type exists
     * but is disabled. Otherwise it binds to the network for networkType, or to the active network
     * for TYPE_NONE, and returns false on a missing network or any exception.
     */
    @Override
    public boolean bindNetwork(long fd, long networkType) {
        try {
            PluginRegistry registry = PluginRegistry.getInstance();

            MetricTask measureTask = registry.getPlugin((int) networkType);
            if (AccVpnClient.getAccStatus() == 0 && measureTask != null) {
                if (!measureTask.isEnabled()) {
                    return true;
                }
            }

            MpAccLog.d("MetricNative", "bindNetwork type:" + networkType + " fd:" + fd);
            Network network;
            // -1 表示使用当前活动网络
            if (networkType != Constants.TYPE_NONE) {
                // A null monitor from getNetworkByType throws here; the catch below turns that
                // into a false result.
                network = NetworkStateMonitor.peekInstance().getNetworkByType((int) networkType).getNetwork();
            } else {
                network = NetworkStateMonitor.peekInstance().getActiveNetwork();
            }
            if (network == null) {
                MpAccLog.e("MetricNative", "bindNetwork: network is null");
                return false;
            }
            // fromFd works on a duplicate of the descriptor, so binding that duplicate applies to
            // the same underlying socket; the duplicate is closed once bound.
            try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.fromFd((int) fd)) {
                network.bindSocket(parcelFileDescriptor.getFileDescriptor());
            }
            return true;
        } catch (Exception e) {
            MpAccLog.e("MetricNative", "bindNetwork: " + e);
            e.printStackTrace();
            return false;
        }
    }


    /**
     * The native call runs on its own unnamed thread, so this method returns before the service
     * has started.
     */
    public static void startMetricService(AccNotifyService service, long source) {
        new Thread(() -> BrileRa.startMpMetricService(service, source)).start();
    }
}
