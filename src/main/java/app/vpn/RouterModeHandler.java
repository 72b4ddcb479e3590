package app.vpn;

import com.gardario.android.anywhere.routerlite.Callback.StartServiceCallBack;
import com.gardario.android.anywhere.routerlite.Models.BaseBean;
import com.gardario.android.anywhere.routerlite.Models.QueryStatusResult;

/**
 * How the router carries traffic once the router service has named a router: through a VPN
 * (RouterVpnClient) or through local port mappings (PortMappingMode).
 */
public interface RouterModeHandler {
    /** Takes the start callback; false if the start can't go ahead now. */
    boolean requestStart(StartServiceCallBack callBack);

    /** Starts carrying traffic to the router the service answered. */
    void startWithStatus(BaseBean<QueryStatusResult> bean);

    /** The service named another router: carry traffic to it instead. */
    void restartVpn(String host, int port);

    /**
     * Stops carrying traffic.
     */
    void stopVpn();

    /**
     * True while a restart is under way. PortMappingMode always answers false.
     */
    boolean isRestarting();
}
