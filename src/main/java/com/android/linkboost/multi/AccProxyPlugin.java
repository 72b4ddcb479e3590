package com.android.linkboost.multi;

/** Optional proxy the host app puts in front of acceleration (server and SOCKS port). */
public interface AccProxyPlugin {
    String getServerIp();

    int getSocksPort();

    /**
     * getServerIp and getSocksPort describe the proxy that enableProxy switches.
     */
    void enableProxy(boolean enable);
}
