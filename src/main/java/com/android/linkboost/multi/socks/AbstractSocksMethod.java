package com.android.linkboost.multi.socks;

/**
 * Base of the SOCKS methods.
 */
public abstract class AbstractSocksMethod implements SocksMethod {
}
