/*
 * Carries the settings used to register with the router: user name, app key and secret,
 * environment and mode. Every field except the mode starts as null and is stored as given by its
 * setter, with no checks.
 */
package com.gardario.android.anywhere.routerlite.Models;

import com.gardario.android.anywhere.routerlite.Enum.TVURouterEnvironment;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterMode;

public class RouterRegisterConfiguration
{
	public String userName;

	public String appKey;

	public String appSecret;

	public TVURouterEnvironment env;

	/**
	 * Defaults to MODE_PORT_MAPPING, so registration uses that mode unless setRouterMode is
	 * called. Passing null to setRouterMode stores null.
	 */
	public TVURouterMode mRouterMode = TVURouterMode.MODE_PORT_MAPPING;

	public String getAppKey()
	{
		return appKey;
	}

	public String getAppSecret()
	{
		return appSecret;
	}

	public TVURouterEnvironment getEnv()
	{
		return env;
	}

	public TVURouterMode getRouterMode()
	{
		return mRouterMode;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public void setAppSecret(String appSecret)
	{
		this.appSecret = appSecret;
	}

	public void setEnv(TVURouterEnvironment env)
	{
		this.env = env;
	}

	public void setRouterMode(TVURouterMode routerMode)
	{
		mRouterMode = routerMode;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
