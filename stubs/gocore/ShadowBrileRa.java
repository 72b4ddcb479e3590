package gocore;

import BrileRa.AccNotifyService;
import BrileRa.AndroidCacheService;
import BrileRa.AndroidNetworkService;
import BrileRa.BrileRa;
import BrileRa.DebugProfile;
import BrileRa.BestProbeAddrEvent;
import BrileRa.LogService;
import BrileRa.MetricOutput;
import BrileRa.MetricPhyEvent;
import BrileRa.MultipathService;
import BrileRa.Profile;
import BrileRa.StatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native Go multipath core behind the BrileRa binding (its library cannot be
 * had): Robolectric shadows of the native functions the SDK calls. It keeps the services it is
 * handed (network, multipath, log, stat) and calls them as the core would:
 * <ul>
 * <li>activateDevice issues a data key for a vendor and serial number; register and getSlaConfig
 * answer the JSON the SDK parses (AccessPoint, MultipathConfig), built from the request, with the
 * acceleration node on 127.0.0.1 and, as DetectInfos, the detect addresses of the setting
 * {@code gocore.detect} ("ip:port;ip:port", default the node); an empty or unknown data key is
 * refused with an error.
 * Known keys are those it issued, those given by the setting {@code gocore.keys} (comma-separated)
 * and those added with {@link #addKey}.</li>
 * <li>startMultipathCore reports status 0 through the MultipathService; setNetworkStatus records
 * the networks; startTunDev reads the tunnel descriptor it is handed, and each stat interval the
 * StatService gets a stats record with a path per network, sharing the bytes read from the
 * tunnel among them.</li>
 * <li>updateTCPDirect/updateUDPDirect record the direct flags; startSocks5Proxy records the proxy
 * address (the SOCKS proxy itself is the core's).</li>
 * <li>Metric: startMpMetricService keeps the AccNotifyService it is handed and, until
 * stopMpMetricService, measures each interval (the config's interval for its mode) the probe
 * addresses given by addProbeAddrs ("ip:port;ip:port"), or without them the detect addresses of
 * its registration, over each network told by
 * sendMpMetricPhyEvent, by connecting to them from the network's address; per network it reports
 * a MetricOutput (the network type and the best rtt in ms) and, when it changes, the best probe
 * address (metric object: the network type). The records MetricPhyEvent, MetricOutput and
 * BestProbeAddrEvent keep their fields here, as the core would.</li>
 * </ul>
 * Everything else does nothing.
 */
@Implements(BrileRa.class)
public class ShadowBrileRa {
    public static final String NODE_IP = "127.0.0.1";
    public static final int NODE_PORT = 4443;

    public static final Set<String> knownKeys = ConcurrentHashMap.newKeySet();
    /** Networks given by setNetworkStatus: type -> {ip, name}, in the order they came. */
    public static final Map<Long, String[]> networks = new LinkedHashMap<>();
    public static volatile AndroidNetworkService networkService;
    public static volatile MultipathService multipathService;
    public static volatile LogService logService;
    public static volatile StatService statService;
    public static volatile long statPeriod;
    public static volatile boolean coreRunning;
    public static volatile boolean tcpDirect;
    public static volatile boolean udpDirect;
    public static volatile long tunFd = -1;
    public static volatile String connectionId = "";
    public static volatile String socksProxy;

    /** Metric: probe addresses, networks told (type -> ip), the interval per mode, the best per network. */
    public static final Set<String> probeAddrs = ConcurrentHashMap.newKeySet();
    public static final Set<String> detectAddrs = ConcurrentHashMap.newKeySet();
    public static final Map<Long, String> metricNetworks = new ConcurrentHashMap<>();
    public static final Map<Long, Long> metricIntervals = new ConcurrentHashMap<>();
    public static final Map<Long, String> bestProbes = new ConcurrentHashMap<>();
    public static volatile AccNotifyService accNotifyService;
    public static volatile boolean metricRunning;

    private static final AtomicLong tunBytes = new AtomicLong();
    private static final AtomicLong tunPackets = new AtomicLong();
    private static final Map<Long, long[]> pathTotals = new ConcurrentHashMap<>();
    private static ScheduledExecutorService statTimer;
    private static Thread tunReader;
    private static InputStream tunInput;

    static {
        reset();
    }

    public static void addKey(String key) {
        knownKeys.add(key);
    }

    @Resetter
    public static synchronized void reset() {
        stopStats();
        stopTun();
        knownKeys.clear();
        for (String key : System.getProperty("gocore.keys", "").split(",")) {
            if (!key.trim().isEmpty()) knownKeys.add(key.trim());
        }
        synchronized (networks) {
            networks.clear();
        }
        networkService = null;
        multipathService = null;
        logService = null;
        statService = null;
        coreRunning = false;
        tcpDirect = false;
        udpDirect = false;
        connectionId = "";
        socksProxy = null;
        stopMpMetricService();
        metricIntervals.clear();
        detectAddrs.clear();
    }

    private static void log(String line) {
        LogService service = logService;
        if (service != null) {
            try {
                service.writeLog(line);
            } catch (Exception ignored) {
                // the core carries on when its log sink fails
            }
        }
    }

    private static String requireKey(String dataKey) throws Exception {
        if (dataKey == null || dataKey.isEmpty()) {
            throw new Exception("sdk register failed: empty data key");
        }
        if (!knownKeys.contains(dataKey)) {
            throw new Exception("sdk register failed: unknown data key");
        }
        return dataKey;
    }

    private static String hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Implementation
    protected static void initLogService(LogService service) {
        logService = service;
    }

    @Implementation
    protected static void initMultipathService(MultipathService service) {
        multipathService = service;
    }

    @Implementation
    protected static void initNetworkService(AndroidNetworkService service) {
        networkService = service;
    }

    @Implementation
    protected static String activateDevice(String deviceInfo, long env, long timeout) throws Exception {
        JSONObject request = new JSONObject(deviceInfo);
        String vendor = request.optString("vendor");
        String sn = request.optString("sn");
        if (vendor.isEmpty() || sn.isEmpty()) {
            throw new Exception("activate failed: empty vendor or serial number");
        }
        String key = hex(vendor + "_" + sn).substring(0, 32);
        knownKeys.add(key);
        log("activateDevice " + vendor + "_" + sn);
        return key;
    }

    @Implementation
    protected static String getSlaConfig(String configRequest, long env, long timeout) throws Exception {
        JSONObject request = new JSONObject(configRequest);
        requireKey(request.optString("data_key"));
        long now = System.currentTimeMillis() / 1000;
        JSONObject config = new JSONObject()
                .put("expire_time", now + 24 * 3600)
                .put("mp_acc_enable", true)
                .put("multi_operator_enable", false)
                .put("sla_config", new JSONObject()
                        .put("abnormal_event_report_enable", true)
                        .put("abnormal_event_escape_enable", false)
                        .put("dynamic_threshold_config", new JSONObject()));
        return config.toString();
    }

    @Implementation
    protected static String register(String accessPointRequest, long env, AndroidCacheService cache, long timeout) throws Exception {
        JSONObject request = new JSONObject(accessPointRequest);
        String dataKey = requireKey(request.optString("data_key"));
        String deviceKey = request.optString("device_key");
        String domain = request.optString("domain");
        long now = System.currentTimeMillis() / 1000;
        JSONObject node = new JSONObject()
                .put("public_addr", (domain.isEmpty() ? NODE_IP : domain) + ":" + NODE_PORT)
                .put("weight", 1);
        JSONArray detectInfos = new JSONArray();
        detectAddrs.clear();
        addAddrs(detectAddrs, System.getProperty("gocore.detect", NODE_IP + ":" + NODE_PORT));
        for (String addr : detectAddrs) {
            detectInfos.put(new JSONObject(node.toString()).put("detect_addr", addr));
        }
        log("register " + deviceKey);
        return new JSONObject()
                .put("IsRegistered", true)
                .put("Code", 0)
                .put("IpLibraryExpireTime", now + 24 * 3600)
                .put("PublicInfos", new JSONArray().put(node))
                .put("DetectInfos", detectInfos)
                .put("Token", hex(deviceKey + ":" + dataKey).substring(0, 32))
                .toString();
    }

    @Implementation
    protected static void startMultipathCore(Profile profile, DebugProfile debugProfile) throws Exception {
        coreRunning = true;
        connectionId = hex(String.valueOf(System.nanoTime())).substring(0, 16);
        log("multipath core started, connection " + connectionId);
        MultipathService service = multipathService;
        if (service != null) {
            service.status(0, "");
        }
    }

    @Implementation
    protected static void stopMultipathCore() throws Exception {
        coreRunning = false;
        log("multipath core stopped");
    }

    @Implementation
    protected static String getConnectionID() throws Exception {
        return connectionId;
    }

    @Implementation
    protected static boolean setNetworkStatus(long type, boolean status, String ip, String name) {
        synchronized (networks) {
            if (status) {
                networks.put(type, new String[] {ip, name});
            } else {
                networks.remove(type);
            }
        }
        return true;
    }

    @Implementation
    protected static void updateTCPDirect(boolean direct) throws Exception {
        tcpDirect = direct;
    }

    @Implementation
    protected static void updateUDPDirect(boolean direct) throws Exception {
        udpDirect = direct;
    }

    @Implementation
    protected static void startSocks5Proxy(String addr, String username, String password) throws Exception {
        socksProxy = addr;
    }

    @Implementation
    protected static void stopSocks5Proxy() throws Exception {
        socksProxy = null;
    }

    @Implementation
    protected static synchronized void startTunDev(long fd, long mtu, String tunName) throws Exception {
        stopTun();
        tunFd = fd;
        // the descriptor is this process's own: read it through /proc
        InputStream input = new FileInputStream("/proc/self/fd/" + fd);
        tunInput = input;
        tunReader = new Thread(() -> {
            byte[] packet = new byte[(int) Math.max(mtu, 1500)];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int n = input.read(packet);
                    if (n > 0) {
                        tunBytes.addAndGet(n);
                        tunPackets.incrementAndGet();
                    } else {
                        // a descriptor backed by a file has nothing more yet: wait for more
                        Thread.sleep(20);
                    }
                }
            } catch (Exception ignored) {
                // closed or interrupted by stopTunDev
            }
        }, "gocore-tun");
        tunReader.setDaemon(true);
        tunReader.start();
    }

    @Implementation
    protected static synchronized void stopTunDev() throws Exception {
        stopTun();
    }

    private static void stopTun() {
        tunFd = -1;
        if (tunInput != null) {
            try {
                tunInput.close();
            } catch (Exception ignored) {
                // already closed
            }
            tunInput = null;
        }
        if (tunReader != null) {
            tunReader.interrupt();
            tunReader = null;
        }
    }

    @Implementation
    protected static synchronized void initStatService(StatService service, long period) {
        stopStats();
        statService = service;
        statPeriod = Math.max(1, period);
        tunBytes.set(0);
        tunPackets.set(0);
        pathTotals.clear();
        statTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gocore-stat");
            t.setDaemon(true);
            return t;
        });
        statTimer.scheduleAtFixedRate(ShadowBrileRa::reportStats, statPeriod, statPeriod, TimeUnit.SECONDS);
    }

    private static void stopStats() {
        if (statTimer != null) {
            statTimer.shutdownNow();
            statTimer = null;
        }
    }

    /** One stats record: a path per network, the tunnel's bytes of this interval shared among them. */
    static void reportStats() {
        StatService service = statService;
        if (service == null || !coreRunning) return;
        List<Map.Entry<Long, String[]>> paths;
        synchronized (networks) {
            paths = new ArrayList<>(networks.entrySet());
        }
        if (paths.isEmpty()) return;
        long bytes = tunBytes.getAndSet(0);
        long packets = tunPackets.getAndSet(0);
        try {
            JSONObject samples = new JSONObject();
            long totalTx = 0;
            for (int i = 0; i < paths.size(); i++) {
                long type = paths.get(i).getKey();
                String[] net = paths.get(i).getValue();
                long txBytes = bytes / paths.size() + (i == 0 ? bytes % paths.size() : 0);
                long txPackets = packets / paths.size() + (i == 0 ? packets % paths.size() : 0);
                long[] totals = pathTotals.computeIfAbsent(type, k -> new long[1]);
                totals[0] += txBytes;
                totalTx += totals[0];
                samples.put(String.valueOf(i + 1), new JSONObject()
                        .put("PathID", i + 1)
                        .put("State", 0)
                        .put("RxBytes", 0).put("TxBytes", txBytes)
                        .put("RxPackets", 0).put("TxPackets", txPackets)
                        .put("TotalRxBytes", 0).put("TotalTxBytes", totals[0])
                        .put("Lost", 0).put("RTT", 0)
                        .put("type", net[1] == null ? "" : net[1])
                        .put("Src", new JSONObject().put("IP", net[0] == null ? "" : net[0]))
                        .put("Dst", new JSONObject().put("IP", NODE_IP).put("Port", NODE_PORT)));
            }
            JSONObject record = new JSONObject()
                    .put("TotalRxBytes", 0)
                    .put("TotalTxBytes", totalTx)
                    .put("PathSamples", samples);
            service.report(record.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("stat report failed: " + e);
        }
    }

    @Implementation
    protected static void addProbeAddrs(String addrs) {
        addAddrs(probeAddrs, addrs);
    }

    private static void addAddrs(Set<String> into, String addrs) {
        for (String addr : addrs.split(";")) {
            if (!addr.trim().isEmpty()) into.add(addr.trim());
        }
    }

    @Implementation
    protected static void setMetricConfig(long mode, String config) throws Exception {
        JSONObject interval = new JSONObject(config).optJSONObject("intervalParams");
        if (interval != null && interval.optLong("interval") > 0) {
            metricIntervals.put(mode, interval.optLong("interval"));
        }
    }

    @Implementation
    protected static void sendMpMetricPhyEvent(MetricPhyEvent e) {
        if (e.getStatus()) {
            metricNetworks.put(e.getNetworkType(), e.getIp() == null ? "" : e.getIp());
        } else {
            metricNetworks.remove(e.getNetworkType());
            bestProbes.remove(e.getNetworkType());
        }
    }

    /** Runs the metric service until stopMpMetricService (the caller gives it its own thread). */
    @Implementation
    protected static void startMpMetricService(AccNotifyService notify, long mode) {
        accNotifyService = notify;
        metricRunning = true;
        log("metric service started, mode " + mode);
        while (metricRunning && accNotifyService == notify) {
            measureRound(notify);
            try {
                Thread.sleep(metricIntervals.getOrDefault(mode, 1000L));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected static void stopMpMetricService() {
        metricRunning = false;
        accNotifyService = null;
        metricNetworks.clear();
        bestProbes.clear();
        probeAddrs.clear();
    }

    /** Connects to each probe address over each network told; reports the best per network. */
    static void measureRound(AccNotifyService notify) {
        for (Map.Entry<Long, String> net : new HashMap<>(metricNetworks).entrySet()) {
            String best = null;
            long bestRtt = Long.MAX_VALUE;
            for (String addr : new ArrayList<>(probeAddrs.isEmpty() ? detectAddrs : probeAddrs)) {
                long rtt = connectTime(net.getValue(), addr);
                if (rtt >= 0 && rtt < bestRtt) {
                    best = addr;
                    bestRtt = rtt;
                }
            }
            if (best == null || !metricRunning) continue;
            MetricOutput output = new MetricOutput();
            output.setIfType(net.getKey());
            output.setRtt(bestRtt);
            output.setLocalAddr(net.getValue());
            output.setRemoteAddr(best);
            notify.notifyMetricOutput(output);
            if (!best.equals(bestProbes.put(net.getKey(), best))) {
                BestProbeAddrEvent event = new BestProbeAddrEvent();
                event.setMetricObject(String.valueOf(net.getKey()));
                event.setProbeAddr(best);
                notify.notifyBestProbeAddr(event);
            }
        }
    }

    /** Milliseconds (rounded up) to connect to host:port from the local address; -1 if it fails. */
    static long connectTime(String localIp, String addr) {
        int colon = addr.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            if (!localIp.isEmpty()) socket.bind(new InetSocketAddress(localIp, 0));
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1))), 2000);
            return (System.nanoTime() - start + 999_999) / 1_000_000;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The core's phy event record: its fields live in the core. */
    @Implements(MetricPhyEvent.class)
    public static class ShadowMetricPhyEvent {
        private long networkType;
        private boolean status;
        private String ip;

        @Implementation protected long getNetworkType() { return networkType; }
        @Implementation protected void setNetworkType(long v) { networkType = v; }
        @Implementation protected boolean getStatus() { return status; }
        @Implementation protected void setStatus(boolean v) { status = v; }
        @Implementation protected String getIp() { return ip; }
        @Implementation protected void setIp(String v) { ip = v; }
    }

    /** The core's metric output record. */
    @Implements(MetricOutput.class)
    public static class ShadowMetricOutput {
        private long ifType;
        private long rtt;
        private String localAddr;
        private String remoteAddr;

        @Implementation protected long getIfType() { return ifType; }
        @Implementation protected void setIfType(long v) { ifType = v; }
        @Implementation protected long getRtt() { return rtt; }
        @Implementation protected void setRtt(long v) { rtt = v; }
        @Implementation protected String getLocalAddr() { return localAddr; }
        @Implementation protected void setLocalAddr(String v) { localAddr = v; }
        @Implementation protected String getRemoteAddr() { return remoteAddr; }
        @Implementation protected void setRemoteAddr(String v) { remoteAddr = v; }
    }

    /** The core's best-probe record. */
    @Implements(BestProbeAddrEvent.class)
    public static class ShadowBestProbeAddrEvent {
        private String metricObject;
        private String probeAddr;

        @Implementation protected String getMetricObject() { return metricObject; }
        @Implementation protected void setMetricObject(String v) { metricObject = v; }
        @Implementation protected String getProbeAddr() { return probeAddr; }
        @Implementation protected void setProbeAddr(String v) { probeAddr = v; }
    }
}
