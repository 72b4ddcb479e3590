/*
 * Holds a device vendor and serial number, filled through setters and serialized by Gson under the
 * keys "vendor" and "sn".
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @Expose
    @SerializedName("vendor")
    private String vendor;

    @Expose
    @SerializedName("sn")
    private String serialNumber;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
