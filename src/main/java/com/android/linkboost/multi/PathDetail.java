/*
 * Holds per-path traffic statistics: byte and packet counts, loss, RTT, type, interface name, and
 * total and peak byte counts. Gson maps them to JSON, and they travel between components as a
 * Parcelable. Because a Parcel carries no field names, writeToParcel, the Parcel constructor and
 * readFromParcel must handle the twelve fields in the same order. Adding or moving a field means
 * updating all three together.
 */
package com.android.linkboost.multi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PathDetail implements Parcelable {
    @Expose

    @SerializedName("rxBytes")
    public long rxBytes;
    @Expose

    @SerializedName("txBytes")
    public long txBytes;
    @Expose

    @SerializedName("lost")
    public float lost;
    @Expose

    @SerializedName("RTT")
    public int RTT;
    @Expose

    @SerializedName("type")
    public int type;
    @Expose

    @SerializedName("ifName")
    public String ifName;
    @Expose

    @SerializedName("txPackets")
    public long txPackets;
    @Expose

    @SerializedName("rxPackets")
    public long rxPackets;
    @Expose
    @SerializedName("totalRxBytes")
    public long totalRxBytes;
    @Expose
    @SerializedName("totalTxBytes")
    public long totalTxBytes;

    @Expose
    @SerializedName("peakRxBytes")
    public long peakRxBytes;
    @Expose
    @SerializedName("peakTxBytes")
    public long peakTxBytes;

    /**
     * Android looks up this static CREATOR field by name to rebuild PathDetail objects and arrays
     * from a Parcel.
     */
    public static final Creator<PathDetail> CREATOR = new Creator<PathDetail>() {
        @Override
        public PathDetail createFromParcel(Parcel source) {
            return new PathDetail(source);
        }

        @Override
        public PathDetail[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the framework fills.
            return new PathDetail[size];
        }
    };

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public float getLost() {
        return lost;
    }

    public int getRTT() {
        return RTT;
    }

    public int getType() {
        return type;
    }

    public String getIfName() {
        return ifName;
    }

    public long getTxPackets() {
        return txPackets;
    }

    public long getRxPackets() {
        return rxPackets;
    }

    /**
     * Leaves every number at 0 and ifName null; fields are then filled by Gson or the setters.
     */
    public PathDetail() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: rxBytes, txBytes, lost, RTT, type, ifName,
     * then rxPackets, txPackets and the four total and peak counts.
     */
    public PathDetail(Parcel in) {
        rxBytes = in.readLong();
        txBytes = in.readLong();
        lost = in.readFloat();
        RTT = in.readInt();
        type = in.readInt();
        // writeString and readString carry null through, so a null ifName survives the round trip.
        ifName = in.readString();
        rxPackets = in.readLong();
        txPackets = in.readLong();
        totalRxBytes = in.readLong();
        totalTxBytes = in.readLong();
        peakRxBytes = in.readLong();
        peakTxBytes = in.readLong();
    }

    /**
     * 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rxBytes);
        dest.writeLong(txBytes);
        dest.writeFloat(lost);
        dest.writeInt(RTT);
        dest.writeInt(type);
        dest.writeString(ifName);
        // rxPackets is written before txPackets, the reverse of their declaration order. Both
        // readers follow this order, and swapping it in only one place would exchange the two
        // packet counts.
        dest.writeLong(rxPackets);
        dest.writeLong(txPackets);
        dest.writeLong(totalRxBytes);
        dest.writeLong(totalTxBytes);
        dest.writeLong(peakRxBytes);
        dest.writeLong(peakTxBytes);
    }

    /**
     * Refills an existing instance with the same sequence as the Parcel constructor; it must be
     * called on a Parcel positioned at data written by writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        rxBytes = in.readLong();
        txBytes = in.readLong();
        lost = in.readFloat();
        RTT = in.readInt();
        type = in.readInt();
        ifName = in.readString();
        rxPackets = in.readLong();
        txPackets = in.readLong();
        totalRxBytes = in.readLong();
        totalTxBytes = in.readLong();
        peakRxBytes = in.readLong();
        peakTxBytes = in.readLong();
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setLost(float lost) {
        this.lost = lost;
    }

    public void setRTT(int RTT) {
        this.RTT = RTT;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public void setTxPackets(long txPackets) {
        this.txPackets = txPackets;
    }

    public void setRxPackets(long rxPackets) {
        this.rxPackets = rxPackets;
    }

    @Override
    public String toString() {
        return "PathDetail{" +
                "rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                ", lost=" + lost +
                ", RTT=" + RTT +
                ", type=" + type +
                ", ifName='" + ifName + '\'' +
                ", txPackets=" + txPackets +
                ", rxPackets=" + rxPackets +
                ", totalRxBytes=" + totalRxBytes +
                ", totalTxBytes=" + totalTxBytes +
                ", peakRxBytes=" + peakRxBytes +
                ", peakTxBytes=" + peakTxBytes +
                '}';
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public long getPeakRxBytes() {
        return peakRxBytes;
    }

    public long getPeakTxBytes() {
        return peakTxBytes;
    }

    public void setTotalRxBytes(long totalRxBytes) {
        this.totalRxBytes = totalRxBytes;
    }

    public void setTotalTxBytes(long totalTxBytes) {
        this.totalTxBytes = totalTxBytes;
    }

    public void setPeakRxBytes(long peakRxBytes) {
        this.peakRxBytes = peakRxBytes;
    }

    public void setPeakTxBytes(long peakTxBytes) {
        this.peakTxBytes = peakTxBytes;
    }
}
