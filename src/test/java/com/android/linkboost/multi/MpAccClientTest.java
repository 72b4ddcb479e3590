/*
 * Drives MpAccClient against AccHost and the ShadowBrileRa flags to check start and stop, the
 * direct modes, failure codes, logging, event records and device activation. Each test installs
 * AccHost and, where the core is needed, adds a data key to ShadowBrileRa and passes the same key
 * to MpAccClient before calling getInstance. Work done on other threads is awaited through
 * host.await. Results are read either from an AccCallback recorder or from static state on
 * MpAccRegister, StatsManager and the shadow core.
 */
package com.android.linkboost.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.android.linkboost.multi.core.service.MpAccVpnService;
import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;

import gocore.ShadowBrileRa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MpAccClientTest {
    /**
     * Keeps the IP from the last onAccSuccess and every onAccFail code. The field is volatile and
     * the list is copy-on-write because callbacks arrive on threads other than the one making the
     * assertions.
     */
    static class Recorder extends AccCallback {
        volatile String ip;
        final List<Integer> failCodes = new CopyOnWriteArrayList<>();

        @Override
        public void onAccSuccess(ArrayList<String> apps, String ip, int port) {
            this.ip = ip;
        }

        @Override
        public void onAccFail(ArrayList<String> apps, int errorCode) {
            failCodes.add(errorCode);
        }

        @Override
        public void onAccDataUpdate(long bytesRead, long bytesWritten, ArrayList<PathDetail> pathDetail) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a config with three links whose white list holds only the test app's own package, so
     * a start has something to steer.
     */
    private AccConfig config() {
        AccConfig config = new AccConfig();
        config.setAccLinks(3);
        config.setWhiteList(new ArrayList<>(List.of(app.getPackageName())), 0);
        return config;
    }

    @Test
    public void directModesReachTheCoreThroughTheService() throws Exception {
        AccHost host = AccHost.install(app);
        ShadowBrileRa.addKey("dk-2");
        MpAccClient.setDataKey("dev-2", "dk-2");
        MpAccClient client = MpAccClient.getInstance(app);
        Recorder recorder = new Recorder();
        client.registerAccCallback(recorder);
        client.startAcc(config());
        // The start has gone through once onAccSuccess sets ip, and the direct switches below
        // depend on that.
        assertTrue(host.await(() -> recorder.ip != null, 10000));

        // Each switch returns true and shows up in the matching shadow flag, including turning UDP
        // direct back off.
        assertTrue(client.updateTCPDirect(true, 3));
        assertTrue(ShadowBrileRa.tcpDirect);
        assertTrue(client.updateUDPDirect(true, 3));
        assertTrue(ShadowBrileRa.udpDirect);
        assertTrue(client.updateUDPDirect(false, 3));
        assertFalse(ShadowBrileRa.udpDirect);

        // After the stop, serving the host once lets the service's teardown run. After that, no
        // VPN service remains and the core is no longer running.
        client.stopAcc();
        host.serve();
        assertNull(host.service(MpAccVpnService.class));
        assertFalse(ShadowBrileRa.coreRunning);
    }

    @Test
    public void beforeTheServiceIsUp() throws Exception {
        AccHost host = AccHost.install(app);
        ShadowBrileRa.addKey("dk-4");
        MpAccClient.setDataKey("dev-4", "dk-4");
        MpAccClient client = MpAccClient.getInstance(app);
        // no service yet: nothing to switch
        assertFalse(client.updateTCPDirect(true, 3));
        // Emptying accessIp lets the wait further down tell when registration has finished.
        MpAccRegister.accessIp = "";
        // the start's registration waits until the stop is done
        synchronized (MpAccRegister.class) {
            client.startAcc(config().setAccLinks(1));
            // the mobile link alone is the master link
            assertTrue(((PluginDelegate) MetricService.instance.getPlugin(0)).phyNetwork.isMaster());
            client.stopAcc();
        }
        // the stop holds: the start does not go on to the service
        assertTrue(host.await(() -> !MpAccRegister.accessIp.isEmpty(), 10000));
        assertFalse(host.await(() -> host.service(MpAccVpnService.class) != null, 1000));
    }

    @Test
    public void failuresReachOnAccFailWithTheirCodes() throws Exception {
        AccHost host = AccHost.install(app);
        ShadowBrileRa.addKey("dk-3");
        MpAccClient.setDataKey("dev-3", "dk-3");
        MpAccClient client = MpAccClient.getInstance(app);
        Recorder recorder = new Recorder();
        client.registerAccCallback(recorder);

        // A null config is reported through onAccFail as ACC_ILLEGAL_PARAMETER.
        client.startAcc(null);
        assertTrue(host.await(() -> recorder.failCodes.contains(MpAccErrorCode.ACC_ILLEGAL_PARAMETER.getValue()), 10000));

        // With every network removed from the shadow ConnectivityManager, a valid config fails
        // with NO_CONNECTED_NETWORK_CARD and no VPN service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        client.startAcc(config());
        assertTrue(host.await(() -> recorder.failCodes.contains(MpAccErrorCode.NO_CONNECTED_NETWORK_CARD.getValue()), 10000));
        assertNull(host.service(MpAccVpnService.class));
    }

    @Test
    public void logLevelAndCallbackDecideWhatIsLoggedAndToWhom() throws Exception {
        AccHost.install(app);
        List<String> lines = new CopyOnWriteArrayList<>();
        // Every log line reaches this callback as "tag:message", so the list shows exactly what
        // was logged.
        MpAccClient.setLogInfoCallback((tag, msg) -> lines.add(tag + ":" + msg));
        MpAccClient client = MpAccClient.getInstance(app);
        try {
            // At INFO level, the start path logs "startVpn" under the MpAccVpnClient tag.
            MpAccClient.setLogLevel(MpAccLog.INFO, true);
            client.startAcc(null);
            assertTrue(lines.contains("MpAccVpnClient:startVpn"));

            lines.clear();
            // At ERROR level the same failing start logs nothing, so the explicit error line is
            // the only entry.
            MpAccClient.setLogLevel(MpAccLog.ERROR, true);
            client.startAcc(null);
            MpAccLog.e("T", "error line");
            assertEquals(List.of("T:error line"), lines);

            lines.clear();
            // With the second argument false, not even an error line reaches the callback.
            MpAccClient.setLogLevel(MpAccLog.DEBUG, false);
            MpAccLog.e("T", "error line");
            assertTrue(lines.isEmpty());
        } finally {
            // Restores INFO with the callback enabled and removes the callback, so later tests log
            // as before.
            MpAccClient.setLogLevel(MpAccLog.INFO, true);
            MpAccClient.setLogInfoCallback(null);
        }
    }

    @Test
    public void eventVersionAndActivation() {
        AccHost.install(app);
        MpAccClient client = MpAccClient.getInstance(app);

        // setEventInfo appends an AccStats record, and the last record carries the given code and
        // message.
        MpAccClient.setEventInfo(7, "battery low");
        AccStats event = StatsManager.getInstance().records.get(StatsManager.getInstance().records.size() - 1);
        assertEquals(7, event.getErrorCode());
        assertEquals("battery low", event.getMessage());

        assertEquals("2.3.0.80", client.getSdkVersion());

        // Activation joins vendor and serial with an underscore to form deviceKey, and sets a data
        // key that the shadow core knows.
        client.activateDevice("Vendor", "SN1");
        assertTrue(ShadowBrileRa.knownKeys.contains(MpAccRegister.datakey));
        assertEquals("Vendor_SN1", MpAccRegister.deviceKey);
    }
}
