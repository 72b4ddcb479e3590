/*
 * Runs a device VPN service that passes selected traffic to a native multipath acceleration core
 * and reports the core's state to bound clients. A start command goes through onStartCommand,
 * which requests networks and calls startVpn. startVpn reads the intent extras, applies app allow
 * or disallow lists to a VpnService.Builder, and queues establishVpn on a background executor.
 * establishVpn adds routes, fills a Profile and a DebugProfile, creates plugins and starts the
 * core, then opens either a local SOCKS5 proxy or a tun interface whose fd goes to the core. Core
 * status arrives through the callback installed by registerCoreCallback, which sets the running,
 * established, errorCode and statusMessage fields that registerCallback replays to clients that
 * register later.
 */
package com.android.linkboost.multi.core.service;

import BrileRa.DebugProfile;
import BrileRa.Profile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.linkboost.multi.AccConfig;
import com.android.linkboost.multi.AccPriority;
import com.android.linkboost.multi.ConvertUtils;
import com.android.linkboost.multi.FileUtil;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.MpNetworkPlugin;
import com.android.linkboost.multi.MultipathNativeInterface;
import com.android.linkboost.multi.NetStatsMonitor;
import com.android.linkboost.multi.NetworkCallbackDispatcher;
import com.android.linkboost.multi.NetworkStateMonitor;
import com.android.linkboost.multi.RemoteCallbackBase;
import com.android.linkboost.multi.IMpAccService;
import com.android.linkboost.multi.VpnSessionUtils;
import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.util.Constants;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MpAccVpnService extends VpnService {
    private static final String TAG = "MpAccVpnService";


    /**
     * Set true once the core has reported any status, or when a start ends in a reportable state
     * (no acceleration target, null interface, SOCKS proxy started); registerCallback replays
     * state only while this is true.
     */
    public boolean running = false;

    /**
     * Set by onRevoke; onUnbind then reports STATE_REVOKED instead of STATE_STOPPED for
     * non-service actions.
     */
    public boolean revoked = false;


    /**
     * Last error code, written by the core status callback (0 means success) or by local failures
     * in establishVpn and onStartCommand.
     */
    public int errorCode;

    /**
     * Message from the core's latest status callback, replayed with errorCode to clients that
     * register later.
     */
    public String statusMessage = "";

    /**
     * Becomes true only when the core reports status code 0; while it is true, onStartCommand
     * refuses to start again.
     */
    public boolean established;

    /**
     * Start guard: onStartCommand claims it with compareAndSet, and it is cleared after
     * establishVpn returns, when a start fails before queuing, and in closeResources.
     */
    public final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Runs establishVpn and the native teardown on pool threads, so onStartCommand and
     * closeResources return before that work finishes.
     */
    public final Executor executor = Executors.newCachedThreadPool();

    /**
     * Returned from onBind only for Constants.ACTION_SERVICE.
     */
    public final CallbackStub binder = new CallbackStub();
    /**
     * Tun descriptor from builder.establish(); it stays null in SOCKS mode and is closed and
     * cleared in onUnbind.
     */
    public ParcelFileDescriptor vpnInterface = null;

    /**
     * Default DNS server handed to addDnsServer; a non-empty DNS extra overwrites it, and because
     * the field is static the override persists for later starts in the same process.
     */
    public static String dnsServer = "119.29.29.29";

    /**
     * Packages from the white list that the builder accepted; sent with every list status and info
     * dispatch.
     */
    public final ArrayList<String> allowedApps = new ArrayList<>();

    /**
     * State codes used as the second argument of dispatchStatus; STATE_IDLE has no initializer, so
     * its value is 0.
     */
    public static class VpnState {
        public static int STATE_IDLE;
        public static int STATE_ACTIVE = 1;
        public static int STATE_STOPPED = 2;
        public static int STATE_REVOKED = 3;
    }


    /**
     * Replaced by the PLUGIN_CLASS_NAME extra on every start, so it can become null when that
     * extra is absent; establishVpn checks for null before using it.
     */
    public ArrayList<String> pluginClassNames = new ArrayList<>();
    /**
     * Plugins created by the current start; closeResources releases each one's network and empties
     * the list.
     */
    public ArrayList<MpNetworkPlugin> plugins;
    public NetStatsMonitor statsMonitor;
    public NetworkStateMonitor networkMonitor;
    /**
     * Chosen per start: when true, establishVpn skips the empty-target check and starts a loopback
     * SOCKS5 proxy instead of a tun device, and closeResources stops the proxy rather than the tun
     * device.
     */
    public boolean socksEnable;


    /**
     * Binder handed to bound clients; it lets them switch TCP or UDP between direct and
     * accelerated paths and subscribe to status callbacks.
     */
    public class CallbackStub extends IMpAccService.Stub {


        /**
         * When direct mode is turned off, the network monitor is first asked for the given number
         * of multipath links, then the native switch runs; the native result is returned to the
         * caller.
         */
        @Override
        public boolean updateTCPDirect(boolean isTcpDirect, int links) throws RemoteException {
            MpAccLog.i(TAG, "updateTCPDirect direct:" + isTcpDirect + " links:" + links);
            if (!isTcpDirect) {
                networkMonitor.requestMpNetwork(links);
            }
            return MultipathNativeInterface.updateTCPDirect(isTcpDirect);
        }

        /**
         * Same sequence as updateTCPDirect, applied to UDP traffic.
         */
        @Override
        public boolean updateUDPDirect(boolean isUdpDirect, int links) throws RemoteException {
            MpAccLog.i(TAG, "updateUDPDirect direct:" + isUdpDirect + " links:" + links);
            if (!isUdpDirect) {
                networkMonitor.requestMpNetwork(links);
            }
            return MultipathNativeInterface.updateUDPDirect(isUdpDirect);
        }

        /**
         * The callback is added to the dispatcher before the null check. If the core has reported
         * state, the last state is then replayed: on success, connection info plus status 1 with
         * STATE_IDLE (0), the same pair the core success callback sends; otherwise the stored
         * errorCode and statusMessage. Before any status arrives, nothing is replayed.
         */
        @Override
        public void registerCallback(RemoteCallbackBase callback) throws RemoteException {

            NetworkCallbackDispatcher.addCallback(callback);
            MpAccLog.i(TAG, "registerCallback");
            if (callback == null) {
                return;
            }
            // Replay the last known state to a late-registered callback
            if (running){
                if (established) {
                    MpAccLog.i(TAG, "[registerCallback]notifyOnAccSuccess");
                    NetworkCallbackDispatcher.dispatchListInfo(allowedApps,
                            MultipathNativeInterface.getConnectionID());
                    NetworkCallbackDispatcher.dispatchStatus(1,
                            VpnState.STATE_IDLE, "");

                } else {
                    NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode,
                            statusMessage);
                }
            }
        }

        @Override
        public void unregisterCallback(RemoteCallbackBase callback) throws RemoteException {
            NetworkCallbackDispatcher.removeCallback(callback);
        }
    }

    /**
     * Loads the class by name, looks up its public constructor taking a Context, checks that the
     * class is a MpNetworkPlugin, and builds it with this service. Any failure (unknown class, no
     * such constructor, wrong type, constructor throwing) is printed and yields null, which
     * establishVpn treats as an invalid reflection object.
     */
    public final MpNetworkPlugin createPlugin(String className) {
        MpNetworkPlugin plugin = null;
        try {
            Class<?> pluginClass = Class.forName(className);
            Constructor<?> retConstructor = pluginClass.getConstructor(new Class[] {
                    Context.class,
            });
            if (!MpNetworkPlugin.class.isAssignableFrom(pluginClass))
                throw new IllegalArgumentException();
            else {
                plugin = (MpNetworkPlugin) retConstructor.newInstance(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plugin;
    }
    /**
     * Other actions, including the platform VPN bind action, receive no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MpAccLog.i(TAG, "onBind:" + intent.getAction());
        if (Objects.equals(intent.getAction(), Constants.ACTION_SERVICE)) {
            return binder;
        } else {
            return null;
        }
    }

    /**
     * Native services, monitors, logging and the core callback are set up once per service
     * instance, before any start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MpAccLog.i(TAG, "onCreate Enter");
        initComponents();
        MpAccLog.i(TAG, "onCreate Exit");
    }


    /**
     * Stops network monitoring and clears the native callback, resets the start guard, drops every
     * dispatcher listener and removes the foreground notification. It then queues the native stop
     * and plugin release on the executor and calls exitProcess. Exceptions are printed and
     * swallowed.
     */
    public final void closeResources() {
        MpAccLog.i(TAG, "closeResources");
        try {
            stopCore();
            starting.set(false);
            NetworkCallbackDispatcher.listeners.clear();
            stopForeground(true);
            executor.execute(() -> {
                // socksEnable still holds the last start's choice, matching whichever of
                // startSocks5Proxy or startTunDev establishVpn used.
                if (socksEnable) {
                    MultipathNativeInterface.stopSocks5Proxy();
                } else {
                    MultipathNativeInterface.stopTunDev();
                }
                MpAccLog.i(TAG, "closeResources success");
                if (plugins != null){
                    for (MpNetworkPlugin plugin : plugins) {
                        plugin.releaseNetwork();
                    }
                    plugins.clear();
                }

            });
            MultipathNativeInterface.exitProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Dispatches status 0 with STATE_ACTIVE for the service action, and otherwise STATE_REVOKED or
     * STATE_STOPPED depending on revoked. Full teardown runs only for the service action or
     * VpnService.SERVICE_INTERFACE.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        MpAccLog.i(TAG, "onUnbind:" + intent.getAction());
        NetworkCallbackDispatcher.dispatchStatus(0, intent.getAction().equals(Constants.ACTION_SERVICE)
                        ? VpnState.STATE_ACTIVE :
                revoked ? VpnState.STATE_REVOKED : VpnState.STATE_STOPPED, intent.getAction());
        if (intent.getAction().equals(Constants.ACTION_SERVICE) || intent.getAction().equals(VpnService.SERVICE_INTERFACE)) {

            // The core is stopped before the tun fd it was given is closed.
            MultipathNativeInterface.stopMultipathCore();
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                    vpnInterface = null;
                    MpAccLog.i(TAG, "close vpnInterface fd success");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Releases monitors, listeners, native devices and plugins, then stopSelf ends the
            // service.
            closeResources();
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onRevoke() {

        MpAccLog.i(TAG, "onRevoke: ");
        // Recorded so that the following onUnbind reports STATE_REVOKED.
        revoked = true;
        super.onRevoke();
    }


    /**
     * Runs on the executor thread queued by startVpn, after the app lists are already on the
     * builder. Its order is: routes, a check that tun mode has something to accelerate, profile
     * filling, rules, DNS, stats and plugins, core start, then the proxy or tun device. Each
     * failure path dispatches a list status and returns, and the caller clears starting
     * afterwards.
     */
    private void establishVpn(int ipMode, AtomicInteger routeInBlackAppCnt,
                              Builder builder, HashMap<String, Integer> routeIps, StringBuffer routeInfo,
                              AtomicInteger whiteAppCnt, Intent intent, String ip, int port,
                              int accMode, Bundle config, int serverMode, String token,
                              boolean tcpDirect, boolean udpDirect, int congestionType, boolean allowByPass, boolean flowSecretType,
                              HashMap<Integer, Integer> priorities, Gson gson, ArrayList rules, String dns,
                              int interval, int socksPort) {
        if (ipMode == Constants.IP_LIB_OPEN) {
            // Route every prefix from the bundled IP library
            try {
                String fileContent = FileUtil.readEncryptedFile(MpAccVpnService.this, "IPLib.txt");
                String[] ips = fileContent.split("\n");
                for (String routeIp : ips) {
                    String address = routeIp.split("/")[0];
                    int prefix = Integer.parseInt(routeIp.split("/")[1]);
                    routeInBlackAppCnt.getAndIncrement();
                    builder.addRoute(address, prefix);
                }
                MpAccLog.i(TAG, "establishVpn: addRoute ip lib success");
            } catch (Exception e) {
                MpAccLog.e(TAG, "establishVpn:" + e);
                e.printStackTrace();
            }
            try {

                // Intent routes are added on top of the library routes; entries with an empty
                // address or prefix -1 are skipped, and an exception here aborts the start.
                if (routeIps != null && routeIps.size() > 0) {
                    routeIps.forEach((address, prefix) -> {
                                if (!TextUtils.isEmpty(address)
                                        && prefix != -1) {
                                    MpAccLog.i(TAG, "establishVpn: addRoute address:"
                                            + address + " prefix:" + prefix);
                                    routeInBlackAppCnt.getAndIncrement();
                                    builder.addRoute(address, prefix);
                                }
                            }
                    );
                }
            } catch (Exception e) {

                MpAccLog.e(TAG, e.getMessage());
                errorCode = MpAccErrorCode.ESTABLISH_VPN_EXCEPTION.getValue();
                NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, e.getMessage());
                return;
            }
        } else {
            try {
                if (routeIps != null && routeIps.size() > 0) {
                    routeIps.forEach((address, prefix) -> {
                                if (!TextUtils.isEmpty(address)
                                        && prefix != -1) {
                                    MpAccLog.i(TAG, "establishVpn: addRoute address:"
                                            + address + " prefix:" + prefix);
                                    routeInfo.append("routeIp:").append(address).append(" ");
                                    routeInBlackAppCnt.getAndIncrement();
                                    builder.addRoute(address, prefix);
                                }
                            }
                    );
                    MpAccLog.i(TAG, "establishVpn: addRoute address success");
                } else {
                    MpAccLog.i(TAG, "establishVpn: add default ip route");
                    builder.addRoute("0.0.0.0", 0);
                }

            } catch (Exception e) {
                MpAccLog.e(TAG, e.getMessage());
                errorCode = MpAccErrorCode.ESTABLISH_VPN_EXCEPTION.getValue();
                NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, e.getMessage());
                return;
            }

        }
        try {
            if (!socksEnable) {
                // A tun start needs a target: routeInBlackAppCnt counts both disallowed apps and
                // added routes, and allowedApps holds the accepted white-list packages. If every
                // count is zero, the start fails with INVALID_PACKAGE_NAME and the recorded
                // routeInfo.
                if (allowedApps.size() == 0 && whiteAppCnt.get() == 0
                        && routeInBlackAppCnt.get() == 0) {
                    errorCode = MpAccErrorCode.INVALID_PACKAGE_NAME.getValue();
                    NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, "establishVpn:invalid " +
                            "acceleration address:" + routeInfo);
                    established = false;
                    // running is set with established false so that registerCallback replays this
                    // failure to later clients.
                    running = true;
                    MpAccLog.e(TAG, "establishVpn:invalid acceleration address");
                    return;
                }
            }


            Profile profile = new Profile();
            DebugProfile debugProfile = new DebugProfile();
            // Missing or out-of-range levels fall back to 4; for example 9 becomes 4. The same
            // level drives both the Java logger and the core's debug profile.
            int level = intent.getIntExtra(Constants.LOG_LEVEL,
                    4);
            if (level < 0 || level > 6) {
                level = 4;
            }
            MpAccLog.setLogLevel(level);
            debugProfile.setLogLevel(level);

            // The remote node is set only when both the address and a valid port are present;
            // otherwise the profile keeps its own defaults.
            if (!TextUtils.isEmpty(ip) && port != Constants.INVALID_PORT) {
                profile.setRemoteAddr(ip);
                profile.setPort(port);
            }
            if (accMode != -1) {
                profile.setMode(accMode);
            }
            // Recognized keys go into the profile and are then removed, so only the remaining keys
            // reach the extended JSON config. The intent's bundle is modified in place.
            if (config != null) {
                for (String key : config.keySet()) {
                    if(TextUtils.isEmpty(key)) continue;
                    if (key.equals(AccConfig.KEY_SERVER_DOMIAN)) {
                        profile.setServerName(config.getString(key));
                    }
                    if (key.equals(AccConfig.KEY_ALLOW_PRIVATE_NETWORK)) {
                        profile.setAllowPrivate(config.getBoolean(key));
                    }
                    if (key.equals(AccConfig.KEY_SECRET_KEY_ID)) {
                        profile.setKeyID(config.getString(key));
                    }
                    if (key.equals(AccConfig.KEY_CIPHER_TEXT)) {
                        profile.setCipherText(config.getString(key));
                    }
                    if (key.equals(AccConfig.KEY_SIGNATURE)) {
                        profile.setSignature(config.getString(key));
                    }
                }
                // Remaining keys are passed through as extended debug config
                config.remove(AccConfig.KEY_SERVER_DOMIAN);
                config.remove(AccConfig.KEY_ALLOW_PRIVATE_NETWORK);
                config.remove(AccConfig.KEY_SECRET_KEY_ID);
                config.remove(AccConfig.KEY_CIPHER_TEXT);
                config.remove(AccConfig.KEY_SIGNATURE);
                debugProfile.setExtendConfig(ConvertUtils.bundleToJson(config));
            }
            // The token is used only in server mode 0.
            if (serverMode == 0 && !TextUtils.isEmpty(token)) {
                profile.setToken(token);
            }
            profile.setTcpDirect(tcpDirect);
            profile.setUdpDirect(udpDirect);
            profile.setServiceMode(serverMode);
            if (congestionType != -1){
                profile.setCongestionMode(congestionType);
            }
            if (allowByPass) {
                MpAccLog.i(TAG, "establishVpn: allowBypass");
                builder.allowBypass();
            }

            // true maps to encryption mode 0 and false to 1; the intent default of true gives 0.
            profile.setEncryptionMode(flowSecretType ? 0 : 1);

            // Each interface-to-priority entry is wrapped in an AccPriority and serialized with
            // Gson. For example, {1:2} becomes a JSON object keyed "1" whose value is the
            // AccPriority holding 2.
            if (priorities != null && priorities.size() > 0) {
                HashMap<Integer, AccPriority> accPriorityHashMap = new HashMap<>();
                priorities.forEach((key, value) -> {
                    AccPriority accPriority = new AccPriority();
                    accPriority.setPriority(value);
                    accPriorityHashMap.put(key, accPriority);
                });
                String jsonInfo = gson.toJson(accPriorityHashMap);
                MpAccLog.i(TAG, "priorityJson:" + jsonInfo);
                profile.setAggregatedIfaces(jsonInfo);

            }
            // Rules are handed to the core before startMultipathCore runs.
            if (rules != null && rules.size() > 0) {
                MpAccLog.i(TAG, "add accRules:" + rules);
                MultipathNativeInterface.addRules(rules);
            }

            if (!TextUtils.isEmpty(dns)) {
                MpAccLog.i(TAG, "setDns:" + dns);
                dnsServer = dns;
            }

            // The stats monitor uses the INTERVAL extra, which defaults to DEFAULT_PING_INTERVAL.
            if(statsMonitor != null) statsMonitor.startMonitor(interval);
            // Plugins are built and asked for networks in list order; the first that fails to load
            // stops the start, and plugins created before it remain in the list with their
            // requests already made.
            if (pluginClassNames != null && pluginClassNames.size() > 0) {
                plugins = new ArrayList<>();
                for (String className : pluginClassNames) {
                    MpNetworkPlugin mpNetworkPlugin = createPlugin(className);
                    if (mpNetworkPlugin == null) {
                        NetworkCallbackDispatcher.dispatchListStatus(allowedApps,
                                MpAccErrorCode.INAVLID_REFLECT_OBJECT.getValue(),
                                "Invalid reflection object");
                        return;
                    }
                    plugins.add(mpNetworkPlugin);
                    mpNetworkPlugin.requestNetwork();
                }
            }
            profile.setEnableMultipathHandshake(true);
            // When startMultipathCore returns false, this method dispatches nothing further.
            if (MultipathNativeInterface.startMultipathCore(profile, debugProfile)) {
                if (socksEnable) {
                    String proxyAddress = "127.0.0.1" + ":" + socksPort;
                    MultipathNativeInterface.startSocks5Proxy(proxyAddress);
                    running = true;
                } else {
                    builder.setSession(VpnSessionUtils.getSessionName(MpAccVpnService.this)).addAddress("10"
                                    + ".0.0.1",
                            30).addDnsServer(dnsServer).setMtu(1500);
                    vpnInterface = builder.establish();
                    // VpnService.Builder.establish returns null when the app is not prepared for
                    // VPN use; the failure is stored and marked running so it can be replayed.
                    if (vpnInterface == null) {
                        MpAccLog.e(TAG, "establishVpn: vpnInterface is null");
                        errorCode = MpAccErrorCode.VPN_INTERFACE_NULL_POINT.getValue();
                        NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, "establishVpn: " +
                                "vpnInterface is null");
                        established = false;
                        running = true;
                        return;
                    }
                    MpAccLog.i(TAG, "initVpnService: " + vpnInterface);
                    MultipathNativeInterface.startTunDev(vpnInterface.getFd(), 1500, "10.0.0" +
                            ".1/30");
                }

            }
        } catch (Exception e) {
            // Any exception while building the profile or starting the core is reported as
            // ESTABLISH_VPN_EXCEPTION; running and established are left unchanged here.
            MpAccLog.e(TAG, e.getMessage());
            errorCode = MpAccErrorCode.ESTABLISH_VPN_EXCEPTION.getValue();
            NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread from onStartCommand: it reads the extras, applies the app lists
     * to the builder, maps the mode, then queues establishVpn and returns before the tunnel
     * exists. Each package that cannot be found is logged and skipped.
     */
    public final void startVpn(Intent intent) {
        Builder builder = new Builder();
        StringBuffer routeInfo = new StringBuffer();
        ArrayList<String> blackAppList;
        ArrayList<String> whiteAppList;
        // A malformed list extra is treated as if no lists were given.
        try {
            blackAppList = intent.getStringArrayListExtra(Constants.ACC_BLACK_LIST);
            whiteAppList = intent.getStringArrayListExtra(Constants.ACC_WHITE_LIST);
        } catch (Exception e) {
            blackAppList = null;
            whiteAppList = null;
            MpAccLog.e(TAG, e.getMessage());
        }
        AtomicInteger whiteAppCnt = new AtomicInteger();
        AtomicInteger routeInBlackAppCnt = new AtomicInteger();
        String ip = intent.getStringExtra(Constants.ACC_NODE_IP);
        String token = intent.getStringExtra(Constants.TOKEN);
        int port = intent.getIntExtra(Constants.ACC_NODE_PORT, Constants.INVALID_PORT);
        int accMode = intent.getIntExtra(Constants.ACC_MODE, -1);
        int interval = intent.getIntExtra(Constants.INTERVAL, Constants.DEFAULT_PING_INTERVAL);
        int ipMode = intent.getIntExtra(Constants.IP_MODE, Constants.IP_LIB_CLOSE);
        int serverMode = intent.getIntExtra(Constants.SERVER_MODE, 0);
        boolean logEnable = intent.getBooleanExtra(Constants.LOG_ENABLE, true);
        boolean tcpDirect = intent.getBooleanExtra(Constants.TCP_DIRECT, false);
        boolean udpDirect = intent.getBooleanExtra(Constants.UDP_DIRECT, false);
        boolean flowSecretType = intent.getBooleanExtra(Constants.FLOW_SECRET_TYPE, true);
        boolean allowByPass = intent.getBooleanExtra(Constants.ALLOW_BYPASS, false);
        // The congestion type defaults to 0, so establishVpn skips setting it only when a caller
        // passes -1 explicitly.
        int congestionType = intent.getIntExtra(Constants.CONGESTION_TYPE,0);
        ArrayList accRules = intent.getParcelableArrayListExtra(Constants.ACC_RULE);
        // pluginClassNames and socksEnable are stored on the instance because establishVpn and
        // closeResources read them later.
        pluginClassNames = intent.getStringArrayListExtra(Constants.PLUGIN_CLASS_NAME);
        socksEnable = intent.getBooleanExtra(Constants.SOCKS_ENABLE, false);
        int socksPort = intent.getIntExtra(Constants.SOCKS_PORT, Constants.INVALID_PORT);
        String dns = intent.getStringExtra(Constants.DNS);
        MpAccLog.setLogEnable(logEnable);
        HashMap<String, Integer> routeIps = (HashMap<String, Integer>) intent.getSerializableExtra(Constants.ROUTE_IP_LIST);
        HashMap<Integer, Integer> priorities = (HashMap<Integer, Integer>) intent.getSerializableExtra(Constants.PRIORITY);
        Bundle bundle = intent.getBundleExtra(Constants.CONFIG_BUNDLE);
        // A white list takes precedence, and any black list is then ignored. Unknown package names
        // are logged and skipped, so the list may end up adding nothing. An earlier start's
        // packages are dropped first.
        allowedApps.clear();
        // Only packages the builder accepts reach allowedApps, so an all-unknown white list leaves
        // it empty and the target check in establishVpn can then fail.
        if (whiteAppList != null && whiteAppList.size() > 0) {
            for (String packageName : whiteAppList) {

                try {
                    routeInfo.append("whiteApp:").append(packageName).append(" ");
                    builder.addAllowedApplication(packageName);
                    allowedApps.add(packageName);
                    MpAccLog.i(TAG, "establishVpn addAllowedApplication:" + packageName);

                } catch (PackageManager.NameNotFoundException ex) {
                    MpAccLog.e(TAG, "establishVpn: " + ex);

                }
            }
        } else if (blackAppList != null && blackAppList.size() > 0) {
            for (String packageName : blackAppList) {
                try {
                    routeInfo.append("blackApp:").append(packageName).append(" ");
                    // Each accepted disallowed package counts as an acceleration target for the
                    // check in establishVpn.
                    builder.addDisallowedApplication(packageName);
                    routeInBlackAppCnt.getAndIncrement();
                } catch (PackageManager.NameNotFoundException ex) {
                    MpAccLog.e(TAG, "establishVpn: " + ex);
                }
            }
        }
        // Map the public acceleration mode to the core's mode value
        int mode = accMode;
        // For example, ACC_MOD_BONDING becomes 10; other values pass through unchanged, including
        // -1, which leaves the profile mode unset.
        if (mode == AccConfig.ACC_MOD_REDUNDANT) {
            mode = 6;
        }
        if (mode == AccConfig.ACC_MOD_BONDING) {
            mode = 10;
        }
        if (mode == AccConfig.ACC_MOD_FASTSWITCHING) {
            mode = 8;
        }
        Gson gson = new Gson();
        int finalAccMode = mode;
        // The builder, the counters and routeInfo cross to the pool thread here, and establishVpn
        // keeps mutating them there.
        executor.execute(() -> {
            establishVpn(ipMode, routeInBlackAppCnt,
                builder, routeIps, routeInfo, whiteAppCnt, intent, ip, port, finalAccMode,
                bundle, serverMode, token, tcpDirect, udpDirect, congestionType, allowByPass
                , flowSecretType, priorities, gson, accRules, dns, interval, socksPort);
            // Cleared whether establishVpn succeeded, failed or returned early, so a later start
            // command can enter again unless established is set.
            starting.set(false);
        });
    }

    /**
     * Order from onCreate: native init, stats monitor, the shared network monitor, log forwarding
     * to the dispatcher, the log service, then the core callback.
     */
    public final void initComponents() {
        new MultipathNativeInterface().initServices();
        statsMonitor = new NetStatsMonitor();
        networkMonitor = NetworkStateMonitor.getInstance(this);
        MpAccLog.setLogInfoCallback(NetworkCallbackDispatcher::dispatchLogInfo);
        MpAccLog.initLogService();
        registerCoreCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MpAccLog.i(TAG, "onStartCommand");
        // The established check keeps a live tunnel from being rebuilt, and the compareAndSet lets
        // only one caller through while a start is in flight; starting is cleared when the build
        // ends or fails to begin, so a later command after failure or teardown can retry.
        if (!established && starting.compareAndSet(false, true)) {
            try {
                // The ACC_LINKS extra defaults to 3 links and is requested before the tunnel build
                // is queued.
                networkMonitor.requestMpNetwork(intent.getIntExtra(Constants.ACC_LINKS, 3));
                startVpn(intent);
                // The foreground notification is posted right after queuing, whether or not the
                // queued build later succeeds.
                startForegroundService();
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = MpAccErrorCode.ESTABLISH_VPN_EXCEPTION.getValue();
                NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, e.getMessage());
                starting.set(false);
            }
        } else {
            MpAccLog.w(TAG, "onStartCommand: vpn has established");
        }
        // Android will not recreate the service on its own after the process is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * On API 26 and later, a high-importance channel is created and the notification is attached
     * to it; older versions use the plain builder. FLAG_NO_CLEAR keeps the user from dismissing
     * the notification, which is posted under id 1.
     */
    public final void startForegroundService() {
        MpAccLog.i(TAG, "startForeground");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.tencent.vpn",
                    "Channel One", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this)
                    .setChannelId("com.tencent.vpn");

        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);
        MpAccLog.i(TAG, "startForeground suc");
    }


    /**
     * Starts the shared network monitor, then installs the native callback. protect passes core
     * sockets to VpnService.protect so their traffic bypasses this VPN's own tunnel.
     */
    public final void registerCoreCallback() {
        NetworkStateMonitor.getInstance(this).start(true);
        MultipathNativeInterface.setCallback(new MultipathNativeInterface.NativeCallback() {

            @Override
            public boolean protect(int fd) {
                MpAccLog.i(TAG, "fileDescriptorCallback:" + fd);
                return MpAccVpnService.this.protect(fd);

            }

            @Override
            public boolean status(long code, String message) {
                // Every status call marks the service running, so registerCallback replays
                // whatever arrived last.
                running = true;
                // The native long code is narrowed to int; 0 counts as success and any other value
                // as failure.
                errorCode = (int) code;
                statusMessage = message;
                MpAccLog.i(TAG, "status: " + errorCode);
                if (errorCode != 0) {
                    established = false;
                    NetworkCallbackDispatcher.dispatchListStatus(allowedApps, errorCode, statusMessage);

                } else {
                    established = true;
                    String connectionId = MultipathNativeInterface.getConnectionID();
                    MpAccLog.i(TAG, "[status]notifyOnAccSuccess:" + connectionId);
                    NetworkCallbackDispatcher.dispatchListInfo(allowedApps, connectionId);
                    // Sends the same status 1 with STATE_IDLE pair that registerCallback replays
                    // for an established tunnel.
                    NetworkCallbackDispatcher.dispatchStatus(1,
                            VpnState.STATE_IDLE, "");
                }

                return false;
            }
        });
    }

    /**
     * Called first in closeResources, before listeners are dropped and the native devices are
     * stopped.
     */
    public final void stopCore() {
        NetworkStateMonitor.getInstance(this).stop();
        MultipathNativeInterface.clearCallback();
    }


    /**
     * Only logs; teardown happens in onUnbind through closeResources.
     */
    @Override
    public void onDestroy() {

        MpAccLog.i(TAG, "onDestroy");
        super.onDestroy();
    }


}
