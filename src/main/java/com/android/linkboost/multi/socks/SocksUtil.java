package com.android.linkboost.multi.socks;

/**
 * Byte helpers for SOCKS messages.
 */
public class SocksUtil {

	/** Two bytes in network order (high byte first) as an unsigned int, e.g. a port. */
	public static int bytesToInt(byte b1, byte b2) {
		return ((b1 & 0xff) << 8) | (b2 & 0xff);
	}
}
