/*
 * Launches ExoPlayerActivity with a URI and a source_type extra and checks what the PlayerView's
 * player loads. A local HttpServer serves a one-segment HLS playlist, a static DASH manifest and a
 * file that is not media. Type 1 is expected to load HLS, 2 DASH, 3 a progressive item for the
 * URI, and 0 no item at all. One test also takes the activity through stop and restart and checks
 * that the playback position survives.
 */
package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {
    /**
     * The playlist ends with EXT-X-ENDLIST, so it is complete and holds one 10-second segment.
     */
    private static final String HLS = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
            + "#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
    private static final String DASH = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"240\">"
            + "<BaseURL>v.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>";

    private HttpServer server;
    private ActivityController<ExoPlayerActivity> controller;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/live.m3u8", HLS);
        serve("/live.mpd", DASH);
        serve("/clip.mp4", "not media");
        server.start();
    }

    /**
     * Every request to the path gets status 200 and the body as UTF-8, sent with its exact length.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void tearDown() {
        // Every test must call play first, because this teardown uses the controller that play
        // sets.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * setup runs create, start and resume, and the player is read from the view with id
     * video_view.
     */
    private Player play(String path, int type) {
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        controller = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent().setData(uri).putExtra("source_type", type)).setup();
        return ((PlayerView) controller.get().findViewById(R.id.video_view)).getPlayer();
    }

    /**
     * Idles the main looper and polls every 20 ms, for up to 5 s, until the first window carries a
     * manifest. Returns null if the time runs out.
     */
    private Object manifest(Player player) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Object manifest = timeline.getWindow(0, new Timeline.Window()).manifest;
                if (manifest != null)
                    return manifest;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void hlsSourceLoadsItsPlaylistAndResumesWhereItStoppedOnReturn() throws Exception {
        Player player = play("/live.m3u8", 1);
        assertTrue(manifest(player) instanceof HlsManifest);
        // Seeks to 4 s, then stops and restarts. The player is looked up again after the restart,
        // and its position must still be 4000 ms.
        player.seekTo(4000);
        controller.pause().stop().restart().resume();
        player = ((PlayerView) controller.get().findViewById(R.id.video_view)).getPlayer();
        assertEquals(4000, player.getCurrentPosition());
    }

    @Test
    public void dashSourceLoadsItsManifest() throws Exception {
        assertTrue(manifest(play("/live.mpd", 2)) instanceof DashManifest);
    }

    @Test
    public void progressiveSourceTakesTheUriAndTypeZeroBuildsNone() {
        Player player = play("/clip.mp4", 3);
        // Type 3 gives one media item whose URI path is the served clip; the content is never
        // checked as media.
        assertEquals(1, player.getMediaItemCount());
        assertEquals("/clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.getPath());
        // The activity is destroyed here so the next play can build a fresh one, and tearDown then
        // runs on that second controller.
        controller.pause().stop().destroy();

        // Type 0 builds no source, so the player has no items and no current item.
        player = play("/clip.mp4", 0);
        assertEquals(0, player.getMediaItemCount());
        assertNull(player.getCurrentMediaItem());
    }
}
