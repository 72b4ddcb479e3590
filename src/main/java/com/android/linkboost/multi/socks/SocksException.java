package com.android.linkboost.multi.socks;

import java.io.IOException;

/**
 * Thrown when the SOCKS server refuses or answers outside the protocol.
 */
public class SocksException extends IOException {

	public SocksException(String message) {
		super(message);
	}

	public static SocksException noAcceptableMethods() {
		return new SocksException("NO ACCEPTABLE METHODS");
	}
}
