package com.android.linkboost.multi;

import android.content.Context;

/**
 * A network the host app brings to acceleration: MpAccVpnService builds each class named in
 * AccConfig's plugin list with its (Context) constructor, requests its network when acceleration
 * starts and releases it when the service closes.
 */
public abstract class MpNetworkPlugin {
    public final Context context;

    /**
     * Subclasses need this (Context) constructor, since the service builds them from class names.
     */
    public MpNetworkPlugin(Context context) {
        this.context = context;
    }

    public abstract void requestNetwork();

    public abstract void releaseNetwork();
}
