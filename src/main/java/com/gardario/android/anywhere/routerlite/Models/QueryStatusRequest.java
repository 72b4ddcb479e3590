package com.gardario.android.anywhere.routerlite.Models;

/**
 * Body of the router service's queryStatusOfCurrentDevice request.
 */
public class QueryStatusRequest
{
	public String deviceName;

	public String latitude;

	public String longitude;

	public String peerid;

	public String platform;

	public String userAccount;

	public String serverIp;

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public void setPeerid(String peerid)
	{
		this.peerid = peerid;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
}
