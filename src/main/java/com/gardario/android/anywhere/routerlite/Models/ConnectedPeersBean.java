/*
 * Wraps the list of connected peers. The setter stores the given reference as is, and the getter
 * returns null until it is set.
 */
package com.gardario.android.anywhere.routerlite.Models;

import java.util.List;

public class ConnectedPeersBean
{
	public List<ConnectedPeerBean> connectedPeer;

	public List<ConnectedPeerBean> getConnectedPeer()
	{
		return connectedPeer;
	}

	public void setConnectedPeer(List<ConnectedPeerBean> connectedPeer)
	{
		this.connectedPeer = connectedPeer;
	}
}
