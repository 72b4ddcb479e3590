/*
 * Picks one IPv4 address and skips IPv6, either from a link's address list or by scanning the
 * device's network interfaces.
 */
package com.android.linkboost.multi;

import android.net.LinkAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class IpUtils {
    /** The link's IPv4 address, or "" when it has none. */
    public static String getIpAddress(List<LinkAddress> linkAddresses) {
        // The first IPv4 address in list order wins. An empty list gives "", and a null list
        // throws NullPointerException.
        for (LinkAddress linkAddress : linkAddresses) {
            if (linkAddress.getAddress() instanceof Inet4Address) {
                return linkAddress.getAddress().getHostAddress();
            }
        }
        return "";
    }

    /** The first IPv4 address of an up, non-loopback interface, or "0.0.0.0". */
    public static String getDefaultIp() {
        try {
            // Interfaces come in the platform's order, so when several links are up, the result is
            // the first IPv4 address found.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }
}
