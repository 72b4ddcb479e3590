/*
 * Proxy for a Go-side record with a mode, a status flag, a network type, a SOCKS-proxy enable flag
 * and a proxy server string, all reached through native accessors on the stored reference number.
 * The two constructors either allocate a new Go object or wrap an existing reference, and both
 * register with Seq. equals compares the five values in declaration order, treating two null
 * server strings as equal, and hashCode and toString read the same five.
 */
package BrileRa;

import go.Seq;

public final class MetricAccEvent implements Seq.Proxy {
    static { BrileRa.touch(); }
    
    /**
     * Final handle into the Go object; no field values are kept in Java.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public MetricAccEvent() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    public MetricAccEvent(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public native long getMode();
    public native void setMode(long V);
    public native boolean getStatus();
    public native void setStatus(boolean V);
    public native long getNetworkType();
    public native void setNetworkType(long V);
    /**
     * The enable flag and the server string are separate fields; nothing in this class clears the
     * server when the flag is set false.
     */
    public native boolean getEnableSocksProxy();
    public native void setEnableSocksProxy(boolean V);
    public native String getSocksProxyServer();
    public native void setSocksProxyServer(String V);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MetricAccEvent)) {
            return false;
        }
        MetricAccEvent that = (MetricAccEvent)o;
        long thisMode = this.getMode();
        long thatMode = that.getMode();
        if (thisMode != thatMode) {
            return false;
        }
        boolean thisStatus = this.getStatus();
        boolean thatStatus = that.getStatus();
        if (thisStatus != thatStatus) {
            return false;
        }
        long thisNetworkType = this.getNetworkType();
        long thatNetworkType = that.getNetworkType();
        if (thisNetworkType != thatNetworkType) {
            return false;
        }
        boolean thisEnableSocksProxy = this.getEnableSocksProxy();
        boolean thatEnableSocksProxy = that.getEnableSocksProxy();
        if (thisEnableSocksProxy != thatEnableSocksProxy) {
            return false;
        }
        String thisSocksProxyServer = this.getSocksProxyServer();
        String thatSocksProxyServer = that.getSocksProxyServer();
        // Null-safe: the server is compared with String.equals only when this side is non-null, so
        // null matches only null.
        if (thisSocksProxyServer == null) {
            if (thatSocksProxyServer != null) {
                return false;
            }
        } else if (!thisSocksProxyServer.equals(thatSocksProxyServer)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Worked case: Mode and NetworkType 0, both flags false and a null server fold as 1, 31,
        // 2198, 68138, 2113515, giving 65518965.
        return java.util.Arrays.hashCode(new Object[] {getMode(), getStatus(), getNetworkType(), getEnableSocksProxy(), getSocksProxyServer() });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MetricAccEvent").append("{");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("NetworkType:").append(getNetworkType()).append(",");
        b.append("EnableSocksProxy:").append(getEnableSocksProxy()).append(",");
        b.append("SocksProxyServer:").append(getSocksProxyServer()).append(",");
        return b.append("}").toString();
    }
}
