package com.android.linkboost.multi.socks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A SOCKS 5 proxy (RFC 1928) at an address.
 */
public class Socks5 implements SocksProxy {

	public static final int SOCKS_VERSION = 0x05;

	private static final int CMD_UDP_ASSOCIATE = 0x03;

	private final InetSocketAddress inetSocketAddress;

	private Socket proxySocket;

	private final List<SocksMethod> acceptableMethods = new ArrayList<>();

	private final SocksMethodRequester socksMethodRequester = new GenericSocksMethodRequester();

	public Socks5(InetSocketAddress inetSocketAddress) {
		this.inetSocketAddress = inetSocketAddress;
		// Only the no-authentication method is offered to the proxy.
		acceptableMethods.add(new NoAuthenticationRequiredMethod());
	}

	@Override
	public Socket getProxySocket() {
		return proxySocket;
	}

	@Override
	public InetAddress getInetAddress() {
		return inetSocketAddress.getAddress();
	}

	@Override
	public void buildConnection() throws SocksException, IOException {
		proxySocket = new Socket();
		proxySocket.connect(inetSocketAddress);
		SocksMethod method = socksMethodRequester.doRequest(acceptableMethods, proxySocket,
				SOCKS_VERSION);
		method.doMethod(this);
	}

	@Override
	public CommandReplyMessage requestUdpAssociate(InetAddress address, int port)
			throws SocksException, IOException {
		// VER, CMD, RSV, ATYP, DST.ADDR, DST.PORT
		byte[] addr = address.getAddress();
		// 4 header bytes plus 2 port bytes around the address: 10 in all for IPv4, 22 for IPv6.
		byte[] request = new byte[6 + addr.length];
		request[0] = (byte) SOCKS_VERSION;
		// request[2], the reserved byte, is left at the array's default 0.
		request[1] = (byte) CMD_UDP_ASSOCIATE;
		// ATYP 0x01 is IPv4 and 0x04 IPv6; the domain-name type is never sent.
		request[3] = (byte) (address instanceof Inet4Address ? 0x01 : 0x04);
		System.arraycopy(addr, 0, request, 4, addr.length);
		// Port goes big-endian and only its low 16 bits are used: 8080 becomes 0x1F, 0x90.
		request[request.length - 2] = (byte) (port >> 8);
		request[request.length - 1] = (byte) port;
		OutputStream os = proxySocket.getOutputStream();
		os.write(request);
		os.flush();

		// VER, REP, RSV, ATYP, then BND.ADDR (4 or 16 bytes) and BND.PORT
		InputStream is = proxySocket.getInputStream();
		byte[] head = StreamUtil.read(is, 4);
		if (head[0] != SOCKS_VERSION) {
			throw new SocksException("Remote server don't support SOCKS5");
		}
		int addrLength;
		if (head[3] == 0x01) {
			addrLength = 4;
		} else if (head[3] == 0x04) {
			addrLength = 16;
		} else {
			throw new SocksException("Unsupported address type " + head[3]);
		}
		// Two extra bytes for BND.PORT: 6 for IPv4, 18 for IPv6.
		byte[] tail = StreamUtil.read(is, addrLength + 2);
		byte[] reply = new byte[head.length + tail.length];
		System.arraycopy(head, 0, reply, 0, head.length);
		System.arraycopy(tail, 0, reply, head.length, tail.length);
		CommandReplyMessage message = new CommandReplyMessage(reply);
		if (!message.isSuccess()) {
			throw new SocksException("SOCKS server refused the command, reply " + reply[1]);
		}
		return message;
	}
}
