/*
 * Reports whether a service start succeeded, or failed with a code and message.
 */
package com.gardario.android.anywhere.routerlite.Callback;

public interface StartServiceCallBack
{
    void onStarted();
    void onStartError(int errorCode, String message);
}
