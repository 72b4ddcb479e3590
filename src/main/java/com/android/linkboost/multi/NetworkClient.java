/*
 * Starts and stops the measurement service from a process-wide client. startMeasure records the
 * context and a service intent. It then, on a background thread, checks the config, registers once
 * if needed, and starts the service with the config attached. Failures are reported through
 * CallbackManager.notifyNoPolicy. stopMeasure clears the measuring flag, which a pending start
 * checks after registration, and stops the service through the stored intent.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.content.Intent;

import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.metric.core.NetworkService;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NetworkClient {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * client.
     */
    public static volatile NetworkClient instance;
    public Intent serviceIntent;

    public Context context;

    public final Executor executor;

    /**
     * Written on the caller's thread and read on the executor thread, hence volatile.
     */
    public volatile boolean measuring;

    public static NetworkClient getInstance() {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient();
                }
            }
        }
        return instance;
    }

    public NetworkClient() {
        this.measuring = false;
        // A cached pool creates a thread when none is idle, so a second start does not queue
        // behind a slow registration.
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Start measurement
     *
     * @param measureConfig Measurement configuration
     */
    public void startMeasure(Context context, MeasureConfig measureConfig) {
        this.context = context;
        this.measuring = true;
        this.serviceIntent = new Intent(context, NetworkService.class);
        executor.execute(() -> {
            try {
                // A null config is reported with the illegal-parameter code even though measuring
                // has already been set to true.
                if (measureConfig == null) {
                    CallbackManager.notifyNoPolicy(MpAccErrorCode.ACC_ILLEGAL_PARAMETER.getValue());
                    return;
                }
                if (MpAccRegister.registerStatus == 0) {
                    int errorCode = MpAccRegister.register(context, measureConfig.getMode());
                    if (errorCode != MpAccRegister.resultOk){
                        MpAccLog.e("NetworkClient", "startMeasure: register fail");
                        CallbackManager.notifyNoPolicy(errorCode);
                        return;
                    }
                }
                // Registration can be slow, and checking here lets a stopMeasure issued meanwhile
                // cancel before the service starts.
                if (!measuring){
                    MpAccLog.e("NetworkClient", "start Measure has canceled");
                    return;
                }
                serviceIntent.putExtra("measureConfig", measureConfig);
                serviceIntent.setAction(Constants.MEASURE_SERVICE);
                context.startService(serviceIntent);
            } catch (Exception e) {
                MpAccLog.e("NetworkClient", e.getMessage());
                // Any exception, including one from startService, is reported with the
                // service-setup failure code.
                CallbackManager.notifyNoPolicy(MpAccErrorCode.SET_UP_MEASURE_SERVIVE_FAILED.getValue());
            }
        });
    }


    /**
     * Stop measurement
     */
    public void stopMeasure() {
        // Cleared first so that a start still registering on the executor sees it and aborts.
        measuring = false;
        // Both are null only if startMeasure has never been called.
        if (context == null || serviceIntent == null){
            return;
        }
        MpAccLog.i("NetworkClient", "stopMeasure");
        context.stopService(serviceIntent);
    }

}
