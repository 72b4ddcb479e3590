/*
 * Wraps the list of PeerBean entries. The getter returns null until the setter is called.
 */
package com.gardario.android.anywhere.routerlite.Models;

import java.util.List;

public class PeersBean
{
	public List<PeerBean> peer;

	public List<PeerBean> getPeer()
	{
		return this.peer;
	}

	public void setPeer(List<PeerBean> peer)
	{
		this.peer = peer;
	}
}
