/*
 * Holds five tuning values for one Go-side object, four longs and one double, each reached only
 * through native getters and setters on the reference number. The Java wrapper keeps no copy of
 * any field, so equals, hashCode and toString all call back across the bridge and their results
 * track the latest set calls.
 */
package BrileRa;

import go.Seq;

public final class DisableAccConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    /**
     * Reference number naming the Go object; it is passed to Seq on construction and returned by
     * incRefnum after the Go reference count is incremented.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DisableAccConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps an existing Go reference without allocating; the refnum has to already name a Go
     * object for the accessors to reach one.
     */
    public DisableAccConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public native long getLossCount();
    public native void setLossCount(long V);
    public native long getMaxRTTCount();
    public native void setMaxRTTCount(long V);
    public native long getAvgRTT();
    public native void setAvgRTT(long V);
    public native double getToleranceRate();
    public native void setToleranceRate(double V);
    public native long getMinAvgRTT();
    public native void setMinAvgRTT(long V);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DisableAccConfig)) {
            return false;
        }
        DisableAccConfig that = (DisableAccConfig)o;
        long thisLossCount = this.getLossCount();
        long thatLossCount = that.getLossCount();
        if (thisLossCount != thatLossCount) {
            return false;
        }
        long thisMaxRTTCount = this.getMaxRTTCount();
        long thatMaxRTTCount = that.getMaxRTTCount();
        if (thisMaxRTTCount != thatMaxRTTCount) {
            return false;
        }
        long thisAvgRTT = this.getAvgRTT();
        long thatAvgRTT = that.getAvgRTT();
        if (thisAvgRTT != thatAvgRTT) {
            return false;
        }
        double thisToleranceRate = this.getToleranceRate();
        double thatToleranceRate = that.getToleranceRate();
        // Plain double comparison: 0.5 and 0.5 match, but any difference, however small, ends the
        // check here before MinAvgRTT is read.
        if (thisToleranceRate != thatToleranceRate) {
            return false;
        }
        long thisMinAvgRTT = this.getMinAvgRTT();
        long thatMinAvgRTT = that.getMinAvgRTT();
        if (thisMinAvgRTT != thatMinAvgRTT) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Element order fixes the result: Arrays.hashCode folds as 31*h + elementHash starting
        // from 1, so swapping the values of two differing fields changes the hash.
        return java.util.Arrays.hashCode(new Object[] {getLossCount(), getMaxRTTCount(), getAvgRTT(), getToleranceRate(), getMinAvgRTT() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DisableAccConfig").append("{");
        b.append("LossCount:").append(getLossCount()).append(",");
        b.append("MaxRTTCount:").append(getMaxRTTCount()).append(",");
        b.append("AvgRTT:").append(getAvgRTT()).append(",");
        b.append("ToleranceRate:").append(getToleranceRate()).append(",");
        b.append("MinAvgRTT:").append(getMinAvgRTT()).append(",");
        return b.append("}").toString();
    }
}
