/*
 * Top-level router status snapshot with four nested parts. Peer detail runs from peers through
 * PeersBean, PeerBean and ConnectionsBean down to each ConnectionBean. Every part is null until
 * its setter is called, and each setter replaces the part whole.
 */
package com.gardario.android.anywhere.routerlite.Models;

public class RouterStatusBean
{

    public AboutBean      about;

    public PeersBean      peers;

    public StatisticsBean statistics;

    public StatusBean     status;

    public AboutBean getAbout()
    {
        return this.about;
    }

    public PeersBean getPeers()
    {
        return this.peers;
    }

    public StatisticsBean getStatistics()
    {
        return this.statistics;
    }

    public StatusBean getStatus()
    {
        return this.status;
    }

    public void setAbout(AboutBean about)
    {
        this.about = about;
    }

    public void setPeers(PeersBean peers)
    {
        this.peers = peers;
    }

    public void setStatistics(StatisticsBean statistics)
    {
        this.statistics = statistics;
    }

    public void setStatus(StatusBean status)
    {
        this.status = status;
    }
}
