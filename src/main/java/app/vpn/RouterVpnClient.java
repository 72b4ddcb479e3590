/*
 * Drives the VPN service's lifecycle from the host activity. startWithStatus takes the address
 * from a status query and asks for VPN consent; startVpn then launches TVUVpnService with host and
 * port extras and registers a VpnStateReceiver for the service's START and STOP broadcasts. Both
 * stop and restart send a stop-request broadcast, and the resulting STOP broadcast reaches
 * teardown. teardown either resets TVURouterManager's flags and unregisters the receiver, or, when
 * restartPending is set, runs the restart's start phase. The restartPending and stopping flags
 * gate requestStart and keep stops and restarts from overlapping.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;

import com.gardario.android.anywhere.routerlite.Callback.StartServiceCallBack;
import com.gardario.android.anywhere.routerlite.Models.BaseBean;
import com.gardario.android.anywhere.routerlite.Models.QueryStatusResult;
import com.gardario.android.anywhere.routerlite.TVURouterManager;
import com.gardario.android.anywhere.routerlite.TVUVpnService;

import app.vpn.util.LogUtil;

/**
 * VPN client
 */
public class RouterVpnClient implements RouterModeHandler {
    /**
     * Set by restartVpn and consumed by teardown: while true, the next normal STOP starts the VPN
     * again instead of releasing everything.
     */
    public boolean restartPending = false;
    /**
     * Set when teardown begins a restart's start phase, and cleared by the START broadcast or by
     * stopVpn. While true, teardown and restartVpn return at once.
     */
    public boolean stopping = false;

    /**
     * host and port hold the address sent by startVpn as the "domain" and "port" extras. A full
     * teardown resets both to "".
     */
    public String host = "";
    public String port = "";
    /**
     * Non-null once regStateReceiver has registered it. teardown unregisters it and sets it to
     * null, so the next startVpn registers a fresh one.
     */
    public BroadcastReceiver stateReceiver;
    public static RouterVpnClient instance;
    /**
     * Does nothing by default. requestStart replaces it whenever it is given a non-null callback,
     * and notifyStartError reports to it.
     */
    public StartServiceCallBack startCallback = new StartServiceCallBack() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onStartError(int errorCode, String errorMsg) {

        }
    };

    @Override
    public void startWithStatus(BaseBean<QueryStatusResult> bean) {
        host = bean.getData().getIp();
        // The int port is stored as text, for example 8080 becomes "8080".
        port = String.valueOf(bean.getData().getPort());
        Activity activity = TVURouterManager.getTVURouterManager().getActivity();

        // VpnService.prepare returns null when consent is already granted. Otherwise it returns
        // the system consent Intent, and startVpn is not called here.
        Intent prepare = VpnService.prepare(activity);
        if (prepare != null) {
            activity.startActivityForResult(prepare, 65533);
        } else {
            startVpn();
        }
    }

    public final void notifyStartError(int errorCode, String errorMsg) {
        LogUtil.debug("TVURouterVpnClient", "onVpnStartError");
        // The callback runs on the UI thread; the service shutdown is requested right after
        // posting it.
        TVURouterManager.getTVURouterManager().getActivity().runOnUiThread(() -> startCallback.onStartError(errorCode, errorMsg));
        TVURouterManager.getTVURouterManager().stopService(null);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public final void startVpn() {
        Activity activity = TVURouterManager.getTVURouterManager().getActivity();
        // assert is only evaluated when assertions are enabled, so normally nothing guards against
        // a null activity here.
        assert activity != null;
        Intent intent = new Intent(activity, TVUVpnService.class);
        intent.putExtra("domain", host);
        intent.putExtra("port", port);
        activity.startService(intent);

        // Register the state receiver only if it is not registered yet
        if (stateReceiver == null) regStateReceiver();
    }

    // 统一释放：注销广播接收器、重置标志
    public void teardown() {
        // Ignores STOP broadcasts while a restart's start phase is underway, until the START
        // broadcast clears stopping.
        if (stopping) return;
        // 如果有悬而未决的 restart，就在这里执行二阶段启动
        if (restartPending) {
            // Clearing restartPending first makes the next STOP take the normal release path, and
            // setting stopping blocks an overlapping restart.
            restartPending = false;
            stopping = true;
            TVURouterManager.isRunning = false;
            Activity activity = TVURouterManager.getTVURouterManager().getActivity();
            Intent prepare = VpnService.prepare(activity);
            if (prepare != null) {
                activity.startActivityForResult(prepare, 65533);
            } else {
                startVpn();
            }
            // Returns early so the receiver stays registered and keeps the host and port set by
            // restartVpn.
            return;
        }
        TVURouterManager.isRunning = false;
        TVURouterManager.isStarting = false;
        host = "";
        port = "";

        Activity activity = TVURouterManager.getTVURouterManager().getActivity();
        // The receiver is unregistered only when an activity is available; nulling it lets
        // startVpn register again.
        if (activity != null && stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void restartVpn(String host, int port) {
        LogUtil.debug("TVURouterVpnClient", "restartVpn: ");
        // A restart requested while the previous one is still starting is dropped.
        if (stopping) {
            return;
        }
        // 标记重启
        this.restartPending = true;

        this.host = host;
        this.port = String.valueOf(port);
        // 发广播让 service 去停：我们在 VpnStateReceiver 里收到 ACTION_STOP 时
        // 会调用 teardown()，其中发现 restartPending=true，就会去执行启动流程
        Activity activity = TVURouterManager.getTVURouterManager().getActivity();
        if (activity != null) {
            activity.sendBroadcast(new Intent("TVU_VPN_ACTION_REQUEST_STOP"));
        }
    }

    @Override
    public void stopVpn() {
        // The service is not running, so no STOP broadcast will arrive. teardown is called
        // directly with restartPending cleared, so it performs a full release.
        if (!TVUVpnService.running) {
            restartPending = false;
            teardown();
            return;
        }

        // 普通停止流程，清掉任何挂起的重启计划
        stopping = false;
        restartPending = false;

        // 通知 Service 停止
        Activity activity = TVURouterManager.getTVURouterManager().getActivity();
        if (activity != null) {
            activity.sendBroadcast(new Intent("TVU_VPN_ACTION_REQUEST_STOP"));
        }

        // 最多等待 2 秒（20 × 100ms）确认真正停止
        try {
            int count = 0;
            // isRunning is cleared by teardown on STOP. count++ < 20 allows at most 20 sleeps of
            // 100 ms, and the method returns even if isRunning is still true.
            while (TVURouterManager.isRunning && count++ < 20) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean requestStart(StartServiceCallBack callBack) {
        if (callBack != null) {
            this.startCallback = callBack;
        }
        // The callback is stored even when this returns false.
        return !restartPending && !stopping;
    }

    @Override
    public boolean isRestarting() {
        return stopping && restartPending;
    }

    private void regStateReceiver() {
        Activity activity = TVURouterManager.getTVURouterManager().getActivity();
        // Without an activity nothing is registered, and stateReceiver keeps its previous value.
        if (activity == null) return;
        if (stateReceiver == null) {
            // 注册状态广播接收器，监听来自 Service 的 START/STOP 广播
            stateReceiver = new VpnStateReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("TVU_VPN_ACTION_START");
        filter.addAction("TVU_VPN_ACTION_STOP");
        // On Android 13 and later, RECEIVER_NOT_EXPORTED stops broadcasts from other apps from
        // reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(stateReceiver, filter);
        }
    }
}
