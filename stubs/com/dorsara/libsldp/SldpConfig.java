/*
 * Stand-in for the maker's native player engine (libsldp): the settings of an SLDP stream, with
 * only the members the player sets.
 */
package com.dorsara.libsldp;

public class SldpConfig {
    public String uri;
    public int offsetMs;
    public boolean steady;
    public int preferredBitrate;
    public SldpPlayer.Size resolutionLimit;
    public SldpPlayer.Size initialResolution;
    public SldpPlayer.ABR_MODE abrMode;
}
