/*
 * Tracks the cellular network. It requests a cellular network with internet capability and records
 * the network, IP and interface name when link properties arrive. waitNetwork lets a caller block
 * for up to five seconds until the first callback fills in the network, with the shared lock
 * object pairing the waiting thread with the callback thread.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.android.linkboost.multi.log.MpAccLog;

public class MobileNetworkMonitor extends NetworkMonitor {

    /**
     * Monitor object for the wait/notify handshake between waitNetwork and
     * onLinkPropertiesChanged.
     */
    public final Object lock = new Object();

    public MobileNetworkMonitor(Context context) {
        super(context);
    }

    @Override
    public void updateLinkProperties(Network network, LinkProperties linkProperties) {
        String ip = IpUtils.getIpAddress(linkProperties.getLinkAddresses());
        setNetwork(network);
        // When the link has no usable address, IpUtils.getDefaultIp is stored instead, so the IP
        // never ends up empty.
        if (TextUtils.isEmpty(ip)) {
            MpAccLog.w("MobileNetwork", "invalid ip");
            ip = IpUtils.getDefaultIp();
        }
        setIp(ip);
        setIfName(linkProperties.getInterfaceName());
    }

    @Override
    public void requestNetwork() {
        if (isConnected()) return;
        MpAccLog.i("MobileNetwork", "requestNetwork");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivityManager.requestNetwork(builder.build(), this);
        // The monitor is marked connected as soon as the request is sent, before any network
        // arrives. This stops repeat requests and allows unregister to release the callback.
        setConnected(true);
    }

    @Override
    public Network waitNetwork() {
        // A network that is already known is returned without taking the lock or sending a
        // request.
        if (getNetwork() != null) {
            return getNetwork();
        }
        // requestNetwork runs inside the lock, so a callback that arrives immediately blocks on
        // the lock until wait releases it and cannot notify before this thread waits.
        synchronized (lock) {
            requestNetwork();
            try {
                // woken by onLinkPropertiesChanged once the network is known
                lock.wait(5000);
                // Returns null if the five-second timeout passes without a callback, and also if
                // the callback ran but the network was later lost.
                return getNetwork();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is set again, so callers higher up can still see the
                // interrupt after null is returned.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        try {
            MpAccLog.i("MobileNetwork",
                    "onLinkPropertiesChanged:" + network);
            // The previous IP is read before the update so handleAvailable can tell whether the
            // address changed.
            String ip = getIp();
            updateLinkProperties(network, linkProperties);
            handleAvailable(ip, getIp(), getType());
            // Waiters are woken only after the new network and IP are stored, so getNetwork in
            // waitNetwork sees them.
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
