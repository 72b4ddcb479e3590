/*
 * The contract for one network type's measurement task: flags for active, selected and enabled
 * state, a support check against a Context, and paired start/stop and onStart/onStop calls.
 */
package com.android.linkboost.multi;

import android.content.Context;

/** One network type's part in measurement (see PluginDelegate). */
public interface MetricTask {
    void setActive(boolean active);

    boolean isEnabled();

    void setSelected(boolean selected);

    boolean isSupported(Context context);

    void start();

    void stop();

    boolean isStopped();

    void onStart(Context context);

    void onStop(Context context);
}
