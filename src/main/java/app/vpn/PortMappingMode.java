/*
 * A start goes ahead only when the manager holds service configurations; otherwise
 * emptyConfiguration is sent to the start callback on the UI thread. Once the status query
 * answers, startFec writes those configurations as JSON to services.json. It then points the
 * engine at the answered host and port, starts the engine, and records the engine's port and the
 * running flags in TVURouterManager's static fields. restartVpn stops the engine before starting
 * it on the new peer; stopVpn stops it and clears both flags.
 */
package app.vpn;

import com.gardario.android.anywhere.routerlite.Callback.StartServiceCallBack;
import com.gardario.android.anywhere.routerlite.Enum.TvuError;
import com.gardario.android.anywhere.routerlite.Models.BaseBean;
import com.gardario.android.anywhere.routerlite.Models.QueryStatusResult;
import com.gardario.android.anywhere.routerlite.TVUEngine;
import com.gardario.android.anywhere.routerlite.TVURouterManager;
import com.gardario.android.anywhere.routerlite.Utils.StorageUtil;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.vpn.util.LogUtil;

/**
 * Port-mapping mode: no VPN; the engine links the router to the services set with
 * TVURouterManager.setConfiguration, whose list it reads from services.json in its path.
 */
public class PortMappingMode implements RouterModeHandler {
    public static PortMappingMode instance;

    public StartServiceCallBack startCallback;

    @Override
    public boolean requestStart(StartServiceCallBack callBack) {
        // The callback is kept even when the start is refused below.
        startCallback = callBack;
        if (TVURouterManager.mRouterServiceConfigurations == null || TVURouterManager.mRouterServiceConfigurations.isEmpty()) {
            if (callBack != null) {
                // The error goes to the UI thread of the manager's activity, not to the thread
                // that called.
                TVURouterManager.getTVURouterManager().getActivity().runOnUiThread(
                        () -> callBack.onStartError(TvuError.emptyConfiguration.getErrorCode(), TvuError.emptyConfiguration.getErrorMessage()));
            }
            return false;
        }
        return true;
    }

    @Override
    public void startWithStatus(BaseBean<QueryStatusResult> bean) {
        startFec(bean.getData().getIp(), bean.getData().getPort());
    }

    @Override
    public void restartVpn(String host, int port) {
        LogUtil.debug("PortMappingMode", "restart: " + host + ":" + port);
        TVUEngine.getInstance().stopFec();
        startFec(host, port);
    }

    public final void startFec(String host, int port) {
        // Serialized again on every start, so a changed configuration list takes effect at the
        // next startFec or restartVpn.
        String services = new Gson().toJson(TVURouterManager.mRouterServiceConfigurations);
        try (FileOutputStream out = new FileOutputStream(StorageUtil.getExternalAppDataPath() + "/services.json")) {
            out.write(services.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged; the engine is started anyway.
            LogUtil.error("PortMappingMode", "write services failed: " + e.getMessage());
        }
        TVUEngine.getInstance().setRemotePeer("1122334455667788@" + host + ":" + port);
        TVUEngine.getInstance().startFec();
        // Read after startFec. QueryStatusTask builds its local status URL from this port.
        TVURouterManager.port = TVUEngine.getInstance().nativeGetPort();
        // Setting isRunning lets QueryStatusTask's runs go ahead; clearing isStarting marks the
        // start as finished.
        TVURouterManager.isRunning = true;
        TVURouterManager.isStarting = false;
    }

    @Override
    public void stopVpn() {
        TVUEngine.getInstance().stopFec();
        TVURouterManager.isRunning = false;
        TVURouterManager.isStarting = false;
    }

    @Override
    public boolean isRestarting() {
        // Always false: this mode never reports a restart in progress.
        return false;
    }
}
