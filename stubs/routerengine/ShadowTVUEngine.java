/*
 * Stands for the router engine, the native library tvu-router behind TVUEngine, which can't be had
 * here: a plain stand-in through a Robolectric shadow (loadLibrary is skipped). It derives a peer
 * id from what generatePeerId is given, keeps the remote peer, path and tunnel descriptor it is
 * handed, and serves its status report on a port of this machine (nativeGetPort): the remote peer,
 * connected once the engine is started (in VPN mode, with a valid tunnel descriptor).
 */
package routerengine;

import com.gardario.android.anywhere.routerlite.TVUEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@Implements(TVUEngine.class)
public class ShadowTVUEngine {
    private volatile String peerId;
    private volatile String remotePeer;
    private volatile String tvuPath;
    private volatile int vpnFd = -1;
    private volatile boolean fecStarted;
    private volatile boolean vpnFecStarted;
    private HttpServer statusServer;

    /**
     * Robolectric runs this empty method in place of the whole static initializer of TVUEngine, so
     * no native library is loaded, and any other static field setup in that class is skipped too,
     * unlike the real class, whose initializer runs in full.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String generatePeerId(String source) {
        try {
            StringBuilder sb = new StringBuilder("0x");
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02X", digest[i]));
            }
            peerId = sb.toString();
            return peerId;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String getPeerId() {
        return peerId;
    }

    @Implementation
    protected void setRemotePeer(String peer) {
        remotePeer = peer;
    }

    @Implementation
    protected void setTVUPath(String path) {
        tvuPath = path;
    }

    @Implementation
    protected void setVPNFd(int fd) {
        vpnFd = fd;
    }

    @Implementation
    protected void startFec() {
        fecStarted = true;
    }

    @Implementation
    protected void startVpnFec() {
        vpnFecStarted = true;
    }

    @Implementation
    protected int stopFec() {
        fecStarted = false;
        return 0;
    }

    @Implementation
    protected int stopVpnFec() {
        vpnFecStarted = false;
        return 0;
    }

    @Implementation
    protected void resetRouter() {
        fecStarted = false;
        vpnFecStarted = false;
        remotePeer = null;
    }

    @Implementation
    protected synchronized int nativeGetPort() {
        if (statusServer == null) {
            try {
                statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            statusServer.createContext("/status", exchange -> {
                byte[] out = status().toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            statusServer.start();
        }
        return statusServer.getAddress().getPort();
    }

    /** Stops the status server; the next nativeGetPort starts it again. */
    public synchronized void shutdown() {
        if (statusServer != null) {
            statusServer.stop(0);
            statusServer = null;
        }
    }

    public String getRemotePeer() {
        return remotePeer;
    }

    public String getTvuPath() {
        return tvuPath;
    }

    private JsonObject status() {
        JsonObject report = new JsonObject();
        JsonObject peers = new JsonObject();
        JsonArray list = new JsonArray();
        String remote = remotePeer;
        if (remote != null) {
            JsonObject peer = new JsonObject();
            peer.addProperty("peerId", remote.contains("@") ? remote.substring(0, remote.indexOf('@')) : remote);
            boolean connected = fecStarted || (vpnFecStarted && vpnFd >= 0);
            peer.addProperty("connected", String.valueOf(connected));
            list.add(peer);
        }
        peers.add("peer", list);
        report.add("peers", peers);
        report.add("about", new JsonObject());
        report.add("statistics", new JsonObject());
        report.add("status", new JsonObject());
        return report;
    }
}
