/*
 * Two static checks over Android system services. One scans every network ConnectivityManager
 * reports; the other asks TelephonyManager about the SIM and the data switch.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class MobileDataChecker {
    /** True when any network (other than a VPN) is connected. */
    public static boolean hasConnectedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            // VPN networks are skipped, so a connected VPN alone gives false. The first connected
            // non-VPN network returns true.
            if (info != null && info.getType() != ConnectivityManager.TYPE_VPN && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** True when a ready SIM has mobile data switched on. */
    public static boolean isMobileDataAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Both must hold: a ready SIM with data off gives false, and so does data on without a
            // ready SIM.
            return tm.getSimState() == TelephonyManager.SIM_STATE_READY && tm.isDataEnabled();
        } catch (SecurityException e) {
            // A SecurityException, for example from a missing permission, counts as no mobile
            // data.
            return false;
        }
    }
}
