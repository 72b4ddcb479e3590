/*
 * A single shared instance holds one callback and a registered flag. register sets the flag and
 * reports success at once. requestIfName, which notifyLinkPropertiesChanged simply calls, works
 * only while registered. It scans the device's interfaces for the first one that is up and whose
 * name starts with a cellular prefix. bindNetwork turns an interface name into its index and
 * passes that, with the descriptor, to the native BrileRa.bindToInterface.
 */
package com.android.linkboost.multi;

import BrileRa.BrileRa;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Watches the cellular interface on HarmonyOS, where the cellular network is bound by interface
 * name (HarmonyMobileNetwork): it reports the registration and the interface name to its callback.
 */
public class MobileIfWatcher {
    private static final MobileIfWatcher instance = new MobileIfWatcher();
    /**
     * Matched with startsWith; for example, "rmnet_data0" matches "rmnet".
     */
    private static final String[] MOBILE_PREFIXES = {"rmnet", "ccmni", "wwan"};

    public interface MobileIfCallback {
        void onRegisterSuccess();

        void onMobileIfNameAvailable(String ifName);
    }

    private MobileIfCallback callback;
    /**
     * unregister and release both only clear this flag; the callback stays set.
     */
    private boolean registered;

    public static MobileIfWatcher getInstance() {
        return instance;
    }

    public void setCallback(MobileIfCallback callback) {
        this.callback = callback;
    }

    public void register() {
        registered = true;
        // onRegisterSuccess runs at once, on the thread that called register.
        if (callback != null) callback.onRegisterSuccess();
    }

    public void unregister() {
        registered = false;
    }

    public void release() {
        registered = false;
    }

    /** Reports the first up cellular interface, if any. */
    public void requestIfName() {
        // Nothing is reported, not even a miss, when the watcher is unregistered, has no callback,
        // or finds no matching interface.
        if (!registered || callback == null) return;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (String prefix : MOBILE_PREFIXES) {
                    // Interface order decides: the first up match ends the scan, so each call
                    // reports at most one name.
                    if (nif.isUp() && nif.getName().startsWith(prefix)) {
                        callback.onMobileIfNameAvailable(nif.getName());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyLinkPropertiesChanged() {
        requestIfName();
    }

    public boolean bindNetwork(String ifName, int fd) {
        try {
            // For an unknown ifName, getByName returns null; the resulting NullPointerException is
            // caught below and gives false.
            BrileRa.bindToInterface(NetworkInterface.getByName(ifName).getIndex(), fd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
