/*
 * Method byte 0x00. doMethod writes and reads nothing, so the socket is left exactly as
 * negotiation left it.
 */
package com.android.linkboost.multi.socks;

import java.io.IOException;

/**
 * No Authentication Required Method.
 */
public class NoAuthenticationRequiredMethod extends AbstractSocksMethod {

	@Override
	public void doMethod(SocksProxy proxy) throws SocksException, IOException {
	}

	@Override
	public final int getByte() {
		return 0x00;
	}

	@Override
	public String getMethodName() {
		return "NO Authentication Required";
	}

}
