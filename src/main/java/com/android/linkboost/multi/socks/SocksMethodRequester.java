package com.android.linkboost.multi.socks;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Offers methods to the server and returns the one it chose.
 */
public interface SocksMethodRequester {

	SocksMethod doRequest(List<SocksMethod> methods, Socket socket, int socksVersion)
			throws SocksException, IOException;
}
