package com.gardario.android.anywhere.routerlite.Models;

/**
 * The router the service assigns to this device: its address and port.
 */
public class QueryStatusResult
{
	public String ip;

	public int port;

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}
}
