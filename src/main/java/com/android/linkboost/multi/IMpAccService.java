/*
 * Stub registers itself under DESCRIPTOR. asInterface returns an object only when the binder's
 * local lookup finds it. There is no proxy, so a binder from another process gives null.
 */
package com.android.linkboost.multi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface between AccVpnClient and MpAccVpnService. The service runs in the app's own
 * process, so the binder is handed over locally.
 */
public interface IMpAccService extends IInterface {
    String DESCRIPTOR = "com.android.linkboost.multi.IMpAccService";

    boolean updateTCPDirect(boolean isTcpDirect, int links) throws RemoteException;

    boolean updateUDPDirect(boolean isUdpDirect, int links) throws RemoteException;

    void registerCallback(RemoteCallbackBase callback) throws RemoteException;

    void unregisterCallback(RemoteCallbackBase callback) throws RemoteException;

    abstract class Stub extends Binder implements IMpAccService {
        public Stub() {
            // Registers this object under DESCRIPTOR, the key that asInterface looks up.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMpAccService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds the implementation only for a binder made in this process
            // with the same descriptor; anything else gives null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMpAccService ? (IMpAccService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
