/*
 * Runs the acceleration VPN as one shared client: startVpn checks and selects the link plugins,
 * registers when SERVER_MODE is 0, builds the service intent, then starts and binds
 * MpAccVpnService. Once bound, onServiceConnected registers AccServiceCallback, whose methods turn
 * service events into stats records, a merged per-path history and calls to CallbackManager and
 * the static listeners. The link plugins are stopped while a start is under way or acceleration
 * runs, and every failed start, cancelled start, stopVpn and status-0 change starts them again.
 * startPending lets stopVpn cancel a start whose background work has not yet reached startService,
 * and serviceBound ensures the service is bound only once between stops.
 */
package com.android.linkboost.multi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.linkboost.multi.core.service.MpAccVpnService;
import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.metric.core.MeasureTracker;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * VPN客户端管理类，负责VPN连接的管理和状态监控
 * 通过AIDL与VPN服务进行通信，处理链路切换和路径检测等功能
 */
public class AccVpnClient {
    private static final String TAG = "MpAccVpnClient";
    // 单例实例
    public static volatile AccVpnClient instance;
    // 全局加速状态
    public static int accStatus = 0;

    /**
     * VPN加速状态回调接口
     */
    public interface AccStatusListener {
        /**
         * Reached through notifyStatusChange with the service's status, and run on the executor
         * rather than the calling thread.
         */
        void onStatusChanged(int status);    // 状态改变回调
        /**
         * Reached through notifyStateChanged from switchLinks, with 0 or 1 as derived there, also
         * on the executor.
         */
        void onStateChanged(int state);      // 状态变化回调
    }

    public final StatsManager metricsManager = StatsManager.getInstance();// 报表管理器
    public Context context;// 应用上下文
    public final VpnServiceConnection serviceConnection = new VpnServiceConnection();// VPN服务连接
    public final AccServiceCallback serviceCallback = new AccServiceCallback();// 服务回调处理
    public final PluginRegistry linkManager = PluginRegistry.getInstance();// 链路管理器
    public AccConfig config = new AccConfig();// VPN配置
    /**
     * History with one entry per path type, merged by onPathDetails and capped at 20 types;
     * emptied only by clearPathDetails.
     */
    public final List<PathDetail> pathDetails = new ArrayList<>();// 路径检测信息列表
    public IMpAccService vpnInterface;// VPN服务接口
    public ArrayList<String> whiteList;// IP白名单
    /**
     * Set from bindService's result in startVpn and cleared in stopVpn; stopVpn unbinds and stops
     * the service only while it is true.
     */
    public boolean serviceBound = false;// 服务绑定状态
    public volatile boolean startPending = false;// 启动任务未被stopVpn取消
    public long startTime; // 开始时间
    /**
     * Comma-joined node addresses from the last startVpn, or the registered public address when
     * the config gives no nodes.
     */
    public String accNodeIps = ""; // 加速节点IP
    public int accNodePort = Constants.INVALID_PORT;// 加速节点端口
    public boolean keepAlive = false;// 保持VPN活跃
    /**
     * Set to 0 when switchLinks gets state true and to 1 when it gets false, and reset to 0 by
     * stopVpn.
     */
    public int accState = 0;// VPN加速状态
    /**
     * A cached pool, so listener calls and background steps may run in parallel and in no fixed
     * order relative to each other.
     */
    public final Executor executor = Executors.newCachedThreadPool();// 执行器
    /**
     * Static and copy-on-write, so notify loops can iterate while listeners are added or removed
     * from other threads.
     */
    public static final List<AccStatusListener> listeners = new CopyOnWriteArrayList<>();// 监听器列表

