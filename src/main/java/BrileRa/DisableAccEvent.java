/*
 * Proxy for a Go-side event record with a mode, a mandatory flag, a numeric code and a reason
 * string, all stored across the bridge and reached through native accessors. Creation either
 * allocates a new Go object or adopts an existing reference, and both paths register the proxy
 * with Seq. The value methods rebuild their results from fresh native reads each time.
 */
package BrileRa;

import go.Seq;

public final class DisableAccEvent implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DisableAccEvent() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public DisableAccEvent(int refnum) {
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
    @Override public boolean equals(Object o) {
        // Objects of any other class, such as EnableAccEvent with the same four leading fields,
        // never compare equal.
        if (o == null || !(o instanceof DisableAccEvent)) {
            return false;
        }
        DisableAccEvent that = (DisableAccEvent)o;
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
        // Null-safe string check: two null reasons match, while a null against a non-null reason
        // does not.
        if (thisReason == null) {
            if (thatReason != null) {
                return false;
            }
        } else if (!thisReason.equals(thatReason)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Mandatory boxes to Boolean, contributing 1231 when true and 1237 when false.
        return java.util.Arrays.hashCode(new Object[] {getAccMode(), getMandatory(), getCode(), getReason() });
    }
    
    @Override public String toString() {
        // Produces e.g. DisableAccEvent{AccMode:1,Mandatory:true,Code:0,Reason:null,}, with a
        // trailing comma after the last field.
        StringBuilder b = new StringBuilder();
        b.append("DisableAccEvent").append("{");
        b.append("AccMode:").append(getAccMode()).append(",");
        b.append("Mandatory:").append(getMandatory()).append(",");
        b.append("Code:").append(getCode()).append(",");
        b.append("Reason:").append(getReason()).append(",");
        return b.append("}").toString();
    }
}
