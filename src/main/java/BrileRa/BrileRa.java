/*
 * Exposes a native core through static native methods that configure it, start and stop it, pass
 * it network state, and read back metrics and rules. The nested proxy classes implement callback
 * interfaces by forwarding each call to a native object. Each proxy holds only an integer
 * reference number, which go.Seq tracks against the Java object. The static initializer must run
 * before any native method is used, so the bound classes in this package call touch() first.
 */
package BrileRa;

import go.Seq;

public abstract class BrileRa {
    static {
        Seq.touch();
        _init();
    }

    /**
     * Together with the abstract modifier, the private constructor leaves the class holding static
     * members only.
     */
    private BrileRa() {} // uninstantiable

    // touch is called by the bound classes to initialize this package.
    public static void touch() {}

    /**
     * This is the native registration step. It is called only from the static initializer above,
     * so it runs once per class load.
     */
    private static native void _init();
    
    public static final long BondingMode = 1L;
    
    public static final long RedundantMode = 2L;
    
    public static final long FastSwitchingMode = 3L;
    
    public static final long GlobalMode = 0L;
    
    public static final long DirectMode = 100L;
    
    public static final long NetworkNum = 16L;
    
    /**
     * A failure in the native call reaches Java as the declared Exception. The same holds for
     * every other method here that declares throws Exception, so callers must catch or propagate
     * it.
     */
    public static native void bindToInterface(long interfaceIndex, long fd) throws Exception;
    
    public static native void exitProcess();
    
    public static native AndroidNetworkService getAndroidNetworkService();
    
    public static native String getConnectionID() throws Exception;
    
    public static native String getGitVersion();
    
    /**
     * The summary comes back as raw bytes. Their layout is decided on the native side and is not
     * interpreted in this class.
     */
    public static native byte[] getMpMetricSummary(long resetPeriod) throws Exception;
    
    public static native boolean getMultipathCoreInstanceStatus();
    
    public static native void initLogService(LogService logService);
    
    public static native void initMultipathService(MultipathService multipathService);
    
    public static native void initNetworkService(AndroidNetworkService networkService);
    
    public static native void initOldStatService(StatService statService, long statPeriod);
    
    public static native void initStatService(StatService statService, long statPeriod);
    
    public static native void sendMessage(String connID, String data) throws Exception;
    
    public static native void sendMpMetricAccEvent(MetricAccEvent e);
    
    public static native void sendMpMetricPhyEvent(MetricPhyEvent e);
    
    public static native void setAndroidNetwork(long suc, AndroidNetworkService networkService);
    
    public static native void setGitVersion(String gitversion);
    
    public static native boolean setNetworkStatus(long interfaceIndex, boolean status, String deviceIP, String networkType);
    
    public static native void startMpMetricService(AccNotifyService notify, long periodMs);
    
    public static native void startMultipathCore(Profile profile, DebugProfile debugProfile) throws Exception;
    
    public static native void stopMpMetricService();
    
    public static native void stopMultipathCore() throws Exception;
    
    /**
     * Implements AccNotifyService by forwarding every call to the native object named by refnum.
     * Instances wrap a reference number supplied from the native side rather than holding any Java
     * state of their own.
     */
    public static final class proxyAccNotifyService implements Seq.Proxy, AccNotifyService {
        /**
         * This number identifies the native object. It is final, so the registration made with
         * go.Seq in the constructor stays valid for the proxy's whole lifetime.
         */
        private final int refnum;
        
        /**
         * Adds a go.Seq reference before returning the number, so the native object stays
         * reachable while the number is handed back across the boundary. Every proxy class below
         * repeats this pattern.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyAccNotifyService(int refnum) {
            this.refnum = refnum;
            // Registers this proxy with go.Seq under refnum, so the lifetime of the native
            // reference follows this Java object.
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native void notifyStatus(long status, String reason);
        @Override
        public native void notifyDisableAcc(DisableAccEvent event);
        @Override
        public native void notifyEnableAcc(EnableAccEvent event);
        @Override
        public native void notifyBestProbeAddr(BestProbeAddrEvent event);
        @Override
        public native void notifyMetricOutput(MetricOutput output);
        
    }
    
    public static native void addProbeAddrs(String addrs);
    
    /**
     * register, drawinMultiRegister, getSlaConfig and activateDevice share one shape: a string, a
     * count and a socks5 port go in, and a String result or an exception comes out.
     */
    public static native String register(String v2ray, long num, AndroidCacheService cacheService, long socks5Port) throws Exception;
    
    public static native String drawinMultiRegister(String v2ray, long num, AndroidCacheService cacheService, long socks5Port) throws Exception;
    
    public static native void updateUDPDirect(boolean disableUDP) throws Exception;
    
    public static native void updateTCPDirect(boolean disableTCP) throws Exception;
    
    /**
     * Uses the same reference-number scheme as proxyAccNotifyService. setCache returns a boolean
     * from the native implementation, and getCache returns its text.
     */
    public static final class proxyAndroidCacheService implements Seq.Proxy, AndroidCacheService {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyAndroidCacheService(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native boolean setCache(String text);
        @Override
        public native String getCache();
        
    }
    
    public static native void startTunDev(long fd, long mtu, String tunName) throws Exception;
    
    public static native void stopTunDev() throws Exception;
    
    /**
     * Both methods receive file descriptors as long values and return the native implementation's
     * boolean result.
     */
    public static final class proxyAndroidNetworkService implements Seq.Proxy, AndroidNetworkService {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyAndroidNetworkService(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native boolean protect(long fd);
        @Override
        public native boolean bindNetwork(long netID, long fd);
        
    }
    
    public static native void setMetricConfig(long mode, String addrs) throws Exception;
    
    /**
     * This is the only proxy whose callback is declared to throw, so a failure while writing a log
     * reaches the Java caller as an Exception.
     */
    public static final class proxyLogService implements Seq.Proxy, LogService {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyLogService(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native void writeLog(String text) throws Exception;
        
    }
    
    /**
     * status returns the native implementation's boolean answer to a status code and reason
     * string.
     */
    public static final class proxyMultipathService implements Seq.Proxy, MultipathService {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyMultipathService(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native boolean status(long status, String reason);
        
    }
    
    /**
     * report hands a byte array to the native implementation. Its encoding is not defined in this
     * class.
     */
    public static final class proxyStatService implements Seq.Proxy, StatService {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        public proxyStatService(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native void report(byte[] data);
        
    }
    
    public static native String getSlaConfig(String v2rayID, long v2rayConnNum, long socks5Port) throws Exception;
    
    public static native void startSocks5Proxy(String addr, String username, String password) throws Exception;
    
    public static native void stopSocks5Proxy() throws Exception;
    
    public static native void clearAndroidNetwork();
    
    /**
     * addRule and deleteRule can both return false and throw. Callers therefore have to handle a
     * false result and an exception as separate outcomes.
     */
    public static native boolean addRule(SpeedModeRule r) throws Exception;
    
    public static native boolean deleteRule(SpeedModeRule r) throws Exception;
    
    public static native byte[] getRules() throws Exception;
    
    public static native String activateDevice(String v2rayID, long oldConnNum, long socks5Port) throws Exception;
    
}
