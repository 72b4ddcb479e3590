/*
 * Holds the settings for a measurement run started through MpAccClient.startMeasure: a target
 * address plus nine integer thresholds and timings, each with a default. Setters return this so
 * calls can be chained. As a Parcelable it writes the address first and then the nine ints in a
 * fixed order, which the Parcel constructor reads back in the same order.
 */
package com.android.linkboost.multi;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasureConfig implements Parcelable {

    public static final Creator<MeasureConfig> CREATOR = new Creator<MeasureConfig>() {
        public MeasureConfig createFromParcel(Parcel source) {
            return new MeasureConfig(source);
        }

        public MeasureConfig[] newArray(int size) {
            return new MeasureConfig[size];
        }
    };
    /**
     * Has no default, so it stays null until setAddr is called.
     */
    private String addr;
    /**
     * These defaults apply only to objects built with the no-argument constructor; the Parcel
     * constructor overwrites every field from the incoming data.
     */
    private int time = 30000;
    private int RTT = 90;
    private int Loss = 5;
    private int Jitter = 15;
    private int quickTime = 10000;
    private int quickRtt = 100;
    private int interval = 1000;
    private int mode = 2;
    private int delayRemindTime = 10000;

    public MeasureConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: addr, time, RTT, Loss, Jitter, quickTime,
     * quickRtt, interval, mode, delayRemindTime; a new field must go at the same position in both
     * methods.
     */
    public MeasureConfig(Parcel parcel) {
        addr = parcel.readString();
        time = parcel.readInt();
        RTT = parcel.readInt();
        Loss = parcel.readInt();
        Jitter = parcel.readInt();
        quickTime = parcel.readInt();
        quickRtt = parcel.readInt();
        interval = parcel.readInt();
        mode = parcel.readInt();
        delayRemindTime = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public String getAddr() {
        return addr;
    }

    public int getDelayRemindTime() {
        return delayRemindTime;
    }

    public int getInterval() {
        return interval;
    }

    public int getJitter() {
        return Jitter;
    }

    public int getLoss() {
        return Loss;
    }

    public int getMode() {
        return mode;
    }

    public int getQuickRtt() {
        return quickRtt;
    }

    public int getQuickTime() {
        return quickTime;
    }

    public int getRTT() {
        return RTT;
    }

    public int getTime() {
        return time;
    }

    public MeasureConfig setAddr(String addr) {
        this.addr = addr;
        return this;
    }

    public MeasureConfig setDelayRemindTime(int delayRemindTime) {
        this.delayRemindTime = delayRemindTime;
        return this;
    }

    public MeasureConfig setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public MeasureConfig setJitter(int jitter) {
        // The parameter differs from the field only in letter case, so this plain assignment still
        // targets the field without needing this.
        Jitter = jitter;
        return this;
    }

    public MeasureConfig setLoss(int loss) {
        Loss = loss;
        return this;
    }

    public MeasureConfig setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public MeasureConfig setQuickRtt(int quickRtt) {
        this.quickRtt = quickRtt;
        return this;
    }

    public MeasureConfig setQuickTime(int quickTime) {
        this.quickTime = quickTime;
        return this;
    }

    public MeasureConfig setRTT(int RTT) {
        this.RTT = RTT;
        return this;
    }

    public MeasureConfig setTime(int time) {
        this.time = time;
        return this;
    }

    /**
     * writeString accepts null, so an unset addr is sent as null and read back as null.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(addr);
        parcel.writeInt(time);
        parcel.writeInt(RTT);
        parcel.writeInt(Loss);
        parcel.writeInt(Jitter);
        parcel.writeInt(quickTime);
        parcel.writeInt(quickRtt);
        parcel.writeInt(interval);
        parcel.writeInt(mode);
        parcel.writeInt(delayRemindTime);
    }
}
