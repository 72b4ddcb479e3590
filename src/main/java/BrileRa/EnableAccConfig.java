/*
 * Wraps a Go object holding six threshold values, one double and five longs, behind native
 * accessors keyed by a reference number. The proxy stores only that number; every getter and
 * setter crosses to Go, and equals, hashCode and toString read all six fields through those
 * getters each time they run. Both constructors register the proxy with Seq, so instances made
 * either way behave the same afterwards.
 */
package BrileRa;

import go.Seq;

public final class EnableAccConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    /**
     * Increments the Go-side reference count through Seq before returning the number, so each call
     * adds one count.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public EnableAccConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public EnableAccConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public native double getLossRate();
    public native void setLossRate(double V);
    public native long getQuicRTT();
    public native void setQuicRTT(long V);
    public native long getAvgRTT();
    public native void setAvgRTT(long V);
    public native long getJitterRTT();
    public native void setJitterRTT(long V);
    public native long getMdevRTT();
    public native void setMdevRTT(long V);
    public native long getMaxRTT();
    public native void setMaxRTT(long V);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof EnableAccConfig)) {
            return false;
        }
        EnableAccConfig that = (EnableAccConfig)o;
        // LossRate is checked first; being a double it uses exact floating comparison, unlike the
        // long fields that follow.
        double thisLossRate = this.getLossRate();
        double thatLossRate = that.getLossRate();
        if (thisLossRate != thatLossRate) {
            return false;
        }
        long thisQuicRTT = this.getQuicRTT();
        long thatQuicRTT = that.getQuicRTT();
        if (thisQuicRTT != thatQuicRTT) {
            return false;
        }
        long thisAvgRTT = this.getAvgRTT();
        long thatAvgRTT = that.getAvgRTT();
        if (thisAvgRTT != thatAvgRTT) {
            return false;
        }
        long thisJitterRTT = this.getJitterRTT();
        long thatJitterRTT = that.getJitterRTT();
        if (thisJitterRTT != thatJitterRTT) {
            return false;
        }
        long thisMdevRTT = this.getMdevRTT();
        long thatMdevRTT = that.getMdevRTT();
        if (thisMdevRTT != thatMdevRTT) {
            return false;
        }
        long thisMaxRTT = this.getMaxRTT();
        long thatMaxRTT = that.getMaxRTT();
        if (thisMaxRTT != thatMaxRTT) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Worked case: with all six values zero every element hash is 0, so the fold leaves only
        // 31^6 = 887503681.
        return java.util.Arrays.hashCode(new Object[] {getLossRate(), getQuicRTT(), getAvgRTT(), getJitterRTT(), getMdevRTT(), getMaxRTT() });
    }
    
    @Override public String toString() {
        // Fields print in declaration order, each followed by a comma, including the last before
        // the closing brace.
        StringBuilder b = new StringBuilder();
        b.append("EnableAccConfig").append("{");
        b.append("LossRate:").append(getLossRate()).append(",");
        b.append("QuicRTT:").append(getQuicRTT()).append(",");
        b.append("AvgRTT:").append(getAvgRTT()).append(",");
        b.append("JitterRTT:").append(getJitterRTT()).append(",");
        b.append("MdevRTT:").append(getMdevRTT()).append(",");
        b.append("MaxRTT:").append(getMaxRTT()).append(",");
        return b.append("}").toString();
    }
}
