package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for the router service environment; CUSTOM uses TVURouterManager.customDomain
 */
public enum TVURouterEnvironment
{
	ENVIRONMENT_US,
	ENVIRONMENT_CN,
	ENVIRONMENT_TS,
	ENVIRONMENT_CUSTOM
}
