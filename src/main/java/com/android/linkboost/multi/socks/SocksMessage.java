package com.android.linkboost.multi.socks;

/**
 * A message exchanged with a SOCKS server.
 */
public interface SocksMessage {
}
