package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for router mode: local port mapping or a VPN for all traffic
 */
public enum TVURouterMode
{
	MODE_PORT_MAPPING,
	MODE_VPN
}
