/*
 * Proxies a native object with a single string property, Addr, reached through refnum; equality,
 * hashing and the text form all read Addr through the native getter each time.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class Prtt implements Seq.Proxy {
	static {
		BrileRa.touch();
	}

	private final int refnum;

	public Prtt() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public Prtt(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Prtt)) {
			return false;
		}
		Prtt that = (Prtt) o;
		{
			String thisAddr = getAddr();
			String thatAddr = that.getAddr();
			if ((thisAddr == null) ? (thatAddr != null) : !thisAddr.equals(thatAddr)) {
				return false;
			}
		}
		return true;
	}

	public final native String getAddr();

	@Override
	public int hashCode() {
		// For a null Addr this is 31*1+0 = 31; for Addr "a" it is 31+97 = 128.
		return Arrays.hashCode(new Object[] {getAddr()});
	}

	public final native void setAddr(String v);

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Prtt").append("{");
		// A null Addr prints as Prtt{Addr:null,}.
		b.append("Addr:").append(getAddr()).append(",");
		return b.append("}").toString();
	}

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

}
