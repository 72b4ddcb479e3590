/*
 * The callback the service reports through: status changes, errors, per-path byte totals, the
 * acceleration outcome, log lines and network state. Stub only returns itself as its binder.
 * Unlike IMpAccService.Stub, it attaches no descriptor, so queryLocalInterface on it finds
 * nothing.
 */
package com.android.linkboost.multi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** Callback the VPN service reports through, registered by AccVpnClient over IMpAccService. */
public interface RemoteCallbackBase extends IInterface {
    void onStatusChanged(int status, int code, String message) throws RemoteException;

    void onErrorReport(int code, String message) throws RemoteException;

    /**
     * Totals come first, then one PathDetail for each path.
     */
    void onPathDetails(long totalRxBytes, long totalTxBytes, List<PathDetail> pathDetailList) throws RemoteException;

    void onAccFail(List<String> whiteList, int errorCode, String errorMsg) throws RemoteException;

    void onAccSuccess(List<String> apps, String sessionId) throws RemoteException;

    void onLogInfoUpdate(String tag, String msg) throws RemoteException;

    void onNetworkStateChanged(int type, boolean connected, String ip) throws RemoteException;

    abstract class Stub extends Binder implements RemoteCallbackBase {
        @Override
        public IBinder asBinder() {
            // The object is its own binder; there is no proxy for this interface.
            return this;
        }
    }
}
