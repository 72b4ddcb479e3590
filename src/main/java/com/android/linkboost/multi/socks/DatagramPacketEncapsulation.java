package com.android.linkboost.multi.socks;

import java.net.DatagramPacket;
import java.net.SocketAddress;

/**
 * DatagramPacketEncapsulation is SOCKS's UDP header.
 * Depend on SOCKS's UDP header, DatagramPacket will encapsulate UDP header.
 */
public interface DatagramPacketEncapsulation {

	/**
	 * Encapsulate datagramPacket and fill the address into it's UDP header.
	 *
	 * @param datagramPacket the source datagram packet.
	 * @param serverAddress the socket address where the socks5 server locate.
	 * @return a new datagram packet has been encapsulated.
	 * @throws SocksException optional.
	 */
	public DatagramPacket encapsulate(DatagramPacket datagramPacket,
                                      SocketAddress serverAddress) throws SocksException;
}
