/*
 * Holds a crash-report plugin, a log plugin and an acceleration proxy plugin behind plain
 * accessors; each is null until its setter is called.
 */
package com.android.linkboost.multi;

public class PluginHolder {

    public CrashReportPlugin crashReportPlugin;

    public LogPlugin logPlugin;

    /**
     * Public like the other two fields, so it can also be assigned directly without the setter.
     */
    public AccProxyPlugin accProxyPlugin;

    public AccProxyPlugin getAccProxyPlugin() {
        return accProxyPlugin;
    }

    public void setAccProxyPlugin(AccProxyPlugin accProxyPlugin) {
        this.accProxyPlugin = accProxyPlugin;
    }

    public void setCrashReportPlugin(CrashReportPlugin crashReportPlugin) {
        this.crashReportPlugin = crashReportPlugin;
    }

    public void setLogPlugin(LogPlugin logPlugin) {
        this.logPlugin = logPlugin;
    }

    public CrashReportPlugin getCrashReportPlugin() {
        return crashReportPlugin;
    }

    public LogPlugin getLogPlugin() {
        return logPlugin;
    }
}
