package com.android.linkboost.multi.socks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * UDP through a SOCKS 5 proxy: UDP ASSOCIATE on the proxy's control connection, then datagrams
 * to and from the relay carry the SOCKS UDP header (RFC 1928, section 7).
 */
public class Socks5Datagram implements DatagramPacketEncapsulation {

	// + ---- + ---- + ---- + -------- + -------- + ---- +
	// | RSV  | FRAG | ATYP | DST.ADDR | DST.PORT | DATA |
	// + ---- + ---- + ---- + -------- + -------- + ---- +
	// |  2   |  1   |  1   |    X     |    2     |  n   |
	// + ---- + ---- + ---- + -------- + -------- + ---- +
	// The longest header is the domain form: 4 + 1 + 255 + 2.
	private static final int MAX_HEADER_LENGTH = 262;

	private final DatagramSocket socket;

	private final SocketAddress relayServerAddress;

	public Socks5Datagram(SocksProxy proxy) throws SocksException, IOException {
		socket = new DatagramSocket();
		proxy.buildConnection();
		CommandReplyMessage reply = proxy.requestUdpAssociate(socket.getLocalAddress(),
				socket.getLocalPort());
		InetSocketAddress relay = (InetSocketAddress) reply.getSocketAddress();
		if (relay.getAddress().isAnyLocalAddress()) {
			// The relay is on the proxy's own host.
			relay = new InetSocketAddress(proxy.getInetAddress(), relay.getPort());
		}
		relayServerAddress = relay;
	}

	/** Sends the packet to its address through the relay. */
	public void send(DatagramPacket packet) throws SocksException, IOException {
		socket.send(encapsulate(packet, relayServerAddress));
	}

	/**
	 * Receives a datagram from the relay into packet: its data, length and the address it came
	 * from. Fragments (FRAG other than 0) are dropped, as the RFC asks of a client that does not
	 * reassemble.
	 */
	public void receive(DatagramPacket packet) throws SocksException, IOException {
		byte[] buffer = new byte[packet.getLength() + MAX_HEADER_LENGTH];
		DatagramPacket raw = new DatagramPacket(buffer, buffer.length);
		do {
			socket.receive(raw);
		} while (buffer[2] != 0);

		int atyp = buffer[3];
		InetAddress address;
		int index;
		if (atyp == 0x01 || atyp == 0x04) {
			byte[] addr = new byte[atyp == 0x01 ? 4 : 16];
			System.arraycopy(buffer, 4, addr, 0, addr.length);
			address = InetAddress.getByAddress(addr);
			index = 4 + addr.length;
		} else if (atyp == 0x03) {
			int length = buffer[4] & 0xff;
			address = InetAddress.getByName(new String(buffer, 5, length, "US-ASCII"));
			index = 5 + length;
		} else {
			throw new SocksException("Unsupported address type " + atyp);
		}
		int port = SocksUtil.bytesToInt(buffer[index], buffer[index + 1]);
		index += 2;

		int dataLength = Math.min(raw.getLength() - index, packet.getLength());
		System.arraycopy(buffer, index, packet.getData(), packet.getOffset(), dataLength);
		packet.setLength(dataLength);
		packet.setSocketAddress(new InetSocketAddress(address, port));
	}

	@Override
	public DatagramPacket encapsulate(DatagramPacket datagramPacket, SocketAddress serverAddress)
			throws SocksException {
		InetAddress address = datagramPacket.getAddress();
		byte[] addr = address.getAddress();
		int headerLength = 6 + addr.length;
		byte[] buffer = new byte[headerLength + datagramPacket.getLength()];
		buffer[3] = (byte) (address instanceof Inet4Address ? 0x01 : 0x04);
		System.arraycopy(addr, 0, buffer, 4, addr.length);
		int port = datagramPacket.getPort();
		buffer[headerLength - 2] = (byte) (port >> 8);
		buffer[headerLength - 1] = (byte) port;
		System.arraycopy(datagramPacket.getData(), datagramPacket.getOffset(), buffer,
				headerLength, datagramPacket.getLength());
		return new DatagramPacket(buffer, buffer.length, serverAddress);
	}
}
