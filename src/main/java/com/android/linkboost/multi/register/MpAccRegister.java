/*
 * Registers the device with an acceleration service through native calls and keeps the results in
 * public static fields that other code reads. activateDevice gets or reuses a data key and builds
 * the device key from vendor and serial number. register then fetches the SLA config through
 * initSlaConfig, sends those keys in an access-point request, retries once over a requested
 * network on a ping failure or timeout, and hands the reply to applyAccConfig, which stores the
 * public address and port. register sends whatever datakey and deviceKey activateDevice last
 * stored, and both start empty. Expiry times and cached keys live in ActivationPrefs.
 */
package com.android.linkboost.multi.register;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.linkboost.multi.AccPluginManager;
import com.android.linkboost.multi.AccProxyPlugin;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.AccessPoint;
import com.android.linkboost.multi.DeviceInfo;
import com.android.linkboost.multi.ActivationPrefs;
import com.android.linkboost.multi.AccVpnClient;
import com.android.linkboost.multi.FileUtil;
import com.android.linkboost.multi.MultipathNativeInterface;
import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.GetConfigRequest;
import com.android.linkboost.multi.MultipathConfig;
import com.android.linkboost.multi.NetworkStateMonitor;
import com.android.linkboost.multi.SlaEventType;
import com.android.linkboost.multi.AccessPointRequest;
import com.android.linkboost.multi.StatsManager;
import com.android.linkboost.multi.VpnSessionUtils;
import com.android.linkboost.multi.MobileDataChecker;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MpAccRegister {

    public static int flag = 1;
    public static String datakey = "";
    public static String deviceKey = "";
    public static String publicIp = "";
    public static int publicPort = -1;
    public static boolean enabled;
    public static int socksPort = -1;
    public static String accessIp = ""; // the registration's token, sent to the service as TOKEN
    public static HashMap<String, String> cache = new HashMap<>();
    public static long timeoutSeconds = 10;
    public static int resultOk = 0;
    public static boolean unused = false;
    public static final Gson gson = new Gson();
    public static Context context;
    public static int SERVER_MODE = 0;
    public static int registerMode = 0;
    public static int registerStatus = 0;
    public static int errorCode = Integer.MAX_VALUE;
    public static boolean socksEnable;
    public static boolean hasDualWifi;
    public static boolean mTcp2Socks5;
    public static int mTcp2Socks5Port = -1;
    public static HashMap<String, String> ipMap6 = new HashMap<>();
    public static final Map<String, String> bestProbeAddrs = new ConcurrentHashMap<>();

    /**
     * Returns resultOk (0) or an MpAccErrorCode value. It is static synchronized like
     * activateDevice, so the two never run at once and register never reads a half-written
     * datakey.
     */
    public static synchronized int register(Context context, int flag) {
        try {
            // An access status of 1 returns success at once, without a new registration.
            if (AccVpnClient.getAccStatus() == 1) {
                return resultOk;
            }
            if (!MobileDataChecker.hasConnectedNetwork(context)) {
                return MpAccErrorCode.NO_CONNECTED_NETWORK_CARD.getValue();
            }
            // Any non-OK config result, such as an unsupported device, stops here, before any
            // access-point request.
            int initResult = initSlaConfig(datakey, flag);
            if (initResult != resultOk) {
                return initResult;
            }
            // getLastTime holds the IP library expiry in epoch seconds, saved below from an
            // earlier successful registration. Once the current time passes it, both cache files
            // are deleted before registering again.
            if (System.currentTimeMillis() / 1000 > ActivationPrefs.getLastTime()) {
                MpAccLog.i("MpAccRegister", "register:ipLib timeout,delete all cache file");
                FileUtil.deleteCacheFile(context, "IPLib.txt");
                FileUtil.deleteCacheFile(context, "MpAccFile.txt");
            }

            String domain = "";
            // With a proxy plugin installed, its server address becomes the request domain and its
            // SOCKS port is stored; an empty address or port -1 is rejected. Without a plugin the
            // domain stays empty.
            AccProxyPlugin plugin = AccPluginManager.getInstance().getAccProxyPlugin();
            if (plugin != null) {
                domain = plugin.getServerIp();
                socksPort = plugin.getSocksPort();
                if (TextUtils.isEmpty(domain) || socksPort == -1) {
                    return MpAccErrorCode.INAVLID_ACC_PROXY_PLUGIN.getValue();
                }
            }
            AccessPointRequest request = new AccessPointRequest();
            request.setDeviceKey(deviceKey);
            request.setDataKey(datakey);
            request.setDomain(domain);
            String accessPointStr = gson.toJson(request);
            // registerDevice can throw, and the catch block below maps the exception message to an
            // error code.
            String accessPointStrResult = MultipathNativeInterface.registerDevice(context, accessPointStr, timeoutSeconds);
            if (TextUtils.isEmpty(accessPointStrResult)) {
                MpAccLog.e("MpAccRegister", "accessPoint json is empty");
                return MpAccErrorCode.ACC_AUTHENTICATION_FAILED.getValue();
            }
            AccessPoint accessPoint = gson.fromJson(accessPointStrResult, AccessPoint.class);
            MpAccLog.i("MpAccRegister", "register:" + accessPoint);
            // Only these two codes lead to a retry. Network 0 is requested, native calls are bound
            // to it, and the same JSON is sent once more. If no network is granted, the first code
            // is returned.
            if (accessPoint.getCode() == MpAccErrorCode.ACCESS_POINT_UDPING_FAILED.getValue() || accessPoint.getCode() == MpAccErrorCode.ACC_AUTHENTICATION_TIMEOUT.getValue()) {
                MpAccLog.w("MpAccRegister", "Network abnormality, re-register");
                if (NetworkStateMonitor.getInstance(context).syncRequestNetwork(0) == null) {
                    return accessPoint.getCode();
                }
                MultipathNativeInterface.setAndroidNetwork(0);
                accessPointStrResult = MultipathNativeInterface.registerDevice(context, accessPointStr, timeoutSeconds);
                if (TextUtils.isEmpty(accessPointStrResult)) {
                    MpAccLog.e("MpAccRegister", "accessPoint json is empty");
                    return MpAccErrorCode.ACC_AUTHENTICATION_FAILED.getValue();
                }
                accessPoint = gson.fromJson(accessPointStrResult, AccessPoint.class);
                MpAccLog.i("MpAccRegister", "register:" + accessPoint);
            }
            // An unregistered reply returns the service's own code rather than a local error
            // value.
            if (!accessPoint.isRegistered()) {
                MpAccLog.e("MpAccRegister", "accessPoint is not registered");
                return accessPoint.getCode();
            }
            // The expiry is stored first so the next register call can decide whether the cache
            // files are stale.
            ActivationPrefs.setLastTime(accessPoint.getIpLibraryExpireTime());
            applyAccConfig(accessPoint);
            accessIp = accessPoint.getToken();
            return resultOk;
        } catch (Exception e) {
            String errorInfo = e.getMessage();
            if (TextUtils.isEmpty(errorInfo)) {
                return MpAccErrorCode.ACC_AUTHENTICATION_EXCEPTION.getValue();
            }
            MpAccLog.e("MpAccRegister", "register:" + errorInfo);
            if (errorInfo.contains("context deadline exceeded")) {
                return MpAccErrorCode.ACC_AUTHENTICATION_TIMEOUT.getValue();
            } else if (errorInfo.contains("sdk register failed")) {
                return MpAccErrorCode.ACCOUNT_AUTHENTICATION_ERROR.getValue();
            } else {
                return MpAccErrorCode.ACC_AUTHENTICATION_EXCEPTION.getValue();
            }
        } finally {
            // Runs on every exit path, including the early returns made before setAndroidNetwork
            // was ever called, so no native network binding outlives the call.
            MultipathNativeInterface.clearAndroidNetwork();
        }
    }

    /**
     * Before the ActivationPrefs start time, no request is made and resultOk is returned. The only
     * non-OK result is UNSUPPORT_ACC_DEVICE, when the service reports acceleration disabled. An
     * empty reply or an exception still returns resultOk, and exceptions are also recorded with
     * StatsManager.
     */
    public static int initSlaConfig(String datakey, int flag) {
        try {
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime < ActivationPrefs.getStartTime()) {
                return resultOk;
            } else {
                GetConfigRequest configRequest = new GetConfigRequest();
                configRequest.setDataKey(datakey);
                configRequest.setMode(flag);
                configRequest.setDeviceBrand(Build.BRAND);
                configRequest.setSdkVersion("2.3.0.80");
                configRequest.setDeviceModel(Build.MODEL);
                // accType is 1 when the static enabled flag is set and 0 otherwise.
                configRequest.setAccType(enabled ? 1 : 0);
                if (VpnSessionUtils.isHarmonyOs()) {
                    configRequest.setRomVersion("harmony_" + VpnSessionUtils.getHarmonyVersion());
                }
                MpAccLog.i("MpAccRegister", "initSlaConfig:" + configRequest);
                String getConfigRsp = MultipathNativeInterface.getSlaConfig(gson.toJson(configRequest), timeoutSeconds);
                MpAccLog.i("MpAccRegister", "initSlaConfig getConfigRsp:" + getConfigRsp);
                if (TextUtils.isEmpty(getConfigRsp)) {
                    MpAccLog.e("MpAccRegister", "initSlaConfig:config str is empty");
                    return resultOk;
                }
                MultipathConfig config = gson.fromJson(getConfigRsp, MultipathConfig.class);
                if (!config.isMpAccEnable()) {
                    return MpAccErrorCode.UNSUPPORT_ACC_DEVICE.getValue();
                }
                // Saving the config here is what later calls read back through ActivationPrefs.
                ActivationPrefs.saveState(config.getSlaConfig(), config.getExpireTime(), config.isMultiOperatorEnable());
            }
        } catch (Exception e) {
            StatsManager.getInstance().recordEvent(SlaEventType.EVENT_GET_SLA_CONFIG_EXCEPTION.getCode(), "[initSlaConfig]" + e.getMessage());
            MpAccLog.e("MpAccRegister", "initSlaConfig:" + e.getMessage());
        }
        return resultOk;
    }

    public static void applyAccConfig(AccessPoint accessPoint) {
        AccessPoint.PublicInfo[] publicInfos = accessPoint.getPublicInfos();
        boolean multiOperatorEnable = ActivationPrefs.isEnabled();
        MpAccLog.i("MpAccRegister", "multiOperatorEnable:" + multiOperatorEnable);
        if (multiOperatorEnable) {
            String sortedIpPortDomainWithWeight = "";
            for (AccessPoint.PublicInfo publicInfo : publicInfos) {
                if (!TextUtils.isEmpty(sortedIpPortDomainWithWeight)) {
                    sortedIpPortDomainWithWeight += ",";
                }
                //public addr format is "host:port"
                String ipPortDomain = publicInfo.getPublicAddr();
                String[] ipAndPort = ipPortDomain.split(":");
                if (null != ipAndPort && ipAndPort.length >= 2) {
                    sortedIpPortDomainWithWeight += ipAndPort[0];
                    // parseInt throws on a non-numeric port, and the exception reaches register's
                    // catch.
                    publicPort = Integer.parseInt(ipAndPort[1]);
                }
                sortedIpPortDomainWithWeight += ":" + publicInfo.getWeight();
            }
            MpAccLog.i("MpAccRegister", "finalPublicIp:" + sortedIpPortDomainWithWeight);
            publicIp = sortedIpPortDomainWithWeight;
        } else {
            String ipPort = publicInfos[0].getPublicAddr();
            String[] ipAndPort = ipPort.split(":");
            if (null != ipAndPort && ipAndPort.length >= 2) {
                publicIp = ipAndPort[0];
                publicPort = Integer.parseInt(ipAndPort[1]);
            }
        }
    }

    /**
     * A null serial returns with no state changed. A new activation call is made when the vendor
     * or serial differs from the cached one, or when no data key is cached; otherwise the cached
     * key is reused.
     */
    public synchronized static void activateDevice(String manufacturer, String sn) {
        if (sn == null) {
            return;
        }
        if (!manufacturer.equals(ActivationPrefs.getVendor()) || !sn.equals(ActivationPrefs.getSn()) || TextUtils.isEmpty(ActivationPrefs.getDataKey())) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setSerialNumber(sn);
            deviceInfo.setVendor(manufacturer);
            datakey = MultipathNativeInterface.activateDevice(gson.toJson(deviceInfo), timeoutSeconds);
            ActivationPrefs.setDataKey(datakey);
        } else {
            MpAccLog.i("MpAccRegister", "activateDevice: Get cache datakey");
            datakey = ActivationPrefs.getDataKey();
        }
        ActivationPrefs.setVendor(manufacturer);
        ActivationPrefs.setSn(sn);
        // For example, vendor "vendorA" and serial "123" give the device key "vendorA_123".
        deviceKey = manufacturer + "_" + sn;
    }

    public static int env = 0;

    /**
     * Switching to a different env value deletes MpAccFile.txt, while setting the same value keeps
     * it.
     */
    public static void setEnv(Context context, int newEnv) {
        if (newEnv != env) {
            FileUtil.deleteCacheFile(context, "MpAccFile.txt");
        }
        env = newEnv;
    }
}
