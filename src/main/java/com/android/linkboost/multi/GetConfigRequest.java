/*
 * Gson request body for fetching configuration. Callers fill it through the setters, and Gson
 * writes each field under its snake_case key, so accType goes out as acc_type.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetConfigRequest {
    @Expose
    @SerializedName("acc_type")
    public int accType;
    @Expose
    @SerializedName("data_key")
    public String dataKey;
    @Expose
    @SerializedName("mode")
    public int mode;
    @Expose
    @SerializedName("device_brand")
    public String deviceBrand;
    @Expose
    @SerializedName("device_model")
    public String deviceModel;
    @Expose
    @SerializedName("rom_version")
    public String romVersion;
    @Expose
    @SerializedName("sdk_version")
    public String sdkVersion;

    public void setAccType(int accType) {
        this.accType = accType;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Log form. It leaves out dataKey, so that value never appears in this string, and the int
     * fields print without quotes.
     */
    @Override
    public String toString() {
        return "GetConfigRequest{" + "'mode=" + mode +
                ", accType=" + accType +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", deviceBrand='" + deviceBrand + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", romVersion='" + romVersion + '\'' +
                '}';
    }
}
