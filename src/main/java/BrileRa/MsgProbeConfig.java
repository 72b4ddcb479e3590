/*
 * Keeps three long settings in a native object named by refnum. Accessors cross into native code
 * on every call. equals, hashCode and toString are derived from the three current values, not from
 * the reference.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class MsgProbeConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Asks the native side for a new object and tracks it. The int constructor below wraps an
     * object that already exists.
     */
    public MsgProbeConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public MsgProbeConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native long getFastProbeInterval();
    public final native void setFastProbeInterval(long v);
    
    public final native long getNormalProbeInterval();
    public final native void setNormalProbeInterval(long v);
    
    public final native long getMinTimeForSelectProbePoint();
    public final native void setMinTimeForSelectProbePoint(long v);
    
    /**
     * Compares the three intervals in order and stops at the first mismatch, so at most six native
     * getter calls are made.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MsgProbeConfig)) {
            return false;
        }
        MsgProbeConfig that = (MsgProbeConfig)o;
        if (this.getFastProbeInterval() != that.getFastProbeInterval()) {
            return false;
        }
        if (this.getNormalProbeInterval() != that.getNormalProbeInterval()) {
            return false;
        }
        if (this.getMinTimeForSelectProbePoint() != that.getMinTimeForSelectProbePoint()) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the same three values in the same order equals uses them.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getFastProbeInterval(),
            getNormalProbeInterval(),
            getMinTimeForSelectProbePoint(),
        });
    }
    
    /**
     * The last field is also followed by a comma before the closing brace.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MsgProbeConfig").append("{");
        b.append("FastProbeInterval:").append(getFastProbeInterval()).append(",");
        b.append("NormalProbeInterval:").append(getNormalProbeInterval()).append(",");
        b.append("MinTimeForSelectProbePoint:").append(getMinTimeForSelectProbePoint()).append(",");
        return b.append("}").toString();
    }
}
