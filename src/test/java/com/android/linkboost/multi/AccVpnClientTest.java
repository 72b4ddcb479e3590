/*
 * Feeds two rounds of path details straight to the client's service callback and checks what it
 * adds: a tun summary entry, per-path peaks and totals, and the stats-wide receive peak.
 */
package com.android.linkboost.multi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccVpnClientTest {
    /**
     * Builds a path with only its type, byte counts, packet count and RTT set.
     */
    private static PathDetail path(int type, long rx, long tx, long txPackets, int rtt) {
        PathDetail p = new PathDetail();
        p.setType(type);
        p.setRxBytes(rx);
        p.setTxBytes(tx);
        p.setTxPackets(txPackets);
        p.setRTT(rtt);
        return p;
    }

    @Test
    public void pathDetailsGetTotalsPeaksAndATunSummary() throws Exception {
        // Resets the SDK's static client and callbacks, so getInstance builds a fresh client.
        AccHost.install(RuntimeEnvironment.getApplication());
        AccVpnClient client = AccVpnClient.getInstance();
        client.config = new AccConfig().setPingInterval(2).setAccMode(2);

        List<PathDetail> first = new ArrayList<>(List.of(path(1, 1000, 500, 100, 10), path(0, 300, 200, 300, 30)));
        client.serviceCallback.onPathDetails(0, 0, first);
        PathDetail tun = first.get(2);
        assertEquals("tun", tun.getIfName());
        assertEquals(2, tun.getType());
        assertEquals(10, tun.getRTT()); // lowest path RTT outside acc mode 1
        assertEquals(1000, first.get(0).getPeakRxBytes());
        // The sum of both paths' rx in this round: 1000 + 300.
        assertEquals(1300, StatsManager.getInstance().getStats().getPeakRxBytes());

        client.config.setAccMode(1);
        List<PathDetail> second = new ArrayList<>(List.of(path(1, 400, 800, 100, 20), path(0, 100, 100, 300, 40)));
        client.serviceCallback.onPathDetails(0, 0, second);
        PathDetail wifi = second.get(0);
        assertEquals(1000, wifi.getPeakRxBytes()); // earlier peak kept
        assertEquals(800, wifi.getPeakTxBytes());
        assertEquals(800, wifi.getTotalRxBytes()); // 400 per second over an interval of 2
        assertEquals(1600, wifi.getTotalTxBytes());
        assertEquals(35, second.get(2).getRTT()); // (20*100 + 40*300) / 400 in acc mode 1
        // Unchanged, because this round's 400 + 100 = 500 is below 1300.
        assertEquals(1300, StatsManager.getInstance().getStats().getPeakRxBytes());
        // The client's list has 2 entries, although the round's list grew to 3 with tun.
        assertEquals(2, client.getPathList().size());
    }
}
