package com.dorsara.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {

    /**
     * Writes the text to a temp .m3u file and imports it through a file URI; the result is the
     * count importPlaylist returns.
     */
    private int importText(String text) throws Exception {
        File file = File.createTempFile("list", ".m3u");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        Context context = RuntimeEnvironment.getApplication();
        return SettingsUtils.importPlaylist(Uri.fromFile(file), context);
    }

    @Test
    public void importsNamedEntriesAndSkipsInvalidOnes() throws Exception {
        // The blank line before #EXTM3U still counts as a playlist. The ftp entry is dropped, and
        // srt and sldp entries are kept.
        int count = importText("\n#EXTM3U\n"
                + "#EXTINF:-1,News, live\n"
                + "rtmp://h/app/news\n"
                + "#EXTINF:-1,Broken\n"
                + "ftp://h/file\n"
                + "srt://h:9000\n"
                + "#EXTINF:-1 no title\n"
                + "sldp://user:pw@h/live/a\n");
        assertEquals(3, count);
        List<Stream> streams = Stream.listAll(Stream.class);
        assertEquals(3, streams.size());
        // The title is the text after the last comma, so "News, live" gives "live".
        assertEquals("live", streams.get(0).name);
        assertEquals("rtmp://h/app/news", streams.get(0).uri);
        // the skipped entry's name is not carried over
        assertEquals("srt://h:9000", streams.get(1).name);
        // An EXTINF line with no comma has no title, so the URI becomes the name, user and
        // password included.
        assertEquals("sldp://user:pw@h/live/a", streams.get(2).name);
        assertEquals("sldp://user:pw@h/live/a", streams.get(2).uri);
    }

    @Test
    public void fileThatIsNotM3uImportsNothing() throws Exception {
        // Without the #EXTM3U header no entry is read, even a valid one.
        assertEquals(0, importText("rtmp://h/app/news\n"));
        assertEquals(0, Stream.count(Stream.class));
    }
}
