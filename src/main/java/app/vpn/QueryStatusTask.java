/*
 * Each run makes one request to the local status endpoint, with 1-second connect and read
 * timeouts, and reads at most 100 KiB of the answer. It parses the answer with the manager's Gson
 * and stores the bean on the manager. The router counts as connected when any peer's connected
 * field is the string "true". A change from the last status is posted to the activity's UI thread.
 * A failure is only logged, and the previous bean and status stay in place.
 */
package app.vpn;

import com.gardario.android.anywhere.routerlite.Enum.RouterStatus;
import com.gardario.android.anywhere.routerlite.Models.PeerBean;
import com.gardario.android.anywhere.routerlite.Models.RouterStatusBean;
import com.gardario.android.anywhere.routerlite.TVURouterManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.vpn.util.LogUtil;

/**
 * Run every second while the router service is started: reads the engine's status report from its
 * local port (TVURouterManager.port) into the manager's RouterStatusBean, and tells the router
 * callback when the router turns connected (a peer is connected) or back to connecting.
 */
public class QueryStatusTask implements Runnable {
    public final TVURouterManager manager;
    /**
     * Starts as connecting, so a first report with no connected peer sends nothing, while a first
     * connected report sends one callback.
     */
    public RouterStatus lastStatus = RouterStatus.TVU_ROUTER_CONNECTING;

    public QueryStatusTask(TVURouterManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // No request is made while the engine is not running.
        if (!TVURouterManager.isRunning) {
            return;
        }
        try {
            HttpURLConnection connection = AppContext.openConnection(new URL("http://127.0.0.1:" + TVURouterManager.port + "/status"));
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            String resp;
            try {
                // 100 * 1024 = 102400 characters at most. A longer answer is cut off; if that
                // breaks the JSON, Gson throws a RuntimeException, which the catch below logs.
                resp = AppContext.readResponse(connection, 100 * 1024).toString();
            } finally {
                // The finally block disconnects even when reading throws.
                connection.disconnect();
            }
            // Gson gives null for an empty body, which the next check handles.
            RouterStatusBean bean = manager.gson.fromJson(resp, RouterStatusBean.class);
            // isRunning is checked again because a stop may have happened during the request. A
            // late answer then leaves the manager's state untouched.
            if (bean == null || !TVURouterManager.isRunning) {
                return;
            }
            manager.statusBean = bean;

            RouterStatus status = RouterStatus.TVU_ROUTER_CONNECTING;
            if (bean.getPeers() != null && bean.getPeers().getPeer() != null) {
                for (PeerBean peer : bean.getPeers().getPeer()) {
                    // Only the exact string "true" counts, so a missing or different value means
                    // not connected.
                    if ("true".equals(peer.getConnected())) {
                        status = RouterStatus.TVU_ROUTER_CONNECTED;
                        break;
                    }
                }
            }
            // Only changes notify. For example, the sequence connecting, connected, connected
            // gives a single callback.
            if (status != lastStatus) {
                lastStatus = status;
                final RouterStatus changed = status;
                // When the callback or activity is null, the change is still recorded in
                // lastStatus, so it is never sent later.
                if (manager.routerCallBack != null && manager.activity != null) {
                    manager.activity.runOnUiThread(() -> {
                        // Checked again on the UI thread, because the callback may be cleared
                        // before the posted task runs.
                        if (manager.routerCallBack != null) {
                            manager.routerCallBack.routerStatusChanged(changed);
                        }
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.error("QueryStatusTask", "query router status failed: " + e.getMessage());
        }
    }
}
