/*
 * Wraps a native object with a single long priority. Equality, hashing and printing all depend on
 * that one value.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class PathAttrs implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates the native object through __New. The int constructor wraps an existing reference
     * instead.
     */
    public PathAttrs() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public PathAttrs(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native long getPriority();
    public final native void setPriority(long v);
    
    /**
     * Two instances are equal exactly when their priorities match, whatever their refnums.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PathAttrs)) {
            return false;
        }
        PathAttrs that = (PathAttrs)o;
        if (this.getPriority() != that.getPriority()) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the boxed priority, so objects that equals treats as equal hash alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getPriority(),
        });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PathAttrs").append("{");
        b.append("Priority:").append(getPriority()).append(",");
        // Produces, for example, "PathAttrs{Priority:3,}", with a trailing comma.
        return b.append("}").toString();
    }
}
