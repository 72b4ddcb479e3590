/*
 * Watches the Wi-Fi network through the ConnectivityManager callbacks inherited from
 * NetworkMonitor. requestNetwork asks once for an internet-capable Wi-Fi network. Link changes
 * notify the optional state listener. Loss also clears the stored network and IP and refreshes
 * metrics on the executor.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.android.linkboost.multi.log.MpAccLog;

public class WifiNetworkPlugin extends NetworkMonitor {

    public WifiNetworkPlugin(Context context) {
        super(context);
    }

    @Override
    public void requestNetwork() {
        // ConnectivityManager rejects registering the same callback twice. The flag is set right
        // after the request, before any network arrives, so it marks a pending request as well as
        // a live link.
        if (isConnected()) {
            return;
        }
        MpAccLog.i("WifiNetwork", "requestNetwork");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.requestNetwork(builder.build(), this);
        setConnected(true);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        MpAccLog.i("WifiNetwork", "onLinkPropertiesChanged:" + network);
        super.onLinkPropertiesChanged(network, linkProperties);
        // The listener is optional, so it is checked for null on each callback.
        if (stateListener != null) {
            stateListener.onChanged();
        }
    }

    @Override
    public void onLost(Network network) {
        try {
            MpAccLog.i("WifiNetwork", "onLost:" + getNetwork());

            // Network and IP are cleared before the refresh and listener run, so both see the
            // Wi-Fi path as gone.
            setNetwork(null);
            setIp("");
            // The refresh runs on the executor with status false and no network, keeping this work
            // off the callback thread.
            executor.execute(() -> refreshMetric(getType(), false, null));
            if (stateListener != null) {
                stateListener.onChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
