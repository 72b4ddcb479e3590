/*
 * Describes one service mapping: a unique name, an ip, local and remote ports as text, and a
 * protocol. Values are stored without validation.
 */
package com.gardario.android.anywhere.routerlite.Models;

import com.gardario.android.anywhere.routerlite.Enum.TVURouterProtocol;

import java.util.Objects;

public class RouterServiceConfiguration
{

	public String           uniqueName;
	public String ip;

	public String localPort;

	public String remotePort;

	public TVURouterProtocol protocol;

	public String getIp()
	{
		return ip;
	}

	public String getLocalPort()
	{
		return localPort;
	}

	public TVURouterProtocol getProtocol()
	{
		return protocol;
	}

	public String getRemotePort()
	{
		return remotePort;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	/**
	 * Equality compares only uniqueName, so two configurations with the same name are equal even
	 * if their ip, ports or protocol differ; hashCode follows it.
	 */
	@Override
    public boolean equals(Object o)
	{
		if (this == o) return true;
		// The exact-class test means an instance of a subclass never equals an instance of this
		// class, even with the same uniqueName.
		if (o == null || RouterServiceConfiguration.class != o.getClass())
		{
			return false;
		}
		RouterServiceConfiguration that = (RouterServiceConfiguration) o;
		// For example, two configurations named "web" with local ports 80 and 8080 compare equal,
		// so a HashSet given both keeps only the first. Two configurations with null names also
		// compare equal.
		return Objects.equals(uniqueName, that.uniqueName);
	}

	@Override
	public int hashCode()
	{
		// A null name hashes to 0. Changing uniqueName while the object sits in a HashSet or is a
		// HashMap key changes its hash, and lookups then miss it.
		return Objects.hashCode(uniqueName);
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setLocalPort(String localPort)
	{
		this.localPort = localPort;
	}

	public void setProtocol(TVURouterProtocol protocol)
	{
		this.protocol = protocol;
	}

	public void setRemotePort(String remotePort)
	{
		this.remotePort = remotePort;
	}

	public void setUniqueName(String uniqueName)
	{
		this.uniqueName = uniqueName;
	}
}
