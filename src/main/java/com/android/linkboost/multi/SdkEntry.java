/*
 * Instance-based entry point of the SDK. The constructor sets up crash reporting, logging and
 * activation preferences. Its methods pass calls on to CallbackManager, AccVpnClient,
 * NetworkClient and MpAccRegister. The static setters change shared static state in MpAccRegister
 * and MpAccLog, so they affect every instance.
 */
package com.android.linkboost.multi;

import android.content.Context;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;

public class SdkEntry {

    public Context context;

    /**
     * This context is kept and later passed to measurement and link switching.
     */
    public SdkEntry(Context context) {
        this.context = context;
        MpAccLog.initCrashReport();
        MpAccLog.initLogService();
        ActivationPrefs.init(context);
    }

    public static void reportEvent(int code, String message) {
        AccStats.AccStatsBuilder builder = new AccStats.AccStatsBuilder();
        builder.setErrorCode(code);
        builder.setMessage(message);
        StatsManager.getInstance().addStats(builder);
    }

    public static void setLogConfig(int level, boolean enable) {
        MpAccLog.setLogEnable(enable);
        MpAccLog.setLogLevel(level);
    }

    public static void setConnectTimeout(long timeout) {
        MpAccRegister.timeoutSeconds = timeout;
    }

    public static void setLogInfoCallback(LogInfoCallback callback) {
        MpAccLog.setLogInfoCallback(callback);
    }

    /**
     * The registration status is reset to 0 each time new credentials are set.
     */
    public static void setRegisterInfo(String appId, String appKey) {
        MpAccRegister.deviceKey = appId;
        MpAccRegister.datakey = appKey;
        MpAccRegister.registerStatus = 0;
    }

    public String getVersion() {
        return Constants.SDK_VERSION;
    }

    public void addAccCallback(AccCallback callback) {
        CallbackManager.addAccCallback(callback);
    }

    /**
     * Acceleration gets the application context, not the context stored in this instance.
     */
    public void startAcc(AccConfig config) {
        AccVpnClient.getInstance().startVpn(context.getApplicationContext(), config);
    }

    public void addMeasureCallback(MeasureCallback callback) {
        CallbackManager.addMeasureCallback(callback);
    }

    /**
     * Unlike startAcc, this passes the stored context unchanged.
     */
    public void startMeasure(MeasureConfig config) {
        NetworkClient.getInstance().startMeasure(context, config);
    }

    public void register(String appId, String appKey) {
        MpAccRegister.activateDevice(appId, appKey);
    }

    public boolean enableAcc(boolean enable, int linkType) {
        return AccVpnClient.getInstance().switchRemote(enable, linkType);
    }

    /**
     * Stops acceleration (its one caller is MpAccClient.stopAcc) and returns the result of
     * AccVpnClient.stopVpn.
     */
    public boolean stopAcc() {
        return AccVpnClient.getInstance().stopVpn();
    }

    public void removeAccCallback(AccCallback callback) {
        CallbackManager.removeAccCallback(callback);
    }

    public void removeMeasureCallback(MeasureCallback callback) {
        CallbackManager.removeMeasureCallback(callback);
    }

    /**
     * Differs from enableAcc by calling switchLinks with the stored context instead of
     * switchRemote.
     */
    public boolean enableAccWithContext(boolean enable, int linkType) {
        return AccVpnClient.getInstance().switchLinks(context, enable, linkType);
    }

    public void stopMeasure() {
        NetworkClient.getInstance().stopMeasure();
    }
}