    /**
     * 获取单例实例
     */
    public static AccVpnClient getInstance() {
        // Second null check under the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null) {
            synchronized (AccVpnClient.class) {
                if (instance == null) {
                    instance = new AccVpnClient();
                }
            }
        }
        return instance;
    }

    /**
     * VPN状态改变回调处理器
     */
    public class AccServiceCallback extends RemoteCallbackBase.Stub {
        /**
         * Listeners are notified before any stats work. A change to 0 from a nonzero previous
         * status closes the session record, and a change to 1 opens a new one.
         */
        @Override
        public void onStatusChanged(int status, int code, String message) {
            try {
                notifyStatusChange(status, code);
                AccStats metricsInfo = StatsManager.getInstance().getStats();

                // Runs only on a real transition, so a repeated 0 report does not close the
                // session twice.
                if (status == 0 && getAccStatus() != status) {
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - metricsInfo.getStartTime();
                    metricsInfo.setErrorCode(MpAccRegister.errorCode);
                    metricsInfo.setStartTime(startTime);
                    metricsInfo.setEndTime(endTime);
                    metricsInfo.setDuration(duration);
                    metricsInfo.setUpdateTime(endTime);
                    metricsInfo.setVersion(Constants.SDK_VERSION);
                    metricsInfo.setSuccess(true);

                    // Integer.MAX_VALUE in the registration error code is replaced by the
                    // service's code.
                    if (metricsInfo.getErrorCode() == Integer.MAX_VALUE) {
                        metricsInfo.setErrorCode(code);
                    }

                    if (code == 1) {
                        // With keepAlive on, the record is flushed here only when accState is 1;
                        // switchLinks flushes its own record when it moves accState to 0.
                        if (!keepAlive || getAccState() == 1) {
                            metricsManager.flush();
                        }
                    } else {
                        // For any code other than 1 the message is set, but this branch does not
                        // flush.
                        metricsInfo.setMessage("vpn service disconnected abnormally：" + message);
                    }
                }

                if (status == 1) {
                    startTime = System.currentTimeMillis();
                    metricsInfo.setStartTime(startTime);
                }
            } catch (Exception e) {
                MpAccLog.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            // Outside the try, so the new status is stored even when the stats work above throws.
            accStatus = status;
        }

        @Override
        public void onErrorReport(int code, String message) throws RemoteException {
            // Each error report becomes its own stats entry holding only the code and the message.
            AccStats.AccStatsBuilder builder = new AccStats.AccStatsBuilder();
            builder.setMessage(message);
            builder.setErrorCode(code);
            StatsManager.getInstance().addStats(builder);
        }

        /**
         * Merges one sample per path into the pathDetails history, builds an extra "tun" entry
         * that summarises all paths, and passes the enlarged list on to CallbackManager.
         */
        @Override
        public void onPathDetails(long totalRxBytes, long totalTxBytes, List<PathDetail> pathDetailList)
                throws RemoteException {
            if (pathDetailList == null) {
                return;
            }

            long totalRx = 0;
            long totalTx = 0;
            long totalTxPackets = 0;
            long totalDelay = 0;
            PathDetail vpnPathDetail = new PathDetail();
            vpnPathDetail.setLost(0);
            vpnPathDetail.setIfName("tun");
            vpnPathDetail.setType(Constants.TYPE_ACC);
            AccStats metricsInfo = StatsManager.getInstance().getStats();

            for (PathDetail pathDetail : pathDetailList) {
                totalRx += pathDetail.getRxBytes();
                totalTx += pathDetail.getTxBytes();
                totalTxPackets += pathDetail.getTxPackets();
                // Delay is weighted by packet count for the bonding average. Example: paths (RTT
                // 20, 100 packets) and (RTT 50, 300 packets) give totalDelay 17000 over 400
                // packets, so 42 after the int cast.
                totalDelay += (pathDetail.getRTT() * pathDetail.getTxPackets());

                // Keeps the smallest RTT, but a stored 0 counts as unset and is overwritten by the
                // next path. Example: RTTs 30 then 20 give 20.
                if (vpnPathDetail.getRTT() == 0 || vpnPathDetail.getRTT() > pathDetail.getRTT()) {
                    vpnPathDetail.setRTT(pathDetail.getRTT());
                }

                // Paths are matched by type only, so two samples of the same type in one report
                // both merge into the same entry.
                PathDetail info = pathDetails.stream()
                        .filter(path -> path.getType() == pathDetail.getType())
                        .findAny()
                        .orElse(null);

                // The first sample of a type is stored as it is; its peaks start at the current
                // bytes and no interval scaling is applied to it.
                if (info == null) {
                    MpAccLog.i(TAG, "Add new link information：" + pathDetail.getType());
                    // Types beyond the 20-entry cap are never stored, so each later sample of
                    // theirs is treated as new again.
                    if (pathDetails.size() < 20) {
                        pathDetails.add(pathDetail);
                    }
                    pathDetail.setPeakRxBytes(pathDetail.getRxBytes());
                    pathDetail.setPeakTxBytes(pathDetail.getTxBytes());
                } else {
                    // Each sample's byte counts are multiplied by the configured interval before
                    // being added. Example: txBytes 1000 with interval 2 adds 2000 to the total.
                    info.setTotalTxBytes(info.getTotalTxBytes() + pathDetail.getTxBytes() * getAccConfig().getInterval());
                    info.setTotalRxBytes(info.getTotalRxBytes() + pathDetail.getRxBytes() * getAccConfig().getInterval());
                    info.setRTT(pathDetail.getRTT());

                    if (info.getPeakRxBytes() < pathDetail.getRxBytes()) {
                        info.setPeakRxBytes(pathDetail.getRxBytes());
                    }
                    if (info.getPeakTxBytes() < pathDetail.getTxBytes()) {
                        info.setPeakTxBytes(pathDetail.getTxBytes());
                    }

                    // The merged peaks and totals are copied back onto the incoming object, so the
                    // list sent to listeners carries the history.
                    pathDetail.setPeakRxBytes(info.getPeakRxBytes());
                    pathDetail.setPeakTxBytes(info.getPeakTxBytes());
                    pathDetail.setTotalTxBytes(info.getTotalTxBytes());
                    pathDetail.setTotalRxBytes(info.getTotalRxBytes());
                }
            }

            // Bonding mode replaces the minimum RTT with the packet-weighted average; the zero
            // check prevents division by zero when no packets were sent.
            if (getAccConfig().getAccMode() == AccConfig.ACC_MOD_BONDING && totalTxPackets != 0) {
                vpnPathDetail.setRTT((int) (totalDelay / totalTxPackets));
            }

            // Stats peaks are taken over the sum of all paths, not over any single path.
            if (metricsInfo.getPeakRxBytes() < totalRx) {
                metricsInfo.setPeakRxBytes(totalRx);
            }
            if (metricsInfo.getPeakTxBytes() < totalTx) {
                metricsInfo.setPeakTxBytes(totalTx);
            }

            // Appends to the delivered list itself; the cast on the next line needs it to be an
            // ArrayList.
            pathDetailList.add(vpnPathDetail);
            CallbackManager.notifyAccDataUpdate(totalRxBytes, totalTxBytes, (ArrayList<PathDetail>) pathDetailList);
        }

        @Override
        public void onAccFail(List<String> whiteList, int errorCode, String errorMsg) throws RemoteException {
            // Listeners are told at once. File deletion and stopVpn run on the executor, away from
            // the thread that delivered the callback.
            MpAccLog.i(TAG, "onAccFail:" + errorCode);
            CallbackManager.notifyAccFail((ArrayList<String>) whiteList, errorCode, errorMsg);
            executor.execute(() -> {
                //特定错误码删除持久化文件。
                if (errorCode == MpAccErrorCode.MULTI_PATH_CORE_FAILED.getValue() || errorCode == MpAccErrorCode.MULTI_PATH_CORE_ACC_AUTH_FAILED.getValue()
                        || errorCode == MpAccErrorCode.MULTI_PATH_CORE_ACC_HANDSHAKE_TIMEOUT.getValue() || errorCode == MpAccErrorCode.REACHED_MAXIMUM_NUMBER_GATEWAY_ACCESSES.getValue()
                        || errorCode == MpAccErrorCode.MULTI_PATH_CORE_ACC_RECONNECT_TIMEOUT.getValue()) {
                    // The five codes listed above remove the encrypted file that FileUtil keeps in
                    // the app's external Documents directory.
                    FileUtil.deleteCacheFile(context, "MpAccFile.txt");
                }
                if (errorCode == MpAccErrorCode.MULTI_PATH_CORE_ACC_CONTORLLER_CLOSE.getValue() || errorCode == MpAccErrorCode.MULTI_PATH_TUN_DEV_FAILED.getValue()) {
                    MpAccLog.i(TAG, "onAccFail:" + errorCode + "  stop vpn");
                    stopVpn();
                }
            });
        }

        @Override
        public void onAccSuccess(List<String> apps, String sessionId) throws RemoteException {
            MpAccLog.i(TAG, "onAccSuccess");
            // Reports the node addresses and port chosen by the last startVpn, and keeps the
            // session id for later stats.
            CallbackManager.notifyAccSuccess((ArrayList<String>) apps, accNodeIps, accNodePort);
            metricsManager.getStats().setSessionId(sessionId);
        }

        @Override
        public void onLogInfoUpdate(String tag, String msg) throws RemoteException {
            MpAccLog.onLogInfoUpdate(tag, msg);
        }

        @Override
        public void onNetworkStateChanged(int type, boolean connected, String ip) throws RemoteException {
            CallbackManager.notifyNetworkStateChanged(type, connected, ip);
            // Each change is also recorded as a stats event carrying the type and the connected
            // flag.
            StatsManager.getInstance().recordEvent(EventType.EVENT_NETWORK_CHANGED.getCode(),
                    "[Network Changed]Type:" + type + " enable:" + connected);
        }
    }

    /**
     * VPN服务连接处理器
     */
    public class VpnServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Without registerCallback below, the service has no way to deliver status, path or
            // failure events to this client.
            vpnInterface = IMpAccService.Stub.asInterface(iBinder);
            MpAccLog.i(TAG, "onServiceConnected");

            // A null interface leaves the client bound but with no callback registered, so no
            // events arrive.
            if (vpnInterface == null) {
                MpAccLog.e(TAG, "onServiceConnected: vpnServiceInterface is null point");
                return;
            }

            try {
                vpnInterface.registerCallback(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MpAccLog.i(TAG, "onServiceDisconnected");
            // Cleared first so later calls see no service and return false.
            vpnInterface = null;
            // Reports the failure with the white list kept by the last startVpn.
            CallbackManager.notifyAccFail(whiteList, MpAccErrorCode.VPN_SERVICE_DISCONNECTED.getValue(), "");

            // Only a session last reported as running gets a synthetic status 0, which also starts
            // the link plugins again through notifyStatusChange.
            if (getAccStatus() == 1) {
                notifyStatusChange(0, MpAccErrorCode.VPN_SERVICE_DISCONNECTED.getValue());
            }
        }
    }

    /**
     * 通知VPN状态改变
     */
    public final void notifyStatusChange(int status, int code) {
        // Status 0 starts the link plugins again before anyone is told. Listeners run
        // asynchronously on the executor, while CallbackManager is called on the current thread.
        if (status == 0) {
            linkManager.onStart(context);
        }
        MpAccLog.i(TAG, "notifyAccStatusChange: " + status + "  code:" + code);
        for (final AccStatusListener listener : listeners) {
            executor.execute(() -> listener.onStatusChanged(status));
        }
        CallbackManager.notifyAccStateChanged(status, code);
    }

    /**
     * 启动VPN服务
     */
    public void startVpn(Context context, AccConfig accConfig) {
        // Quick checks run on the caller's thread; registration, route building and the service
        // start run on the executor.
        MpAccLog.i(TAG, "startVpn");
        // Context and config are stored before the null check, so a null config replaces the
        // stored one, and setLinkState and hasPlugins then skip their config work.
        this.context = context;
        this.config = accConfig;
        Intent serviceIntent = new Intent(this.context, MpAccVpnService.class);

        if (accConfig == null) {
            CallbackManager.notifyAccFail(new ArrayList<>(),
                    MpAccErrorCode.ACC_ILLEGAL_PARAMETER.getValue(),
                    "Illegal acceleration parameter");
            return;
        }

        keepAlive = config.getVpnkeepAlive();
        // Plugins for the requested links are selected before isSupported can judge them.
        linkManager.startPlugin(accConfig.getAccLinks());

        if (!linkManager.isSupported(context)) {
            StringBuilder errorMsg = new StringBuilder("The current network card does not meet the acceleration conditions, links:").append(accConfig.getAccLinks());
            MpAccLog.e(TAG, errorMsg.toString());
            CallbackManager.notifyAccFail(new ArrayList<>(),
                    MpAccErrorCode.NOT_MEET_ACC_CONDITIONS.getValue(),
                    errorMsg.toString());
            return;
        }

        // Plugins are stopped only once the link check passes; stopVpn, a status-0 change or an
        // aborted start starts them again.
        linkManager.onStop(context);
        startPending = true;
        boolean socksEnable = accConfig.getSocksEnable();
        int sockPort = accConfig.getSocksPort();
        // Published to MpAccRegister before registration runs.
        MpAccRegister.socksEnable = socksEnable;
        MpAccRegister.socksPort = sockPort;
        executor.execute(() -> {
            try {
                // Registration is needed only when SERVER_MODE is 0. Every early return below
                // starts the plugins again to undo the onStop above.
                if (MpAccRegister.SERVER_MODE == 0) {
                    int errorCode = MpAccRegister.register(context, accConfig.getAccMode());
                    if (errorCode != MpAccRegister.resultOk) {
                        CallbackManager.notifyAccFail(new ArrayList<>(), errorCode,
                                "registration failed");
                        linkManager.onStart(context);
                        return;
                    }
                }

                LogPlugin logPlugin = AccPluginManager.getInstance().getLogPlugin();
                if (logPlugin != null) {
                    logPlugin.init(MpAccRegister.context);
                    int level = logPlugin.getLogLevel();
                    // -1 leaves the current log level as it is.
                    if (level != -1) {
                        MpAccLog.setLogLevel(level);
                    }
                }

                HashMap<String, Integer> routeIps = accConfig.getRouteIps();
                HashMap<String, Integer> accNodes = accConfig.getAccNodes();

                // Example: node keys x and y give "x,y". The port kept is whichever node HashMap
                // iterates last, since each loop pass overwrites it.
                accNodeIps = "";
                if (accNodes != null && accNodes.size() > 0) {
                    for (String ip : accNodes.keySet()) {
                        if (!TextUtils.isEmpty(accNodeIps)) {
                            accNodeIps = accNodeIps + ",";
                        }
                        accNodeIps = accNodeIps + ip;
                        accNodePort = accNodes.get(ip);
                    }
                } else {
                    accNodeIps = MpAccRegister.publicIp;
                    accNodePort = MpAccRegister.publicPort;
                }

                this.whiteList = accConfig.getWhiteList();
                // routeIps must be non-null here. Each non-empty value in ipMap6 and each probe
                // host is added as a /32 route.
                if (accConfig.getIpMode() == Constants.IP_LIB_OPEN || routeIps.size() > 0) {
                    for (String ipv6 : MpAccRegister.ipMap6.keySet()) {
                        String ip = MpAccRegister.ipMap6.get(ipv6);
                        if (!TextUtils.isEmpty(ip))
                            routeIps.put(ip, 32);
                    }
                    if (!TextUtils.isEmpty(MeasureTracker.probeAddress)) {
                        try {
                            String[] address = MeasureTracker.probeAddress.split(";");
                            if (address != null && address.length > 0) {
                                for (String addrStr : address) {
                                    // Only the text before the first colon is kept. Example:
                                    // "h1:80;h2:81" adds h1 and h2.
                                    String ip = addrStr.split(":")[0];
                                    routeIps.put(ip, 32);
                                }
                            }
                        } catch (Exception e) {
                            MpAccLog.e(TAG, e.getMessage());
                            CallbackManager.notifyAccFail(accConfig.getWhiteList(),
                                    MpAccErrorCode.INVALID_SPEED_TEST_ADDRESS.getValue(),
                                    "Invalid speed test ip");
                            linkManager.onStart(context);
                            return;
                        }
                    }
                }

                int accMode = accConfig.getAccMode();
                // The intent carries the whole configuration to the service. The log level is read
                // after the log plugin may have changed it.
                serviceIntent.putExtra(Constants.ACC_NODE_IP, accNodeIps)
                        .putExtra(Constants.ACC_NODE_PORT, accNodePort)
                        .putExtra(Constants.ACC_MODE, accMode)
                        .putExtra(Constants.ROUTE_IP_LIST, routeIps)
                        .putExtra(Constants.LOG_LEVEL, MpAccLog.logLevel)
                        .putExtra(Constants.INTERVAL, accConfig.getInterval())
                        .putExtra(Constants.IP_MODE, accConfig.getIpMode())
                        .putExtra(Constants.LOG_ENABLE, MpAccLog.logEnable)
                        .putExtra(Constants.TCP_DIRECT, accConfig.getTCPDirect())
                        .putExtra(Constants.UDP_DIRECT, accConfig.getUDPDirect())
                        .putExtra(Constants.ACC_LINKS, accConfig.getAccLinks())
                        .putExtra(Constants.PRIORITY, accConfig.getPriority())
                        .putExtra(Constants.SUPPORT_DUAL_WIFI, MpAccRegister.hasDualWifi)
                        .putExtra(Constants.SERVER_MODE, MpAccRegister.SERVER_MODE)
                        .putExtra(Constants.DNS, accConfig.getDns())
                        .putExtra(Constants.CONFIG_BUNDLE, accConfig.getConfigBundle())
                        .putStringArrayListExtra(Constants.ACC_WHITE_LIST, accConfig.getWhiteList())
                        .putStringArrayListExtra(Constants.ACC_BLACK_LIST, accConfig.getBlackList())
                        .putStringArrayListExtra(Constants.PLUGIN_CLASS_NAME, accConfig.getPluginClassNameList())
                        .putParcelableArrayListExtra(Constants.ACC_RULE, accConfig.getAccRule())
                        .putExtra(Constants.CONGESTION_TYPE, accConfig.getCongestionMode())
                        .putExtra(Constants.FLOW_SECRET_TYPE, accConfig.getEncryption())
                        .putExtra(Constants.ALLOW_BYPASS, accConfig.isAllowBypass())
                        .putExtra(Constants.TOKEN, MpAccRegister.accessIp).setAction(Constants.ACTION_SERVICE);

                if (socksEnable) {
                    serviceIntent.putExtra(Constants.SOCKS_PORT, MpAccRegister.socksPort);
                    serviceIntent.putExtra(Constants.SOCKS_ENABLE, true);
                }

                // stopVpn may run while registration is in progress; this check keeps a cancelled
                // start from still starting the service, and starts the plugins again as a stop does.
                if (!startPending) {
                    linkManager.onStart(context);
                    return;
                }
                MpAccLog.i(TAG, "startVpn: startService");
                // Started first, then bound only if not already bound, so a repeated startVpn does
                // not bind twice.
                this.context.startService(serviceIntent);

                if (!serviceBound) {
                    serviceBound = this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MpAccLog.e(TAG, e.getMessage());
                CallbackManager.notifyAccFail(new ArrayList<>(),
                        MpAccErrorCode.SET_UP_VPN_SERVICE_FAILED.getValue(),
                        e.getMessage());
                linkManager.onStart(context);
            }
        });
    }

    /**
     * 设置链接状态
     */
    public void setLinkState(Context context, boolean state) {
        // Reuses the currently configured links; does nothing when no config has been stored.
        if (config != null)
            switchLinks(context, state, config.getAccLinks());
    }

    /**
     * 切换网络链路
     */
    public boolean switchLinks(Context context, boolean state, int acceleratedLink) {
        // Stores the new links and runs the same plugin check as startVpn. On failure it returns
        // false without calling the service.
        if (config != null) {
            config.setAccLinks(acceleratedLink);
            linkManager.startPlugin(acceleratedLink);

            if (!linkManager.isSupported(context)) {
                StringBuilder errorMsg = new StringBuilder("The current network card does not meet the acceleration conditions, links:").append(acceleratedLink);
                MpAccLog.e(TAG, errorMsg.toString());
                return false;
            }

            linkManager.onStop(context);
        }

        // Local state changes only when the service reports success.
        if (vpnInterface != null) {
            try {
                boolean success = vpnInterface.updateUDPDirect(state, acceleratedLink);
                if (success) {
                    AccStats metricsInfo = metricsManager.getStats();
                    // With keepAlive on, switching from accState 0 to state false starts a new
                    // session clock.
                    if (keepAlive && !state && accState == 0) {
                        metricsInfo.setStartTime(System.currentTimeMillis());
                    }
                    int lastValue = accState;
                    // true maps to 0 and false maps to 1.
                    int currValue = state ? 0 : 1;
                    // With keepAlive on, moving into 0 closes and flushes the session record.
                    // Example: accState 1 and state true give currValue 0, so it flushes.
                    if (lastValue != currValue && currValue == 0 && keepAlive) {
                        //更新endTime和duration并上报
                        metricsInfo.setEndTime(System.currentTimeMillis());
                        metricsInfo.setUpdateTime(System.currentTimeMillis());
                        metricsInfo.setSuccess(true);
                        metricsInfo.setDuration(metricsInfo.getEndTime() - metricsInfo.getStartTime());
                        metricsManager.flush();
                    }
                    //通知上层
                    notifyStateChanged(currValue);
                    // Stored after the listeners are queued, so the transition check above still
                    // sees the previous value.
                    accState = currValue;
                }
                return success;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Reached when no service is connected or the remote call threw.
        return false;
    }

    /**
     * 远程切换链路
     */
    public boolean switchRemote(boolean state, int linkType) {
        // Passes the request straight to updateTCPDirect and changes no local state; a
        // RemoteException gives false.
        boolean success = false;
        try {
            // Without a connected service there is nothing to switch, and false is returned.
            if (vpnInterface != null) success = vpnInterface.updateTCPDirect(state, linkType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 添加监听器
     */
    public static void addListener(AccStatusListener listener) {
        // Duplicates are judged by equals and skipped; the list is static, so registration is
        // global.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public static void removeListener(AccStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * 清空路径信息
     */
    public void clearPathDetails() {
        // After clearing, the next sample of every type is stored as new, with peaks and totals
        // starting over.
        pathDetails.clear();
    }

    /**
     * 通知状态改变
     */
    public final void notifyStateChanged(int state) {
        for (final AccStatusListener listener : listeners) {
            executor.execute(() -> listener.onStateChanged(state));
        }
    }

    public AccConfig getAccConfig() {
        return config;
    }

    public List<PathDetail> getPathList() {
        // Returns the live list, so callers see later merges.
        return pathDetails;
    }

    public String getAccNodeIps() {
        return accNodeIps;
    }

    public int getAccState() {
        return accState;
    }

    public boolean isKeepAliveEnabled() {
        return keepAlive;
    }

    public boolean hasPlugins() {
        // True only when the stored config names at least one plugin class.
        if (config != null) {
            ArrayList<String> pluginNames = config.getPluginClassNameList();
            return pluginNames != null && pluginNames.size() > 0;
        } else {
            return false;
        }
    }

    /**
     * 停止VPN服务
     */
    public boolean stopVpn() {
        // Reset before anything else so the state reads 0 even if unbinding throws, and a start
        // still registering is cancelled.
        accState = 0;
        startPending = false;
        // Stays false when nothing was bound, because stopService is only called when bound.
        boolean success = false;
        try {
            MpAccLog.i(TAG, "stopVpn");
            // Needs the context from an earlier startVpn. The callback is unregistered before
            // unbinding so no events arrive afterwards.
            if (serviceBound) {
                if (vpnInterface != null) {
                    vpnInterface.unregisterCallback(serviceCallback);
                }
                context.unbindService(serviceConnection);
                serviceBound = false;
                Intent serviceIntent = new Intent(context, MpAccVpnService.class);
                success = context.stopService(serviceIntent);
                // During a measurement only onStart runs; otherwise the plugins are first selected
                // again from the configured links.
                if (MeasureTracker.measuring) {
                    linkManager.onStart(context);
                } else {
                    linkManager.startPlugin(config.getAccLinks());
                    linkManager.onStart(context);
                }
            }

            // Runs whether or not a service was bound.
            if (AccPluginManager.getInstance().getLogPlugin() != null) {
                AccPluginManager.getInstance().getLogPlugin().checkConfig();
            }
        } catch (Exception e) {
            MpAccLog.e(TAG, "stopVpn: " + e);
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 获取加速状态
     */
    public static int getAccStatus() {
        // Returns the static status last stored by onStatusChanged.
        return accStatus;
    }
}
