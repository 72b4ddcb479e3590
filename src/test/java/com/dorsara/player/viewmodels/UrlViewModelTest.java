package com.dorsara.player.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.blankj.utilcode.util.SPStaticUtils;
import com.dorsara.player.Stream;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import urlserver.UrlListServer;

@RunWith(RobolectricTestRunner.class)
public class UrlViewModelTest {
    private UrlListServer server;
    private AppCompatActivity activity;
    private UrlViewModel urls;
    private final AtomicInteger loaded = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Keys are organization codes. Only request-mode entries are imported, so the publish
        // entry numbered 9 is left out.
        Path data = Files.createTempFile("streams", ".json");
        Files.write(data, ("{\"ORG1\": ["
                + "{\"type\":\"camera\",\"mode\":\"request\",\"number\":1,\"url\":\"srt://10.0.0.1:9001?streamid=cam1\"},"
                + "{\"type\":\"camera\",\"mode\":\"publish\",\"number\":9,\"url\":\"srt://10.0.0.1:9009\"},"
                + "{\"type\":\"monitor\",\"mode\":\"request\",\"number\":0,\"url\":\"srt://10.0.0.1:9000?streamid=pgm\"},"
                + "{\"type\":\"camera\",\"mode\":\"request\",\"number\":2,\"url\":\"srt://10.0.0.1:9002\"}]}").getBytes("UTF-8"));
        server = new UrlListServer(data);
        server.start(0);
        UrlViewModel.URL_LIST_ADDRESS = server.url();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        urls = new ViewModelProvider(activity).get(UrlViewModel.class);
        // Counts every value posted to urls; load expects exactly one per call.
        urls.urls.observeForever(v -> loaded.incrementAndGet());
        // A stored row that must survive a failed load and be replaced by a successful one.
        new Stream("old", "srt://10.0.0.9:1").save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper so the posted value is delivered.
     */
    private void load() throws InterruptedException {
        urls.initUrls(activity);
        long end = System.currentTimeMillis() + 5000;
        while (loaded.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, loaded.get());
    }

    @Test
    public void serverEntriesReplaceTheStreams() throws Exception {
        SPStaticUtils.put("org_code", "ORG1");
        load();
        List<Stream> streams = Stream.listAll(Stream.class);
        assertEquals(3, streams.size());
        // Ids continue after the old row's id 1, so a load deletes and inserts rather than
        // updating.
        assertEquals(2L, (long) streams.get(0).getId());
        // Camera number N is named "N号机" and the monitor "大屏输出", in file order.
        assertEquals("1号机", streams.get(0).name);
        // The streamid query parameter moves into streamid and is removed from the URI.
        assertEquals("srt://10.0.0.1:9001", streams.get(0).uri);
        assertEquals("cam1", streams.get(0).streamid);
        assertEquals(3L, (long) streams.get(1).getId());
        assertEquals("大屏输出", streams.get(1).name);
        assertEquals("pgm", streams.get(1).streamid);
        assertEquals("2号机", streams.get(2).name);
        assertEquals("srt://10.0.0.1:9002", streams.get(2).uri);
        // With no streamid parameter the field is "", not null.
        assertEquals("", streams.get(2).streamid);
    }

    @Test
    public void failureShowsTheServerMessageAndKeepsTheStreams() throws Exception {
        SPStaticUtils.put("org_code", "NOPE");
        load();
        ToastViewModel toast = new ViewModelProvider(activity).get(ToastViewModel.class);
        // The server's own message is shown as the toast.
        assertEquals("Unknown organization code: NOPE", toast.message.getValue());
        assertEquals("old", Stream.listAll(Stream.class).get(0).name);
    }

    @Test
    public void emptyOrMalformedAnswerEndsTheLoadWithAToastAndKeepsTheStreams() throws Exception {
        SPStaticUtils.put("org_code", "ORG1");
        // A one-element array lets the handler see each new answer.
        String[] body = {""};
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            // A length of -1 sends headers with no body, which gives the empty answer.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bad.start();
        UrlViewModel.URL_LIST_ADDRESS = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        ToastViewModel toast = new ViewModelProvider(activity).get(ToastViewModel.class);
        try {
            for (String answer : new String[]{"", "<html>busy</html>"}) {
                body[0] = answer;
                loaded.set(0);
                // Both are reset so each answer gets its own load and its own toast.
                toast.message.setValue(null);
                load();
                assertNotNull(answer, toast.message.getValue());
                assertEquals("old", Stream.listAll(Stream.class).get(0).name);
            }
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void noStoredCodeSendsNothing() throws Exception {
        SPStaticUtils.remove("org_code");
        // The address is set so that any request made would fail.
        UrlViewModel.URL_LIST_ADDRESS = "http://127.0.0.1:1/unused";
        load();
        // The extra wait catches a late second delivery or toast.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.get());
        ToastViewModel toast = new ViewModelProvider(activity).get(ToastViewModel.class);
        assertEquals(null, toast.message.getValue());
        assertEquals(1, Stream.listAll(Stream.class).size());
    }
}
