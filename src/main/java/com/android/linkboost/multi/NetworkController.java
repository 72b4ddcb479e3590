package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;

import java.util.List;

public interface NetworkController {

    /**
     * Returns the MpNetworkManager singleton, so the first context passed is the one kept.
     */
    static NetworkController getNetworkController(Context context) {
        return MpNetworkManager.getInstance(context);
    }

    /**
     * 释放所有网络
     */
    void releaseAll();

    /**
     * 请求单一网络
     *
     * @param networkType 网络类型
     */
    void requestNetwork(int networkType);

    /**
     * types is a bit mask. See the implementation for how the bits map to network types.
     */
    void requestNetworks(int types);

    /**
     * 获取某一网络
     *
     * @param networkType 网络类型
     * @return 网络
     */
    NetworkMonitor getBasicNetwork(int networkType);

    /**
     * 释放网络
     *
     * @param networkType 网络类型
     */
    void releaseNetwork(int networkType);

    /**
     * 获取Android网络
     *
     * @param netType 网络类型
     * @return Android网络
     */
    Network getAndroidNetwork(int netType);

    /**
     * 监听网络LinkProperties
     *
     * @param type       网络类型
     * @param network    网络
     * @param properties 网络属性
     */
    void onLinkPropertiesChanged(int type, Network network, LinkProperties properties);

    /**
     * 监听网络状态改变
     *
     * @param network 网络
     */
    void onLost(Network network);

    /**
     * Listener notified of network changes.
     */
    void setListener(ChangeListener changeListener);

    List<NetworkMonitor> getNetworks();

    interface ChangeListener {
        void onChanged();
    }
}
