package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for the router's connection status
 */
public enum RouterStatus
{
	TVU_ROUTER_CONNECTING,
	TVU_ROUTER_CONNECTED,
	TVU_ROUTER_DISCONNECTED
}
