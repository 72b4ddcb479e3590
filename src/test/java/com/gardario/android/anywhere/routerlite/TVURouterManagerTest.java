/*
 * Robolectric tests that drive TVURouterManager through registration, permission requests, VPN and
 * port-mapping start and stop, error paths, log levels and the routes of TVUVpnService, against a
 * local RouterServiceServer and the shadowed TVUEngine. setUp clears the static singletons and
 * flags of the manager, the VPN client, port mapping, the service and the engine, grants
 * permissions and points customDomain at a freshly started server; tearDown destroys the engine
 * and stops the server. The three callbacks append short strings to one event list, so tests can
 * assert the exact order of callbacks. Asynchronous tests loop in await, which calls host() to
 * play the Android side until a condition holds or time runs out.
 */
package com.gardario.android.anywhere.routerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.gardario.android.anywhere.routerlite.Callback.RouterCallBack;
import com.gardario.android.anywhere.routerlite.Callback.StartServiceCallBack;
import com.gardario.android.anywhere.routerlite.Callback.StopServiceCallBack;
import com.gardario.android.anywhere.routerlite.Enum.RouterStatus;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterEnvironment;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterLogLevel;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterMode;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterProtocol;
import com.gardario.android.anywhere.routerlite.Models.RouterRegisterConfiguration;
import com.gardario.android.anywhere.routerlite.Models.RouterServiceConfiguration;
import com.gardario.android.anywhere.routerlite.Utils.StorageUtil;
import com.gardario.android.anywhere.routerlite.Utils.TVUPermissionUtil;
import routerengine.ShadowTVUEngine;
import com.android.linkboost.multi.AccHost;
import com.gardario.routerservice.RouterServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.vpn.AppContext;
import app.vpn.PortMappingMode;
import app.vpn.RouterVpnClient;
import app.vpn.util.LogUtil;

@RunWith(RobolectricTestRunner.class)
public class TVURouterManagerTest {
    /**
     * The server is built with this same key and secret, so config() passes its checks; the
     * failing cases are made by cutting or altering these values.
     */
    private static final String KEY = "0123456789abcdefABCDEF0123456789";
    private static final String SECRET = "s3cr3ts3cr3ts3cr3ts3cr3ts3cr3t00";

    /**
     * Callbacks may append from other threads while the test thread reads and prints the list; a
     * copy-on-write list allows that without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Statuses are recorded by enum name and errors as "kind:code", so assertions compare codes
     * and order but never messages.
     */
    private final RouterCallBack routerCallBack = new RouterCallBack() {
        @Override public void onRegistered() { events.add("registered"); }
        @Override public void onRegisterError(int code, String message) { events.add("registerError:" + code); }
        @Override public void stopBySDK(int code, String message) { events.add("stopBySDK:" + code); }
        @Override public void routerStatusChanged(RouterStatus status) { events.add(status.name()); }
    };
    private final StartServiceCallBack startCallBack = new StartServiceCallBack() {
        @Override public void onStarted() { events.add("started"); }
        @Override public void onStartError(int code, String message) { events.add("startError:" + code); }
    };
    private final StopServiceCallBack stopCallBack = new StopServiceCallBack() {
        @Override public void onStopped() { events.add("stopped"); }
        @Override public void onStopError(int code, String message) { events.add("stopError:" + code); }
    };

    private Application app;
    private Activity activity;
    private TVURouterManager manager;
    private RouterServiceServer server;
    /**
     * A started-service intent that host() took from the queue but has not yet turned into a
     * service; it is kept here because getNextStartedService removes it, so the next host() call
     * can retry.
     */
    private Intent pendingStart;
    /**
     * The controller of the running service, or null when no service exists; tests wait for it to
     * become null after a stop.
     */
    private ServiceController<TVUVpnService> service;

