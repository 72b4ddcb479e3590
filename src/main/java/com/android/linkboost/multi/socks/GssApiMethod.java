/*
 * Advertises GSS-API with method byte 0x01, but doMethod always throws, so selecting it ends
 * negotiation.
 */
package com.android.linkboost.multi.socks;

/**
 * GSS-API Method.
 */
public class GssApiMethod extends AbstractSocksMethod  {

	@Override
	public void doMethod(SocksProxy proxy) throws SocksException {
		throw new SocksException("not impl");
	}

	@Override
	public final int getByte() {
		return 0x01;
	}

	@Override
	public String getMethodName() {
		return "GSS API";
	}

}
