/*
 * Keeps one NetworkMonitor per network type in a map, creates each one on first use, and routes
 * requests, link-property changes and losses to it. Callers share one instance through
 * getInstance. requestNetworks splits a bitmask into single requestNetwork calls, and most lookups
 * go through getOrCreateNetwork, which picks the monitor class by type and caches it. Monitors
 * stay in the map until releaseAll, so releasing one type only unregisters it and a later request
 * reuses the same object.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MpNetworkManager implements NetworkController {
    public final HashMap<Integer, NetworkMonitor> networks = new HashMap<>();

    public static MpNetworkManager instance;
    public final Context context;
    public NetworkController.ChangeListener listener;

    public MpNetworkManager(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton: the context from the first call is kept and later contexts are ignored.
     */
    public static MpNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new MpNetworkManager(context);
        }
        return instance;
    }

    @Override
    public void releaseAll() {
        networks.forEach((type, networkImpl) -> networkImpl.unregister());
        networks.clear();
    }

    @Override
    public void requestNetwork(int type) {
        try {
            NetworkMonitor basicNetwork = getOrCreateNetwork(type);
            basicNetwork.requestNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures become a code event for listeners instead of being thrown, so one failing
            // type does not stop requestNetworks from trying the remaining types.
            NetworkCallbackDispatcher.dispatchCode(EventType.EVENT_REQUEST_NETWORK_EXCEPTION.getCode(), "[requestNetwork]" + e.getMessage());
        }
    }

    @Override
    public void onLinkPropertiesChanged(int ifType, Network network, LinkProperties linkProperties) {
        MpAccLog.i("MpNetworkImpl", "onLinkPropertiesChanged ifType:" + ifType + " network:" + network);
        // Creates the monitor if this type has none yet, so properties reported before any request
        // still reach a monitor for that type.
        NetworkMonitor basicNetwork = getOrCreateNetwork(ifType);
        if (basicNetwork != null) {
            basicNetwork.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    @Override
    public void onLost(Network network) {
        if (network == null) return;
        MpAccLog.i("MpNetworkImpl", "onLost  network:" + network);
        // Matches on the Network each monitor currently holds, so only monitors holding this exact
        // network are told, and monitors with no network yet are skipped.
        networks.forEach((type, networkImpl) -> {
            if (networkImpl != null && networkImpl.getNetwork() != null && networkImpl.getNetwork().equals(network)) {
                networkImpl.onLost(network);
            }
        });
    }

    @Override
    public void setListener(NetworkController.ChangeListener listener) {
        // Only a wifi monitor receives this listener, and only when it is created, so this must be
        // called before the wifi monitor first exists for it to take effect there.
        this.listener = listener;
    }

    @Override
    public List<NetworkMonitor> getNetworks() {
        List<NetworkMonitor> list = new ArrayList<>();
        networks.forEach((type, networkImpl) -> list.add(networkImpl));
        return list;
    }

    /**
     * Each bit is tested on its own, in the order wifi, mobile, ethernet, dangle; for example,
     * WIFI_LINK | MOBILE_LINK requests wifi and then mobile.
     */
    @Override
    public void requestNetworks(int types) {
        //解析types
        if ((types & AccConfig.WIFI_LINK) == AccConfig.WIFI_LINK) {
            // wifi
            requestNetwork(Constants.TYPE_WIFI);
        }
        if ((types & AccConfig.MOBILE_LINK) == AccConfig.MOBILE_LINK) {
            // mobile
            requestNetwork(Constants.TYPE_MOBILE);
        }
        if ((types & AccConfig.ETH_LINK) == AccConfig.ETH_LINK) {
            // ethernet
            requestNetwork(Constants.TYPE_ETH);
        }
        if ((types & AccConfig.DANG_LINK) == AccConfig.DANG_LINK) {
            // lte
            requestNetwork(Constants.TYPE_DANGLE);
        }
    }

    @Override
    public NetworkMonitor getBasicNetwork(int type) {
        return networks.get(type);
    }

    @Override
    public void releaseNetwork(int type) {
        //释放网络
        NetworkMonitor networkMonitor = networks.get(type);
        // The entry stays in the map, so a later request or lookup for this type gets this same
        // monitor back.
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
    }

    @Override
    public Network getAndroidNetwork(int netType) {
        // Creates the monitor if absent and returns whatever its waitNetwork gives back.
        return getOrCreateNetwork(netType).waitNetwork();
    }

    public final NetworkMonitor getOrCreateNetwork(int type) {
        if (networks.containsKey(type))
            return networks.get(type);
        NetworkMonitor network;
        switch (type) {
            case Constants.TYPE_MOBILE:
                // The mobile class is chosen once, at creation; if the VPN-session state changes
                // later, the cached monitor is still reused.
                if (VpnSessionUtils.isVpnSession()) {
                    network = new HarmonyMobileNetwork(context);
                } else {
                    network = new MobileNetworkMonitor(context);
                }
                break;
            case Constants.TYPE_WIFI:
                network = new WifiNetworkPlugin(context);
                network.setNetworkStateChangeListener(listener);
                break;
            case Constants.TYPE_ETH:
                network = new EthernetNetwork(context);
                break;
            case Constants.TYPE_DANGLE:
                network = new DangleNetworkMonitor(context);
                break;
            default:
                // Unknown types fall back to a plain NetworkMonitor instead of failing.
                network = new NetworkMonitor(context);
        }
        network.setType(type);
        MpAccLog.i("MpNetworkImpl", "createNetwork type:" + type + " basicNetwork:" + network);
        networks.put(type, network);

        return network;
    }
}
