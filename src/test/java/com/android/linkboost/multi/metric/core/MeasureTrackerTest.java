/*
 * Exercises the measurement path started by MpAccClient.startMeasure: the NetworkService that
 * holds a MeasureTracker, the switch between Wi-Fi, mobile and acceleration trackers as AccHost
 * changes networks, and what the MeasureCallback and shared static state show afterwards. setUp
 * opens a loopback server that accepts and closes every connection, finds a port with nothing
 * listening, and publishes both through the gocore.detect property. The register mode on
 * MpAccRegister decides whether those detect addresses or the MeasureConfig address are measured.
 * tearDown stops measuring and resets both the mode and the property.
 */
package com.android.linkboost.multi.metric.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.linkboost.multi.AccHost;
import com.android.linkboost.multi.AccTracker;
import com.android.linkboost.multi.AccVpnClient;
import com.android.linkboost.multi.MeasureCallback;
import com.android.linkboost.multi.MeasureConfig;
import com.android.linkboost.multi.MobileTracker;
import com.android.linkboost.multi.MpAccClient;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.NetworkStateMonitor;
import com.android.linkboost.multi.WifiTracker;
import com.android.linkboost.multi.register.MpAccRegister;

import gocore.ShadowBrileRa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MeasureTrackerTest {
    /**
     * Collects no-policy reasons, the last RTT for each network type, and the last detect server
     * as "type ip:port".
     */
    static class Recorder extends MeasureCallback {
        final List<Integer> noPolicy = new CopyOnWriteArrayList<>();
        final Map<Integer, Integer> rtt = new ConcurrentHashMap<>();
        volatile String detect;

        @Override
        public void onNoPolicy(int reason) {
            noPolicy.add(reason);
        }

        @Override
        public void onRttChanged(int type, int value) {
            rtt.put(type, value);
        }

        @Override
        public void onDetectServerUpdate(int type, String ip, int port) {
            detect = type + " " + ip + ":" + port;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private ServerSocket probe;
    private AccHost host;
    private MpAccClient client;
    private String probeAddrs;

    @Before
    public void setUp() throws Exception {
        // Listens on loopback with a backlog of 50. The acceptor thread ends when closing the
        // socket makes accept throw.
        probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) probe.accept().close();
            } catch (Exception closed) {
                // the test is over
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // Binding to port 0 and closing at once gives a port that refuses connections. The address
        // list therefore holds one dead entry followed by one live entry.
        int deadPort;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = gone.getLocalPort();
        }
        probeAddrs = "127.0.0.1:" + deadPort + ";127.0.0.1:" + probe.getLocalPort();
        // the core's registration names these as its detect addresses
        System.setProperty("gocore.detect", probeAddrs);
        host = AccHost.install(app);
        ShadowBrileRa.addKey("dk-m");
        MpAccClient.setDataKey("dev-m", "dk-m");
        client = MpAccClient.getInstance(app);
        client.registerMeasureCallback(recorder);
    }

    @After
    public void tearDown() throws Exception {
        client.stopMeasure();
        // Serving the host once lets the stop reach the service before the shared state is reset.
        host.serve();
        // Mode 0 is the default, and tests that set mode 1 rely on this reset.
        MpAccRegister.registerMode = 0;
        System.clearProperty("gocore.detect");
        probe.close();
    }

    /** Serves the host and lets the main looper's delayed actions come due. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each poll advances the main looper by 150 ms, so delayed posts such as the 200 ms
        // measuring interval come due during the 10 s wait.
        return host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * Starts measuring with a 200 ms interval and returns the NetworkService's tracker once the
     * service exists.
     */
    private MeasureTracker start(String addr) throws Exception {
        client.startMeasure(new MeasureConfig().setAddr(addr).setInterval(200));
        assertTrue(await(() -> host.service(NetworkService.class) != null));
        return ((NetworkService) host.service(NetworkService.class)).tracker;
    }

    @Test
    public void measurementOfTheRegisteredDetectAddressesReachesTheCallbacks() throws Exception {
        // register mode 0, the SDK's default: the core measures its registration's detect addresses
        start(null);
        // With mobile data on and Wi-Fi off, network type 0 is the one measured.
        host.setMobileData(true);
        host.setWifi(false);
        assertTrue(await(() -> recorder.rtt.containsKey(0)));
        assertTrue(recorder.rtt.get(0) >= 1);
        assertTrue(await(() -> recorder.detect != null));
        // The dead port cannot be connected to, so the detect server reported for type 0 is the
        // live probe's port, and bestProbeAddrs stores its IP under "0".
        assertEquals("0 127.0.0.1:" + probe.getLocalPort(), recorder.detect);
        assertEquals("127.0.0.1", MpAccRegister.bestProbeAddrs.get("0"));

        client.stopMeasure();
        assertTrue(await(() -> host.service(NetworkService.class) == null));
        // After the stop, the core has no notify service left.
        assertNull(ShadowBrileRa.accNotifyService);
    }

    @Test
    public void noConfigOrInModeOneNoProbeAddressIsNoPolicy() throws Exception {
        // A null config is refused with ACC_ILLEGAL_PARAMETER before any NetworkService starts.
        client.startMeasure(null);
        int illegal = MpAccErrorCode.ACC_ILLEGAL_PARAMETER.getValue();
        assertTrue(await(() -> recorder.noPolicy.contains(illegal)));
        assertNull(host.service(NetworkService.class));

        MpAccRegister.registerMode = 1;
        // In mode 1, an empty address gives INVALID_SPEED_TEST_ADDRESS and the tracker's network
        // listener is not registered.
        MeasureTracker tracker = start("");
        int invalid = MpAccErrorCode.INVALID_SPEED_TEST_ADDRESS.getValue();
        assertTrue(await(() -> recorder.noPolicy.contains(invalid)));
        assertFalse(NetworkStateMonitor.listeners.contains(tracker.networkListener));
        assertNull(ShadowBrileRa.accNotifyService);
    }

    @Test
    public void networkChangesSelectTheTrackerThatFitsAndStopUndoesIt() throws Exception {
        // register mode 1: the given address is measured, not the detect addresses
        MpAccRegister.registerMode = 1;
        // A detect address on port 1 shows that mode 1 measures the config's addresses rather than
        // this one.
        System.setProperty("gocore.detect", "127.0.0.1:1");
        MeasureTracker tracker = start(probeAddrs);
        // Wi-Fi alone: no multipath, no tracker
        assertTrue(await(() -> recorder.noPolicy.contains(2)));
        assertNull(tracker.measureStrategy.getCurrentTracker());

        // Wi-Fi and mobile data: the Wi-Fi tracker measures over Wi-Fi
        host.setMobileData(true);
        assertTrue(await(() -> recorder.rtt.containsKey(1)));
        assertTrue(tracker.measureStrategy.getCurrentTracker() instanceof WifiTracker);
        // The shadow core's metricNetworks maps network type to IP, and here Wi-Fi is type 1 with
        // AccHost.WIFI_IP.
        assertEquals(AccHost.WIFI_IP, ShadowBrileRa.metricNetworks.get(1L));

        // Wi-Fi lost: the mobile tracker takes over and Wi-Fi is reported offline
        host.setWifi(false);
        assertTrue(await(() -> tracker.measureStrategy.getCurrentTracker() instanceof MobileTracker));
        assertTrue(tracker.measureStrategy.getCurrentTracker().isRunning());
        assertFalse(tracker.measureStrategy.wifiTracker.isRunning());
        // Type 1 drops out of metricNetworks while type 0 stays, which is how Wi-Fi shows as
        // offline.
        assertFalse(ShadowBrileRa.metricNetworks.containsKey(1L));
        assertTrue(ShadowBrileRa.metricNetworks.containsKey(0L));

        // Wi-Fi back: the Wi-Fi tracker runs again
        host.setWifi(true);
        assertTrue(await(() -> tracker.measureStrategy.getCurrentTracker() instanceof WifiTracker
                && tracker.measureStrategy.getCurrentTracker().isRunning()));

        // nothing left: the test stops and no policy (3) is reported
        host.setMobileData(false);
        host.setWifi(false);
        assertTrue(await(() -> recorder.noPolicy.contains(3)));
        assertFalse(tracker.measureStrategy.getCurrentTracker().isRunning());

        // acceleration effective: the acceleration tracker reports its links (both) online
        AccVpnClient.getInstance().notifyStatusChange(1, 0);
        assertTrue(await(() -> tracker.measureStrategy.getCurrentTracker() instanceof AccTracker
                && ShadowBrileRa.metricNetworks.keySet().containsAll(List.of(0L, 1L))));

        client.stopMeasure();
        assertTrue(await(() -> host.service(NetworkService.class) == null));
        // The stop clears the static measuring flag, the probe address and the best-probe map.
        assertFalse(MeasureTracker.measuring);
        assertEquals("", MeasureTracker.probeAddress);
        assertTrue(MpAccRegister.bestProbeAddrs.isEmpty());
        assertNull(ShadowBrileRa.accNotifyService);
    }
}
