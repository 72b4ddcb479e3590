/*
 * Holds seven numeric settings, six long and one double, inside a native object reached by refnum.
 * Each accessor is a native call. equals, hashCode and toString read all seven through those
 * calls, so they reflect the native values at the moment they run.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class MsgCheckConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Creates a fresh native object through __New. The int constructor wraps an existing one
     * instead, and both register the reference with go.Seq.
     */
    public MsgCheckConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public MsgCheckConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native long getQuicDetectTime();
    public final native void setQuicDetectTime(long v);
    
    public final native long getPrimaryDetectTime();
    public final native void setPrimaryDetectTime(long v);
    
    public final native long getSecondaryDetectTime();
    public final native void setSecondaryDetectTime(long v);
    
    /**
     * This is the only floating-point field. equals compares it with plain != like the long
     * fields, and hashCode boxes it as a Double.
     */
    public final native double getIQRAlpha();
    public final native void setIQRAlpha(double v);
    
    public final native long getMinDetectCount();
    public final native void setMinDetectCount(long v);
    
    public final native long getMaxDetectRTT();
    public final native void setMaxDetectRTT(long v);
    
    public final native long getDetectTimeout();
    public final native void setDetectTimeout(long v);
    
    /**
     * Checks the seven fields in declaration order and returns false at the first one that
     * differs. Two configs with identical values are equal even when they are different native
     * objects.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MsgCheckConfig)) {
            return false;
        }
        MsgCheckConfig that = (MsgCheckConfig)o;
        if (this.getQuicDetectTime() != that.getQuicDetectTime()) {
            return false;
        }
        if (this.getPrimaryDetectTime() != that.getPrimaryDetectTime()) {
            return false;
        }
        if (this.getSecondaryDetectTime() != that.getSecondaryDetectTime()) {
            return false;
        }
        if (this.getIQRAlpha() != that.getIQRAlpha()) {
            return false;
        }
        if (this.getMinDetectCount() != that.getMinDetectCount()) {
            return false;
        }
        if (this.getMaxDetectRTT() != that.getMaxDetectRTT()) {
            return false;
        }
        if (this.getDetectTimeout() != that.getDetectTimeout()) {
            return false;
        }
        return true;
    }
    
    /**
     * Boxes the fields in the same order equals compares them, so equal configs hash alike.
     * Setting any field changes the result.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getQuicDetectTime(),
            getPrimaryDetectTime(),
            getSecondaryDetectTime(),
            getIQRAlpha(),
            getMinDetectCount(),
            getMaxDetectRTT(),
            getDetectTimeout(),
        });
    }
    
    /**
     * Each field prints as "Name:value,", including a trailing comma after DetectTimeout.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MsgCheckConfig").append("{");
        b.append("QuicDetectTime:").append(getQuicDetectTime()).append(",");
        b.append("PrimaryDetectTime:").append(getPrimaryDetectTime()).append(",");
        b.append("SecondaryDetectTime:").append(getSecondaryDetectTime()).append(",");
        b.append("IQRAlpha:").append(getIQRAlpha()).append(",");
        b.append("MinDetectCount:").append(getMinDetectCount()).append(",");
        b.append("MaxDetectRTT:").append(getMaxDetectRTT()).append(",");
        b.append("DetectTimeout:").append(getDetectTimeout()).append(",");
        return b.append("}").toString();
    }
}
