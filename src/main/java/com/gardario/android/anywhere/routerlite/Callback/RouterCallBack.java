/*
 * No-op implementation of BaseRouterCallBack. Every method ignores its arguments, so a caller can
 * subclass it and override only the events it cares about.
 */
package com.gardario.android.anywhere.routerlite.Callback;

import com.gardario.android.anywhere.routerlite.Enum.RouterStatus;

public class RouterCallBack implements BaseRouterCallBack
{

    @Override
    public void onRegistered() {}

    @Override
    public void onRegisterError(int errorCode, String errorMessage) {}


    @Override
    public void stopBySDK(int errorCode, String errorMessage) {}

    @Override
    public void routerStatusChanged(RouterStatus status) {}
}