    @Before
    public void setUp() throws Exception {
        // These statics outlive one test in the same JVM, so each is reset before the manager is
        // fetched at the end of setUp.
        TVURouterManager.instance = null;
        TVURouterManager.isRunning = false;
        TVURouterManager.isStarting = false;
        TVURouterManager.port = 1;
        TVURouterManager.mRouterServiceConfigurations = null;
        RouterVpnClient.instance = null;
        PortMappingMode.instance = null;
        TVUVpnService.running = false;
        TVUEngine.mInstance = null;
        app = RuntimeEnvironment.getApplication();
        // Granting every permission up front keeps registerEngine from asking; the permission test
        // denies some of them again.
        shadowOf(app).grantPermissions(TVURouterManager.allPermissions);
        server = new RouterServiceServer(KEY, SECRET);
        // start() gives the server's base address; with ENVIRONMENT_CUSTOM, set in config(), the
        // manager uses it as its service URL, as the first test checks.
        TVURouterManager.customDomain = server.start();
        // The router the server hands out; the VPN test changes the port later to force a restart.
        server.setRouter("127.0.0.1", 7000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = TVURouterManager.getTVURouterManager();
    }

    @After
    public void tearDown() {
        manager.destroyEngine();
        ((ShadowTVUEngine) Shadow.extract(TVUEngine.getInstance())).shutdown();
        server.stop();
    }

    /**
     * A valid configuration for the given mode; tests alter one field of it to make registration
     * fail.
     */
    private RouterRegisterConfiguration config(TVURouterMode mode) {
        RouterRegisterConfiguration c = new RouterRegisterConfiguration();
        c.setAppKey(KEY);
        c.setAppSecret(SECRET);
        c.setUserName("viewer");
        c.setEnv(TVURouterEnvironment.ENVIRONMENT_CUSTOM);
        c.setRouterMode(mode);
        return c;
    }

    /**
     * The peer the engine was told to reach is read here in the form "routerId@host:port".
     */
    private ShadowTVUEngine engine() {
        return Shadow.extract(TVUEngine.getInstance());
    }

    /**
     * The host's part: runs the main looper, lets the user allow the VPN, creates TVUVpnService
     * when started and destroys it once it stopped itself.
     */
    private void host() {
        // Idling first runs posted work, such as the VPN consent request or the service start,
        // before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            // Answering RESULT_OK plays the user allowing the VPN.
            manager.onActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        }
        if (pendingStart == null) {
            pendingStart = shadowOf(app).getNextStartedService();
        }
        // The service is created only after the client's stateReceiver is set, so the client is
        // already listening when the service starts and reports its state.
        if (pendingStart != null && service == null && RouterVpnClient.instance.stateReceiver != null) {
            service = Robolectric.buildService(TVUVpnService.class, pendingStart).create().startCommand(0, 1);
            pendingStart = null;
        }
        // A service that called stopSelf is destroyed here, as Android would, and service goes
        // back to null so a later start can build a new one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // A second idle delivers what creating, starting or destroying the service posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls about every 50 ms and calls host() before each check; a 30000 ms timeout therefore
     * gives at most about 600 rounds. On timeout it fails with the events and the host and manager
     * state, which shows where the flow stopped.
     */
    private void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            host();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; events " + events + " pending " + pendingStart + " service " + service + " state " + (RouterVpnClient.instance == null ? null : RouterVpnClient.instance.stateReceiver) + " running " + TVURouterManager.isRunning + " port " + TVURouterManager.port + " remote " + engine().getRemotePeer());
    }

    @Test
    public void registerEngineChecksKeysOnceAndGivesPeerId() {
        // The key is one character short, the secret keeps its length but not its content, and a
        // null configuration is tried too; each gives -105 and none of them registers.
        RouterRegisterConfiguration badKey = config(TVURouterMode.MODE_VPN);
        badKey.setAppKey(KEY.substring(1));
        manager.registerEngine(activity, badKey, routerCallBack);
        RouterRegisterConfiguration badSecret = config(TVURouterMode.MODE_VPN);
        badSecret.setAppSecret(SECRET.substring(1) + "-");
        manager.registerEngine(activity, badSecret, routerCallBack);
        manager.registerEngine(activity, null, routerCallBack);
        assertEquals(List.of("registerError:-105", "registerError:-105", "registerError:-105"), events);

        events.clear();
        // A second valid registration is refused with -101 while the first stays in force; the
        // peer id is "0x" followed by 16 uppercase hex digits.
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        assertEquals(List.of("registered", "registerError:-101"), events);
        assertTrue(manager.getPeerId(), manager.getPeerId().matches("0x[0-9A-F]{16}"));
        assertEquals(TVURouterManager.customDomain, manager.serviceUrl);
    }

