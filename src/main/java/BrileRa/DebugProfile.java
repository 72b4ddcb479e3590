/*
 * Java proxy for a Go-held object that carries two long settings and one string, all read and
 * written through native accessors keyed by the stored reference number. The no-argument
 * constructor creates a new object, while the int constructor adopts a reference the bridge
 * already owns; both register with Seq. Equality compares the three values in declaration order
 * and stops at the first mismatch.
 */
package BrileRa;

import go.Seq;

public final class DebugProfile implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a new Go-side object; the int constructor is the one for wrapping a reference
     * received from the bridge.
     */
    public DebugProfile() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public DebugProfile(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public native long getLogLevel();
    public native void setLogLevel(long V);
    public native long getLatestRttSampleInterval();
    public native void setLatestRttSampleInterval(long V);
    public native String getExtendConfig();
    public native void setExtendConfig(String V);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DebugProfile)) {
            return false;
        }
        DebugProfile that = (DebugProfile)o;
        long thisLogLevel = this.getLogLevel();
        long thatLogLevel = that.getLogLevel();
        if (thisLogLevel != thatLogLevel) {
            return false;
        }
        long thisLatestRttSampleInterval = this.getLatestRttSampleInterval();
        long thatLatestRttSampleInterval = that.getLatestRttSampleInterval();
        if (thisLatestRttSampleInterval != thatLatestRttSampleInterval) {
            return false;
        }
        String thisExtendConfig = this.getExtendConfig();
        String thatExtendConfig = that.getExtendConfig();
        if (thisExtendConfig == null) {
            if (thatExtendConfig != null) {
                return false;
            }
        } else if (!thisExtendConfig.equals(thatExtendConfig)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The longs are boxed, so each contributes Long.hashCode, which is (int)(v ^ (v >>> 32));
        // a LogLevel of 5 contributes 5.
        return java.util.Arrays.hashCode(new Object[] {getLogLevel(), getLatestRttSampleInterval(), getExtendConfig() });
    }
    
    @Override public String toString() {
        // Output keeps a comma after the last field, e.g.
        // DebugProfile{LogLevel:1,LatestRttSampleInterval:2,ExtendConfig:null,}, and a null string
        // prints as null.
        StringBuilder b = new StringBuilder();
        b.append("DebugProfile").append("{");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("LatestRttSampleInterval:").append(getLatestRttSampleInterval()).append(",");
        b.append("ExtendConfig:").append(getExtendConfig()).append(",");
        return b.append("}").toString();
    }
}
