/*
 * Tracks whether mobile data and the Wi-Fi link are usable and turns that into primary or fallback
 * events for static listeners, while serving network lookups from the NetworkController registry.
 * start subscribes to data-connection and user mobile-data changes on API 28 and above, hooks
 * checkNetwork into the registry, and registers a SIM-state receiver; stop undoes these steps and
 * releases every registered network. mobileDataAvailable is updated by the phone listener and the
 * SIM receiver, and each update re-runs checkNetwork. requestMpNetwork stores the link mask that
 * the data-connection callback later tests.
 */
package com.android.linkboost.multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStateMonitor {
    public static volatile NetworkStateMonitor instance;
    /**
     * While this is true, checkNetwork emits nothing. It is set only from start's argument.
     */
    public boolean initialized = false;
    /**
     * The phone listener sets this only when the user toggle is on and MobileDataChecker agrees.
     * The SIM receiver may also set it from the stored toggle.
     */
    public boolean mobileDataAvailable = false;
    /**
     * The last user mobile-data toggle, kept so a SIM-ready broadcast can restore
     * mobileDataAvailable.
     */
    public boolean userMobileDataEnabled = false;
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public final NetworkController networkRegistry;
    /**
     * Static, so every instance shares these listeners and they survive stop.
     */
    public final static List<NetworkStateMonitor.NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    public DataConnectionListener phoneListener;
    /**
     * Bitmask stored by requestMpNetwork and tested against AccConfig.MOBILE_LINK when data
     * disconnects.
     */
    public int links;
    /**
     * Prevents registering the SIM receiver twice, and prevents unregistering it when it is not
     * registered, which Context rejects with an exception.
     */
    public boolean receiverRegistered = false; // 注册标志
    /**
     * Primary events fire when mobile data is available and fallback events when it is not;
     * Available or Lost depends on whether the registered Wi-Fi monitor holds a Network.
     */
    public interface NetworkStateListener {
        void onPrimaryAvailable();
        void onPrimaryLost();
        void onFallbackAvailable();
        void onFallbackLost();
    }

    public NetworkStateMonitor(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkRegistry = NetworkController.getNetworkController(context);

        int mSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        // Rebinds the manager to the default data subscription so that data-state callbacks follow
        // that SIM.
        telephonyManager = telephonyManager.createForSubscriptionId(mSubId);
    }

    public static NetworkStateMonitor getInstance(Context context) {
        if (instance == null){
            synchronized (NetworkStateMonitor.class) {
                if (instance == null) {
                    // The application context is stored, and the context argument of later calls
                    // is ignored once an instance exists.
                    instance = new NetworkStateMonitor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static NetworkStateMonitor peekInstance(){
        // Returns null until getInstance has created the instance.
        return instance;
    }

    /**
     * Matches each registered network's IP: the one caller (DataProcessor) passes a path's source
     * IP. Returns -1 for an empty IP or when no registered network matches.
     */
    public int getNetworkTypeByIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return -1;
        }
        for (NetworkMonitor curr : networkRegistry.getNetworks()) {
            if (curr != null && curr.getIp() != null && curr.getIp().equals(ip)) {
                return curr.getType();
            }
        }
        return -1;
    }

    public NetworkMonitor getNetworkByType(int type) {
        return networkRegistry.getBasicNetwork(type);
    }

    public TelephonyManager telephonyManager;

    /**
     * Synchronized so that registry, phone and SIM callbacks arriving on different threads do not
     * interleave events. The four conditions are exclusive, so each call sends exactly one event
     * to every listener. For example, mobileDataAvailable false with the Wi-Fi monitor holding a
     * Network gives onFallbackAvailable.
     */
    public synchronized void checkNetwork() {
        if (initialized) {
            return;
        }
        MpAccLog.i("NetworkMonitor", "checkNetwork");
        NetworkMonitor curr = networkRegistry.getBasicNetwork(ConnectivityManager.TYPE_WIFI);
        if (mobileDataAvailable && curr != null && curr.getNetwork() != null) {
            notifyPrimaryAvailable();
        }
        if (mobileDataAvailable && (curr == null || curr.getNetwork() == null)) {
            notifyPrimaryLost();
        }
        if (!mobileDataAvailable && curr != null && curr.getNetwork() != null) {
            notifyFallbackAvailable();
        }
        if (!mobileDataAvailable && (curr == null || curr.getNetwork() == null)) {
            notifyFallbackLost();
        }
    }

    /**
     * A listener equal to one already registered is skipped.
     */
    public void addListener(NetworkStateMonitor.NetworkStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public SimStateReceiver simReceiver;

    public void registerSimReceiver(boolean register) {
        if (register) {
            // 注册接收器
            if (simReceiver == null) {
                simReceiver = new SimStateReceiver();
            }
            // The filter is rebuilt on each call but is used only when the receiver is not yet
            // registered.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SIM_STATE_CHANGED);

            if (!receiverRegistered) {
                receiverRegistered = true;
                context.registerReceiver(simReceiver, filter);
            }
        } else {
            // 注销接收器
            if (simReceiver != null && receiverRegistered) {
                receiverRegistered = false;
                context.unregisterReceiver(simReceiver);
            }
        }
    }

    /**
     * A VPN network never counts as connected, and any exception from the connectivity lookup is
     * logged and yields false.
     */
    public final boolean isNetworkConnected(Network targetNetwork) {
        if (targetNetwork == null) {
            return false;
        }
        try {
            NetworkInfo targetNetworkInfo = connectivityManager.getNetworkInfo(targetNetwork);

            if (targetNetworkInfo == null) {
                return false;
            }

            if (targetNetworkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                return false;
            }

            return NetworkInfo.State.CONNECTED.equals(targetNetworkInfo.getState());
        } catch (Exception e) {
            MpAccLog.e("NetworkMonitor", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The order of preference is Ethernet, then Wi-Fi, then mobile, then the system default, and
     * each candidate must pass isNetworkConnected. Returns null when none passes.
     */
    public Network getActiveNetwork() {

        NetworkMonitor wifiNetwork = networkRegistry.getBasicNetwork(ConnectivityManager.TYPE_WIFI);
        NetworkMonitor mobileNetwork = networkRegistry.getBasicNetwork(ConnectivityManager.TYPE_MOBILE);
        NetworkMonitor ethNetwork = networkRegistry.getBasicNetwork(ConnectivityManager.TYPE_ETHERNET);

        if (ethNetwork != null && ethNetwork.getNetwork() != null && isNetworkConnected(ethNetwork.getNetwork())) {
            MpAccLog.i("NetworkMonitor", "getActiveNetwork:eth");
            return ethNetwork.getNetwork();
        }

        if (wifiNetwork != null && wifiNetwork.getNetwork() != null && isNetworkConnected(wifiNetwork.getNetwork())) {
            MpAccLog.i("NetworkMonitor", "getActiveNetwork:Wifi");
            return wifiNetwork.getNetwork();
        }

        if (mobileNetwork != null && mobileNetwork.getNetwork() != null && isNetworkConnected(mobileNetwork.getNetwork())) {
            MpAccLog.i("NetworkMonitor", "getActiveNetwork:Mobile");
            return mobileNetwork.getNetwork();
        }

        if (isNetworkConnected(connectivityManager.getActiveNetwork())) {
            MpAccLog.i("NetworkMonitor", "getActiveNetwork:Default");
            return connectivityManager.getActiveNetwork();
        }

        return null;
    }

    /**
     * Returns an empty string when no monitor is registered for the type.
     */
    public String getNetworkIfName(int type){
        NetworkMonitor curr = networkRegistry.getBasicNetwork(type);
        if (curr != null){
            return curr.getIfName();
        }
        return "";
    }

    public void removeListener(NetworkStateMonitor.NetworkStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Passing true makes checkNetwork a no-op until start is called again with false.
     */
    public void start(boolean initialized) {
        // The user mobile-data event subscribed to here exists only from API 28, so older devices
        // get no phone listener and never update mobileDataAvailable through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && telephonyManager != null) {
            phoneListener = new DataConnectionListener();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE);
        }
        this.initialized = initialized;
        // Every registry change re-runs checkNetwork.
        networkRegistry.setListener(this::checkNetwork);
        registerSimReceiver(true);
    }

    /**
     * Exceptions from the registry are logged and swallowed.
     */
    public void releaseNetwork(int type){
        try {
            MpAccLog.i("NetworkMonitor", "releaseNetwork:" + type);
            networkRegistry.releaseNetwork(type);
        } catch (Exception e){
            e.printStackTrace();
            MpAccLog.e("NetworkMonitor", e.getMessage());
        }
    }
    public void requestMpNetwork(int links) {
        MpAccLog.i("NetworkMonitor", "requestMpNetwork links:" + links);
        // Stored before requesting, so the data-connection callback sees the new mask right away.
        this.links = links;
        networkRegistry.requestNetworks(links);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void notifyPrimaryAvailable() {
        for (NetworkStateMonitor.NetworkStateListener listener : listeners) {
            listener.onPrimaryAvailable();
        }
    }

    public void notifyPrimaryLost() {
        for (NetworkStateMonitor.NetworkStateListener listener : listeners) {
            listener.onPrimaryLost();
        }
    }

    public void requestNetwork(int type){
        MpAccLog.d("NetworkMonitor", "requestNetwork:" + type);
        networkRegistry.requestNetwork(type);
    }

    public Network syncRequestNetwork(int type) {
        MpAccLog.d("NetworkMonitor", "syncRequestNetwork:" + type);
        return networkRegistry.getAndroidNetwork(type);
    }

    public void notifyFallbackAvailable() {
        for (NetworkStateMonitor.NetworkStateListener listener : listeners) {
            listener.onFallbackAvailable();
        }
    }

    public void notifyFallbackLost() {
        for (NetworkStateMonitor.NetworkStateListener listener : listeners) {
            listener.onFallbackLost();
        }
    }

    /**
     * All steps share one try, so an exception skips the steps after it; for example, a failing
     * releaseAll leaves the SIM receiver registered. userMobileDataEnabled and initialized keep
     * their values.
     */
    public void stop() {
        try {
            if (phoneListener != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
            networkRegistry.releaseAll();
            this.mobileDataAvailable = false;
            registerSimReceiver(false);
        } catch (Exception e){
            MpAccLog.e("NetworkMonitor", e.getMessage());
        }
    }

    public class DataConnectionListener extends PhoneStateListener {

        @Override
        public void onDataConnectionStateChanged(int state) {
            MpAccLog.i("NetworkMonitor", "onDataConnectionStateChanged state: " + state);
            super.onDataConnectionStateChanged(state);
            // Reports only when the mask contains every bit of MOBILE_LINK. The native layer then
            // gets the mobile type marked as down, with null for the last two arguments.
            if (state == TelephonyManager.DATA_DISCONNECTED && (links & AccConfig.MOBILE_LINK) == AccConfig.MOBILE_LINK){
                MultipathNativeInterface.setNetworkStatus(Constants.TYPE_MOBILE, false, null, null);
            }
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            boolean isDataEnable = MobileDataChecker.isMobileDataAvailable(context);
            MpAccLog.i("NetworkMonitor", "onUserMobileDataStateChanged: " + enabled + " isMobileDataAvailable:" + isDataEnable);
            super.onUserMobileDataStateChanged(enabled);
            userMobileDataEnabled = enabled;
            // For example, toggle on but MobileDataChecker false leaves the flag false, so
            // checkNetwork fires a fallback event.
            mobileDataAvailable = enabled && isDataEnable;
            checkNetwork();
        }
    }

    public class SimStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SIM_STATE_CHANGED.equals(intent.getAction())) {
                // Uses the default TelephonyManager from the broadcast's context, not the
                // subscription-bound one held in the field.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int simState = tm.getSimState();
                MpAccLog.i("NetworkMonitor", "ACTION_SIM_STATE_CHANGED STATE:" + simState);
                // A SIM that is not ready forces false. A ready SIM restores the last user toggle
                // without asking MobileDataChecker again, so toggle on with a ready SIM gives
                // true.
                mobileDataAvailable = simState != TelephonyManager.SIM_STATE_READY ? false : userMobileDataEnabled;
                checkNetwork();
            }
        }
    }
}
