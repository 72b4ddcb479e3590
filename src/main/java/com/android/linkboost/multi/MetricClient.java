/*
 * Process-wide entry point for adding and removing extra metric networks, forwarding each call to
 * the shared PluginRegistry instance: addExtraMetric activates a Network for a link type, and
 * deleteExtraMetric removes the plugin for that type. The singleton keeps only the application
 * context from the first getInstance call and locks on MpAccClient.class while it is created.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.net.Network;

public class MetricClient {
    private static volatile MetricClient mMetricClient;
    private final Context mContext;
    private final PluginRegistry mMetricManagerBasic;

    private MetricClient(Context context) {
        this.mContext = context;
        this.mMetricManagerBasic = PluginRegistry.getInstance();
    }

    public static MetricClient getInstance(Context context) {
        if (mMetricClient == null) {
            synchronized (MpAccClient.class) {
                if (mMetricClient == null) {
                    // Later calls ignore their context argument, and a null context on the first
                    // call throws NullPointerException at this line.
                    mMetricClient = new MetricClient(context.getApplicationContext());
                }
            }
        }
        return mMetricClient;
    }

    public void addExtraMetric(int metricLinkType, Network network, boolean isAccelerate) {
        this.mMetricManagerBasic.activateNetwork(this.mContext, metricLinkType, network, isAccelerate);
    }

    public void deleteExtraMetric(int metricLinkType) {
        this.mMetricManagerBasic.removePlugin(metricLinkType);
    }
}
