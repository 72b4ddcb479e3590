package com.android.linkboost.multi;

import java.util.ArrayList;

/** What an acceleration caller is told; it fills the parts it needs. */
public abstract class AccCallback {
    public abstract void onAccSuccess(ArrayList<String> apps, String ip, int port);

    public abstract void onAccFail(ArrayList<String> apps, int errorCode);

    public abstract void onAccDataUpdate(long bytesRead, long bytesWritten, ArrayList<PathDetail> pathDetail);

    /**
     * Optional hooks with empty bodies. Only the three abstract methods must be implemented.
     */
    public void onNetworkStateChanged(int id, boolean available, String ip) {
    }

    public void onSummaryInfoUpdate(String txt) {
    }
}
