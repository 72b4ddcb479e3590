/*
 * Stand-in for the maker's native player engine (libsldp), which can't be had here: a plain
 * replacement with only the members the player calls.
 */
package com.dorsara.libsldp;

public class SldpPlayer {

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}
}
