/*
 * Contract for a pluggable logging component: it is initialized with a Context, receives tagged
 * messages, reports its log level and uploads log files, and its nested listener is told of upload
 * success, failure reasons and uploaded/total progress.
 */
package com.android.linkboost.multi;

import android.content.Context;

public interface LogPlugin {
    void init(Context context);

    void writeLog(String tag, String message);

    void uploadLogFile();

    void checkConfig();

    int getLogLevel();

    void setUploadStatsListener(LogPlugin.UploadStatusListener listener);

    public interface UploadStatusListener {
        void onUploadSuccess();

        void onUploadFailed(String reason);

        void onUploadProgress(long uploaded, long total);
    }
}
