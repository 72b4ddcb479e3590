/*
 * Describes one network's metric state as Gson maps it: a master flag, a network type, an IP and a
 * status flag.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MetricEvent {

    /**
     * Bound to the JSON key "IsMaster". Only isMaster and networkType have getters, so ip and
     * status are read as public fields.
     */
    @Expose
    @SerializedName("IsMaster")
    public boolean isMaster;

    @Expose
    @SerializedName("NetworkType")
    public int networkType;

    public int getNetworkType() {
        return networkType;
    }

    @Expose
    @SerializedName("IP")
    public String ip;
    @Expose
    @SerializedName("Status")
    public boolean status;


    public boolean isMaster() {
        return isMaster;
    }

    @Override
    public String toString() {
        return "MetricEvents{" +
                "IsMaster=" + isMaster +
                ", NetworkType=" + networkType +
                ", IP='" + ip + '\'' +
                ", Status=" + status +
                '}';
    }
}
