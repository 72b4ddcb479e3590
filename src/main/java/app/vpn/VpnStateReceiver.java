/*
 * Applies the service's START and STOP broadcasts to the client's flags and to TVURouterManager's
 * static state.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardario.android.anywhere.routerlite.TVURouterManager;

import app.vpn.util.LogUtil;

public class VpnStateReceiver extends BroadcastReceiver {
    public final RouterVpnClient client;

    public VpnStateReceiver(RouterVpnClient client) {
        this.client = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("TVU_VPN_ACTION_START".equals(intent.getAction())) {
            // The port defaults to 1 when the extra is absent.
            TVURouterManager.port = intent.getIntExtra("port", 1);
            TVURouterManager.isRunning = true;
            TVURouterManager.isStarting = false;
            // Ends a restart's start phase, so teardown and restartVpn respond again.
            client.stopping = false;
        } else if ("TVU_VPN_ACTION_STOP".equals(intent.getAction())) {
            boolean sysRevoke = intent.getBooleanExtra("systemRevoke", false);
            // A system revoke goes through the manager's stopService; a normal stop calls
            // teardown, which may continue a pending restart.
            if (sysRevoke) {
                LogUtil.debug("TVURouterVpnClient", "System revoke: ");
                TVURouterManager.getTVURouterManager().stopService(null);
            } else {
                LogUtil.debug("TVURouterVpnClient", "NormalStop: ");
                client.teardown();
            }
        }
    }
}
