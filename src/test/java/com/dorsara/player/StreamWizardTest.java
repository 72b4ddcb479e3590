package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamWizardTest {

    private StreamWizard start(Intent intent) {
        ActivityController<StreamWizard> c = Robolectric.buildActivity(StreamWizard.class, intent);
        return c.setup().get();
    }

    private void type(StreamWizard w, int id, String text) {
        ((TextView) w.findViewById(id)).setText(text);
    }

    @Test
    public void savesSrtStreamAndReturnsItsId() {
        StreamWizard w = start(new Intent());
        type(w, R.id.conn_name, "cam");
        type(w, R.id.conn_uri, "srt://example.org:9000/path");
        type(w, R.id.conn_passphrase, "0123456789");
        type(w, R.id.conn_streamid, "live/1");
        type(w, R.id.preferred_bitrate, "800");
        w.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(w).getResultCode());
        long id = org.robolectric.Shadows.shadowOf(w).getResultIntent().getLongExtra("id", -1);
        Stream s = Stream.findById(Stream.class, id);
        assertEquals("srt://example.org:9000", s.uri);
        assertEquals(800000, s.bitrate);
        assertEquals("0123456789", s.passphrase);
        assertEquals("live/1", s.streamid);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editShowsFieldsOfScheme() {
        Stream s = new Stream("s", "sldp://host/live/1");
        s.offset = 5000;
        s.save();
        StreamWizard w = start(new Intent().putExtra("id", s.getId()));
        assertEquals("sldp://host/live/1", ((TextView) w.findViewById(R.id.conn_uri)).getText().toString());
        assertEquals(View.VISIBLE, w.findViewById(R.id.sldp_offset).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.passphrase_wrapper).getVisibility());
    }
}
