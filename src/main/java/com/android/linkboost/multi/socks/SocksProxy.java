package com.android.linkboost.multi.socks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A SOCKS proxy server and the control connection to it.
 */
public interface SocksProxy {

	/** The control connection, once built. */
	Socket getProxySocket();

	/** The proxy server's address. */
	InetAddress getInetAddress();

	/** Connects to the proxy and negotiates a method. */
	void buildConnection() throws SocksException, IOException;

	/**
	 * Asks the proxy to relay UDP sent from address:port; the reply holds the relay's address.
	 */
	CommandReplyMessage requestUdpAssociate(InetAddress address, int port)
			throws SocksException, IOException;
}
