/*
 * Fans out network-state, path, error, status, acceleration and log events to every registered
 * RemoteCallbackBase. Registration and dispatch share one static copy-on-write list, so each
 * dispatch walks a snapshot: callbacks added or removed mid-dispatch only take effect on the next
 * event. Each dispatch method catches RemoteException per listener, prints it and moves on to the
 * next listener, and the failing listener stays registered.
 */
package com.android.linkboost.multi;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkCallbackDispatcher {

    public final static List<RemoteCallbackBase> listeners = new CopyOnWriteArrayList<>();
    /**
     * Synchronized so the contains check and the add happen as one step across concurrent
     * registrations; a callback equal to one already present is not added again.
     */
    public static synchronized void addCallback(RemoteCallbackBase callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * No lock is needed because single removals on the copy-on-write list are atomic. Removing an
     * absent callback does nothing.
     */
    public static void removeCallback(RemoteCallbackBase callback) {
        listeners.remove(callback);
    }

    public static void dispatchNetworkState(int type, boolean connected, String ip){
        for (RemoteCallbackBase listener : listeners) {
            try {
                // Exceptions other than RemoteException are not caught, so they end the loop and
                // skip the listeners after this one.
                listener.onNetworkStateChanged(type, connected, ip);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchPathDetails(long totalRxBytes, long totalTxBytes, ArrayList<PathDetail> pathDetails){
        for (RemoteCallbackBase listener : listeners) {
            try {
                // Every listener receives the same list object.
                listener.onPathDetails(totalRxBytes, totalTxBytes, pathDetails);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchCode(int errorCode, String message){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onErrorReport(errorCode, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchStatus(int status, int errorCode, String message){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onStatusChanged(status, errorCode, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchListInfo(ArrayList<String> apps, String sessionId){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onAccSuccess(apps, sessionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchListStatus(ArrayList<String> apps, int errorCode, String message){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onAccFail(apps, errorCode, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchLogInfo(String tag, String log){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onLogInfoUpdate(tag, log);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
