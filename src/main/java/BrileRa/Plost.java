/*
 * Pairs an address string with a float value inside a native object reached by refnum. Both fields
 * are read through native getters, and equals, hashCode and toString use only those two values.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class Plost implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a fresh native object through __New. The int constructor wraps one the native side
     * already holds.
     */
    public Plost() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public Plost(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getAddr();
    public final native void setAddr(String v);
    
    public final native float getLost();
    public final native void setLost(float v);
    
    /**
     * The address is compared null-safely, so null matches only null, and the float is then
     * compared with !=. The method returns false at the first difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Plost)) {
            return false;
        }
        Plost that = (Plost)o;
        String thisAddr = this.getAddr();
        String thatAddr = that.getAddr();
        if (thisAddr == null) {
            if (thatAddr != null)
                return false;
        } else if (!thisAddr.equals(thatAddr)) {
            return false;
        }
        if (this.getLost() != that.getLost()) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the address and the boxed float in the same order equals checks them.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getAddr(),
            getLost(),
        });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Plost").append("{");
        b.append("Addr:").append(getAddr()).append(",");
        b.append("Lost:").append(getLost()).append(",");
        // Output has the form "Plost{Addr:...,Lost:...,}", with a null address printed as "null".
        return b.append("}").toString();
    }
}
