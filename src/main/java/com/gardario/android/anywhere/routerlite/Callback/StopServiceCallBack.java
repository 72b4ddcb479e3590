/*
 * Reports whether a service stop succeeded, or failed with a code and message.
 */
package com.gardario.android.anywhere.routerlite.Callback;

public interface StopServiceCallBack
{
    void onStopped();
    void onStopError(int errorCode, String message);
}
