/*
 * Three request fields that Gson writes under snake_case keys; the setters only assign them.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.SerializedName;

/** The register request handed to the core as JSON. */
public class AccessPointRequest {
    /**
     * The SerializedName fixes the JSON key, so renaming the Java field leaves the request
     * unchanged.
     */
    @SerializedName("device_key")
    public String deviceKey;

    @SerializedName("data_key")
    public String dataKey;

    @SerializedName("domain")
    public String domain;

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
