/*
 * Gson model of the multipath settings, read through plain getters.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MultipathConfig {
    @Expose
    @SerializedName("expire_time")
    public long expireTime;
    /**
     * Gson builds this class through its no-arg constructor, so a missing mp_acc_enable stays
     * true, while other missing keys stay 0, false or null.
     */
    @Expose
    @SerializedName("mp_acc_enable")
    public boolean mpAccEnable = true;
    @Expose
    @SerializedName("multi_operator_enable")
    public boolean multiOperatorEnable;
    @Expose
    @SerializedName("sla_config")
    public SlaConfig slaConfig;


    public long getExpireTime() {
        return expireTime;
    }

    public SlaConfig getSlaConfig() {
        return slaConfig;
    }

    public boolean isMpAccEnable() {
        return mpAccEnable;
    }

    public boolean isMultiOperatorEnable() {
        return multiOperatorEnable;
    }
}
