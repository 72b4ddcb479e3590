package com.android.linkboost.multi.socks;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/** Reads exactly length bytes; the stream ending first is an error. */
	public static byte[] read(InputStream in, int length) throws IOException {
		byte[] buffer = new byte[length];
		int count = 0;
		while (count < length) {
			int n = in.read(buffer, count, length - count);
			if (n < 0) {
				throw new EOFException("Stream closed by SOCKS server");
			}
			count += n;
		}
		return buffer;
	}
}
