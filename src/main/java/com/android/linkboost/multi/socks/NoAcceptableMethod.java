/*
 * Stands for reply byte 0xFF. doMethod closes the proxy socket if it is still open and then always
 * throws, so negotiation cannot go on after it.
 */
package com.android.linkboost.multi.socks;

import java.io.IOException;

/**
 * No Acceptable Method. To close SOCKS.
 */
public class NoAcceptableMethod extends AbstractSocksMethod {

	@Override
	public void doMethod(SocksProxy proxy) throws SocksException, IOException {
		if (!proxy.getProxySocket().isClosed()) {
			proxy.getProxySocket().close();
		}
		throw SocksException.noAcceptableMethods();
	}

	@Override
	public final int getByte() {
		return 0xff;
	}

	@Override
	public String getMethodName() {
		return "No Acceptable Method";
	}

}
