/*
 * Stand-in for the maker's native player engine (libsldp): the settings of an SRT stream, with
 * only the members the player sets.
 */
package com.dorsara.libsldp;

public class SrtConfig {
    public String host;
    public int port;
    public int pbkeylen;
    public String passphrase;
    public int latency;
    public int maxbw;
    public String streamid;
    public int connectMode;
}
