/*
 * Requests an Ethernet network that has internet capability and receives the result through the
 * callbacks inherited from NetworkMonitor. Before building the request it tries to call the
 * builder method YXsetMultiEternet with the argument 2 through reflection.
 */
package com.android.linkboost.multi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.android.linkboost.multi.log.MpAccLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DangleNetworkMonitor extends NetworkMonitor {

    public DangleNetworkMonitor(Context context) {
        super(context);
    }

    @Override
    public void requestNetwork() {
        // Skips the request when the monitor is already marked connected.
        if(isConnected()) return;
        MpAccLog.i("DangleNetwork", "requestNetwork");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        try {
            // getMethod finds only public methods. When the method is absent, the exception is
            // printed and the request is still built and sent without that setting.
            @SuppressLint("DiscouragedPrivateApi") Method method = builder.getClass()
                    .getMethod("YXsetMultiEternet", int.class);
            method.invoke(builder, 2);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // This monitor is the callback object, so ConnectivityManager reports the network's
        // changes to the overrides in NetworkMonitor.
        NetworkRequest networkRequest =
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .build();
        connectivityManager.requestNetwork(networkRequest, this);
    }
}
