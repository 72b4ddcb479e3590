/*
 * Wraps the raw bytes of a SOCKS 5 command reply and decodes its status, bound address and port.
 * isSuccess reads REP at index 1, getIp reads ATYP at index 3 and copies 4 or 16 address bytes
 * starting at index 4, and getPort reads the final two bytes. getSocketAddress combines the
 * address and port, and returns null for address types it cannot decode.
 */
package com.android.linkboost.multi.socks;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * CommandReplyMessage is a SOCKS 5 Command Reply Message.
 */
public class CommandReplyMessage implements SocksMessage {
    
	// + ---- + ----- + ----- + ----- + ----- + ----- + -------- + -------- +
    // | VER  |  REP  |  RSV  | ATYP  | BND.ADDR | BND.PORT |
    // + ---- + ----- + ----- + ----- + ----- + ----- + -------- + -------- +
    // |  1   |   1   |   1   |   1   |    X     |    2     |
    // + ---- + ----- + ----- + ----- + ----- + ----- + -------- + -------- +
	// BND.ADDR: IPV4 is 4 bytes, IPV6 is 16 bytes.
	// so, replyBytes.length may be 10 or 22 bytes.

    private byte[] replyBytes;
    
    public CommandReplyMessage(byte[] replyBytes) {
    	this.replyBytes = replyBytes;
    }

	public byte[] getReplyBytes() {
		return replyBytes;
	}

	public void setReplyBytes(byte[] replyBytes) {
		this.replyBytes = replyBytes;
	}
	
	/**
	 * Anything shorter than 10 bytes, the smallest IPv4 reply, is never a success.
	 */
	public boolean isSuccess() {
		if (this.replyBytes.length < 10) {
			return false;
		}
		return this.replyBytes[1] == 0 ? true : false;
	}

	public InetAddress getIp() throws UnknownHostException {
		byte[] addrByte = null;
		// ATYP 1 means IPv4 and 4 means IPv6. Any other type, including a domain name, throws.
		if (this.replyBytes[3] == 1) {
			addrByte = new byte[4];
		} else if (this.replyBytes[3] == 4) {
			addrByte = new byte[16];
		} else {
			throw new UnknownHostException("address type " + this.replyBytes[3]);
		}

		System.arraycopy(this.replyBytes, 4, addrByte, 0, addrByte.length);
		return InetAddress.getByAddress(addrByte);
	}

	/**
	 * Because the port is taken from the end of the array, it is correct for both 10-byte and
	 * 22-byte replies.
	 */
	public int getPort() {
		return SocksUtil.bytesToInt(
				replyBytes[replyBytes.length - 2],
				replyBytes[replyBytes.length - 1]);
	}

	/**
	 * Returns null instead of throwing when getIp fails.
	 */
	public SocketAddress getSocketAddress() {
		SocketAddress sc = null;
		try {
			sc = new InetSocketAddress(this.getIp(), this.getPort());
		} catch (UnknownHostException e) {
		}

		return sc;
	}
}
