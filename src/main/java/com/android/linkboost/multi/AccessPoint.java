/*
 * Models an access-point response that Gson maps from JSON. It carries the registration state, an
 * IP library with its expiry value, a token, a result code and two arrays of server entries,
 * detect and public. The nested DetectInfo and PublicInfo types share the same fields and JSON
 * keys, and only PublicInfo has getters. Both arrays stay null when their key is absent from the
 * JSON.
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AccessPoint {

    @Expose
    @SerializedName("IsRegistered")
    public boolean registered;
    @Expose
    @SerializedName("IpLibraryExpireTime")
    public long ipLibraryExpireTime;
    /**
     * Gson leaves this null when "DetectInfos" is missing, and it has no getter, so it is read
     * directly or through toString.
     */
    @Expose
    @SerializedName("DetectInfos")
    public DetectInfo[] detectInfos;
    @Expose
    @SerializedName("PublicInfos")
    public PublicInfo[] publicInfos;
    /**
     * Defaults to 0 when the "Code" key is absent.
     */
    @Expose
    @SerializedName("Code")
    public int code;

    @Expose
    @SerializedName("Token")
    public String token;

    @Expose
    @SerializedName("IpLibrary")
    public String ipLibrary;


    public boolean isRegistered() {
        return registered;
    }

    public long getIpLibraryExpireTime() {
        return ipLibraryExpireTime;
    }

    public PublicInfo[] getPublicInfos() {
        return publicInfos;
    }

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array, so this never throws on a partial
        // response; token and ipLibrary are not included in the output.
        return "AccessPoint{" +
                "IsRegistered=" + registered +
                ", IpLibraryExpireTime=" + ipLibraryExpireTime +
                ", DetectInfos=" + Arrays.toString(detectInfos) +
                ", PublicInfos=" + Arrays.toString(publicInfos) +
                ", code=" + code +
                '}';
    }

    /**
     * One detect entry. Gson builds it through the implicit no-arg constructor, so field
     * initializers run before JSON values are applied.
     */
    public static class DetectInfo {
        @Expose
        @SerializedName("region")
        public String region;
        @Expose
        @SerializedName("az")
        public String az;
        @Expose
        @SerializedName("public_addr")
        public String publicAddr;
        @Expose
        @SerializedName("detect_addr")
        public String detectAddr;
        @Expose
        @SerializedName("cluster_id")
        public String clusterId;
        /**
         * An absent "weight" key leaves 0.
         */
        @Expose
        @SerializedName("weight")
        public int weight;
        /**
         * The -1 initializer survives when "vendor" is absent, so -1 marks an entry whose JSON had
         * no vendor, while an explicit 0 stays 0.
         */
        @Expose
        @SerializedName("vendor")
        public int vendor = -1;

        @Override
        public String toString() {
            return "DetectInfo{" +
                    "region='" + region + '\'' +
                    ", az='" + az + '\'' +
                    ", public_addr='" + publicAddr + '\'' +
                    ", detect_addr='" + detectAddr + '\'' +
                    ", cluster_id='" + clusterId + '\'' +
                    ", weight=" + weight +
                    ", vendor=" + vendor +
                    '}';
        }
    }

    /**
     * Same fields and keys as DetectInfo, with getters for the address and weight.
     */
    public static class PublicInfo {
        @Expose
        @SerializedName("region")
        public String region;
        @Expose
        @SerializedName("az")
        public String az;
        @Expose
        @SerializedName("public_addr")
        public String publicAddr;
        @Expose
        @SerializedName("detect_addr")
        public String detectAddr;
        @Expose
        @SerializedName("cluster_id")
        public String clusterId;
        @Expose
        @SerializedName("weight")
        public int weight;

        /**
         * As in DetectInfo, -1 remains when the JSON omits "vendor".
         */
        @Expose
        @SerializedName("vendor")
        public int vendor = -1;

        public String getPublicAddr() {
            return publicAddr;
        }

        public int getWeight() {
            return weight;
        }

        @Override
        public String toString() {
            return "PublicInfos{" +
                    "region='" + region + '\'' +
                    ", az='" + az + '\'' +
                    ", public_addr='" + publicAddr + '\'' +
                    ", detect_addr='" + detectAddr + '\'' +
                    ", cluster_id='" + clusterId + '\'' +
                    ", weight=" + weight +
                    ", vendor=" + vendor +
                    '}';
        }
    }
}
