/*
 * Feeds one JSON sample of path statistics through DataProcessor.processJson and checks what a
 * callback registered with NetworkCallbackDispatcher receives. The test first installs AccHost and
 * registers a Wi-Fi network (type 1) with an IP and interface name, so a sample's source IP can be
 * matched to that network. It then checks the totals, which paths are filtered out, how byte
 * counts and loss are scaled, and the unmatched-IP case. Finally it checks that a zero second
 * argument or malformed JSON delivers nothing.
 */
package com.android.linkboost.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataProcessorTest {
    /**
     * Records only the arguments of onPathDetails, and every other callback does nothing. The
     * fields start at -1 and null so that a recorder that was never called is easy to spot.
     */
    static class PathRecorder extends RemoteCallbackBase.Stub {
        long totalRx = -1;
        long totalTx = -1;
        List<PathDetail> paths;

        @Override public void onStatusChanged(int status, int code, String message) {}
        @Override public void onErrorReport(int code, String message) {}
        @Override public void onAccFail(List<String> whiteList, int errorCode, String errorMsg) {}
        @Override public void onAccSuccess(List<String> apps, String sessionId) {}
        @Override public void onLogInfoUpdate(String tag, String msg) {}
        @Override public void onNetworkStateChanged(int type, boolean connected, String ip) {}

        @Override
        public void onPathDetails(long totalRxBytes, long totalTxBytes, List<PathDetail> pathDetailList) throws RemoteException {
            totalRx = totalRxBytes;
            totalTx = totalTxBytes;
            paths = pathDetailList;
        }
    }

    /**
     * Four samples: 1 is complete and comes from the Wi-Fi IP, 2 has PathID 0, 3 has State -2, and
     * 4 comes from an IP that no registered network owns.
     */
    private static final String SAMPLE = "{\"TotalRxBytes\":900,\"TotalTxBytes\":700,\"PathSamples\":{"
            + "\"1\":{\"PathID\":1,\"State\":0,\"RTT\":20,\"Lost\":0.1234,\"RxBytes\":5000,\"TxBytes\":2500,"
            + "\"RxPackets\":9,\"TxPackets\":8,\"TotalRxBytes\":50,\"TotalTxBytes\":60,\"Src\":{\"IP\":\"127.0.1.1\"}},"
            + "\"2\":{\"PathID\":0,\"State\":0,\"Src\":{\"IP\":\"127.0.1.1\"}},"
            + "\"3\":{\"PathID\":3,\"State\":-2,\"Src\":{\"IP\":\"127.0.1.1\"}},"
            + "\"4\":{\"PathID\":4,\"State\":0,\"Src\":{\"IP\":\"127.0.9.9\"}}}}";

    @Test
    public void samplesBecomePathDetailsOfTheirNetworks() {
        Application app = RuntimeEnvironment.getApplication();
        AccHost.install(app);
        NetworkMonitor wifi = MpNetworkManager.getInstance(app).getOrCreateNetwork(1);
        NetworkStateMonitor.getInstance(app);
        wifi.setIp("127.0.1.1");
        wifi.setIfName("wlan0");
        PathRecorder recorder = new PathRecorder();
        NetworkCallbackDispatcher.addCallback(recorder);

        // With a second argument of 5, sample 1's RxBytes 5000 and TxBytes 2500 are expected as
        // 1000 and 500. Its Lost of 0.1234 is expected as 12.0, a percentage with the fraction
        // dropped, and its own TotalTxBytes of 60 passes through unchanged.
        new DataProcessor().processJson(SAMPLE, 5);
        assertEquals(900, recorder.totalRx);
        assertEquals(700, recorder.totalTx);
        assertEquals(2, recorder.paths.size()); // path id 0 and state -2 left out
        PathDetail path = recorder.paths.stream().filter(p -> p.getType() == 1).findFirst().get();
        assertEquals("wlan0", path.getIfName());
        assertEquals(12.0f, path.getLost(), 0.001f);
        assertEquals(1000, path.getRxBytes());
        assertEquals(500, path.getTxBytes());
        assertEquals(60, path.getTotalTxBytes());
        // Sample 4's IP matches no registered network, so its path gets type -1 and an empty
        // interface name.
        PathDetail unknown = recorder.paths.stream().filter(p -> p.getType() != 1).findFirst().get();
        assertEquals(-1, unknown.getType());
        assertEquals("", unknown.getIfName());

        // Clearing paths lets the next two calls show that neither a second argument of 0 nor
        // unparsable JSON reaches onPathDetails.
        recorder.paths = null;
        new DataProcessor().processJson(SAMPLE, 0);
        new DataProcessor().processJson("{", 5);
        assertNull(recorder.paths);
    }
}
