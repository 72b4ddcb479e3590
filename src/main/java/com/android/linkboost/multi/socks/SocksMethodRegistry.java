package com.android.linkboost.multi.socks;

import java.util.HashMap;
import java.util.Map;

/**
 * The known SOCKS methods, by their code.
 */
public class SocksMethodRegistry {

	private static final Map<Integer, SocksMethod> methods = new HashMap<>();

	static {
		put(new NoAuthenticationRequiredMethod());
		put(new GssApiMethod());
		put(new NoAcceptableMethod());
	}

	private static void put(SocksMethod method) {
		methods.put(method.getByte(), method);
	}

	public static SocksMethod getByByte(byte b) throws SocksException {
		SocksMethod method = methods.get(b & 0xff);
		if (method == null) {
			throw new SocksException("Unsupported method: " + (b & 0xff));
		}
		return method;
	}
}
