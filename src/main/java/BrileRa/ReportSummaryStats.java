/*
 * Proxies a native record of summary statistics: two counters Tx and Rx, a double LossRate and six
 * RTT values, each read and written through native accessors keyed by refnum. equals, hashCode and
 * toString all walk the fields in the same order (Tx, Rx, LossRate, then the RTT fields) and fetch
 * each value from the native side at call time.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class ReportSummaryStats implements Seq.Proxy {
	static {
		BrileRa.touch();
	}

	private final int refnum;

	public ReportSummaryStats() {
		// Creates a new native object; the int constructor below wraps an existing refnum instead.
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public ReportSummaryStats(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ReportSummaryStats)) {
			return false;
		}
		ReportSummaryStats that = (ReportSummaryStats) o;
		{
			long thisTx = getTx();
			long thatTx = that.getTx();
			if (thisTx != thatTx) {
				return false;
			}
		}
		{
			long thisRx = getRx();
			long thatRx = that.getRx();
			if (thisRx != thatRx) {
				return false;
			}
		}
		{
			double thisLossRate = getLossRate();
			double thatLossRate = that.getLossRate();
			// LossRate is a double compared with !=, so it must match exactly; a difference in the
			// last bit makes the stats unequal.
			if (thisLossRate != thatLossRate) {
				return false;
			}
		}
		{
			long thisMinRTT = getMinRTT();
			long thatMinRTT = that.getMinRTT();
			if (thisMinRTT != thatMinRTT) {
				return false;
			}
		}
		{
			long thisMaxRTT = getMaxRTT();
			long thatMaxRTT = that.getMaxRTT();
			if (thisMaxRTT != thatMaxRTT) {
				return false;
			}
		}
		{
			long thisAvgRTT = getAvgRTT();
			long thatAvgRTT = that.getAvgRTT();
			if (thisAvgRTT != thatAvgRTT) {
				return false;
			}
		}
		{
			long thisSrtt = getSrtt();
			long thatSrtt = that.getSrtt();
			if (thisSrtt != thatSrtt) {
				return false;
			}
		}
		{
			long thisMdevRTT = getMdevRTT();
			long thatMdevRTT = that.getMdevRTT();
			if (thisMdevRTT != thatMdevRTT) {
				return false;
			}
		}
		{
			long thisMedianRTT = getMedianRTT();
			long thatMedianRTT = that.getMedianRTT();
			if (thisMedianRTT != thatMedianRTT) {
				return false;
			}
		}
		return true;
	}

	public final native long getAvgRTT();

	public final native double getLossRate();

	public final native long getMaxRTT();

	public final native long getMdevRTT();

	public final native long getMedianRTT();

	public final native long getMinRTT();

	public final native long getRx();

	public final native long getSrtt();

	public final native long getTx();

	@Override
	public int hashCode() {
		// Values are boxed to Long and Double before hashing, so the result comes from their
		// hashCode methods combined as h = 31*h + hash, starting from 1.
		return Arrays.hashCode(new Object[] {getTx(), getRx(), getLossRate(), getMinRTT(), getMaxRTT(), getAvgRTT(), getSrtt(), getMdevRTT(), getMedianRTT()});
	}

	public final native void setAvgRTT(long v);

	public final native void setLossRate(double v);

	public final native void setMaxRTT(long v);

	public final native void setMdevRTT(long v);

	public final native void setMedianRTT(long v);

	public final native void setMinRTT(long v);

	public final native void setRx(long v);

	public final native void setSrtt(long v);

	public final native void setTx(long v);

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ReportSummaryStats").append("{");
		b.append("Tx:").append(getTx()).append(",");
		b.append("Rx:").append(getRx()).append(",");
		b.append("LossRate:").append(getLossRate()).append(",");
		b.append("MinRTT:").append(getMinRTT()).append(",");
		b.append("MaxRTT:").append(getMaxRTT()).append(",");
		b.append("AvgRTT:").append(getAvgRTT()).append(",");
		b.append("Srtt:").append(getSrtt()).append(",");
		b.append("MdevRTT:").append(getMdevRTT()).append(",");
		b.append("MedianRTT:").append(getMedianRTT()).append(",");
		// The output ends with MedianRTT:value,} because every entry is followed by a comma.
		return b.append("}").toString();
	}

	@Override
	public final int incRefnum() {
		// Adds one native reference and returns the handle for passing across the bridge.
		Seq.incGoRef(refnum, this);
		return refnum;
	}

}
