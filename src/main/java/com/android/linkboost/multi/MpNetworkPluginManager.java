/*
 * Passes link-property changes and network loss on to the shared NetworkController obtained from
 * the context at construction.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;

public class MpNetworkPluginManager {

    /**
     * Fetched once through getNetworkController and reused for every callback, so both methods
     * reach the same controller.
     */
    private final NetworkController mMpNetworkManger;

    public MpNetworkPluginManager(Context context) {
        mMpNetworkManger = NetworkController.getNetworkController(context);
    }

    public void onLinkPropertiesChanged(int networkType, Network network, LinkProperties linkProperties) {
        mMpNetworkManger.onLinkPropertiesChanged(networkType, network, linkProperties);
    }

    public void onLost(Network network) {
        mMpNetworkManger.onLost(network);
    }
}
