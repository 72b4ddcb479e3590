package com.android.linkboost.multi;

/** Optional crash reporter, set by the host app through AccPluginManager. */
public interface CrashReportPlugin {
    /**
     * Sets the reporter up. The interface takes no settings.
     */
    void init();
}
