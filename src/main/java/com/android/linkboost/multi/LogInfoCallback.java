package com.android.linkboost.multi;

/** Receives the SDK's log lines (tag, message) that pass the log level. */
public interface LogInfoCallback {
    /**
     * Gets the tag and the message as separate strings.
     */
    void onLogInfo(String tag, String msg);
}
