/*
 * Proxy for a Go-side event that has DisableAccEvent's four fields (mode, mandatory flag, code,
 * reason) plus a MetricEvents string. Storage lives in Go; this class keeps the reference number,
 * registers it with Seq on construction and forwards each accessor natively. equals walks the five
 * fields in order and returns at the first difference, while hashCode and toString read the same
 * five.
 */
package BrileRa;

import go.Seq;

public final class EnableAccEvent implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public EnableAccEvent() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Adopts a reference number that already names a Go object; no new object is allocated here.
     */
    public EnableAccEvent(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public native long getAccMode();
    public native void setAccMode(long V);
    public native boolean getMandatory();
    public native void setMandatory(boolean V);
    public native long getCode();
    public native void setCode(long V);
    public native String getReason();
    public native void setReason(String V);
    /**
     * MetricEvents travels as a plain string; this class does not parse or check its contents.
     */
    public native String getMetricEvents();
    public native void setMetricEvents(String V);
    @Override public boolean equals(Object o) {
        // Another class with similar fields, such as DisableAccEvent, is rejected here.
        if (o == null || !(o instanceof EnableAccEvent)) {
            return false;
        }
        EnableAccEvent that = (EnableAccEvent)o;
        long thisAccMode = this.getAccMode();
        long thatAccMode = that.getAccMode();
        if (thisAccMode != thatAccMode) {
            return false;
        }
        boolean thisMandatory = this.getMandatory();
        boolean thatMandatory = that.getMandatory();
        if (thisMandatory != thatMandatory) {
            return false;
        }
        long thisCode = this.getCode();
        long thatCode = that.getCode();
        if (thisCode != thatCode) {
            return false;
        }
        String thisReason = this.getReason();
        String thatReason = that.getReason();
        if (thisReason == null) {
            if (thatReason != null) {
                return false;
            }
        } else if (!thisReason.equals(thatReason)) {
            return false;
        }
        // Compared last, so the native MetricEvents read is skipped whenever an earlier field
        // already differs.
        String thisMetricEvents = this.getMetricEvents();
        String thatMetricEvents = that.getMetricEvents();
        if (thisMetricEvents == null) {
            if (thatMetricEvents != null) {
                return false;
            }
        } else if (!thisMetricEvents.equals(thatMetricEvents)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Two instances that equals accepts give the same hash here, since both draw on identical
        // getter results in the same order.
        return java.util.Arrays.hashCode(new Object[] {getAccMode(), getMandatory(), getCode(), getReason(), getMetricEvents() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("EnableAccEvent").append("{");
        b.append("AccMode:").append(getAccMode()).append(",");
        b.append("Mandatory:").append(getMandatory()).append(",");
        b.append("Code:").append(getCode()).append(",");
        b.append("Reason:").append(getReason()).append(",");
        b.append("MetricEvents:").append(getMetricEvents()).append(",");
        return b.append("}").toString();
    }
}
