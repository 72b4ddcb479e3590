/*
 * Public facade of the SDK: a lazily created singleton that wraps one SdkEntry built from the
 * application context, plus static helpers that forward straight to static SdkEntry methods.
 * Callers register callbacks, then start and stop acceleration or measurement through it. Most
 * instance operations catch any Exception from SdkEntry, print its stack trace and rethrow it as
 * an MpAccSDKException that carries only the message. activateDevice, getSdkVersion and the two
 * update methods let exceptions pass through unchanged.
 */
package com.android.linkboost.multi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.android.linkboost.multi.exception.MpAccSDKException;

public class MpAccClient {
    private static volatile MpAccClient mpAccClient;
    private final SdkEntry sdkEntry;

    private MpAccClient(Context context) {
        // Only the application context is handed on, so an Activity passed to getInstance is not
        // kept by this object.
        this.sdkEntry = new SdkEntry(context.getApplicationContext());
    }

    public static MpAccClient getInstance(Context context) {
        if (mpAccClient == null) {
            synchronized (MpAccClient.class) {
                if (mpAccClient == null) {
                    // Once the instance exists, the context given in later calls is ignored.
                    mpAccClient = new MpAccClient(context);
                }
            }
        }
        return mpAccClient;
    }

    /**
     * VpnService.prepare returns null when VPN permission is already granted; otherwise the caller
     * must launch the returned Intent so the user can give consent.
     */
    public static Intent prepare(Activity activity) {
        return VpnService.prepare(activity);
    }

    public static void setConnectTimeout(long timeout) {
        SdkEntry.setConnectTimeout(timeout);
    }

    public static void setDataKey(String appId, String appKey) {
        SdkEntry.setRegisterInfo(appId, appKey);
    }

    public static void setEventInfo(int code, String message) {
        SdkEntry.reportEvent(code, message);
    }

    public static void setLogInfoCallback(LogInfoCallback logInfoCallback) {
        SdkEntry.setLogInfoCallback(logInfoCallback);
    }

    public static void setLogLevel(int logLevel, boolean isUpload) {
        SdkEntry.setLogConfig(logLevel, isUpload);
    }

    public void activateDevice(String appId, String appKey) {
        this.sdkEntry.register(appId, appKey);
    }

    public String getSdkVersion() {
        return sdkEntry.getVersion();
    }

    public void registerAccCallback(AccCallback callback) throws MpAccSDKException {
        try {
            this.sdkEntry.addAccCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // The caught exception's stack trace is printed but not attached as a cause, so only
            // its message reaches the caller.
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void registerMeasureCallback(MeasureCallback callback) throws MpAccSDKException {
        try {
            sdkEntry.addMeasureCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void startAcc(AccConfig config) throws MpAccSDKException {
        try {
            this.sdkEntry.startAcc(config);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void startMeasure(MeasureConfig config) throws MpAccSDKException {
        try {
            sdkEntry.startMeasure(config);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    /**
     * Stops acceleration through SdkEntry.stopAcc, which calls AccVpnClient.stopVpn, and returns
     * its result.
     */
    public boolean stopAcc() throws MpAccSDKException {
        try {
            // If SdkEntry throws, the caller gets an MpAccSDKException instead of a false result.
            return sdkEntry.stopAcc();
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void stopMeasure() throws MpAccSDKException {
        try {
            sdkEntry.stopMeasure();
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void unregisterAccCallback(AccCallback callback) throws MpAccSDKException {
        try {
            this.sdkEntry.removeAccCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    public void unregisterMeasureCallback(MeasureCallback callback) throws MpAccSDKException {
        try {
            this.sdkEntry.removeMeasureCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MpAccSDKException(e.getMessage());
        }
    }

    /**
     * There is no try/catch here, so a runtime exception from SdkEntry.enableAcc reaches the
     * caller as it is.
     */
    public boolean updateTCPDirect(boolean enable, int linkType) {
        return this.sdkEntry.enableAcc(enable, linkType);
    }

    /**
     * Forwards to enableAccWithContext rather than to the enableAcc used by updateTCPDirect;
     * exceptions are likewise not wrapped.
     */
    public boolean updateUDPDirect(boolean enable, int linkType) {
        return this.sdkEntry.enableAccWithContext(enable, linkType);
    }
}
