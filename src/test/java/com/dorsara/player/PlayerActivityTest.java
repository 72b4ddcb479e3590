/*
 * Tests the simpler player screen against a local TCP listener and canned SldpPlayer offers,
 * checking what the screen prints to System.out rather than its views. setUp copies standard
 * output into a buffer and starts an accept thread that records every connection. start saves
 * seven Stream records, builds the activity and calls the surface callbacks, which starts playback
 * of the seventh record. The tests count lines in the buffer to check playback, toasts, retries
 * and stops, and count accepted sockets to check how many connection attempts were made.
 */
package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsara.libsldp.SldpPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerActivityTest.ShadowLiveSurfaceView.class)
public class PlayerActivityTest {
    /** The host's part: a SurfaceView whose holder has a surface (Robolectric's has none). */
    @Implements(SurfaceView.class)
    public static class ShadowLiveSurfaceView extends ShadowSurfaceView {
        /**
         * Creates a Surface over a SurfaceTexture on first use and hands back that same Surface on
         * every later call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                if (surface == null)
                    surface = new Surface(new SurfaceTexture(0));
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Copy-on-write because the accept thread adds while the test thread reads and iterates.
     */
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();
    /**
     * How many of the next connections to close at once: with 1, getAndDecrement gives 1 and then
     * 0, so only the first is closed.
     */
    private final AtomicInteger closeFirst = new AtomicInteger();
    private PrintStream stdout;
    private ServerSocket host;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws IOException {
        // the activity tells its states and toasts only on System.out
        stdout = System.out;
        // Each byte goes both to the buffer and to the real output, and auto-flush makes printed
        // lines reach the buffer straight away.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                stdout.write(b);
            }
        }, true));
        host = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = host.accept();
                    accepted.add(s);
                    if (closeFirst.getAndDecrement() > 0)
                        s.close();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    @After
    public void tearDown() throws IOException {
        // The controller is null when a test failed before start built the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        host.close();
        // Closes the sockets the accept thread kept open, so nothing stays connected between
        // tests.
        for (Socket s : accepted)
            s.close();
        System.setOut(stdout);
    }

    /** Seven streams; list position 6 (the one the screen plays) gets uri. */
    private PlayerActivity start(String uri, boolean steady) {
        // Six filler records at port 1 put the tested stream at list position 6.
        for (int i = 0; i < 6; i++)
            new Stream("s" + i, "srt://127.0.0.1:1").save();
        Stream s = new Stream("pgm", uri);
        s.steady_enabled = steady;
        s.save();
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity a = controller.get();
        // the host's part: Robolectric's SurfaceView calls no holder callbacks by itself
        SurfaceHolder holder = a.mPlaybackView.getHolder();
        // Calls every callback the activity registered on the holder, which is where playback
        // starts.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            callback.surfaceCreated(holder);
        return a;
    }

    private String sldp() {
        return "sldp://127.0.0.1:" + host.getLocalPort() + "/live/pgm";
    }

    private String srt() {
        return "srt://127.0.0.1:" + host.getLocalPort();
    }

    /**
     * The search resumes one character after each match, so overlapping matches count: "aa" in
     * "aaa" gives 2.
     */
    private int count(String text) {
        String all = log.toString();
        int n = 0;
        for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1))
            n++;
        return n;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A five-second deadline, polling every 10 ms and idling the main looper so posted results
        // are handled.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets events that should not come have their chance. */
    private void settle() throws InterruptedException {
        // Real time for background threads, then one idle so anything they posted is delivered
        // before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SldpPlayer.StreamInfo info(int id, SldpPlayer.STREAM_TYPE type, int height, String mime, int bandwidth) {
        // Width is height × 16 / 9 in integer arithmetic: 720 gives 1280 and 1080 gives 1920;
        // audio passes height 0, so 0 × 0.
        return new SldpPlayer.StreamInfo(id, type, new SldpPlayer.Size(height * 16 / 9, height), mime, bandwidth);
    }

    private String toast(int id) {
        // The toast log line for a string resource id, in the form the activity prints.
        return "1.showToast " + id;
    }

    @Test
    public void reachableStreamPlaysWithQualityMenusTitleAndSteadyCheck() throws Exception {
        SldpPlayer.Offer offer = new SldpPlayer.Offer();
        offer.streams.add(info(1, SldpPlayer.STREAM_TYPE.VIDEO, 720, "video/avc", 2000000));
        offer.streams.add(info(2, SldpPlayer.STREAM_TYPE.VIDEO, 1080, "video/avc", 4000000));
        offer.streams.add(info(3, SldpPlayer.STREAM_TYPE.AUDIO, 0, "audio/mp4a-latm", 64000));
        offer.streams.add(info(4, SldpPlayer.STREAM_TYPE.AUDIO, 0, "audio/mp4a-latm", 128000));
        offer.steady = false;
        offer.icyMeta = "StreamTitle='Morning news';";
        // The offer is registered for this host and port, so the player connecting there receives
        // it.
        SldpPlayer.offer("127.0.0.1", host.getLocalPort(), offer);

        PlayerActivity a = start(sldp(), true);
        waitFor(() -> count("3.state:PLAYING") == 1);
        assertEquals("Morning news", a.mTitle);
        // Steady was asked for but the offer lacks it, so the record is flagged and the toast
        // prints once.
        assertTrue(Stream.findById(Stream.class, a.mRecordId).steady_unsupported);
        assertEquals(1, count(toast(R.string.steady_unsupported)));

        a.mVideoQuality.performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Video qualities are listed highest first.
        assertEquals("1080p", menu.getItem(0).getTitle().toString());
        assertEquals("720p", menu.getItem(1).getTitle().toString());
        popup.getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        assertEquals(1080, a.mPlayer.getSize().height);

        a.mAudioQuality.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("128 kbps", menu.getItem(0).getTitle().toString());
        // The menu item id is the stream id, so choosing it picks stream 4.
        assertEquals(4, menu.getItem(0).getItemId());
        assertEquals("64 kbps", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void refusedPortRetriesEveryFiveSecondsButHandshakeAndAuthFailuresDoNot() throws Exception {
        int port;
        // The port is taken from a socket that is closed at once, so connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        PlayerActivity a = start("srt://127.0.0.1:" + port, false);
        waitFor(() -> count(toast(R.string.connection_status_conn_fail)) == 1);
        // the next attempt comes 5 s later
        settle();
        assertEquals(1, count(toast(R.string.connection_status_conn_fail)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> count(toast(R.string.connection_status_conn_fail)) == 2);
        // The retrying player is released before the record is repointed at the live listener.
        a.releasePlayer();

        Stream s = Stream.findById(Stream.class, a.mRecordId);
        s.uri = srt();
        s.save();
        SldpPlayer.Offer offer = new SldpPlayer.Offer();
        offer.refusal = SldpPlayer.STATUS.HANDSHAKE_FAIL;
        SldpPlayer.offer("127.0.0.1", host.getLocalPort(), offer);
        a.switchLive();
        waitFor(() -> count(toast(R.string.connection_status_handshake_fail)) == 1);

        offer.refusal = SldpPlayer.STATUS.AUTH_FAIL;
        offer.refusalInfo = new JSONObject().put("reason", "bad passphrase");
        a.switchLive();
        waitFor(() -> count("2.showToast Authentication failed: {\"reason\":\"bad passphrase\"}") == 1);
        settle();
        // One connection for the handshake failure and one for the auth failure: neither was
        // retried.
        assertEquals(2, accepted.size());
        assertNull(a.mPlayer);
    }

    @Test
    public void noDataRecreatesButCodecErrorStops() throws Exception {
        // The first connection is closed at once, giving no data and a recreated player whose
        // second connection stays open and plays.
        closeFirst.set(1);
        PlayerActivity a = start(srt(), false);
        waitFor(() -> count(toast(R.string.playback_status_no_data)) == 1 && count("3.state:PLAYING") == 2
                && accepted.size() >= 2);
        assertEquals(2, accepted.size());

        SldpPlayer.Offer offer = new SldpPlayer.Offer();
        offer.codecError = "no decoder for video/hevc";
        SldpPlayer.offer("127.0.0.1", host.getLocalPort(), offer);
        a.switchLive();
        waitFor(() -> count("2.showToast Playback failed: no decoder for video/hevc") == 1);
        settle();
        // The third connection is the codec-error attempt, and no further one follows it.
        assertEquals(3, accepted.size());
        assertNull(a.mPlayer);
    }

    @Test
    public void offlineRetriesEveryFiveSeconds() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the screen count as offline before any connection is tried.
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayerActivity a = start(srt(), false);
        assertEquals(1, count(toast(R.string.not_connected)));

        // At 4990 ms the retry has not yet run; the 10 ms after it reach 5000 ms and bring the
        // second not-connected toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4990));
        assertEquals(0, count("RetryRunnable"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(2, count(toast(R.string.not_connected)));

        // Back online, the next five-second retry connects exactly once and plays.
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> count("3.state:PLAYING") == 1 && !accepted.isEmpty());
        assertEquals(1, accepted.size());
    }
}
