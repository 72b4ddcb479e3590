/*
 * Wraps an object held on the Go side of a go.Seq bridge, identified by an integer reference
 * number, and exposes its two string fields through native getters and setters. Both constructors
 * register the wrapper with Seq through trackGoRef. equals, hashCode and toString read each field
 * back through the native getters on every call, so they reflect the latest values set on the Go
 * object.
 */
package BrileRa;

import go.Seq;

public final class BestProbeAddrEvent implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    /**
     * Go-side handle, fixed at construction, so one wrapper never points at a different object.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public BestProbeAddrEvent() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public BestProbeAddrEvent(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Allocates a fresh Go object and returns its reference number for the no-argument
     * constructor.
     */
    private static native int __New();
    public native String getMetricObject();
    public native void setMetricObject(String V);
    public native String getProbeAddr();
    public native void setProbeAddr(String V);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof BestProbeAddrEvent)) {
            return false;
        }
        BestProbeAddrEvent that = (BestProbeAddrEvent)o;
        String thisProbeAddr = this.getProbeAddr();
        String thatProbeAddr = that.getProbeAddr();
        if (thisProbeAddr == null) {
            if (thatProbeAddr != null) {
                return false;
            }
        } else if (!thisProbeAddr.equals(thatProbeAddr)) {
            return false;
        }
        String thisMetricObject = this.getMetricObject();
        String thatMetricObject = that.getMetricObject();
        if (thisMetricObject == null) {
            if (thatMetricObject != null) {
                return false;
            }
        } else if (!thisMetricObject.equals(thatMetricObject)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {getProbeAddr(), getMetricObject() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BestProbeAddrEvent").append("{");
        b.append("ProbeAddr:").append(getProbeAddr()).append(",");
        b.append("MetricObject:").append(getMetricObject()).append(",");
        return b.append("}").toString();
    }
}
