package com.android.linkboost.multi.log;

import android.util.Log;

import com.android.linkboost.multi.AccPluginManager;
import com.android.linkboost.multi.CrashReportPlugin;
import com.android.linkboost.multi.LogInfoCallback;
import com.android.linkboost.multi.LogPlugin;
import com.android.linkboost.multi.MultipathNativeInterface;

/**
 * SDK log. Levels follow the core's (0 panic, 1 fatal, 2 error, 3 warn, 4 info, 5 debug, 6
 * trace): a line is written when logging is enabled and its level is at most logLevel. Each line
 * goes to logcat, to the log plugin if one is set, and to the LogInfoCallback if one is set.
 */
public class MpAccLog {
    public static final int ERROR = 2;
    public static final int WARN = 3;
    public static final int INFO = 4;
    public static final int DEBUG = 5;

    /**
     * INFO by default drops debug lines; below ERROR (2) nothing here is written.
     */
    public static volatile int logLevel = INFO;
    public static volatile boolean logEnable = true;
    public static volatile LogInfoCallback logInfoCallback;
    // Robolectric runs the VPN service's own process in this one: a line it hands back is not sent on again
    private static final ThreadLocal<Boolean> delivering = new ThreadLocal<>();

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void setLogInfoCallback(LogInfoCallback callback) {
        logInfoCallback = callback;
    }

    /** Hands the core's own log lines (the log service) to this log at info level. */
    public static void initLogService() {
        // Core lines go through i, so they are dropped whenever logLevel is below INFO.
        MultipathNativeInterface.initLogService(message -> i("MpCore", message));
    }

    public static void initCrashReport() {
        CrashReportPlugin plugin = AccPluginManager.getInstance().getCrashReportPlugin();
        if (plugin != null) {
            plugin.init();
        }
    }

    /** A line the VPN service logged, handed to the caller's callback. */
    public static void onLogInfoUpdate(String tag, String msg) {
        // Read once, so a concurrent setLogInfoCallback(null) cannot null it between the check and
        // the call.
        LogInfoCallback callback = logInfoCallback;
        // A line the callback itself logs on this thread is not handed back, so it cannot recurse.
        if (callback != null && delivering.get() == null) {
            delivering.set(Boolean.TRUE);
            try {
                callback.onLogInfo(tag, msg);
            } finally {
                // Removed in finally so a throwing callback does not silence later lines on this
                // thread.
                delivering.remove();
            }
        }
    }

    public static void e(String tag, String msg) {
        log(ERROR, Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(WARN, Log.WARN, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(INFO, Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, Log.DEBUG, tag, msg);
    }

    private static void log(int level, int priority, String tag, String msg) {
        if (!logEnable || level > logLevel) {
            return;
        }
        // logcat gets "null" for a null message; the plugin and callback get the null itself.
        Log.println(priority, tag, String.valueOf(msg));
        LogPlugin plugin = AccPluginManager.getInstance().getLogPlugin();
        if (plugin != null) {
            plugin.writeLog(tag, msg);
        }
        onLogInfoUpdate(tag, msg);
    }
}
