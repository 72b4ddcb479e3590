package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsParseUrlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String error(String url) {
        SettingsUtils.UriResult r = SettingsUtils.parseUrl(context, url);
        assertNull(r.uri);
        return r.error;
    }

    @Test
    public void reportsOnlyTheFirstProblemInOrder() {
        // no host comes before no scheme and before an unsupported scheme
        assertEquals(context.getString(R.string.no_host), error("/just/a/path"));
        assertEquals(context.getString(R.string.no_host), error("ftp:/path"));
        assertEquals(String.format(context.getString(R.string.unsupported_scheme), "ftp"), error("ftp://host/a"));
        // the RTMP path check comes before the SRT port check
        assertEquals(context.getString(R.string.no_app_stream), error("rtmp://host/app"));
        assertEquals(context.getString(R.string.no_port), error("SRT://host/x"));
    }

    @Test
    public void normalizesSrtAndStripsCredentials() {
        SettingsUtils.UriResult srt = SettingsUtils.parseUrl(context, "SRT://u:p@host:9000/a?b=c");
        assertEquals("srt", srt.scheme);
        assertEquals("SRT://host:9000", srt.uri);
        assertNull(srt.username);

        SettingsUtils.UriResult ws = SettingsUtils.parseUrl(context, "wss://user:pass@host:443/live/1");
        assertEquals("wss://host:443/live/1", ws.uri);
        assertEquals("user", ws.username);
        assertEquals("pass", ws.password);
        assertEquals("host", ws.host);

        // a password holding ':' leaves both credentials unset but still strips them
        SettingsUtils.UriResult odd = SettingsUtils.parseUrl(context, "http://a:b:c@host/x");
        assertNull(odd.username);
        assertEquals("http://host/x", odd.uri);
    }
}