    @Test
    public void registerEngineAsksForMissingPermissions() {
        // Denying the location permissions makes registerEngine start a permission activity; the
        // loop plays a denial in the first round and a grant in the second.
        shadowOf(app).denyPermissions(TVURouterManager.locationPermissions);
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
            Intent asked = shadowOf(app).getNextStartedActivity();
            TVUPermissionUtil.PermissionActivity ask = Robolectric.buildActivity(TVUPermissionUtil.PermissionActivity.class, asked).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
            assertEquals(List.of(TVURouterManager.locationPermissions), List.of(request.requestedPermissions));
            ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant, grant});
            assertTrue(ask.isFinishing());
        }
        // Only "registered" is recorded across both rounds, so the denied round produced no
        // callback at all, neither success nor error.
        assertEquals(List.of("registered"), events);
        assertTrue(manager.registered);
    }

    @Test
    public void vpnStartConnectsRestartsOnNewRouterAndStops() throws Exception {
        // The expected order is registered, then CONNECTING, then the start callback, then
        // CONNECTED once the tunnel is up.
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        manager.startService(startCallBack);
        await("connected", 30000, () -> events.contains(RouterStatus.TVU_ROUTER_CONNECTED.name()));
        assertEquals(List.of("registered", "TVU_ROUTER_CONNECTING", "started", "TVU_ROUTER_CONNECTED"), events);
        assertTrue(TVUVpnService.running);
        // The router id comes from the server's answer and the host and port from setRouter in
        // setUp; the server also received the peer id without its "0x" prefix.
        assertEquals("1122334455667788@127.0.0.1:7000", engine().getRemotePeer());
        assertEquals(manager.getPeerId().substring(2), server.lastRequest.get("peerid").getAsString());
        assertEquals("1122334455667788", manager.getRouterStatusBean().getPeers().getPeer().get(0).getPeerId());

        // A new router port from the server makes the manager restart toward it; the wait ends
        // only when the engine has the new peer, the manager is running and host() has built a
        // service again.
        server.setRouter("127.0.0.1", 7001);
        await("restart", 30000, () -> "1122334455667788@127.0.0.1:7001".equals(engine().getRemotePeer())
                && TVURouterManager.isRunning && service != null);
        assertEquals(7001, manager.routerPort);

        events.clear();
        // Stopping reports DISCONNECTED before the stop callback and clears the status bean.
        manager.stopService(stopCallBack);
        await("service gone", 10000, () -> service == null && RouterVpnClient.instance.stateReceiver == null);
        assertEquals(List.of("TVU_ROUTER_DISCONNECTED", "stopped"), events);
        assertFalse(TVUVpnService.running || TVURouterManager.isRunning);
        assertNull(manager.getRouterStatusBean());

        // After destroyEngine the peer id is no longer available, and the getter throws with this
        // message.
        manager.destroyEngine();
        try {
            manager.getPeerId();
            fail("getPeerId after destroyEngine");
        } catch (RuntimeException expected) {
            assertEquals("Please register sdk first", expected.getMessage());
        }
    }

    @Test
    public void portMappingNeedsConfigurationAndStopsOnErrorAnswer() throws Exception {
        // Port-mapping mode without a service configuration fails to start with -104 after a
        // single host() round.
        manager.registerEngine(activity, config(TVURouterMode.MODE_PORT_MAPPING), routerCallBack);
        manager.startService(startCallBack);
        host();
        assertEquals(List.of("registered", "startError:-104"), events);

        RouterServiceConfiguration web = new RouterServiceConfiguration();
        web.setUniqueName("web");
        web.setIp("192.168.1.10");
        web.setLocalPort("8080");
        web.setRemotePort("80");
        web.setProtocol(TVURouterProtocol.TVUProtocolTypeTCP);
        manager.setConfiguration(web);
        events.clear();
        manager.startService(startCallBack);
        await("connected", 30000, () -> events.contains(RouterStatus.TVU_ROUTER_CONNECTED.name()));
        assertEquals(List.of("TVU_ROUTER_CONNECTING", "started", "TVU_ROUTER_CONNECTED"), events);
        assertEquals("1122334455667788@127.0.0.1:7000", engine().getRemotePeer());

        events.clear();
        // An error answer from the server while connected stops the service through stopBySDK with
        // the server's code, followed by DISCONNECTED.
        server.setError("80306020", "device disabled");
        await("stopped by SDK", 30000, () -> events.contains(RouterStatus.TVU_ROUTER_DISCONNECTED.name()));
        assertEquals(List.of("stopBySDK:80306020", "TVU_ROUTER_DISCONNECTED"), events);
        assertFalse(TVURouterManager.isRunning);
    }

    @Test
    public void startErrors() throws Exception {
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        // The active network is kept so it can be restored after the no-network case, which fails
        // with -201.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.startService(startCallBack);
        host();
        assertEquals(List.of("registered", "startError:-201"), events);

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, an error answer from the server arrives as the start error code,
        // between CONNECTING and DISCONNECTED.
        server.setError("80306030", "no router");
        events.clear();
        manager.startService(startCallBack);
        await("start error", 30000, () -> events.contains("TVU_ROUTER_DISCONNECTED"));
        assertEquals(List.of("TVU_ROUTER_CONNECTING", "startError:80306030", "TVU_ROUTER_DISCONNECTED"), events);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void vpnRefusedAfterAStartWithoutCallbackAndStopCancelsAPendingRestart() throws Exception {
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        // A non-null prepare result means VpnService asks the user; the start carries no callback,
        // so no start event can appear.
        ShadowVpnService.setPrepareResult(new Intent("ask"));
        manager.startService(null);
        ShadowActivity.IntentForResult asked = null;
        // host() is not used here because it would accept the request; only the main looper is
        // idled until the consent request shows up.
        for (long end = System.currentTimeMillis() + 30000; asked == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(activity).getNextStartedActivityForResult();
        }
        // Refusing the VPN ends in DISCONNECTED without any start error event.
        manager.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("registered", "TVU_ROUTER_CONNECTING", "TVU_ROUTER_DISCONNECTED"), events);

        // A null prepare result means consent is already given; a stop right after restartVpn must
        // cancel the restart, so no service start is queued and restartPending is cleared.
        ShadowVpnService.setPrepareResult(null);
        RouterVpnClient.instance.restartVpn("127.0.0.1", 7001);
        RouterVpnClient.instance.stopVpn();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(RouterVpnClient.instance.restartPending);
    }

    @Test
    public void destroyEngineOnAnotherThreadStillReportsTheStop() throws Exception {
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        // destroyEngine runs on a thread other than the main one; idling the main looper after
        // join lets whatever the stop posted there run before the events are checked.
        Thread destroy = new Thread(manager::destroyEngine);
        destroy.start();
        destroy.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("registered", "TVU_ROUTER_DISCONNECTED"), events);
    }

    @Test
    public void peerIdIsMadeWhenTheSerialFileCannotBeWritten() {
        AppContext.application = app;
        // A directory named .serial occupies the place where the serial file would be written, so
        // writing it fails; the peer id must still have the usual form.
        assertTrue(new File(StorageUtil.getExternalAppDataPath(), ".serial").mkdir());
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        assertTrue(String.valueOf(manager.getPeerId()), String.valueOf(manager.getPeerId()).matches("0x[0-9A-F]{16}"));
    }

    @Test
    public void wrongSecretIsRefusedByTheRouterService() throws Exception {
        // A server restarted with an upper-cased secret no longer matches what the client signs
        // with, so the start fails with the server's SIGNATURE_ERROR.
        server.stop();
        server = new RouterServiceServer(KEY, SECRET.toUpperCase());
        TVURouterManager.customDomain = server.start();
        manager.registerEngine(activity, config(TVURouterMode.MODE_VPN), routerCallBack);
        manager.startService(startCallBack);
        await("start error", 30000, () -> events.contains("TVU_ROUTER_DISCONNECTED"));
        assertTrue(events.toString(), events.contains("startError:" + RouterServiceServer.SIGNATURE_ERROR));
    }

    @Test
    public void setLogLevelSetsLogUtilLevel() {
        manager.setLogLevel(TVURouterLogLevel.TVU_ANDROID_FLAG_ERROR);
        // The error level maps to LogUtil.level 3; debug lines are dropped at that level and come
        // through once the level is set to debug.
        assertEquals(3, LogUtil.level);
        ShadowLog.clear();
        LogUtil.debug("t", "hidden");
        LogUtil.error("t", "shown");
        manager.setLogLevel(TVURouterLogLevel.TVU_ANDROID_FLAG_DEBUG);
        LogUtil.debug("t", "debug shown");
        assertEquals(List.of("shown", "debug shown"), ShadowLog.getLogsForTag("t").stream().map(l -> l.msg).toList());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("t").get(0).type);
        // LogUtil.level is static and setUp does not reset it, so the test leaves it at the fatal
        // level.
        manager.setLogLevel(TVURouterLogLevel.TVU_ANDROID_FLAG_FATAL);
    }

    @Test
    public void vpnRoutesLeaveOutOnlyTheServer() {
        // Starting the service directly with domain and port extras must give routes that cover
        // every IPv4 address except the server's. Leaving one address out of the whole space takes
        // at least 32 prefixes, which is why 32 routes are expected; one way to build them is one
        // prefix per bit, each with the server's higher bits and the opposite value at that bit.
        AppContext.application = app;
        AccHost.ShadowVpnBuilder.lastConfig = null;
        Robolectric.buildService(TVUVpnService.class, new Intent(app, TVUVpnService.class)
                .putExtra("domain", "203.0.113.7").putExtra("port", "9000")).create().startCommand(0, 1);
        assertEquals(32, AccHost.ShadowVpnBuilder.lastConfig.routes.size());
        // The four octets of the domain extra packed into one 32-bit number; the second octet is
        // zero, so its term is left out.
        long server = (203L << 24) | (113 << 8) | 7;
        assertFalse(covered(server));
        for (int bit = 0; bit < 32; bit++) {
            // Flipping any single bit of the server's address must land in some route; the two
            // extremes and the neighbours one above and one below are checked too.
            assertTrue("bit " + bit, covered(server ^ (1L << bit)));
        }
        assertTrue(covered(0L) && covered(0xFFFFFFFFL) && covered(server + 1) && covered(server - 1));

        // A start with no intent must show err_start_in_application and make the service stop
        // itself.
        ServiceController<TVUVpnService> outside = Robolectric.buildService(TVUVpnService.class, new Intent()).create();
        outside.get().onStartCommand(null, 0, 1);
        assertEquals(app.getString(R.string.err_start_in_application), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(outside.get()).isStoppedBySelf());
    }

    /**
     * Each destination "a.b.c.d/n" is packed into a 32-bit long, and both it and the address are
     * shifted right by 32 - n so that only the first n bits are compared. For n = 1 the shift is
     * 31 and only the top bit counts; for n = 32 the shift is 0 and the address must match
     * exactly. Using longs keeps values up to 0xFFFFFFFF positive and makes a shift of 32 valid.
     */
    private static boolean covered(long address) {
        for (android.net.RouteInfo route : AccHost.ShadowVpnBuilder.lastConfig.routes) {
            String[] parts = route.getDestination().toString().split("[./]");
            long net = (Long.parseLong(parts[0]) << 24) | (Long.parseLong(parts[1]) << 16) | (Long.parseLong(parts[2]) << 8) | Long.parseLong(parts[3]);
            int shift = 32 - Integer.parseInt(parts[4]);
            if ((net >>> shift) == (address >>> shift)) {
                return true;
            }
        }
        return false;
    }
}
