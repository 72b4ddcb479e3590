/*
 * Holds one metric record inside a native object named by refnum. The getters and setters read and
 * write that object's eight fields through native calls. equals, hashCode and toString are all
 * built from those getters, so they reflect the current native contents. The no-argument
 * constructor asks the native side to create an object, while the int constructor wraps one that
 * already exists. Both constructors register the reference with go.Seq.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class MetricOutput implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    /**
     * This is the only Java state. Because field values live in the native object, two proxies
     * with the same refnum see the same data.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a new native object through __New and tracks it, so it is released along with this
     * proxy.
     */
    public MetricOutput() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps an existing native object, such as one delivered to notifyMetricOutput, without
     * creating a new one.
     */
    public MetricOutput(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native long getAccMode();
    public final native void setAccMode(long v);
    
    public final native String getConnName();
    public final native void setConnName(String v);
    
    public final native long getIfType();
    public final native void setIfType(long v);
    
    public final native long getTimestamp();
    public final native void setTimestamp(long v);
    
    public final native String getLocalAddr();
    public final native void setLocalAddr(String v);
    
    public final native String getPublicAddr();
    public final native void setPublicAddr(String v);
    
    public final native String getRemoteAddr();
    public final native void setRemoteAddr(String v);
    
    public final native long getRtt();
    public final native void setRtt(long v);
    
    /**
     * Compares field values, not refnums, so two distinct native objects with equal contents are
     * equal. Each getter is a native call, so one comparison can make up to 16 crossings before
     * the first mismatch ends it. Strings are compared null-safely, so a null field matches only
     * null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MetricOutput)) {
            return false;
        }
        MetricOutput that = (MetricOutput)o;
        if (this.getAccMode() != that.getAccMode()) {
            return false;
        }
        String thisConnName = this.getConnName();
        String thatConnName = that.getConnName();
        if (thisConnName == null) {
            if (thatConnName != null)
                return false;
        } else if (!thisConnName.equals(thatConnName)) {
            return false;
        }
        if (this.getIfType() != that.getIfType()) {
            return false;
        }
        if (this.getTimestamp() != that.getTimestamp()) {
            return false;
        }
        String thisLocalAddr = this.getLocalAddr();
        String thatLocalAddr = that.getLocalAddr();
        if (thisLocalAddr == null) {
            if (thatLocalAddr != null)
                return false;
        } else if (!thisLocalAddr.equals(thatLocalAddr)) {
            return false;
        }
        String thisPublicAddr = this.getPublicAddr();
        String thatPublicAddr = that.getPublicAddr();
        if (thisPublicAddr == null) {
            if (thatPublicAddr != null)
                return false;
        } else if (!thisPublicAddr.equals(thatPublicAddr)) {
            return false;
        }
        String thisRemoteAddr = this.getRemoteAddr();
        String thatRemoteAddr = that.getRemoteAddr();
        if (thisRemoteAddr == null) {
            if (thatRemoteAddr != null)
                return false;
        } else if (!thisRemoteAddr.equals(thatRemoteAddr)) {
            return false;
        }
        if (this.getRtt() != that.getRtt()) {
            return false;
        }
        return true;
    }
    
    /**
     * Boxes the eight field values in the same order equals checks them, so equal objects hash
     * alike. Any setter changes the hash, so an instance should not be mutated while it is a hash
     * key.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getAccMode(),
            getConnName(),
            getIfType(),
            getTimestamp(),
            getLocalAddr(),
            getPublicAddr(),
            getRemoteAddr(),
            getRtt(),
        });
    }
    
    /**
     * Every field is followed by a comma, including the last one, for example "...Rtt:5,}". A null
     * string prints as "null".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MetricOutput").append("{");
        b.append("AccMode:").append(getAccMode()).append(",");
        b.append("ConnName:").append(getConnName()).append(",");
        b.append("IfType:").append(getIfType()).append(",");
        b.append("Timestamp:").append(getTimestamp()).append(",");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("PublicAddr:").append(getPublicAddr()).append(",");
        b.append("RemoteAddr:").append(getRemoteAddr()).append(",");
        b.append("Rtt:").append(getRtt()).append(",");
        return b.append("}").toString();
    }
}
