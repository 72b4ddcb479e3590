/*
 * Holds one connected peer's id as text, through the field or its accessors.
 */
package com.gardario.android.anywhere.routerlite.Models;

public class ConnectedPeerBean
{
	public String peerId;

	public String getPeerId()
	{
		return peerId;
	}

	public void setPeerId(String peerId)
	{
		this.peerId = peerId;
	}
}
