/*
 * Watches Wi-Fi networks that offer internet and forwards two kinds of event to an
 * MpNetworkPluginManager: network loss and address changes on the interface named "wlan1". The
 * constructor fills companion-level fields that the nested callback reads, so every instance
 * shares one ConnectivityManager, one manager and one callback, and the most recent construction
 * replaces them. requestNetwork registers the callback and releaseNetwork unregisters that same
 * object, so the manager only hears events between those two calls.
 */
package cn.renridex.tencent_vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.android.linkboost.multi.MpNetworkPlugin
import com.android.linkboost.multi.MpNetworkPluginManager
import com.android.linkboost.multi.log.MpAccLog

/**
 * 腾讯VPN资源绑定插件
 */

class MpNetworkPluginImpl : MpNetworkPlugin {
    /**
     * These live in the companion because InnerCallback is a nested, not inner, class with no
     * outer instance and can reach only these static fields.
     */
    companion object {
        private var mConnectivityManager: ConnectivityManager? = null
        private var mInnerCallback: InnerCallback? = null
        private var mMpNetworkPluginManager: MpNetworkPluginManager? = null
    }

    /**
     * Must run before requestNetwork, which does nothing while these fields are null.
     */
    constructor(context: Context) : super(context) {
        mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        mMpNetworkPluginManager = MpNetworkPluginManager(context)
        mInnerCallback = InnerCallback()
    }

    override fun requestNetwork() {
        val builder = NetworkRequest.Builder()
        // Only networks that carry Wi-Fi transport and offer internet match.
        // registerNetworkCallback observes such networks without asking the system to bring one
        // up.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (null != mInnerCallback && null != mConnectivityManager) {
            mConnectivityManager!!.registerNetworkCallback(builder.build(), mInnerCallback!!)
        }
    }

    override fun releaseNetwork() {
        if (null != mInnerCallback && null != mConnectivityManager) {
            mConnectivityManager!!.unregisterNetworkCallback(mInnerCallback!!)
        }
    }

    /**
     * 注册网络状态监听回调，用于上报IP地址
     */
    class InnerCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Every lost network that matches the request is forwarded, whatever its interface name.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            MpAccLog.e(TencentVpnUtils.TAG, "onLost:" + network)
            if (null != mMpNetworkPluginManager) {
                //网络异常断开
                mMpNetworkPluginManager!!.onLost(network)
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            MpAccLog.e(TencentVpnUtils.TAG,"onLinkPropertiesChanged:" + network
                    + " ifname:" + linkProperties.getInterfaceName())
            // Only address changes on the interface called "wlan1" reach the manager. Changes on
            // other matching Wi-Fi interfaces are only logged.
            if ("wlan1" == linkProperties.getInterfaceName()) {
                //网络地址更新回调
                if (null != mMpNetworkPluginManager) {
                    //101 对应wlan1类型
                    mMpNetworkPluginManager!!.onLinkPropertiesChanged(101, network, linkProperties)
                }
            }
        }
    }
}
