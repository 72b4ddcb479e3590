/*
 * Handles the client's stop request inside the service. A running service is marked stopped and
 * closed. Otherwise a STOP broadcast carrying systemRevoked is sent at once, so the client still
 * gets its STOP.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardario.android.anywhere.routerlite.TVUVpnService;

public class StopRequestReceiver extends BroadcastReceiver {
    public final TVUVpnService service;
    public StopRequestReceiver(TVUVpnService service) {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("TVU_VPN_ACTION_REQUEST_STOP".equals(intent.getAction())) {
            if (TVUVpnService.running) {
                // The static flag is cleared before closeService, so a repeated request takes the
                // else branch.
                TVUVpnService.running = false;
                service.closeService();
            } else {
                Intent done = new Intent("TVU_VPN_ACTION_STOP");
                done.putExtra("systemRevoke", service.systemRevoked);
                service.sendBroadcast(done);
            }
        }
    }
}
