package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsara.libsldp.SldpPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamWizardTest {

    /**
     * setup() takes the form through create, start and resume, so its listeners are in place
     * before typing.
     */
    private static StreamWizard start(Intent intent) {
        return Robolectric.buildActivity(StreamWizard.class, intent).setup().get();
    }

    private static void type(StreamWizard w, int id, String text) {
        ((TextView) w.findViewById(id)).setText(text);
    }

    /**
     * Idling runs the spinner's selection callback before the next step reads the form.
     */
    private static void select(StreamWizard w, int id, int position) {
        ((Spinner) w.findViewById(id)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Saves the form and returns the stored stream, or null when the editor stayed open. */
    private static Stream save(StreamWizard w) {
        w.findViewById(R.id.save_button).performClick();
        // A failed check keeps the editor open. A save finishes it with RESULT_OK and the stream's
        // id in "id".
        if (!w.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        return Stream.findById(Stream.class, shadowOf(w).getResultIntent().getLongExtra("id", -1));
    }

    @Test
    public void savesSrtStreamAndReturnsItsId() {
        StreamWizard w = start(new Intent());
        type(w, R.id.conn_name, "cam");
        type(w, R.id.conn_uri, "srt://example.org:9000/path");
        // The passphrase field is shown for srt URIs and hidden for sldp.
        assertEquals(View.VISIBLE, w.findViewById(R.id.passphrase_wrapper).getVisibility());
        type(w, R.id.conn_passphrase, "0123456789");
        type(w, R.id.conn_streamid, "live/1");
        type(w, R.id.conn_maxbw, "5000");
        select(w, R.id.pbkeylen_spinner, 2);
        select(w, R.id.latency_spinner, 3);
        select(w, R.id.srt_mode_spinner, 1);
        Stream s = save(w);
        assertEquals("srt://example.org:9000", s.uri);
        assertEquals("cam", s.name);
        assertEquals("0123456789", s.passphrase);
        assertEquals("live/1", s.streamid);
        assertEquals(5000, s.maxbw);
        // Spinner positions map to values: key length position 2 is 32, latency position 3 is 500.
        assertEquals(32, s.pbkeylen);
        assertEquals(500, s.latency);
        assertEquals(1, s.srt_mode);
        // Buffering was never entered; 1000 is the value migrate also fills in.
        assertEquals(1000, s.buffering);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesSldpRtmpAndHttpWithTheirFields() {
        StreamWizard w = start(new Intent());
        type(w, R.id.conn_uri, "sldp://host/live/1");
        type(w, R.id.preferred_bitrate, "800");
        select(w, R.id.sldp_offset_spinner, 2);
        select(w, R.id.steady_spinner, 1);
        select(w, R.id.mode_spinner, 2);
        Stream sldp = save(w);
        // With no name typed, the host becomes the name.
        assertEquals("host", sldp.name);
        // The bitrate is typed in kbps and stored in bps: 800 becomes 800000. Editing shows
        // 1500000 as "1500".
        assertEquals(800000, sldp.bitrate);
        // Offset position 2 gives 5000; position 3 matches 10000 when editing.
        assertEquals(5000, sldp.offset);
        assertTrue(sldp.steady_enabled);
        // Mode positions depend on the type: 2 is AUDIO_ONLY for sldp, but 1 is VIDEO_ONLY for
        // rtmp and AUDIO_VIDEO for http.
        assertEquals(SldpPlayer.MODE.AUDIO_ONLY.ordinal(), sldp.mode);

        w = start(new Intent());
        type(w, R.id.conn_uri, "rtmp://user:pw@host/app/stream");
        select(w, R.id.mode_spinner, 1);
        Stream rtmp = save(w);
        // User and password are stripped from the stored rtmp URI.
        assertEquals("rtmp://host/app/stream", rtmp.uri);
        assertEquals(SldpPlayer.MODE.VIDEO_ONLY.ordinal(), rtmp.mode);
        assertFalse(rtmp.steady_enabled);

        w = start(new Intent());
        type(w, R.id.conn_uri, "http://host/index.m3u8");
        select(w, R.id.mode_spinner, 1);
        select(w, R.id.http_source_type_spinner, 1);
        Stream http = save(w);
        assertEquals(SettingsUtils.TYPE_HLS, http.type);
        assertEquals(SldpPlayer.MODE.AUDIO_VIDEO.ordinal(), http.mode);
    }

    @Test
    public void editLoadsTheStreamAndSavesUnderItsId() {
        Stream s = new Stream("s", "sldp://host/live/1");
        s.offset = 10000;
        s.bitrate = 1500000;
        s.steady_enabled = true;
        s.steady_unsupported = true;
        s.save();
        // The "id" extra loads that row, and the save updates it instead of inserting, so the
        // count stays 1.
        StreamWizard w = start(new Intent().putExtra("id", s.getId()));
        assertEquals("1500", ((TextView) w.findViewById(R.id.preferred_bitrate)).getText().toString());
        assertEquals(3, ((Spinner) w.findViewById(R.id.sldp_offset_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, w.findViewById(R.id.steadyUnsupportedIcon).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.passphrase_wrapper).getVisibility());
        type(w, R.id.conn_name, "renamed");
        Stream saved = save(w);
        assertEquals(s.getId(), saved.getId());
        assertEquals("renamed", saved.name);
        assertEquals(1, Stream.count(Stream.class));
    }

    @Test
    public void invalidFormsShowTheirToastAndSaveNothing() {
        // Each row holds the URI, passphrase, stream id and expected string resource name; null
        // means the field is left as is. A null name expects the "Illegal character" text that the
        // space causes. A 10-character passphrase passes while 5 or 80 fail. The empty passphrase
        // in the last row passes, so the 513-character stream id is what fails.
        String[][] cases = {
                {"", null, null, "no_url"},
                {"srt://host path", null, null, null},
                {"srt://host", null, null, "no_port"},
                {"srt://host:9000", "short", null, "passphrase_too_short"},
                {"srt://host:9000", new String(new char[80]).replace('\0', 'p'), null, "passphrase_too_long"},
                {"srt://host:9000", "", new String(new char[513]).replace('\0', 's'), "streamid_too_long"},
        };
        for (String[] c : cases) {
            StreamWizard w = start(new Intent());
            type(w, R.id.conn_uri, c[0]);
            if (c[1] != null) type(w, R.id.conn_passphrase, c[1]);
            if (c[2] != null) type(w, R.id.conn_streamid, c[2]);
            assertNull(save(w));
            String toast = ShadowToast.getTextOfLatestToast();
            if (c[3] != null) {
                // The expected text is looked up by resource name, so it follows the current
                // locale.
                int id = w.getResources().getIdentifier(c[3], "string", w.getPackageName());
                assertEquals(w.getString(id), toast);
            } else {
                assertTrue(toast, toast.contains("Illegal character"));
            }
        }
        assertEquals(0, Stream.count(Stream.class));
    }

    @Test
    public void migrateFillsZeroBufferingAndKeyLength() {
        // A new Stream has zero buffering and key length. migrate fills 1000 and 16 and leaves
        // nonzero values alone.
        Stream s = new Stream("a", "srt://h:1");
        StreamWizard.migrate(s);
        assertEquals(1000, s.buffering);
        assertEquals(16, s.pbkeylen);
        s.buffering = 3000;
        s.pbkeylen = 32;
        StreamWizard.migrate(s);
        assertEquals(3000, s.buffering);
        assertEquals(32, s.pbkeylen);
    }
}
