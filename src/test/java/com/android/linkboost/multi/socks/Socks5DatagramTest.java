/*
 * Tests Socks5Datagram, which sends and receives UDP through a SOCKS5 proxy, against a real
 * Socks5RelayServer and against scripted fake proxies. answerInTurn plays the TCP side of the
 * handshake: it reads the method greeting and writes the first answer, then reads the UDP
 * ASSOCIATE request and writes the second. The tests cover an echo round trip, three kinds of
 * refusal, and the exact UDP header bytes on the wire in both directions.
 */
package com.android.linkboost.multi.socks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import socksserver.Socks5RelayServer;

public class Socks5DatagramTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Job: a datagram through the proxy reaches a UDP echo server and its answer comes back. */
    @Test(timeout = 10000)
    public void datagramGoesThroughTheRelayAndBack() throws Exception {
        // The echo thread sends a single datagram back to its sender, which is the proxy's relay.
        try (Socks5RelayServer server = new Socks5RelayServer();
             DatagramSocket echo = new DatagramSocket(0, LOOPBACK)) {
            Thread echoThread = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    echo.receive(p);
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            echoThread.start();

            // as TencentVpnUtils.udpSocks does it
            Socks5 socksProxy = new Socks5(server.getAddress());
            Socks5Datagram datagram = new Socks5Datagram(socksProxy);
            byte[] dataToSent = "UDP client.".getBytes();
            datagram.send(new DatagramPacket(dataToSent, dataToSent.length, echo.getLocalSocketAddress()));
            DatagramPacket receivedPkt = new DatagramPacket(new byte[100], 100);
            datagram.receive(receivedPkt);

            assertEquals("UDP client.", new String(receivedPkt.getData(), 0, receivedPkt.getLength()));
            // The reply's address is the echo server's rather than the relay's, which shows the
            // SOCKS header was unwrapped.
            assertEquals(echo.getLocalSocketAddress(), receivedPkt.getSocketAddress());
        }
    }

    /** Another version, no acceptable method, or a refused UDP ASSOCIATE: SocksException. */
    @Test(timeout = 10000)
    public void refusalsGiveSocksException() throws Exception {
        // The three refusals are a version byte of 4 instead of 5, method 0xff meaning no
        // acceptable method, and, after method 0, reply code 7 to the associate request.
        assertRefused("don't support SOCKS5", new byte[] {4, 0});
        assertRefused("NO ACCEPTABLE METHODS", new byte[] {5, (byte) 0xff});
        assertRefused("reply 7", new byte[] {5, 0}, new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /**
     * fail sits inside the try but outside the catch, so a constructor that returns normally makes
     * the test fail.
     */
    private static void assertRefused(String message, byte[]... answers) throws Exception {
        try (ServerSocket fake = new ServerSocket(0, 1, LOOPBACK)) {
            answerInTurn(fake, answers);
            Socks5 proxy = new Socks5((InetSocketAddress) fake.getLocalSocketAddress());
            try {
                new Socks5Datagram(proxy);
                fail("no SocksException for " + message);
            } catch (SocksException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(message));
            }
        }
    }

    /**
     * A relay given as 0.0.0.0 is on the proxy's host; sent datagrams carry the SOCKS UDP header,
     * and received fragments are dropped while a whole datagram is unwrapped.
     */
    @Test(timeout = 10000)
    public void udpHeaderOnTheWireAndAnyAddressRelay() throws Exception {
        try (ServerSocket fake = new ServerSocket(0, 1, LOOPBACK);
             DatagramSocket relay = new DatagramSocket(0, LOOPBACK)) {
            int port = relay.getLocalPort();
            answerInTurn(fake, new byte[] {5, 0},
                    new byte[] {5, 0, 0, 1, 0, 0, 0, 0, (byte) (port >> 8), (byte) port});
            Socks5Datagram datagram = new Socks5Datagram(new Socks5((InetSocketAddress) fake.getLocalSocketAddress()));

            // Offset 1 and length 2 send just "hi".
            datagram.send(new DatagramPacket(new byte[] {'x', 'h', 'i'}, 1, 2,
                    new InetSocketAddress(InetAddress.getByName("198.51.100.7"), 8888)));
            DatagramPacket wire = new DatagramPacket(new byte[100], 100);
            relay.receive(wire);
            // The header is two reserved zero bytes, fragment 0, address type 1 (IPv4), the four
            // address bytes, and port 8888 as 0x22 0xb8, followed by the payload.
            assertArrayEquals(new byte[] {0, 0, 0, 1, (byte) 198, 51, 100, 7, 0x22, (byte) 0xb8, 'h', 'i'},
                    Arrays.copyOf(wire.getData(), wire.getLength()));

            // The first datagram has fragment number 1 and must be dropped. The second has
            // fragment 0, address type 3 with the 9-byte name "localhost" and port 53, and carries
            // "ok".
            byte[] fragment = {0, 0, 1, 1, 10, 0, 0, 1, 0, 80, 'f'};
            byte[] whole = {0, 0, 0, 3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0, 53, 'o', 'k'};
            relay.send(new DatagramPacket(fragment, fragment.length, wire.getSocketAddress()));
            relay.send(new DatagramPacket(whole, whole.length, wire.getSocketAddress()));
            DatagramPacket got = new DatagramPacket(new byte[10], 10);
            datagram.receive(got);
            assertEquals("ok", new String(got.getData(), 0, got.getLength()));
            assertEquals(new InetSocketAddress(InetAddress.getByName("localhost"), 53), got.getSocketAddress());
        }
    }

    /** A one-connection server that answers each client message with the next answer. */
    private static void answerInTurn(ServerSocket fake, byte[]... answers) {
        Thread t = new Thread(() -> {
            try (Socket s = fake.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(new byte[3]); // VER NMETHODS NO-AUTH
                s.getOutputStream().write(answers[0]);
                if (answers.length > 1) {
                    in.readFully(new byte[10]); // UDP ASSOCIATE with an IPv4 address
                    s.getOutputStream().write(answers[1]);
                }
                // Reading one byte blocks until the client closes, which keeps the socket open
                // through the handshake.
                in.read(); // hold the connection until the client ends it
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
