/*
 * Proxies a native rule object holding a Priority, source and destination IPCIDR strings, source
 * and destination port-range strings, a Proto string, a Type and a Mode. The strings are stored as
 * given; nothing here parses or validates them. Equality, hashing and the text form fetch all
 * eight values from the native side each time they run, always in the same order.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class SpeedModeRule implements Seq.Proxy {
	static {
		BrileRa.touch();
	}

	private final int refnum;

	public SpeedModeRule() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Adopts an existing native object by refnum and registers this proxy for it.
	 */
	public SpeedModeRule(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SpeedModeRule)) {
			return false;
		}
		SpeedModeRule that = (SpeedModeRule) o;
		{
			long thisPriority = getPriority();
			long thatPriority = that.getPriority();
			if (thisPriority != thatPriority) {
				return false;
			}
		}
		{
			String thisSrcIPCIDR = getSrcIPCIDR();
			String thatSrcIPCIDR = that.getSrcIPCIDR();
			if ((thisSrcIPCIDR == null) ? (thatSrcIPCIDR != null) : !thisSrcIPCIDR.equals(thatSrcIPCIDR)) {
				return false;
			}
		}
		{
			String thisDstIPCIDR = getDstIPCIDR();
			String thatDstIPCIDR = that.getDstIPCIDR();
			if ((thisDstIPCIDR == null) ? (thatDstIPCIDR != null) : !thisDstIPCIDR.equals(thatDstIPCIDR)) {
				return false;
			}
		}
		{
			String thisSrcPortRange = getSrcPortRange();
			String thatSrcPortRange = that.getSrcPortRange();
			if ((thisSrcPortRange == null) ? (thatSrcPortRange != null) : !thisSrcPortRange.equals(thatSrcPortRange)) {
				return false;
			}
		}
		{
			String thisDstPortRange = getDstPortRange();
			String thatDstPortRange = that.getDstPortRange();
			if ((thisDstPortRange == null) ? (thatDstPortRange != null) : !thisDstPortRange.equals(thatDstPortRange)) {
				return false;
			}
		}
		{
			String thisProto = getProto();
			String thatProto = that.getProto();
			if ((thisProto == null) ? (thatProto != null) : !thisProto.equals(thatProto)) {
				return false;
			}
		}
		{
			long thisType = getType();
			long thatType = that.getType();
			if (thisType != thatType) {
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
		return true;
	}

	public final native String getDstIPCIDR();

	public final native String getDstPortRange();

	public final native long getMode();

	public final native long getPriority();

	public final native String getProto();

	public final native String getSrcIPCIDR();

	public final native String getSrcPortRange();

	public final native long getType();

	@Override
	public int hashCode() {
		// Folds eight boxed values with h = 31*h + hash, starting from 1; a null string
		// contributes 0 at its position.
		return Arrays.hashCode(new Object[] {getPriority(), getSrcIPCIDR(), getDstIPCIDR(), getSrcPortRange(), getDstPortRange(), getProto(), getType(), getMode()});
	}

	/**
	 * Setters write straight to the native object; equals and hashCode pick up the new value
	 * because they read the getters at call time rather than stored copies.
	 */
	public final native void setDstIPCIDR(String v);

	public final native void setDstPortRange(String v);

	public final native void setMode(long v);

	public final native void setPriority(long v);

	public final native void setProto(String v);

	public final native void setSrcIPCIDR(String v);

	public final native void setSrcPortRange(String v);

	public final native void setType(long v);

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SpeedModeRule").append("{");
		b.append("Priority:").append(getPriority()).append(",");
		b.append("SrcIPCIDR:").append(getSrcIPCIDR()).append(",");
		b.append("DstIPCIDR:").append(getDstIPCIDR()).append(",");
		b.append("SrcPortRange:").append(getSrcPortRange()).append(",");
		b.append("DstPortRange:").append(getDstPortRange()).append(",");
		b.append("Proto:").append(getProto()).append(",");
		b.append("Type:").append(getType()).append(",");
		b.append("Mode:").append(getMode()).append(",");
		// Entries print in order from Priority to Mode, each followed by a comma, so the text ends
		// with Mode:value,}.
		return b.append("}").toString();
	}

	@Override
	public final int incRefnum() {
		// Adds a native reference and returns the same refnum on every call.
		Seq.incGoRef(refnum, this);
		return refnum;
	}

}
