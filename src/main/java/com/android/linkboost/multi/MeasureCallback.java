package com.android.linkboost.multi;

/** What a measurement caller is told; it fills the parts it needs. */
public abstract class MeasureCallback {
    /**
     * Every hook has an empty body, so a caller overrides only the ones it needs.
     */
    public void onAccStateChanged(int state, int reason) {
    }

    public void onNoPolicy(int reason) {
    }

    public void onAccException(int exception) {
    }

    public void onRttChanged(int rtt, int reason) {
    }

    public void onStopMpAcc(int reason) {
    }

    public void onStartMpAcc(int reason) {
    }

    public void onStartQos(int reason) {
    }

    public void onDetectServerUpdate(int type, String ip, int port) {
    }
}
