/*
 * Stand-in for the maker's native player engine (libsldp): the settings common to every stream,
 * with only the members the player sets.
 */
package com.dorsara.libsldp;

public class PlayerConfig {
    public int bufferingMs;
    public boolean disableMediaSyncApi;
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;
}
