/*
 * Holds one peer's state: its id, connection flag, elapsed time, traffic rates and counts, and two
 * nested objects. The connections object holds the per-link ConnectionBean entries, and transports
 * holds a TransportsBean. All the scalar values are strings, so nothing is parsed or range-checked
 * here, and callers must convert them before comparing or summing. The fields are public and the
 * accessors reach the same storage. Both nested objects start as null and are replaced whole, not
 * merged, when their setters are called.
 */
package com.gardario.android.anywhere.routerlite.Models;

public class PeerBean
{
	public String         connected;

	/**
	 * Elapsed time as text, so callers parse it and handle null or non-numeric values themselves.
	 */
	public String         connectedTimeInSeconds;

	/**
	 * Null until setConnections is called. Read it through getConnections().getConnection() to
	 * reach the individual links, checking each level for null.
	 */
	public ConnectionsBean connections;

	public String         maxAllowedBitsPerSecond;

	public String         peerId;

	public String         receivedBitsPerSecond;

	public String         receivedBytesInSession;

	/**
	 * The repair and source packet counts are separate strings. This class never adds or compares
	 * them.
	 */
	public String         receivedRepairPacketsNum;

	public String         receivedSourcePacketsNum;

	public String         sentBitsPerSecond;

	public String         sentBytesInSession;

	/**
	 * Nested object set as a whole, and null until set.
	 */
	public TransportsBean transports;

	public String getConnected()
	{
		return this.connected;
	}

	public String getConnectedTimeInSeconds()
	{
		return this.connectedTimeInSeconds;
	}

	public ConnectionsBean getConnections()
	{
		return this.connections;
	}

	public String getMaxAllowedBitsPerSecond()
	{
		return this.maxAllowedBitsPerSecond;
	}

	public String getPeerId()
	{
		return this.peerId;
	}

	public String getReceivedBitsPerSecond()
	{
		return this.receivedBitsPerSecond;
	}

	public String getReceivedBytesInSession()
	{
		return this.receivedBytesInSession;
	}

	public String getReceivedRepairPacketsNum()
	{
		return this.receivedRepairPacketsNum;
	}

	public String getReceivedSourcePacketsNum()
	{
		return this.receivedSourcePacketsNum;
	}

	public String getSentBitsPerSecond()
	{
		return this.sentBitsPerSecond;
	}

	public String getSentBytesInSession()
	{
		return this.sentBytesInSession;
	}

	public TransportsBean getTransports()
	{
		return this.transports;
	}

	/**
	 * Every setter stores its argument directly, null included, with no conversion.
	 */
	public void setConnected(String connected)
	{
		this.connected = connected;
	}

	public void setConnectedTimeInSeconds(String connectedTimeInSeconds)
	{
		this.connectedTimeInSeconds = connectedTimeInSeconds;
	}

	public void setConnections(ConnectionsBean connections)
	{
		this.connections = connections;
	}

	public void setMaxAllowedBitsPerSecond(String maxAllowedBitsPerSecond)
	{
		this.maxAllowedBitsPerSecond = maxAllowedBitsPerSecond;
	}

	public void setPeerId(String peerId)
	{
		this.peerId = peerId;
	}

	public void setReceivedBitsPerSecond(String receivedBitsPerSecond)
	{
		this.receivedBitsPerSecond = receivedBitsPerSecond;
	}

	public void setReceivedBytesInSession(String receivedBytesInSession)
	{
		this.receivedBytesInSession = receivedBytesInSession;
	}

	public void setReceivedRepairPacketsNum(String receivedRepairPacketsNum)
	{
		this.receivedRepairPacketsNum = receivedRepairPacketsNum;
	}

	public void setReceivedSourcePacketsNum(String receivedSourcePacketsNum)
	{
		this.receivedSourcePacketsNum = receivedSourcePacketsNum;
	}

	public void setSentBitsPerSecond(String sentBitsPerSecond)
	{
		this.sentBitsPerSecond = sentBitsPerSecond;
	}

	public void setSentBytesInSession(String sentBytesInSession)
	{
		this.sentBytesInSession = sentBytesInSession;
	}

	public void setTransports(TransportsBean transports)
	{
		this.transports = transports;
	}
}
