package com.android.linkboost.multi.socks;

import java.io.IOException;

/**
 * A SOCKS 5 authentication method, chosen by the server during method negotiation.
 */
public interface SocksMethod {

	/** The method's code in the negotiation (RFC 1928). */
	int getByte();

	String getMethodName();

	/** Runs the method's sub-negotiation on the proxy's connection. */
	void doMethod(SocksProxy proxy) throws SocksException, IOException;
}
