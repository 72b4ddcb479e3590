/*
 * Starts MpAccVpnService directly with intents and checks either the VPN configuration captured by
 * AccHost.ShadowVpnBuilder or the error code a registered callback receives. The start helper
 * builds the service, binds to get its IMpAccService, registers a Failures callback, sends the
 * start command, and waits until a test-specific condition holds or a failure code arrives. The
 * tests cover white and black lists, route lists, SOCKS mode, a second start during a build, and a
 * start after a failed one.
 */
package com.android.linkboost.multi.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.RouteInfo;
import android.os.RemoteException;

import com.android.internal.net.VpnConfig;
import com.android.linkboost.multi.AccHost;
import com.android.linkboost.multi.IMpAccService;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.PathDetail;
import com.android.linkboost.multi.RemoteCallbackBase;

import gocore.ShadowBrileRa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MpAccVpnServiceTest {
    /**
     * Keeps the last onAccFail code and counts onAccSuccess calls; the other callbacks are
     * ignored.
     */
    static class Failures extends RemoteCallbackBase.Stub {
        volatile Integer code;
        final AtomicInteger successes = new AtomicInteger();

        @Override public void onStatusChanged(int status, int code, String message) {}
        @Override public void onErrorReport(int code, String message) {}
        @Override public void onPathDetails(long totalRxBytes, long totalTxBytes, List<PathDetail> list) {}
        @Override public void onAccSuccess(List<String> apps, String sessionId) { successes.incrementAndGet(); }
        @Override public void onLogInfoUpdate(String tag, String msg) {}
        @Override public void onNetworkStateChanged(int type, boolean connected, String ip) {}

        @Override
        public void onAccFail(List<String> whiteList, int errorCode, String errorMsg) {
            code = errorCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<String> ownPackage = new ArrayList<>(List.of(app.getPackageName()));
    private MpAccVpnService service;

    private Intent intent() {
        return new Intent(app, MpAccVpnService.class).setAction("com.android.mpaccvpn")
                .putExtra("acc_node_ip", "127.0.0.1").putExtra("acc_node_port", 4443);
    }

    /**
     * The callback is registered before onStartCommand so that no failure is missed. The wait's
     * result is not checked here; callers assert afterwards, and a condition of () -> false means
     * the helper waits only for a failure code.
     */
    private Failures start(Intent intent, BooleanSupplier done) throws Exception {
        AccHost.install(app);
        service = Robolectric.buildService(MpAccVpnService.class, intent).create().get();
        Failures failures = new Failures();
        ((IMpAccService) service.onBind(intent).queryLocalInterface(IMpAccService.DESCRIPTOR)).registerCallback(failures);
        service.onStartCommand(intent, 0, 1);
        await(() -> done.getAsBoolean() || failures.code != null, 10000);
        return failures;
    }

    /**
     * Polls every 20 ms until the condition holds or the time runs out, then checks once more so
     * that a condition met right at the deadline still counts.
     */
    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static List<String> routes(VpnConfig config) {
        return config.routes.stream().map(RouteInfo::getDestination).map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void whiteListWinsOverBlackListAndTheDefaultRouteIsAdded() throws Exception {
        start(intent().putStringArrayListExtra("acc_white_list", ownPackage)
                .putStringArrayListExtra("acc_black_list", ownPackage), () -> AccHost.ShadowVpnBuilder.lastConfig != null);
        VpnConfig config = AccHost.ShadowVpnBuilder.lastConfig;
        assertEquals(ownPackage, config.allowedApplications);
        assertTrue(config.disallowedApplications == null || config.disallowedApplications.isEmpty());
        assertEquals(List.of("0.0.0.0/0"), routes(config));
    }

    @Test
    public void blackListAndRouteListShapeTheTunnel() throws Exception {
        HashMap<String, Integer> routeIps = new HashMap<>();
        routeIps.put("10.1.0.0", 16);
        routeIps.put("", 8);
        start(intent().putStringArrayListExtra("acc_black_list", ownPackage).putExtra("route_ip_list", routeIps),
                () -> AccHost.ShadowVpnBuilder.lastConfig != null);
        VpnConfig config = AccHost.ShadowVpnBuilder.lastConfig;
        assertEquals(ownPackage, config.disallowedApplications);
        assertEquals(List.of("10.1.0.0/16"), routes(config));
    }

    @Test
    public void nothingToSteerIsRefusedAndSocksModeOpensNoTunnel() throws Exception {
        Failures failures = start(intent(), () -> false);
        assertEquals(MpAccErrorCode.INVALID_PACKAGE_NAME.getValue(), (int) failures.code);
        assertNull(AccHost.ShadowVpnBuilder.lastConfig);

        start(intent().putExtra("socks_enable", true).putExtra("socks_port", 1080), () -> ShadowBrileRa.socksProxy != null);
        assertEquals("127.0.0.1:1080", ShadowBrileRa.socksProxy);
        assertNull(AccHost.ShadowVpnBuilder.lastConfig);
    }

    @Test
    public void aStartWhileTheTunnelIsBeingBuiltBuildsNoSecondOne() throws Exception {
        Intent intent = intent().putStringArrayListExtra("acc_white_list", ownPackage);
        // A condition of true returns right after the first start command, so the second command
        // arrives while the first build may still be running.
        Failures reports = start(intent, () -> true);
        service.onStartCommand(intent, 0, 2);
        assertTrue(await(() -> reports.successes.get() > 0, 10000));
        // a second build would report acceleration a second time
        assertFalse(await(() -> reports.successes.get() > 1, 1000));
    }

    @Test
    public void aStartAfterAFailedOneKeepsNoneOfItsPackages() throws Exception {
        // A plugin class name that cannot be loaded fails the start with INAVLID_REFLECT_OBJECT.
        // The test then waits for the starting flag to clear before starting again.
        Failures failures = start(intent().putStringArrayListExtra("acc_white_list", ownPackage)
                .putStringArrayListExtra("plugin_Class_Name", new ArrayList<>(List.of("no.such.Plugin"))), () -> false);
        assertEquals(MpAccErrorCode.INAVLID_REFLECT_OBJECT.getValue(), (int) failures.code);
        assertTrue(await(() -> !service.starting.get(), 10000));

        failures.code = null;
        // The plain intent carries no lists, so getting INVALID_PACKAGE_NAME shows that the failed
        // start's white list was not kept.
        service.onStartCommand(intent(), 0, 2);
        assertTrue(await(() -> failures.code != null, 10000));
        assertEquals(MpAccErrorCode.INVALID_PACKAGE_NAME.getValue(), (int) failures.code);
    }
}
