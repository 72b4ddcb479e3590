/*
 * Brings up the cellular link through the shared MobileIfWatcher before asking the system for it.
 * requestNetwork installs a callback on the watcher. When the watcher reports registration, a
 * cellular internet request is filed with this object as its callback. When the watcher reports
 * the interface name, the name is stored, the link is announced through handleAvailable with the
 * old and current IP, and threads blocked in waitNetwork are woken. onLinkPropertiesChanged saves
 * the old IP before updating, and unregister tears down both the system side and the watcher side.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.android.linkboost.multi.log.MpAccLog;

public class HarmonyMobileNetwork extends NetworkMonitor {

    /**
     * This is the process-wide watcher. Its callback slot is set in requestNetwork and cleared in
     * unregister.
     */
    public final MobileIfWatcher monitor = MobileIfWatcher.getInstance();

    // The IP before the last link change (not an interface name), handed to handleAvailable as
    // the previous IP once the watcher reports the interface name.
    public String previousIp;
    public final Object lock = new Object();

    public final MobileIfWatcher.MobileIfCallback callback = new MobileNetworkCallback();
    public HarmonyMobileNetwork(Context context) {
        super(context);
    }

    public class MobileNetworkCallback implements MobileIfWatcher.MobileIfCallback {

        @Override
        public void onRegisterSuccess() {
            MpAccLog.i("HarmonyMobileNetwork", "onRegisterSuccess");
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();

            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            connectivityManager.requestNetwork(builder.build(), HarmonyMobileNetwork.this);
            // Marking the link connected here makes later requestNetwork calls return early, so
            // the request is not repeated.
            HarmonyMobileNetwork.this.setConnected(true);
        }

        @Override
        public void onMobileIfNameAvailable(String ifName) {
            MpAccLog.i("HarmonyMobileNetwork", "onMobileIfNameAvailable:" + ifName);
            HarmonyMobileNetwork.this.setIfName(ifName);
            // previousIp stays null until onLinkPropertiesChanged has run at least once.
            HarmonyMobileNetwork.this.handleAvailable(previousIp, getIp(), HarmonyMobileNetwork.this.getType());
            synchronized (lock) {
                // 唤醒请求方
                lock.notifyAll();
            }
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        monitor.unregister();
        monitor.release();
        monitor.setCallback(null);
    }

    @Override
    public void requestNetwork() {
        if (isConnected()) return;
        MpAccLog.i("HarmonyMobileNetwork", "requestNetwork");
        // 设置回调
        monitor.setCallback(callback);
        monitor.register();
        monitor.requestIfName();
    }

    @Override
    public Network waitNetwork() {
        Network currentNetwork = getNetwork();
        if (currentNetwork != null) return currentNetwork;

        // requestNetwork runs while the lock is held, so a name callback on another thread cannot
        // call notifyAll before this thread waits. wait then releases the lock, which lets that
        // callback in.
        synchronized (lock) {
            // 触发异步请求
            requestNetwork();
            try {
                // 等待结果
                lock.wait(5000); // 超时等待事件，防止无限等待
                return getNetwork();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is restored so the caller can still observe it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        MpAccLog.i("HarmonyMobileNetwork", "onLinkPropertiesChanged type:"+ getType()+ " network:" + network);
        // This is captured before updateLinkProperties overwrites the IP, so the next name
        // callback can pass both the old and the new address.
        previousIp = getIp();
        updateLinkProperties(network, linkProperties);
        MobileIfWatcher.getInstance().notifyLinkPropertiesChanged();
    }
}
