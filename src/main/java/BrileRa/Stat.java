/*
 * Proxies a native object with one float property, Opt, accessed through refnum; equality compares
 * the float with !=, hashing boxes it to Float, and toString prints Stat{Opt:value,}.
 */
package BrileRa;

import go.Seq;

import java.util.Arrays;

public final class Stat implements Seq.Proxy {
	static {
		BrileRa.touch();
	}

	private final int refnum;

	public Stat() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public Stat(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Stat)) {
			return false;
		}
		Stat that = (Stat) o;
		{
			float thisOpt = getOpt();
			float thatOpt = that.getOpt();
			if (thisOpt != thatOpt) {
				return false;
			}
		}
		return true;
	}

	public final native float getOpt();

	@Override
	public int hashCode() {
		// Arrays.hashCode on one element gives 31 + Float.hashCode(opt), which is 31 for an Opt of
		// 0.0.
		return Arrays.hashCode(new Object[] {getOpt()});
	}

	public final native void setOpt(float v);

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Stat").append("{");
		b.append("Opt:").append(getOpt()).append(",");
		return b.append("}").toString();
	}

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

}
