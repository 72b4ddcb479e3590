/*
 * Describes one traffic-matching rule, with a priority, source and destination ranges in CIDR
 * text, port ranges, protocol and mode; rules are added to a config through AccConfig.addAccRule.
 * As a Parcelable it can cross process boundaries. writeToParcel and the Parcel constructor must
 * handle the fields in the same order (an int, five strings, then an int), because a Parcel
 * carries no field names and any mismatch would shift every later value.
 */
package com.android.linkboost.multi;

import android.os.Parcel;
import android.os.Parcelable;

public class AccRule implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild AccRule objects from a Parcel, and it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<AccRule> CREATOR = new Parcelable.Creator<AccRule>() {
        public AccRule createFromParcel(Parcel source) {
            return new AccRule(source);
        }

        public AccRule[] newArray(int size) {
            return new AccRule[size];
        }
    };

    private int mPriority;
    private String mSrcIPCIDR;
    private String mDstIPCIDR;
    private String mSrcPortRange;
    private String mDstPortRange;
    private String mProto;
    private int mMode;

    /**
     * Leaves every string null and both ints 0; the setters return void, so unlike AccConfig's
     * they cannot be chained.
     */
    public AccRule() {
    }

    public AccRule(Parcel parcel) {
        mPriority = parcel.readInt();
        mSrcIPCIDR = parcel.readString();
        mDstIPCIDR = parcel.readString();
        mSrcPortRange = parcel.readString();
        mDstPortRange = parcel.readString();
        mProto = parcel.readString();
        mMode = parcel.readInt();
    }

    /**
     * Returns 0 because the object carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getDstIPCIDR() {
        return mDstIPCIDR;
    }

    public String getDstPortRange() {
        return mDstPortRange;
    }

    public int getMode() {
        return mMode;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getProto() {
        return mProto;
    }

    public String getSrcIPCIDR() {
        return mSrcIPCIDR;
    }

    public String getSrcPortRange() {
        return mSrcPortRange;
    }

    public void setDstIPCIDR(String dstIPCIDR) {
        this.mDstIPCIDR = dstIPCIDR;
    }

    public void setDstPortRange(String dstPortRange) {
        this.mDstPortRange = dstPortRange;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public void setProto(String proto) {
        this.mProto = proto;
    }

    public void setSrcIPCIDR(String srcIPCIDR) {
        this.mSrcIPCIDR = srcIPCIDR;
    }

    public void setSrcPortRange(String srcPortRange) {
        this.mSrcPortRange = srcPortRange;
    }

    @Override
    public String toString() {
        return "AccRule{" + "mPriority=" + mPriority + ", mSrcIPCIDR='" + mSrcIPCIDR + '\'' + ", mDstIPCIDR='" + mDstIPCIDR + '\'' + ", mSrcPortRange='" + mSrcPortRange + '\'' + ", mDstPortRange='" + mDstPortRange + '\'' + ", mProto='" + mProto + '\'' + ", mMode=" + mMode + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mPriority);
        // writeString accepts null, so fields that were never set are sent as null and read back
        // as null.
        parcel.writeString(mSrcIPCIDR);
        parcel.writeString(mDstIPCIDR);
        parcel.writeString(mSrcPortRange);
        parcel.writeString(mDstPortRange);
        parcel.writeString(mProto);
        parcel.writeInt(mMode);
    }
}
