package com.android.linkboost.multi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.IpPrefix;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.net.VpnConfig;
import com.android.linkboost.multi.core.service.MpAccVpnService;
import com.android.linkboost.multi.metric.core.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of acceleration under Robolectric, which does not create services or make a VPN
 * tunnel: it creates the SDK's services (MpAccVpnService, NetworkService) when the SDK starts them
 * and hands their binder to bindService, lets VpnService.Builder.establish() return a descriptor
 * (a pipe: {@link #tunnel()} writes into it) and offers a Wi-Fi and a cellular network to the
 * network callbacks. Nothing more.
 *
 * <p>Use: {@code AccHost host = AccHost.install(app);} before the SDK starts, then
 * {@code host.await(() -> condition, ms)} (or {@code host.serve()}) on the test thread.
 */
public class AccHost {
    public static final String WIFI_IP = "127.0.1.1";
    public static final String CELL_IP = "127.0.2.1";

    /**
     * Static because the builder shadow writes it: index 0 is the tunnel descriptor, index 1 is
     * written by tunnel(). Null until establish() runs after install.
     */
    private static ParcelFileDescriptor[] pipe;

    public final Application app;
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> offered = new HashSet<>();
    private final Map<Class<?>, Intent> lastStart = new HashMap<>();
    private final Network wifi = ShadowNetwork.newInstance(101);
    private final Network cell = ShadowNetwork.newInstance(102);
    /**
     * While false, Wi-Fi callbacks are not offered the network.
     */
    private boolean wifiUp = true;

    /** VpnService.Builder.establish() hands out the read end of a pipe as the tunnel. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /** The configuration of the last tunnel made. */
        public static VpnConfig lastConfig;

        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The routes are read after addRoute's shadow has filled mRoutes, so lastConfig
            // carries every route added.
            lastConfig = ReflectionHelpers.getField(builder, "mConfig");
            lastConfig.routes = ReflectionHelpers.getField(builder, "mRoutes");
            // Each establish() makes a new pipe; tunnel() writes into the latest.
            pipe = ParcelFileDescriptor.createPipe();
            return pipe[0];
        }

        // Android parses numeric addresses with a libcore call the JVM lacks; the host takes any
        // route, also one of loopback addresses where the tests' servers listen
        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            List<RouteInfo> routes = ReflectionHelpers.getField(builder, "mRoutes");
            // The route has no gateway and no interface.
            routes.add(new RouteInfo(new IpPrefix(InetAddress.getByName(address), prefixLength), null, null, RouteInfo.RTN_UNICAST));
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            // InetAddress.getByName parses a numeric address without a lookup, then the
            // InetAddress overload does the work.
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        // the system checks an allowed or disallowed app against the installed packages
        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            // Throws NameNotFoundException for a package that is not installed, so the SDK sees
            // the same failure as on a device.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }
    }

    private AccHost(Application app) {
        this.app = app;
    }

    /** Resets the SDK's process-wide state, offers the networks and serves the SDK's services. */
    public static AccHost install(Application app) {
        // Static state lives on between tests in one JVM, so everything is reset before the host
        // offers anything.
        AccVpnClient.instance = null;
        AccVpnClient.accStatus = 0;
        NetworkStateMonitor.instance = null;
        NetworkStateMonitor.listeners.clear();
        MpNetworkManager.instance = null;
        MetricService.instance = null;
        NetworkCallbackDispatcher.listeners.clear();
        CallbackManager.accCallbacks.clear();
        CallbackManager.measureCallbacks.clear();
        pipe = null;
        ShadowVpnBuilder.lastConfig = null;
        // Private static fields are reset through reflection.
        clearStatic(MpAccClient.class, "mpAccClient", null);
        clearStatic(cn.renridex.tencent_vpn.TencentVpnUtils.class, "isInitVpnSuccess", false);
        clearStatic(cn.renridex.tencent_vpn.TencentVpnUtils.class, "client", null);
        AccHost host = new AccHost(app);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Drop Robolectric's default networks so only the Wi-Fi and cellular network below exist.
        cm.clearAllNetworks();
        cm.addNetwork(host.wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cm.addNetwork(host.cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // the telephony service of the default data subscription
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Lookups for the default data subscription get the same TelephonyManager, with the shadow
        // state set on it.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        // The binder is handed out only for an intent with this component and action.
        host.handBinder(MpAccVpnService.class, "com.android.mpaccvpn");
        host.handBinder(NetworkService.class, "com.android.network.measure");
        return host;
    }

    private static void clearStatic(Class<?> cls, String name, Object value) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails install outright rather than leaving old state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    /** The app side of the tunnel: what is written here goes into the VPN descriptor. */
    public static OutputStream tunnel() {
        // Throws if no tunnel was established. Closing the stream closes the write end.
        return new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
    }

    public static boolean tunnelEstablished() {
        // True once establish() ran since the last install.
        return pipe != null;
    }

    // bindService gets a binder that answers with the service's own binder once the service runs
    private void handBinder(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(app, cls).setAction(action);
        IBinder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Serve first so a service started together with this bind already exists when its
                // binder is looked up.
                serveStarted();
                ServiceController<? extends Service> controller = services.get(cls);
                // Null when the service was not created yet; the caller then gets no interface.
                IBinder real = controller == null ? null : controller.get().onBind(intent);
                return real == null ? null : real.queryLocalInterface(descriptor);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    /** Creates and starts the services the SDK started and destroys those it stopped. */
    private void serveStarted() {
        Intent intent;
        // Drains every start recorded since the last round.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = serviceClass(intent);
            // Starts of other services are ignored.
            if (cls == null) continue;
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // bindService(BIND_AUTO_CREATE) is recorded as a start of the same intent: start once
            if (lastStart.put(cls, intent) != intent) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> cls = serviceClass(intent);
            // Removed so service() returns null and a later start creates a new instance.
            ServiceController<? extends Service> controller = cls == null ? null : services.remove(cls);
            if (controller != null) {
                // Unbind before destroy, in the order the system tears down a bound service.
                controller.unbind().destroy();
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        // An intent without a component maps to no service.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(MpAccVpnService.class.getName())) return MpAccVpnService.class;
        if (name.equals(NetworkService.class.getName())) return NetworkService.class;
        return null;
    }

    /**
     * Offers Wi-Fi to the Wi-Fi callbacks and the cellular network to the cellular ones, once one
     * of the SDK's services runs (the app and its services share this process and its monitors).
     */
    private void offerNetworks() {
        // Networks are offered only once a service exists.
        if (services.isEmpty()) return;
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) {
            // Each callback is offered its network once.
            if (offered.contains(callback)) continue;
            if (callback instanceof WifiNetworkPlugin) {
                // Skipped callbacks stay out of the offered set, so they get Wi-Fi on the first
                // round after setWifi(true).
                if (!wifiUp) continue;
                offer(callback, wifi, "wlan0", WIFI_IP);
            } else if (callback instanceof MobileNetworkMonitor) {
                offer(callback, cell, "rmnet0", CELL_IP);
            }
        }
    }

    private void offer(ConnectivityManager.NetworkCallback callback, Network network, String ifName, String ip) {
        offered.add(callback);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(ifName);
        properties.addLinkAddress(new LinkAddress(ip + "/24"));
        // Available first, then the link properties with the interface name and a /24 address.
        callback.onAvailable(network);
        callback.onLinkPropertiesChanged(network, properties);
    }

    /** Wi-Fi goes (its callbacks are told it is lost) or comes back (offered on the next round). */
    public void setWifi(boolean up) {
        wifiUp = up;
        if (up) return;
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) {
            // Only callbacks that were offered Wi-Fi hear it is lost; removing them lets them be
            // offered again.
            if (callback instanceof WifiNetworkPlugin && offered.remove(callback)) {
                callback.onLost(wifi);
            }
        }
    }

    /** The user switches mobile data (with a ready SIM); the system tells the SDK's phone listener. */
    public void setMobileData(boolean on) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataEnabled(on);
        // Requires the monitor to exist; otherwise this throws NullPointerException.
        NetworkStateMonitor.instance.phoneListener.onUserMobileDataStateChanged(on);
    }

    /** One round of the host's part, then the main looper runs what was posted. */
    public void serve() {
        serveStarted();
        offerNetworks();
        // Runs what the services and callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves until the condition holds; false if it does not within the time. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time, with a round about every 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            serve();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last round after the deadline, so a condition met during the final sleep is still
        // seen.
        serve();
        return condition.getAsBoolean();
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : controller.get();
    }
}
