/*
 * Asks ConnectivityManager for an Ethernet network with internet capability and registers this
 * monitor as its callback, marking itself connected as soon as the request is filed.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.android.linkboost.multi.log.MpAccLog;

import java.lang.reflect.InvocationTargetException;

public class EthernetNetwork extends NetworkMonitor {

    public EthernetNetwork(Context context) {
        super(context);
    }

    @Override
    public void requestNetwork() {
        // The flag is set right after the request rather than when a network arrives, so while it
        // stays set, repeated calls file no further requests.
        if(isConnected()) {
            return;
        }
        MpAccLog.i("EthNetwork", "requestNetwork");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        try {
            // Builder method present only on some firmware builds, so it is looked up reflectively.
            builder.getClass().getMethod("YXsetMultiEternet", int.class).invoke(builder, 1);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // If the method is missing or throws, the error is printed and the request goes ahead
            // without that setting.
            e.printStackTrace();
        }
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        connectivityManager.requestNetwork(builder.build(), this);
        setConnected(true);
    }
}
