/*
 * Holds one saved stream entry as a Sugar ORM record: each public field is a column, and save()
 * persists it.
 */
package com.dorsara.player;

import com.orm.SugarRecord;

public class Stream extends SugarRecord {

    public int bitrate;
    public int buffering;
    public int latency;
    public int maxbw;
    public int mode;
    public String name;
    public int offset;
    public String passphrase;
    public int pbkeylen;
    public int srt_mode;
    public boolean steady_enabled;
    public boolean steady_unsupported;
    public String streamid;
    public int type;
    public String uri;

    public Stream() {
    }

    /**
     * Only name and uri are set; the other fields keep Java defaults (0, false, null), unlike the
     * four-argument constructor.
     */
    public Stream(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    /**
     * Assigns the given record id and sets explicit defaults, among them buffering 1000, latency
     * 500 and pbkeylen 16, with passphrase null and type 0.
     */
    public Stream(Long id, String name, String uri, String streamid) {
        setId(id);
        this.bitrate = 0;
        this.buffering = 1000;
        this.latency = 500;
        this.maxbw = 0;
        this.mode = 0;
        this.name = name;
        this.offset = 0;
        this.passphrase = null;
        this.pbkeylen = 16;
        this.srt_mode = 0;
        this.steady_enabled = false;
        this.steady_unsupported = false;
        this.streamid = streamid;
        this.type = 0;
        this.uri = uri;
    }
}
