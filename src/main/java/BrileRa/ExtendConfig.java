/*
 * Exposes fifteen tuning parameters of one Go-side object, mixing longs, doubles and booleans,
 * through native getters and setters keyed by the stored reference number. Nothing is cached on
 * the Java side, so a setter's effect is visible to the next getter, to equals, to hashCode and to
 * toString. Both constructors assign the reference number and register the proxy with Seq. equals
 * compares all fifteen values in declaration order and returns at the first mismatch, so differing
 * configs are usually rejected without reading every field.
 */
package BrileRa;

import go.Seq;

public final class ExtendConfig implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    /**
     * Only Java state of the proxy; all fifteen parameters live with the Go object it names.
     */
    private final int refnum;
    
    /**
     * Adds one Go-side reference via Seq on every call, then returns the unchanged number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Allocates a new Go config through __New; its starting field values are whatever the Go side
     * assigns.
     */
    public ExtendConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps a reference produced elsewhere on the bridge; registering it with Seq links this proxy
     * to that reference.
     */
    public ExtendConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Returns the reference number of a newly allocated Go object; only the no-argument
     * constructor calls it.
     */
    private static native int __New();
    public native long getMaxRttThreshold();
    public native void setMaxRttThreshold(long V);
    public native double getMinRttFactor();
    public native void setMinRttFactor(double V);
    public native double getLatestRttFactor();
    public native void setLatestRttFactor(double V);
    public native long getMinWaitingWhenPathFailed();
    public native void setMinWaitingWhenPathFailed(long V);
    public native long getMinSwitchRTT();
    public native void setMinSwitchRTT(long V);
    public native double getSwitchTolerance();
    public native void setSwitchTolerance(double V);
    public native boolean getDisableAutoSwitch();
    public native void setDisableAutoSwitch(boolean V);
    public native long getMinDelayUntilLost();
    public native void setMinDelayUntilLost(long V);
    public native long getMaxDelayUntilFailed();
    public native void setMaxDelayUntilFailed(long V);
    public native double getTimeReorderingFraction();
    public native void setTimeReorderingFraction(double V);
    public native long getMaxRttDisableAggregation();
    public native void setMaxRttDisableAggregation(long V);
    public native long getJitterDelay();
    public native void setJitterDelay(long V);
    public native long getPathIdleTimeout();
    public native void setPathIdleTimeout(long V);
    public native boolean getEnableSinglePathSmoothing();
    public native void setEnableSinglePathSmoothing(boolean V);
    public native double getDelayFactor();
    public native void setDelayFactor(double V);
    @Override public boolean equals(Object o) {
        // Rejects null and any non-ExtendConfig before any native read happens.
        if (o == null || !(o instanceof ExtendConfig)) {
            return false;
        }
        // Equality is by value, not by reference number: two proxies around different Go objects
        // with matching fields are equal.
        ExtendConfig that = (ExtendConfig)o;
        long thisMaxRttThreshold = this.getMaxRttThreshold();
        long thatMaxRttThreshold = that.getMaxRttThreshold();
        if (thisMaxRttThreshold != thatMaxRttThreshold) {
            return false;
        }
        double thisMinRttFactor = this.getMinRttFactor();
        double thatMinRttFactor = that.getMinRttFactor();
        // Doubles such as MinRttFactor compare by exact value, so 1.5 and 1.5 pass while 1.5 and
        // 1.50001 end the check.
        if (thisMinRttFactor != thatMinRttFactor) {
            return false;
        }
        double thisLatestRttFactor = this.getLatestRttFactor();
        double thatLatestRttFactor = that.getLatestRttFactor();
        if (thisLatestRttFactor != thatLatestRttFactor) {
            return false;
        }
        // Long fields compare exactly; 200 against 201 returns false at once.
        long thisMinWaitingWhenPathFailed = this.getMinWaitingWhenPathFailed();
        long thatMinWaitingWhenPathFailed = that.getMinWaitingWhenPathFailed();
        if (thisMinWaitingWhenPathFailed != thatMinWaitingWhenPathFailed) {
            return false;
        }
        long thisMinSwitchRTT = this.getMinSwitchRTT();
        long thatMinSwitchRTT = that.getMinSwitchRTT();
        if (thisMinSwitchRTT != thatMinSwitchRTT) {
            return false;
        }
        double thisSwitchTolerance = this.getSwitchTolerance();
        double thatSwitchTolerance = that.getSwitchTolerance();
        if (thisSwitchTolerance != thatSwitchTolerance) {
            return false;
        }
        // Booleans compare directly; true against false returns here without reading the remaining
        // eight fields.
        boolean thisDisableAutoSwitch = this.getDisableAutoSwitch();
        boolean thatDisableAutoSwitch = that.getDisableAutoSwitch();
        if (thisDisableAutoSwitch != thatDisableAutoSwitch) {
            return false;
        }
        long thisMinDelayUntilLost = this.getMinDelayUntilLost();
        long thatMinDelayUntilLost = that.getMinDelayUntilLost();
        if (thisMinDelayUntilLost != thatMinDelayUntilLost) {
            return false;
        }
        long thisMaxDelayUntilFailed = this.getMaxDelayUntilFailed();
        long thatMaxDelayUntilFailed = that.getMaxDelayUntilFailed();
        if (thisMaxDelayUntilFailed != thatMaxDelayUntilFailed) {
            return false;
        }
        double thisTimeReorderingFraction = this.getTimeReorderingFraction();
        double thatTimeReorderingFraction = that.getTimeReorderingFraction();
        if (thisTimeReorderingFraction != thatTimeReorderingFraction) {
            return false;
        }
        long thisMaxRttDisableAggregation = this.getMaxRttDisableAggregation();
        long thatMaxRttDisableAggregation = that.getMaxRttDisableAggregation();
        if (thisMaxRttDisableAggregation != thatMaxRttDisableAggregation) {
            return false;
        }
        long thisJitterDelay = this.getJitterDelay();
        long thatJitterDelay = that.getJitterDelay();
        if (thisJitterDelay != thatJitterDelay) {
            return false;
        }
        // PathIdleTimeout, like the other long fields, is compared as a raw long with no unit
        // conversion.
        long thisPathIdleTimeout = this.getPathIdleTimeout();
        long thatPathIdleTimeout = that.getPathIdleTimeout();
        if (thisPathIdleTimeout != thatPathIdleTimeout) {
            return false;
        }
        boolean thisEnableSinglePathSmoothing = this.getEnableSinglePathSmoothing();
        boolean thatEnableSinglePathSmoothing = that.getEnableSinglePathSmoothing();
        if (thisEnableSinglePathSmoothing != thatEnableSinglePathSmoothing) {
            return false;
        }
        // DelayFactor is the final check; reaching the return below means all fifteen values
        // matched.
        double thisDelayFactor = this.getDelayFactor();
        double thatDelayFactor = that.getDelayFactor();
        if (thisDelayFactor != thatDelayFactor) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Each false boolean adds the Boolean hash 1237 at its position and each true one adds
        // 1231, so flipping DisableAutoSwitch alone changes the hash by 6 times 31^8.
        return java.util.Arrays.hashCode(new Object[] {getMaxRttThreshold(), getMinRttFactor(), getLatestRttFactor(), getMinWaitingWhenPathFailed(), getMinSwitchRTT(), getSwitchTolerance(), getDisableAutoSwitch(), getMinDelayUntilLost(), getMaxDelayUntilFailed(), getTimeReorderingFraction(), getMaxRttDisableAggregation(), getJitterDelay(), getPathIdleTimeout(), getEnableSinglePathSmoothing(), getDelayFactor() });
    }
    
    @Override public String toString() {
        // Builds ExtendConfig{MaxRttThreshold:...,DelayFactor:...,} in field order; doubles print
        // through StringBuilder.append, so 0.5 appears as 0.5 and a whole 2 as 2.0.
        StringBuilder b = new StringBuilder();
        b.append("ExtendConfig").append("{");
        b.append("MaxRttThreshold:").append(getMaxRttThreshold()).append(",");
        b.append("MinRttFactor:").append(getMinRttFactor()).append(",");
        b.append("LatestRttFactor:").append(getLatestRttFactor()).append(",");
        b.append("MinWaitingWhenPathFailed:").append(getMinWaitingWhenPathFailed()).append(",");
        b.append("MinSwitchRTT:").append(getMinSwitchRTT()).append(",");
        b.append("SwitchTolerance:").append(getSwitchTolerance()).append(",");
        b.append("DisableAutoSwitch:").append(getDisableAutoSwitch()).append(",");
        b.append("MinDelayUntilLost:").append(getMinDelayUntilLost()).append(",");
        b.append("MaxDelayUntilFailed:").append(getMaxDelayUntilFailed()).append(",");
        b.append("TimeReorderingFraction:").append(getTimeReorderingFraction()).append(",");
        b.append("MaxRttDisableAggregation:").append(getMaxRttDisableAggregation()).append(",");
        b.append("JitterDelay:").append(getJitterDelay()).append(",");
        b.append("PathIdleTimeout:").append(getPathIdleTimeout()).append(",");
        b.append("EnableSinglePathSmoothing:").append(getEnableSinglePathSmoothing()).append(",");
        b.append("DelayFactor:").append(getDelayFactor()).append(",");
        return b.append("}").toString();
    }
}
