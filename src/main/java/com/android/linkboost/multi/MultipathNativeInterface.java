/*
 * Bridges the app and the BrileRa native core. Most static methods wrap a single core call, catch
 * and log exceptions, and turn failures into false, null or an empty string; registerDevice
 * instead throws to its caller. Once initServices registers an instance, it serves the core's
 * callbacks: bindNetwork ties a socket to the Android network chosen by type through
 * NetworkStateMonitor, and protect and status pass through to the static NativeCallback.
 * setAndroidNetwork installs a separate per-type bind service rather than this instance.
 */
package com.android.linkboost.multi;

import BrileRa.AndroidCacheService;
import BrileRa.AndroidNetworkService;
import BrileRa.DebugProfile;
import BrileRa.LogService;
import BrileRa.BrileRa;
import BrileRa.MultipathService;
import BrileRa.Profile;
import BrileRa.SpeedModeRule;
import BrileRa.StatService;

import android.content.Context;
import android.net.Network;
import android.os.ParcelFileDescriptor;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MultipathNativeInterface implements AndroidNetworkService, MultipathService {
    private static final String TAG = "MpNativeInterface";
    /**
     * Shared by all instances and the static methods. protect and status return false while it is
     * null, and setCallback and clearCallback replace it.
     */
    public static NativeCallback callback;
    /**
     * Cached pool: it creates threads as needed and reuses idle ones, so concurrent
     * sendMessageWithRetry calls run side by side.
     */
    public static final Executor executor = Executors.newCachedThreadPool();

    public static String registerDevice(Context context, String key, long rtt) throws Exception {
        // The core reads and writes its cache through this service, which keeps the data in the
        // encrypted file MpAccFile.txt.
        AndroidCacheService androidCacheService = new AndroidCacheService() {
            @Override
            public String getCache() {
                // The core gets an empty string when the file cannot be read, and the failure is
                // logged and recorded as a stat event.
                String s = "";
                try {
                    s = FileUtil.readEncryptedFile(context, "MpAccFile.txt");
                } catch (Exception e) {
                    MpAccLog.e(TAG, "getCache: " + e);
                    StatsManager.getInstance().recordEvent(EventType.EVENT_GET_CACHE_FILE_EXCEPTION.getCode(), "[getCache]" + e.getMessage());
                }
                return s;
            }

            @Override
            public boolean setCache(String s) {
                try {
                    FileUtil.writeEncryptedFile(context, "MpAccFile.txt", s);
                    return true;
                } catch (Exception e) {
                    MpAccLog.e(TAG, "setCache: " + e.getMessage());
                }
                // A failed write is only logged and reported to the core as false.
                return false;
            }
        };
        // Unlike the other wrappers, any exception from the core call reaches the caller here.
        return BrileRa.register(key, MpAccRegister.env, androidCacheService, rtt);
    }

    public static String activateDevice(String key, long rtt) {
        try {
            MpAccLog.i(TAG, "activateDevice:" + key);
            return BrileRa.activateDevice(key, MpAccRegister.env, rtt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means activation threw; the exception is only printed.
        return null;
    }

    public static void clearAndroidNetwork() {
        BrileRa.clearAndroidNetwork();
    }

    /**
     * Gives the core a network service for netType that binds sockets by network type, looked up
     * in NetworkStateMonitor, instead of by the instance service.
     */
    public static void setAndroidNetwork(int netType) {
        MpAccLog.i(TAG, "setAndroidNetwork:" + netType);
        AndroidNetworkService service = new AndroidNetworkService() {
            @Override
            public boolean bindNetwork(long fd, long networkType) {
                MpAccLog.d(TAG, "[RegisterBind] type:" + networkType + " fd:" + fd);
                // Looks up the monitor by the type the core passes, not by a Network captured
                // here, so it follows whichever network that type holds at call time.
                NetworkMonitor networkMonitor = NetworkStateMonitor.peekInstance().getNetworkByType((int) networkType);
                // Monitors of this class are bound by interface name through MobileIfWatcher
                // instead of through Network.bindSocket.
                if (networkMonitor instanceof HarmonyMobileNetwork) {
                    return MobileIfWatcher.getInstance().bindNetwork(networkMonitor.getIfName(), (int) fd);
                }
                Network monitorNetwork = networkMonitor.getNetwork();
                if (monitorNetwork == null) {
                    MpAccLog.e(TAG, "bindNetwork: network is null");
                    return false;
                }
                // fromFd holds a duplicate of the descriptor, so closing it here leaves the core's
                // own descriptor open, while the binding applies to the shared socket.
                try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.fromFd((int) fd)) {
                    monitorNetwork.bindSocket(parcelFileDescriptor.getFileDescriptor());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public boolean protect(long fd) {
                // Always reports success; this service does no protection of its own.
                return true;
            }
        };
        BrileRa.setAndroidNetwork(netType, service);
    }

    public static void startTunDev(int fd, int mtu, String tunAddress) {
        MpAccLog.i(TAG, "startTunDev: " + fd);
        try {
            BrileRa.startTunDev(fd, mtu, tunAddress);
        } catch (Exception e) {
            MpAccLog.e(TAG, "startTunDev: " + e);
            e.printStackTrace();
        }
    }

    public static void setNetworkStatus(int type, boolean status, String localIP, String name) {
        MpAccLog.d(TAG, "setNetworkStatus type:" + type + ",enable:" + status + " ip:" + localIP);
        // The core is updated before listeners are told, so listeners see a state the core already
        // has.
        BrileRa.setNetworkStatus(type, status, localIP, name);
        NetworkCallbackDispatcher.dispatchNetworkState(type, status, localIP);
    }

    public static void initLogService(LogService service) {
        BrileRa.initLogService(service);
    }

    public static void initStatService(StatService statService, int interval) {
        MpAccLog.i(TAG, "statService:" + statService + " time:" + interval);
        BrileRa.initStatService(statService, interval);
    }

    /**
     * @param nativeCallback nativeBind的回调
     */
    public static void setCallback(NativeCallback nativeCallback) {
        callback = nativeCallback;
    }

    /**
     * Each AccRule is copied field by field into a SpeedModeRule and added at once. If one call
     * throws, the loop stops and the rules added before it stay in the core.
     */
    public static void addRules(ArrayList<AccRule> list) {
        try {
            for (AccRule accRule : list) {
                SpeedModeRule nativeRule = new SpeedModeRule();
                nativeRule.setSrcIPCIDR(accRule.getSrcIPCIDR());
                nativeRule.setDstIPCIDR(accRule.getDstIPCIDR());
                nativeRule.setSrcPortRange(accRule.getSrcPortRange());
                nativeRule.setDstPortRange(accRule.getDstPortRange());
                nativeRule.setProto(accRule.getProto());
                nativeRule.setMode(accRule.getMode());
                nativeRule.setPriority(accRule.getPriority());
                BrileRa.addRule(nativeRule);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static boolean startMultipathCore(Profile config, DebugProfile debugProfile) {
        // Built by hand from a few getters so the log shows only these fields.
        String profileInfo = "Profile{RemoteAddr:" + config.getRemoteAddr()
                + ",Port:" + config.getPort()
                + ",Mode:" + config.getMode()
                + ",AllowPrivate:" + config.getAllowPrivate()
                + ",SessionNum:" + config.getSessionNum()
                + "}";
        MpAccLog.i(TAG, "startMultipathCore: " + profileInfo + " debugProfile:" + debugProfile);
        try {
            BrileRa.startMultipathCore(config, debugProfile);
            // true means only that the core call returned without an exception.
            return true;
        } catch (Exception e) {
            MpAccLog.e(TAG, "startMultipathCore: " + e);
            e.printStackTrace();
            return false;
        }
    }

    public static boolean updateTCPDirect(boolean direct) {
        MpAccLog.i(TAG, "updateTCPDirect:" + direct);
        try {
            BrileRa.updateTCPDirect(direct);
            return true;
        } catch (Exception e) {
            MpAccLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static String getSlaConfig(String key, long rtt) {
        try {
            // Returns null when the core call throws.
            return BrileRa.getSlaConfig(key, MpAccRegister.env, rtt);
        } catch (Exception e) {
            MpAccLog.e(TAG, "getSlaConfig:" + e.getMessage());
        }
        return null;
    }

    public static void exitProcess() {
        BrileRa.exitProcess();
    }

    /**
     * Runs on the executor, so the caller never waits, and each attempt is preceded by a 500 ms
     * sleep. Trace: attempts 1 to 3 fail and raise retryCount to 1, 2 and 3, each still within the
     * limit; attempt 4 fails and makes it 4, which ends the loop. That gives at most four attempts
     * over about two seconds. An interrupt during the sleep is only printed, and the attempt still
     * runs.
     */
    public static void sendMessageWithRetry(String data) {
        executor.execute(() -> {
            int retryCount = 0;
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    BrileRa.sendMessage("", data);
                    break;
                } catch (Exception e) {
                    MpAccLog.e(TAG, "sendMessage:" + e.getMessage());
                }
                retryCount++;
                if (retryCount <= 3) {
                    MpAccLog.i(TAG, "retry sendMessage");
                } else {
                    break;
                }
            }
        });
    }

    public static boolean updateUDPDirect(boolean direct) {
        MpAccLog.i(TAG, "updateUDPDirect:" + direct);
        try {
            BrileRa.updateUDPDirect(direct);
            return true;
        } catch (Exception e) {
            MpAccLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static String getConnectionID() {
        // Stays empty when the core call throws, so callers get an empty string rather than null.
        String connectionId = "";
        try {
            connectionId = BrileRa.getConnectionID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectionId;
    }

    public static void startSocks5Proxy(String proxyAddress) {
        try {
            MpAccLog.i(TAG, "startSocks5Proxy:" + proxyAddress);
            BrileRa.startSocks5Proxy(proxyAddress, "", "");
        } catch (Exception e) {
            e.printStackTrace();
            MpAccLog.e(TAG, "startSocks5Proxy:" + e.getMessage());
        }
    }

    public static void stopMultipathCore() {
        MpAccLog.d(TAG, "stopMultipathCore ");
        try {
            BrileRa.stopMultipathCore();
        } catch (Exception e) {
            MpAccLog.e(TAG, "stopMultipathCore: " + e);
            e.printStackTrace();
        }
    }

    public static void stopSocks5Proxy() {
        try {
            BrileRa.stopSocks5Proxy();
        } catch (Exception e) {
            MpAccLog.e(TAG, "stopSocks5Proxy:" + e.getMessage());
        }
    }

    public static void stopTunDev() {
        MpAccLog.d(TAG, "stopTunDev ");
        try {
            BrileRa.stopTunDev();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearCallback() {
        callback = null;
    }

    @Override
    public boolean bindNetwork(long socketFd, long type) {
        Network sNetwork;
        try {
            // 绑定网卡的流程
            MpAccLog.d(TAG, "bindNetwork type:" + type + " fd:" + socketFd);
            // A set type binds to that type's current network. If no monitor exists for it,
            // getNetwork throws; the exception is caught, reported as
            // EVENT_BIND_NETWORK_EXCEPTION, and false is returned.
            if (type != Constants.TYPE_NONE) {
                NetworkMonitor networkMonitor = NetworkStateMonitor.peekInstance().getNetworkByType((int) type);
                if (networkMonitor instanceof HarmonyMobileNetwork) {
                    return MobileIfWatcher.getInstance().bindNetwork(networkMonitor.getIfName(), (int) socketFd);
                }
                sNetwork = networkMonitor.getNetwork();
            } else {
                // With no type, the callback gets the first chance: if its protect succeeds,
                // binding to the active network is skipped.
                if (null != callback) {
                    if (callback.protect((int) socketFd)) return true;
                }
                sNetwork = NetworkStateMonitor.peekInstance().getActiveNetwork();
            }
            if (sNetwork == null) {
                MpAccLog.e(TAG, "bindNetwork: network is null");
                return false;
            }
            // Only the duplicated descriptor is closed after binding; the core keeps its own.
            try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.fromFd((int) socketFd)) {
                sNetwork.bindSocket(parcelFileDescriptor.getFileDescriptor());
            }
            // After a successful bind, the callback's protect runs again with its result ignored,
            // and the method returns true either way.
            if (null != callback) callback.protect((int) socketFd);
            return true;
        } catch (Exception e) {
            NetworkCallbackDispatcher.dispatchCode(EventType.EVENT_BIND_NETWORK_EXCEPTION.getCode(), "[bindNetwork]" + e.getMessage());
            MpAccLog.e(TAG, "bindNetwork: " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Registers this one object for both roles, so the core's bindNetwork, protect and status
     * calls all come to it.
     */
    public void initServices() {
        // 将当前对象注册为 native 侧的网络服务与多路径服务
        BrileRa.initNetworkService(this);
        BrileRa.initMultipathService(this);
    }

    @Override
    public boolean protect(long socketFd) {
        if (null != callback) {
            return callback.protect((int) socketFd);
        }
        return false;
    }

    @Override
    public boolean status(long code, String message) {
        if (null != callback) {
            return callback.status(code, message);
        }
        return false;
    }

    /**
     * Supplied by the host. It receives socket descriptors narrowed from long to int.
     */
    public interface NativeCallback {
        boolean protect(int socketFd);

        boolean status(long code, String message);
    }
}
