/*
 * A native-backed object that exposes no fields, so its Java side carries only the reference
 * number.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class MetricUserConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public MetricUserConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public MetricUserConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MetricUserConfig)) {
            return false;
        }
        MetricUserConfig that = (MetricUserConfig)o;
        // With no fields to compare, any two instances are equal whatever their refnums.
        return true;
    }
    
    /**
     * An empty array hashes to 1, so every instance shares that hash, which stays consistent with
     * equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MetricUserConfig").append("{");
        // The result is always "MetricUserConfig{}".
        return b.append("}").toString();
    }
}
