/*
 * Drives the VPN utility end to end under Robolectric, with AccHost standing in for the system.
 * One test starts acceleration with a key the core accepts, checks the success callback, pushes
 * 1200 bytes through the tunnel, and checks the per-network report and the stop. The other test
 * starts with a key that was never added and expects an authentication failure. Both tests poll
 * the listener's fields through host.await.
 */
package cn.renridex.tencent_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.linkboost.multi.AccHost;
import com.android.linkboost.multi.CallbackManager;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.PathDetail;
import com.android.linkboost.multi.core.service.MpAccVpnService;

import gocore.ShadowBrileRa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TencentVpnUtilsTest {
    static class Listener implements TencentVpnUtils.VpnStateListener {
        /**
         * Volatile because the callbacks may run on other threads while the test thread polls
         * these fields.
         */
        volatile String ip;
        volatile int port;
        volatile Integer failCode;
        volatile List<PathDetail> paths;

        @Override
        public void onAccSuccess(ArrayList<String> apps, String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void onAccDataUpdate(long bytesRead, long bytesWritten, ArrayList<PathDetail> pathDetail) {
            paths = pathDetail;
        }

        @Override
        public void onAccFail(ArrayList<String> apps, int errorCode) {
            failCode = errorCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Listener start(AccHost host, String dataKey) {
        // The config is a JSON string with a fixed device id and the given data key. The listener
        // is registered before start, so no callback from the start is missed.
        TencentVpnUtils.Companion.init(app, "{\"deviceId\":\"dev-1\",\"dataKey\":\"" + dataKey + "\"}");
        Listener listener = new Listener();
        TencentVpnUtils.Companion.registerListener(listener);
        TencentVpnUtils.Companion.start(app);
        return listener;
    }

    private static long tx(List<PathDetail> paths, int type) {
        // Sums tx bytes over the paths of one type; a type with no path gives 0.
        return paths.stream().filter(p -> p.getType() == type).mapToLong(PathDetail::getTxBytes).sum();
    }

    @Test
    public void accelerationStartsReportsPerNetworkAndStops() throws Exception {
        AccHost host = AccHost.install(app);
        ShadowBrileRa.addKey("dk-1");
        Listener listener = start(host, "dk-1");

        assertTrue(host.await(() -> listener.ip != null && AccHost.tunnelEstablished(), 10000));
        assertEquals("127.0.0.1", listener.ip);
        assertEquals(ShadowBrileRa.NODE_PORT, listener.port);

        OutputStream tunnel = AccHost.tunnel();
        tunnel.write(new byte[1200]);
        tunnel.flush();
        // Holds once the paths of types 0 and 1 together have sent the 1200 bytes written and the
        // type 2 entry reports none.
        assertTrue(host.await(() -> listener.paths != null && tx(listener.paths, 2) == 0
                && tx(listener.paths, 0) + tx(listener.paths, 1) == 1200, 10000));
        List<String> names = listener.paths.stream().map(p -> TencentVpnUtils.Companion.getNetName(p.getType()))
                .collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("5G", "W1")));
        assertEquals("tun", listener.paths.get(listener.paths.size() - 1).getIfName());

        TencentVpnUtils.Companion.stop();
        // One more round lets AccHost destroy the service the SDK stopped before the checks run.
        host.serve();
        assertNull(host.service(MpAccVpnService.class));
        assertTrue(CallbackManager.accCallbacks.isEmpty());
    }

    @Test
    public void aKeyTheCoreRefusesReachesOnAccFail() throws Exception {
        AccHost host = AccHost.install(app);
        // No addKey call comes before this start, so the core was never given this key.
        Listener listener = start(host, "not-issued");
        assertTrue(host.await(() -> listener.failCode != null, 10000));
        assertEquals(MpAccErrorCode.ACCOUNT_AUTHENTICATION_ERROR.getValue(), (int) listener.failCode);
    }
}
