package com.android.linkboost.multi;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static fan-out of events to remote callbacks; a RemoteException from one listener is logged and
 * the loop continues to the rest.
 */
public class NetworkCallbackDispatcher {

    /**
     * Copy-on-write list, so callbacks can be added or removed during a dispatch without breaking
     * iteration.
     */
    public final static List<RemoteCallbackBase> listeners = new CopyOnWriteArrayList<>();
    /**
     * Duplicates are ignored, so each callback receives an event at most once per dispatch.
     */
    public static synchronized void addCallback(RemoteCallbackBase callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public static void removeCallback(RemoteCallbackBase callback) {
        listeners.remove(callback);
    }

    public static void dispatchNetworkState(int type, boolean connected, String message){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onNetworkStateChanged(type, connected, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchPathDetails(long overallScore, long prevScore, ArrayList<PathDetail> pathDetails){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onPathDetails(overallScore, prevScore, pathDetails);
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

    public static void dispatchListInfo(ArrayList<String> lanLinks, String wanAddr){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onAccSuccess(lanLinks, wanAddr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dispatchListStatus(ArrayList<String> lanLinks, int status, String wanAddr){
        for (RemoteCallbackBase listener : listeners) {
            try {
                listener.onAccFail(lanLinks, status, wanAddr);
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
