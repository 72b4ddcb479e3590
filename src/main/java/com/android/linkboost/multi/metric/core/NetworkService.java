package com.android.linkboost.multi.metric.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.linkboost.multi.MeasureConfig;
import com.android.linkboost.multi.log.MpAccLog;

/**
 * The measurement service NetworkClient starts: it runs a MeasureTracker for the MeasureConfig it
 * is started with and stops it when the service goes.
 */
public class NetworkService extends Service {
    public MeasureTracker tracker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extra leaves any running tracker untouched.
        MeasureConfig config = intent == null ? null : intent.<MeasureConfig>getParcelableExtra("measureConfig");
        MpAccLog.i("NetworkService", "onStartCommand:" + config);
        if (config != null) {
            // The old tracker is stopped first so only one measures at a time.
            if (tracker != null) {
                tracker.stopMeasure();
            }
            tracker = new MeasureTracker(this);
            tracker.startMeasure(config);
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tracker != null) {
            tracker.stopMeasure();
            tracker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}
