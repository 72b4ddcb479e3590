/*
 * Carries two flags, two strings and a number inside a native object. Instances are what
 * BrileRa.sendMpMetricPhyEvent takes. Fields are read and written through native accessors, and
 * equals, hashCode and toString derive from the five field values rather than from the reference
 * number.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class MetricPhyEvent implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a new native object through __New. The int constructor below instead wraps an object
     * the native side already owns.
     */
    public MetricPhyEvent() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public MetricPhyEvent(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native boolean getIsMaster();
    public final native void setIsMaster(boolean v);
    
    public final native String getIfName();
    public final native void setIfName(String v);
    
    public final native boolean getStatus();
    public final native void setStatus(boolean v);
    
    public final native String getIp();
    public final native void setIp(String v);
    
    public final native long getNetworkType();
    public final native void setNetworkType(long v);
    
    /**
     * Booleans and the long compare by value, and strings compare null-safely. The comparison
     * stops at the first field that differs, which saves native calls.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MetricPhyEvent)) {
            return false;
        }
        MetricPhyEvent that = (MetricPhyEvent)o;
        if (this.getIsMaster() != that.getIsMaster()) {
            return false;
        }
        String thisIfName = this.getIfName();
        String thatIfName = that.getIfName();
        if (thisIfName == null) {
            if (thatIfName != null)
                return false;
        } else if (!thisIfName.equals(thatIfName)) {
            return false;
        }
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        String thisIp = this.getIp();
        String thatIp = that.getIp();
        if (thisIp == null) {
            if (thatIp != null)
                return false;
        } else if (!thisIp.equals(thatIp)) {
            return false;
        }
        if (this.getNetworkType() != that.getNetworkType()) {
            return false;
        }
        return true;
    }
    
    /**
     * Uses the same five fields in the same order as equals, so equal events produce equal hashes.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getIsMaster(),
            getIfName(),
            getStatus(),
            getIp(),
            getNetworkType(),
        });
    }
    
    /**
     * Every field, including the last, ends with a comma, and a null string prints as "null".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MetricPhyEvent").append("{");
        b.append("IsMaster:").append(getIsMaster()).append(",");
        b.append("IfName:").append(getIfName()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("Ip:").append(getIp()).append(",");
        b.append("NetworkType:").append(getNetworkType()).append(",");
        return b.append("}").toString();
    }
}
