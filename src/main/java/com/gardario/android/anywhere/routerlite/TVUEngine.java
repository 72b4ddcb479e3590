/*
 * Binds Java to the native tvu-router library through a single lazily created instance whose
 * native methods carry all the work. A static helper finds the Android network that owns a local
 * address by joining each network's link addresses into a comma-separated string and returning the
 * first match's handle.
 */
package com.gardario.android.anywhere.routerlite;

import app.vpn.AppContext;
import app.vpn.util.LogUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.text.TextUtils;

public class TVUEngine {
    public static TVUEngine mInstance;

    static {
        // Loading in the static block puts the library in place before any native method can run;
        // if it can't be found, class initialisation fails.
        System.loadLibrary("tvu-router");
    }

    // Finds the network with a link address equal to the given address; -1 if none matches.
    public static long getNetworkHandle(String address) {
        if (!TextUtils.isEmpty(address)) {
            ConnectivityManager connectService = (ConnectivityManager)
                    AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : connectService.getAllNetworks()) {
                String localAddresses = TextUtils.join(",", connectService.getLinkProperties(network).getLinkAddresses());
                LogUtil.debug("NetWorkUtil", "getNetworkHandleByAddress = " + localAddresses);
                if (("," + localAddresses).contains("," + address + "/")) {
                    return network.getNetworkHandle();
                }
            }
        }

        return -1;
    }

    public static TVUEngine getInstance() {
        // The instance is created on the first call; later calls return the same object.
        if (mInstance == null) {
            mInstance = new TVUEngine();
        }

        return mInstance;
    }

    public native void resetRouter();

    public native void setTVUPath(String tvuPath);

    public native void initResource();

    public native void setLocalAddress(String address);

    public native void startFec();

    public native void startVpnFec();

    public native void setMaxSpeed(String speed);

    public native String getPeerId();

    public native String generatePeerId(String peerId);

    public native void setRemotePeer(String peerId);

    public native int stopFec();

    public native int stopVpnFec();

    public final native void setVPNFd(int vpnFd);

    public final native int nativeGetPort();

    public native void setLogLevel(int level);

}
