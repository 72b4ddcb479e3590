/*
 * Performs SOCKS method negotiation: it writes the version, the method count and each method's
 * byte, then reads a two-byte reply. The method the server chose is looked up through
 * SocksMethodRegistry.
 */
package com.android.linkboost.multi.socks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * Generic socks method requester.
 */
public class GenericSocksMethodRequester implements SocksMethodRequester {

	@Override
	public SocksMethod doRequest(List<SocksMethod> methods, Socket socket,
                                 int socksVersion) throws SocksException, IOException {
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();

		// For version 5 and two methods, the buffer is [5, 2, m0, m1].
		byte[] methodRequestBuffer = new byte[methods.size() + 2];
		methodRequestBuffer[0] = (byte)socksVersion;
		methodRequestBuffer[1] = (byte)methods.size();
		for (int i = 0; i < methods.size(); i++) {
			methodRequestBuffer[i + 2] = (byte)methods.get(i).getByte();
		}

		os.write(methodRequestBuffer);
		os.flush();

		byte[] replyBuffer = StreamUtil.read(is, 2);
		// Any version mismatch throws, whatever version was asked for.
		if (replyBuffer[0] != socksVersion) {
			throw new SocksException("Remote server don't support SOCKS5");
		}

		return SocksMethodRegistry.getByByte(replyBuffer[1]);
	}
}
