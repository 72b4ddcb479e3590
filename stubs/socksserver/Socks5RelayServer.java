/*
 * Stand-in for the SOCKS 5 proxy the SDK's SOCKS client talks to (a server outside this
 * project): a small RFC 1928 server on 127.0.0.1 with the NO AUTHENTICATION method and UDP
 * ASSOCIATE. It relays datagrams for real between the client and the addresses in their SOCKS
 * UDP headers. CONNECT and BIND are answered "command not supported".
 */
package socksserver;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class Socks5RelayServer implements Closeable {

    private final ServerSocket serverSocket;

    /** Starts the server on 127.0.0.1 at an ephemeral port. */
    public Socks5RelayServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "socks5-accept");
        t.setDaemon(true);
        t.start();
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "socks5-control");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // VER NMETHODS METHODS
            if (in.readUnsignedByte() != 5) {
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) {
                noAuth |= m == 0;
            }
            // Only NO AUTHENTICATION is accepted: a client offering just GSSAPI or
            // username/password gets 0xFF and the connection closes, unlike RFC 1928, which
            // requires GSSAPI support.
            out.write(new byte[] {5, (byte) (noAuth ? 0x00 : 0xff)});
            if (!noAuth) {
                return;
            }
            // VER CMD RSV ATYP DST.ADDR DST.PORT
            byte[] head = new byte[4];
            in.readFully(head);
            InetSocketAddress dst = readAddress(in, head[3]);
            if (head[1] != 3) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (DatagramSocket relay = new DatagramSocket(0, s.getLocalAddress())) {
                // Zeros mean the client does not know its address yet: take its control
                // connection's host, and the port of its first datagram.
                InetAddress clientHost = dst.getAddress().isAnyLocalAddress()
                        ? s.getInetAddress() : dst.getAddress();
                Thread t = new Thread(() -> relay(relay, clientHost, dst.getPort()), "socks5-udp");
                t.setDaemon(true);
                t.start();
                out.write(reply(relay.getLocalAddress(), relay.getLocalPort()));
                // The association lasts as long as the control connection.
                while (in.read() >= 0) {
                }
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    private static void relay(DatagramSocket relay, InetAddress clientHost, int expectedPort) {
        byte[] buffer = new byte[65535];
        SocketAddress client = expectedPort == 0 ? null : new InetSocketAddress(clientHost, expectedPort);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                relay.receive(p);
                boolean fromClient = client == null
                        ? p.getAddress().equals(clientHost) : p.getSocketAddress().equals(client);
                if (fromClient) {
                    client = p.getSocketAddress();
                    DataInputStream in = new DataInputStream(
                            new ByteArrayInputStream(buffer, 0, p.getLength()));
                    byte[] head = new byte[4];
                    in.readFully(head);
                    if (head[2] != 0) {
                        continue; // fragments are not reassembled: drop
                    }
                    InetSocketAddress dst = readAddress(in, head[3]);
                    int headerLength = p.getLength() - in.available();
                    relay.send(new DatagramPacket(buffer, headerLength, p.getLength() - headerLength, dst));
                } else if (client != null) {
                    byte[] header = reply(p.getAddress(), p.getPort());
                    header[0] = header[1] = 0;
                    byte[] out = new byte[header.length + p.getLength()];
                    System.arraycopy(header, 0, out, 0, header.length);
                    System.arraycopy(buffer, 0, out, header.length, p.getLength());
                    relay.send(new DatagramPacket(out, out.length, client));
                }
            }
        } catch (IOException e) {
            // relay closed with its association
        }
    }

    private static InetSocketAddress readAddress(DataInputStream in, int atyp) throws IOException {
        InetAddress address;
        if (atyp == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            address = InetAddress.getByName(new String(name, "US-ASCII"));
        } else {
            // An ATYP other than 1 or 3 is read as a 16-byte IPv6 address, where RFC 1928 has the
            // server answer 08, address type not supported.
            byte[] addr = new byte[atyp == 1 ? 4 : 16];
            in.readFully(addr);
            address = InetAddress.getByAddress(addr);
        }
        return new InetSocketAddress(address, in.readUnsignedShort());
    }

    /** VER REP RSV ATYP BND.ADDR BND.PORT with success. */
    private static byte[] reply(InetAddress address, int port) {
        byte[] addr = address.getAddress();
        byte[] r = new byte[6 + addr.length];
        r[0] = 5;
        r[3] = (byte) (address instanceof Inet4Address ? 1 : 4);
        System.arraycopy(addr, 0, r, 4, addr.length);
        r[r.length - 2] = (byte) (port >> 8);
        r[r.length - 1] = (byte) port;
        return r;
    }
}
