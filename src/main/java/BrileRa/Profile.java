/*
 * Holds a profile record whose 21 properties live in an object on the far side of the go.Seq
 * bridge, reached through the integer refnum; the class keeps no property values itself. Every
 * getter and setter is a native call, so equals, hashCode and toString each read all properties
 * afresh and reflect the remote state at the moment they run. Construction either asks the native
 * side for a new object or wraps a refnum it already has, and both paths register the proxy with
 * Seq.trackGoRef.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class Profile implements Seq.Proxy {
	static {
		// Runs once when the class is initialized, so BrileRa.touch() is called before any
		// constructor or native method of this class executes.
		BrileRa.touch();
	}

	/**
	 * Handle to the native-side object; fixed for the proxy's life and passed to every Seq
	 * reference-counting call.
	 */
	private final int refnum;

	/**
	 * Creates a fresh native object through __New and registers this proxy against the returned
	 * refnum.
	 */
	public Profile() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Wraps an object the native side already holds, identified by refnum, without creating a new
	 * one; nothing here checks that the refnum is valid.
	 */
	public Profile(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Returns the refnum of a newly created native object.
	 */
	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Profile)) {
			return false;
		}
		Profile that = (Profile) o;
		{
			long thisServiceMode = getServiceMode();
			long thatServiceMode = that.getServiceMode();
			if (thisServiceMode != thatServiceMode) {
				return false;
			}
		}
		{
			String thisRemoteAddr = getRemoteAddr();
			String thatRemoteAddr = that.getRemoteAddr();
			if ((thisRemoteAddr == null) ? (thatRemoteAddr != null) : !thisRemoteAddr.equals(thatRemoteAddr)) {
				return false;
			}
		}
		{
			long thisPort = getPort();
			long thatPort = that.getPort();
			if (thisPort != thatPort) {
				return false;
			}
		}
		{
			long thisMode = getMode();
			long thatMode = that.getMode();
			if (thisMode != thatMode) {
				return false;
			}
		}
		{
			String thisAggregatedIfaces = getAggregatedIfaces();
			String thatAggregatedIfaces = that.getAggregatedIfaces();
			if ((thisAggregatedIfaces == null) ? (thatAggregatedIfaces != null) : !thisAggregatedIfaces.equals(thatAggregatedIfaces)) {
				return false;
			}
		}
		{
			long thisCongestionMode = getCongestionMode();
			long thatCongestionMode = that.getCongestionMode();
			if (thisCongestionMode != thatCongestionMode) {
				return false;
			}
		}
		{
			long thisEncryptionMode = getEncryptionMode();
			long thatEncryptionMode = that.getEncryptionMode();
			if (thisEncryptionMode != thatEncryptionMode) {
				return false;
			}
		}
		{
			String thisToken = getToken();
			String thatToken = that.getToken();
			if ((thisToken == null) ? (thatToken != null) : !thisToken.equals(thatToken)) {
				return false;
			}
		}
		{
			long thisSessionNum = getSessionNum();
			long thatSessionNum = that.getSessionNum();
			if (thisSessionNum != thatSessionNum) {
				return false;
			}
		}
		{
			String thisKeyID = getKeyID();
			String thatKeyID = that.getKeyID();
			if ((thisKeyID == null) ? (thatKeyID != null) : !thisKeyID.equals(thatKeyID)) {
				return false;
			}
		}
		{
			String thisCipherText = getCipherText();
			String thatCipherText = that.getCipherText();
			if ((thisCipherText == null) ? (thatCipherText != null) : !thisCipherText.equals(thatCipherText)) {
				return false;
			}
		}
		{
			String thisSignature = getSignature();
			String thatSignature = that.getSignature();
			if ((thisSignature == null) ? (thatSignature != null) : !thisSignature.equals(thatSignature)) {
				return false;
			}
		}
		{
			boolean thisTcpDirect = getTcpDirect();
			boolean thatTcpDirect = that.getTcpDirect();
			// When the flags differ, !this equals that, so the condition is true and it returns
			// false; when they match, the ternary yields false and the check passes. The other
			// boolean properties use the same pattern.
			if ((thisTcpDirect == thatTcpDirect) ? false : !thisTcpDirect == thatTcpDirect) {
				return false;
			}
		}
		{
			boolean thisUdpDirect = getUdpDirect();
			boolean thatUdpDirect = that.getUdpDirect();
			if ((thisUdpDirect == thatUdpDirect) ? false : !thisUdpDirect == thatUdpDirect) {
				return false;
			}
		}
		{
			boolean thisDnsDirect = getDnsDirect();
			boolean thatDnsDirect = that.getDnsDirect();
			if ((thisDnsDirect == thatDnsDirect) ? false : !thisDnsDirect == thatDnsDirect) {
				return false;
			}
		}
		{
			long thisMaxReconnectTimeout = getMaxReconnectTimeout();
			long thatMaxReconnectTimeout = that.getMaxReconnectTimeout();
			if (thisMaxReconnectTimeout != thatMaxReconnectTimeout) {
				return false;
			}
		}
		{
			long thisUdpTimeout = getUdpTimeout();
			long thatUdpTimeout = that.getUdpTimeout();
			if (thisUdpTimeout != thatUdpTimeout) {
				return false;
			}
		}
		{
			boolean thisMpm = getMpm();
			boolean thatMpm = that.getMpm();
			if ((thisMpm == thatMpm) ? false : !thisMpm == thatMpm) {
				return false;
			}
		}
		{
			boolean thisAllowPrivate = getAllowPrivate();
			boolean thatAllowPrivate = that.getAllowPrivate();
			if ((thisAllowPrivate == thatAllowPrivate) ? false : !thisAllowPrivate == thatAllowPrivate) {
				return false;
			}
		}
		{
			String thisServerName = getServerName();
			String thatServerName = that.getServerName();
			if ((thisServerName == null) ? (thatServerName != null) : !thisServerName.equals(thatServerName)) {
				return false;
			}
		}
		{
			boolean thisEnableMultipathHandshake = getEnableMultipathHandshake();
			boolean thatEnableMultipathHandshake = that.getEnableMultipathHandshake();
			if ((thisEnableMultipathHandshake == thatEnableMultipathHandshake) ? false : !thisEnableMultipathHandshake == thatEnableMultipathHandshake) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each accessor below reads or writes one property of the native object directly; the class
	 * has no fields holding these values.
	 */
	public final native String getAggregatedIfaces();

	public final native boolean getAllowPrivate();

	public final native String getCipherText();

	public final native long getCongestionMode();

	public final native boolean getDnsDirect();

	public final native boolean getEnableMultipathHandshake();

	public final native long getEncryptionMode();

	public final native String getKeyID();

	public final native long getMaxReconnectTimeout();

	public final native long getMode();

	public final native boolean getMpm();

	public final native long getPort();

	public final native String getRemoteAddr();

	public final native String getServerName();

	public final native long getServiceMode();

	public final native long getSessionNum();

	public final native String getSignature();

	public final native boolean getTcpDirect();

	public final native String getToken();

	public final native boolean getUdpDirect();

	public final native long getUdpTimeout();

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {getServiceMode(), getRemoteAddr(), getPort(), getMode(), getAggregatedIfaces(), getCongestionMode(), getEncryptionMode(), getToken(), getSessionNum(), getKeyID(), getCipherText(), getSignature(), getTcpDirect(), getUdpDirect(), getDnsDirect(), getMaxReconnectTimeout(), getUdpTimeout(), getMpm(), getAllowPrivate(), getServerName(), getEnableMultipathHandshake()});
	}

	public final native void setAggregatedIfaces(String v);

	public final native void setAllowPrivate(boolean v);

	public final native void setCipherText(String v);

	public final native void setCongestionMode(long v);

	public final native void setDnsDirect(boolean v);

	public final native void setEnableMultipathHandshake(boolean v);

	public final native void setEncryptionMode(long v);

	public final native void setKeyID(String v);

	public final native void setMaxReconnectTimeout(long v);

	public final native void setMode(long v);

	public final native void setMpm(boolean v);

	public final native void setPort(long v);

	public final native void setRemoteAddr(String v);

	public final native void setServerName(String v);

	public final native void setServiceMode(long v);

	public final native void setSessionNum(long v);

	public final native void setSignature(String v);

	public final native void setTcpDirect(boolean v);

	public final native void setToken(String v);

	public final native void setUdpDirect(boolean v);

	public final native void setUdpTimeout(long v);

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Profile").append("{");
		b.append("ServiceMode:").append(getServiceMode()).append(",");
		b.append("RemoteAddr:").append(getRemoteAddr()).append(",");
		b.append("Port:").append(getPort()).append(",");
		b.append("Mode:").append(getMode()).append(",");
		b.append("AggregatedIfaces:").append(getAggregatedIfaces()).append(",");
		b.append("CongestionMode:").append(getCongestionMode()).append(",");
		b.append("EncryptionMode:").append(getEncryptionMode()).append(",");
		b.append("Token:").append(getToken()).append(",");
		b.append("SessionNum:").append(getSessionNum()).append(",");
		b.append("KeyID:").append(getKeyID()).append(",");
		b.append("CipherText:").append(getCipherText()).append(",");
		b.append("Signature:").append(getSignature()).append(",");
		b.append("TcpDirect:").append(getTcpDirect()).append(",");
		b.append("UdpDirect:").append(getUdpDirect()).append(",");
		b.append("DnsDirect:").append(getDnsDirect()).append(",");
		b.append("MaxReconnectTimeout:").append(getMaxReconnectTimeout()).append(",");
		b.append("UdpTimeout:").append(getUdpTimeout()).append(",");
		b.append("Mpm:").append(getMpm()).append(",");
		b.append("AllowPrivate:").append(getAllowPrivate()).append(",");
		b.append("ServerName:").append(getServerName()).append(",");
		b.append("EnableMultipathHandshake:").append(getEnableMultipathHandshake()).append(",");
		return b.append("}").toString();
	}

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

}
