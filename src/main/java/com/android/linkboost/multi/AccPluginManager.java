/*
 * Keeps one process-wide PluginHolder and forwards every plugin get and set to it, so a plugin
 * registered by any caller is seen by all. The instance is created lazily with double-checked
 * locking on a volatile field, and the lock taken is MpAccClient.class, the same monitor
 * MpAccClient and MetricClient use for their own first creation.
 */
package com.android.linkboost.multi;

public class AccPluginManager {
    private static volatile AccPluginManager mpAccPluginManager;
    private final PluginHolder pluginHolder;

    private AccPluginManager() {
        pluginHolder = new PluginHolder();
    }

    public static AccPluginManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check, under the lock,
        // stops two threads that both saw null from each creating an instance.
        if (mpAccPluginManager == null) {
            synchronized (MpAccClient.class) {
                if (mpAccPluginManager == null) {
                    mpAccPluginManager = new AccPluginManager();
                }
            }
        }
        return mpAccPluginManager;
    }

    public AccProxyPlugin getAccProxyPlugin() {
        return pluginHolder.getAccProxyPlugin();
    }

    public CrashReportPlugin getCrashReportPlugin() {
        return pluginHolder.getCrashReportPlugin();
    }

    public LogPlugin getLogPlugin() {
        return pluginHolder.getLogPlugin();
    }

    public void setAccProxyPlugin(AccProxyPlugin plugin) {
        pluginHolder.setAccProxyPlugin(plugin);
    }

    public void setCrashReportPlugin(CrashReportPlugin plugin) {
        pluginHolder.setCrashReportPlugin(plugin);
    }

    public void setLogPlugin(LogPlugin plugin) {
        pluginHolder.setLogPlugin(plugin);
    }

}
