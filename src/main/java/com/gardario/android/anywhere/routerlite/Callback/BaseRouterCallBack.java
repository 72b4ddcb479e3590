/*
 * Callback contract for router registration success or failure, stops reported by the SDK with a
 * code and message, and router status changes.
 */
package com.gardario.android.anywhere.routerlite.Callback;

import com.gardario.android.anywhere.routerlite.Enum.RouterStatus;

public interface BaseRouterCallBack
{
    void onRegistered();
    void onRegisterError(int errorCode, String errorMessage);
    void stopBySDK(int errorCode, String errorMessage);
	void routerStatusChanged(RouterStatus status);
}
