/*
 * Tests the main player screen end to end against local servers: a URL-list server keyed by an
 * organization code, a registration server, an update server, and seven TCP listeners standing in
 * for stream hosts. setUp starts the servers and points the screen's static addresses at them, and
 * tearDown stops them. The helpers drive the screen the way the platform would: storing an
 * organization, creating the playback surface, feeding a scan result back, and idling the main
 * looper until background answers arrive. The tests cover source switching, muting, casting to a
 * second display, the update prompt, registration and its cache, the acceleration switch and the
 * scanned-code rules.
 */
package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.linkboost.multi.AccHost;
import com.android.linkboost.multi.core.service.MpAccVpnService;
import com.android.linkboost.multi.register.MpAccRegister;
import com.blankj.utilcode.util.SPStaticUtils;
import com.dorsara.player.servers.RegistrationServer;
import com.dorsara.player.servers.UpdateServer;
import com.dorsara.player.viewmodels.OrganizationViewModel;
import com.dorsara.player.viewmodels.UrlViewModel;
import com.xuexiang.xqrcode.ui.CaptureActivity;

import gocore.ShadowBrileRa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import urlserver.UrlListServer;

/**
 * The main screen with the URL-list, registration and update servers running on 127.0.0.1 and one
 * stream host per slot (a TCP listener the player stand-in connects to).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityFXTest {
    /**
     * Ten upper-case letters, which the rules in scannedCodeRules accept; it is both the URL-list
     * key and the code stored as org_code.
     */
    static final String CODE = "ABCDEFGHIJ";
    /** Registration server: one per JVM, since OkHttpUtils reads its address once. */
    static RegistrationServer registration;

    /**
     * One listening socket per slot, in slot order, so slotPort(n) is the port a switch to slot n
     * must connect to.
     */
    final List<ServerSocket> hosts = new ArrayList<>();
    /**
     * Every accept on any slot adds that slot's port here from its accept thread, so tests poll it
     * to learn which host the player reached.
     */
    final BlockingQueue<Integer> connections = new LinkedBlockingQueue<>();
    UrlListServer urlServer;
    final UpdateServer updateServer = new UpdateServer();
    /**
     * Temporary JSON file the URL-list server serves from, deleted in tearDown.
     */
    Path data;
    /**
     * Acceleration host installed fresh for each test, used to wait for the tunnel and to look up
     * running services.
     */
    AccHost host;

    @Before
    public void setUp() throws Exception {
        // The property doubles as a once-per-JVM flag, and the lock keeps the check and the start
        // together.
        synchronized (System.class) {
            if (System.getProperty("device.info.url") == null) {
                registration = new RegistrationServer();
                int port = registration.start(0);
                // Every later registration call resolves this address, so the server keeps this
                // port for the whole run; tests that stop it restart it on the same port.
                System.setProperty("device.info.url", "http://127.0.0.1:" + port + RegistrationServer.PATH);
            }
        }
        // blankj keeps its preferences object across tests; the acceleration SDK its state
        SPStaticUtils.clear();
        // Installed before any activity is built, so each screen in the test sees this host.
        host = AccHost.install(org.robolectric.RuntimeEnvironment.getApplication());
        // slots 0-5 are cameras 1-6, slot 6 the programme (monitor), as the server lists them
        StringBuilder entries = new StringBuilder();
        // Seven slots: i 0 to 5 become cameras numbered i+1, and i 6 becomes the monitor with
        // number 0.
        for (int i = 0; i < 7; i++) {
            // Port 0 picks a free port, bound to loopback with a backlog of 10.
            ServerSocket host = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
            hosts.add(host);
            new Thread(() -> accept(host)).start();
            entries.append(i == 0 ? "" : ",").append(String.format(
                    "{\"type\":\"%s\",\"mode\":\"request\",\"number\":%d,\"url\":\"srt://127.0.0.1:%d?streamid=s%d\"}",
                    i < 6 ? "camera" : "monitor", i < 6 ? i + 1 : 0, host.getLocalPort(), i));
        }
        data = Files.createTempFile("streams", ".json");
        // The file maps CODE to the seven entries, so a screen whose stored org_code is CODE gets
        // exactly this list.
        Files.writeString(data, "{\"" + CODE + "\":[" + entries + "]}");
        urlServer = new UrlListServer(data);
        urlServer.start(0);
        // Static addresses are set before any activity is built, so the screen's first fetch and
        // update check already go to the local servers.
        UrlViewModel.URL_LIST_ADDRESS = urlServer.url();
        PlayerActivityFX.UPDATE_URL = "http://127.0.0.1:" + updateServer.start(0) + UpdateServer.PATH;
    }

    @After
    public void tearDown() throws IOException {
        urlServer.stop();
        updateServer.stop();
        // Closing a listener makes its blocked accept throw, which ends that slot's accept thread.
        for (ServerSocket host : hosts) host.close();
        Files.deleteIfExists(data);
    }

    /**
     * Loops until the socket is closed and records one port per accepted connection; the
     * connection itself is left open.
     */
    private void accept(ServerSocket host) {
        try {
            while (true) {
                Socket socket = host.accept();
                connections.add(host.getLocalPort());
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, each one idling the main looper so
        // results posted from background threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Stores the organization and the streams the server lists, as an earlier run did. */
    private void registered(String name) throws Exception {
        // With a name and CODE stored, the first screen fetches the list for CODE from the
        // URL-list server.
        SPStaticUtils.put("org_name", name);
        SPStaticUtils.put("org_code", CODE);
        ActivityController<PlayerActivityFX> first = Robolectric.buildActivity(PlayerActivityFX.class).setup();
        // Seven saved Stream records show that the server's list was stored, one per slot.
        await(() -> Stream.count(Stream.class) == 7);
        // The first screen is torn down, so the caller's next screen starts from the stored
        // streams and not from a live fetch.
        first.pause().stop().destroy();
    }

    /**
     * Playback starts only once the surface exists, as the mute test shows, so tests that need a
     * player call surfaceCreated by hand.
     */
    private PlayerActivityFX startWithSurface() {
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        // the host creates the surface
        fx.mPreviewHolderCallback.surfaceCreated(fx.mPlaybackView.getHolder());
        return fx;
    }

    private int slotPort(int slot) {
        return hosts.get(slot).getLocalPort();
    }

    /**
     * Reads the slot button's plain colour background and compares it with the activated colour;
     * any other drawable type would fail the cast.
     */
    private static boolean highlighted(PlayerActivityFX fx, int slot) {
        Button button = (Button) fx.mLiveList.getChildAt(slot);
        return ((ColorDrawable) button.getBackground()).getColor() == fx.getResources().getColor(R.color.btn_activated);
    }

    /**
     * Robolectric's drawable shadow keeps the resource id the drawable was loaded from, which lets
     * icon swaps be checked by id.
     */
    private static int createdFrom(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheScreenAndPlaysPgmThroughEgl() throws Exception {
        registered("Org A");
        PlayerActivityFX fx = startWithSurface();
        // One button per stored stream, seven in all.
        assertEquals(7, fx.mLiveList.getChildCount());
        assertEquals("Org A", ((TextView) fx.findViewById(R.id.org_name)).getText().toString());
        assertEquals("v_2.1.1", ((TextView) fx.findViewById(R.id.version)).getText().toString());
        // At start the monitor slot, slot 6, is selected and camera slot 0 is not.
        assertTrue(highlighted(fx, 6));
        assertFalse(highlighted(fx, 0));
        // the player draws into the EGL texture's surface, not the view's own
        assertNotNull(fx.mPlayer);
        // A different surface object shows the player was handed the EGL texture's surface.
        assertNotSame(fx.mPlaybackView.getHolder().getSurface(), fx.mPlaybackSurface);
        // The first connection must reach the monitor slot's listener, within five seconds.
        assertEquals(slotPort(6), (int) connections.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        // The frame callback is called directly; the test passes only if it returns without
        // throwing.
        fx.onFrameAvailable(null);
    }

    @Test
    public void liveButtonsSwitchSourceAndEmptySlotChangesNothing() throws Exception {
        registered("Org A");
        PlayerActivityFX fx = startWithSurface();
        // Drains the start's connection so the next poll sees only the connection made by the
        // switch.
        connections.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        // The live_2 button is slot 1, the second camera.
        fx.findViewById(R.id.live_2).performClick();
        assertTrue(highlighted(fx, 1));
        assertFalse(highlighted(fx, 6));
        assertEquals(slotPort(1), (int) connections.poll(5, java.util.concurrent.TimeUnit.SECONDS));

        // slot 6 loses its stream: PGM changes nothing
        Stream.find(Stream.class, "", null, "", "", "6,1").get(0).delete();
        // The player is kept so the final assertSame can prove PGM built no new one.
        Object player = fx.mPlayer;
        fx.findViewById(R.id.pgm).performClick();
        assertTrue(highlighted(fx, 1));
        assertFalse(highlighted(fx, 6));
        assertSame(player, fx.mPlayer);
    }

    /**
     * Sets the text the scanner activity returns, starts it through the scan button, then hands
     * its result code and intent back to the screen and idles the looper so the result is handled.
     */
    private void scan(PlayerActivityFX fx, String text) {
        CaptureActivity.scannedText = text;
        fx.findViewById(R.id.btn_scan).performClick();
        Intent scanIntent = shadowOf(fx).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
        shadowOf(fx).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setVersionCode(PlayerActivityFX fx, int versionCode) {
        PackageInfo info = shadowOf(fx.getPackageManager()).getInternalMutablePackageInfo(fx.getPackageName());
        info.versionCode = versionCode;
    }

    @Test
    public void updateCheckOffersNewerVersionOnly() throws Exception {
        // The package info is edited in place, so the code the screen reads at the next check is
        // the one set here.
        PackageInfo info = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dorsara.player");
        info.versionCode = 125;
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        // checks answer in order: once the second one's prompt shows, the start's check has answered
        info.versionCode = 124;
        fx.checkUpgrade();
        await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        // Lets any prompt still posted show up before the dialogs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one prompt shows that the check at 125 raised none and the one at 124 did.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getShownDialogs().get(0);
        assertEquals("New version 2.1.2", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("1. Faster source switching.\n2. Acceleration rates per path.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // 2.1.2 may be skipped: Ignore is offered beside Download
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) dialog;
        assertEquals("Ignore", prompt.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Download", prompt.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void muteButtonMutesUnmutesAndSwapsIcon() throws Exception {
        registered("Org A");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        View mute = fx.findViewById(R.id.mute);
        // no player yet (no surface): nothing changes
        mute.performClick();
        assertEquals(R.drawable.btn_voice, createdFrom(mute));
        fx.mPreviewHolderCallback.surfaceCreated(fx.mPlaybackView.getHolder());
        mute.performClick();
        // The player's private mVolume field is read by reflection: 0 after the first tap and 1
        // after the second.
        assertEquals(0.0f, (float) ReflectionHelpers.getField(fx.mPlayer, "mVolume"), 0);
        assertEquals(R.drawable.btn_mute, createdFrom(mute));
        mute.performClick();
        assertEquals(1.0f, (float) ReflectionHelpers.getField(fx.mPlayer, "mVolume"), 0);
        assertEquals(R.drawable.btn_voice, createdFrom(mute));
    }

    /**
     * Checks the four outward signs of casting together: the flag, which parent holds the picture
     * view, the button icon, and the visibility of the button's background.
     */
    private void assertCast(PlayerActivityFX fx, boolean on) {
        assertEquals(on, fx.bShowDisplayEx);
        assertSame(on ? fx.displayEx.getRoot() : fx.mLayout, fx.mPlaybackView.getParent());
        assertEquals(on ? R.drawable.touping_2 : R.drawable.touping, createdFrom(fx.btn_change_display));
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, fx.findViewById(R.id.btn_change_display_bg).getVisibility());
    }

    @Test
    public void castingMovesThePictureToTheSecondDisplayAndBack() throws Exception {
        registered("Org A");
        PlayerActivityFX fx = startWithSurface();
        TextView status = fx.findViewById(R.id.display_status);
        // one display: nothing happens
        fx.btn_change_display.performClick();
        assertEquals(false, fx.bShowDisplayEx);
        assertSame(fx.mLayout, fx.mPlaybackView.getParent());

        // Adds a second display from a qualifier string and keeps its id for removal later.
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        fx.btn_change_display.performClick();
        assertCast(fx, true);
        assertEquals(fx.getString(R.string.stop_display), status.getText().toString());
        fx.btn_change_display.performClick();
        assertCast(fx, false);
        assertEquals(fx.getString(R.string.start_display), status.getText().toString());

        // the display goes while casting: the picture comes back by itself
        fx.btn_change_display.performClick();
        // Lets the cast's posted work finish before the display is removed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(display);
        // Advances the main looper clock 150 ms so work posted by the removal, delayed or not, has
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // After the automatic return the second-display object is dropped, not just hidden.
        assertNull(fx.displayEx);
        assertEquals(false, fx.bShowDisplayEx);
        assertSame(fx.mLayout, fx.mPlaybackView.getParent());
        assertEquals(R.drawable.touping, createdFrom(fx.btn_change_display));
        assertEquals(View.INVISIBLE, fx.findViewById(R.id.btn_change_display_bg).getVisibility());
    }

    @Test
    public void closedScreenNoLongerFollowsTheDisplays() throws Exception {
        ActivityController<PlayerActivityFX> screen = Robolectric.buildActivity(PlayerActivityFX.class).setup();
        PlayerActivityFX fx = screen.get();
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        fx.btn_change_display.performClick();
        assertTrue(fx.bShowDisplayEx);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while still casting, so a later display event must not act on
        // it.
        screen.pause().stop().destroy();
        ShadowDisplayManager.removeDisplay(display);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // After the removal's posted work has run, the destroyed screen's playback view is still
        // null.
        assertNull(fx.mPlaybackView);
    }

    @Test
    public void scanStoresOrganizationReloadsReregistersAndAsksForRestart() throws Exception {
        // The Android ID becomes the device name sent at registration, checked below as
        // deviceName.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-scan");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);

        // Text without a '|' gives the invalid-code toast.
        scan(fx, "bad");
        assertEquals(fx.getString(R.string.institution_code_is_invalid), ShadowToast.getTextOfLatestToast());
        // Empty text gives the parse-failure toast instead.
        scan(fx, "");
        assertEquals(fx.getString(R.string.failed_to_parse_the_qr_code), ShadowToast.getTextOfLatestToast());
        // Neither failed scan stored a code.
        assertEquals("", SPStaticUtils.getString("org_code"));

        // The name is the text before the last '|' and the code is what follows it.
        scan(fx, "Org name|" + CODE);
        assertEquals("Org name", SPStaticUtils.getString("org_name"));
        assertEquals(CODE, SPStaticUtils.getString("org_code"));
        assertEquals("Org name", ((TextView) fx.findViewById(R.id.org_name)).getText().toString());
        Dialog restart = ShadowDialog.getLatestDialog();
        assertEquals(fx.getString(R.string.please_restart_app),
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());
        // the list comes from the server, and the device registers again under the new name
        await(() -> Stream.count(Stream.class) == 7 && org.deviceInfo.getValue() != null);
        assertTrue(highlighted(fx, 6));
        JSONObject device = new JSONObject(org.deviceInfo.getValue());
        assertEquals("dev-scan", device.getString("deviceName"));
        // The registration answer carries the new organization name as its remark.
        assertEquals("Org name", device.getString("remark"));
    }

    @Test
    public void registrationReachesAccelerationErrorShowsToastOfflineUsesCache() throws Exception {
        // no device id: the server refuses
        SPStaticUtils.put("org_name", "Org A");
        // No Android ID is set here, so the registration server answers with this error text.
        Robolectric.buildActivity(PlayerActivityFX.class).setup();
        await(() -> "missing device name".equals(ShadowToast.getTextOfLatestToast()));

        // server down and nothing cached: the failure shows as a toast and no answer is handed on
        String address = System.getProperty("device.info.url");
        int port = Integer.parseInt(address.replaceAll(".*:(\\d+)/.*", "$1"));
        ShadowToast.reset();
        // The finally block restarts the server even if an assertion fails, since later tests
        // share it.
        registration.stop();
        try {
            PlayerActivityFX none = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // With the server down and nothing cached, a toast appears and the view model's
            // deviceInfo stays null.
            assertNull(new ViewModelProvider(none).get(OrganizationViewModel.class).deviceInfo.getValue());
        } finally {
            registration.start(port);
        }

        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-reg");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);
        await(() -> org.deviceInfo.getValue() != null);
        String answer = org.deviceInfo.getValue();
        // A successful answer is handed to the acceleration register: its deviceId becomes
        // deviceKey and its dataKey becomes datakey.
        assertEquals(new JSONObject(answer).getString("deviceId"), MpAccRegister.deviceKey);
        assertEquals(new JSONObject(answer).getString("dataKey"), MpAccRegister.datakey);

        // server down: the answer cached from the last registration is used
        registration.stop();
        try {
            PlayerActivityFX offline = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
            OrganizationViewModel offlineOrg = new ViewModelProvider(offline).get(OrganizationViewModel.class);
            await(() -> offlineOrg.deviceInfo.getValue() != null);
            // The offline screen gets the same answer text the last successful registration
            // returned.
            assertEquals(answer, offlineOrg.deviceInfo.getValue());
        } finally {
            registration.start(port);
        }
    }

    /**
     * Same idea as createdFrom, but for the image an ImageView shows.
     */
    private static int image(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void accelerationStartsAfterThreeSecondsShowsRatesAndStopsOnTap() throws Exception {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-acc");
        SPStaticUtils.put("org_name", "Org A");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);
        await(() -> org.deviceInfo.getValue() != null);
        // the acceleration service knows the key the registration server issued
        ShadowBrileRa.addKey(new JSONObject(org.deviceInfo.getValue()).getString("dataKey"));
        android.widget.ImageView sw = fx.findViewById(R.id.switch_tvu);
        // With an organization stored, the switch is enabled and fully opaque.
        assertTrue(sw.isEnabled());
        assertEquals(1f, sw.getAlpha(), 0);

        // the user has already let the app make a VPN
        ShadowVpnService.setPrepareResult(null);
        // Advances the main looper clock three seconds, the delay before acceleration starts on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Waits up to 5000 ms on the host for the tunnel and for the switch to show juhe_on.
        assertTrue(host.await(() -> AccHost.tunnelEstablished() && image(sw) == R.drawable.juhe_on, 5000));
        assertEquals(View.VISIBLE, sw.getVisibility());
        OutputStream tunnel = AccHost.tunnel();
        // Sends 1200 bytes through the tunnel so the rate views have traffic to report.
        tunnel.write(new byte[1200]);
        tunnel.flush();
        List<TextView> rates = List.of(fx.findViewById(R.id.net1Tv), fx.findViewById(R.id.net2Tv),
                fx.findViewById(R.id.net3Tv), fx.findViewById(R.id.net4Tv));
        // At least one of the four rate views must be visible with text matching W1: followed by
        // digits.
        assertTrue(host.await(() -> rates.stream().anyMatch(v -> v.getVisibility() == View.VISIBLE
                && v.getText().toString().matches("W1:\\d+")), 5000));
        assertEquals(View.VISIBLE, fx.findViewById(R.id.tvu_status).getVisibility());

        // A tap while running stops acceleration: the icon goes off and the status view is hidden.
        sw.performClick();
        assertEquals(R.drawable.juhe_off, image(sw));
        assertEquals(View.INVISIBLE, fx.findViewById(R.id.tvu_status).getVisibility());
        host.serve();
        // After stopping, no MpAccVpnService instance is left on the host.
        assertNull(host.service(MpAccVpnService.class));
    }

    @Test
    public void vpnConsentStartsAccelerationAndRefusalLeavesItOff() throws Exception {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-consent");
        SPStaticUtils.put("org_name", "Org A");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);
        await(() -> org.deviceInfo.getValue() != null);
        ShadowBrileRa.addKey(new JSONObject(org.deviceInfo.getValue()).getString("dataKey"));
        // A non-null prepare result means consent is needed, so a tap starts the consent screen
        // and the fragment tagged tvu_fragment receives its answer.
        ShadowVpnService.setPrepareResult(new android.content.Intent("vpn.consent"));
        android.widget.ImageView sw = fx.findViewById(R.id.switch_tvu);
        androidx.fragment.app.Fragment tvu = fx.getSupportFragmentManager().findFragmentByTag("tvu_fragment");

        sw.performClick();
        // The consent result is handed to the fragment directly, first as a refusal.
        tvu.onActivityResult(0, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.juhe_off, image(sw));
        assertEquals(View.VISIBLE, sw.getVisibility());
        // Waits 500 ms with a condition that never holds, giving a wrongly started service time to
        // appear; the result is ignored.
        host.await(() -> false, 500);
        assertNull(host.service(MpAccVpnService.class));

        sw.performClick();
        // After consent is given, the same tap path starts the tunnel.
        tvu.onActivityResult(0, android.app.Activity.RESULT_OK, null);
        assertTrue(host.await(() -> AccHost.tunnelEstablished() && image(sw) == R.drawable.juhe_on, 5000));
    }

    @Test
    public void failedAccelerationStartLeavesTheSwitchOffAndATapRetries() throws Exception {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-fail");
        SPStaticUtils.put("org_name", "Org A");
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);
        await(() -> org.deviceInfo.getValue() != null);
        ShadowVpnService.setPrepareResult(null);
        android.widget.ImageView sw = fx.findViewById(R.id.switch_tvu);
        View loading = fx.findViewById(R.id.loadingBar);

        // the acceleration service does not know the issued key yet: the start fails
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the failure is handled, the switch is shown again and the loading bar is gone.
        assertTrue(host.await(() -> sw.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE, 5000));
        assertEquals(R.drawable.juhe_off, image(sw));

        ShadowBrileRa.addKey(new JSONObject(org.deviceInfo.getValue()).getString("dataKey"));
        // With the key now known, one tap retries and the start succeeds.
        sw.performClick();
        assertTrue(host.await(() -> AccHost.tunnelEstablished() && image(sw) == R.drawable.juhe_on, 5000));
    }

    @Test
    public void leavingWithinThreeSecondsStartsNoAcceleration() throws Exception {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-leave");
        SPStaticUtils.put("org_name", "Org A");
        ActivityController<PlayerActivityFX> screen = Robolectric.buildActivity(PlayerActivityFX.class).setup();
        OrganizationViewModel org = new ViewModelProvider(screen.get()).get(OrganizationViewModel.class);
        await(() -> org.deviceInfo.getValue() != null);
        ShadowBrileRa.addKey(new JSONObject(org.deviceInfo.getValue()).getString("dataKey"));
        ShadowVpnService.setPrepareResult(null);

        // The screen is destroyed before the three-second delay has passed.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Gives any start that escaped the teardown 500 ms to appear before the check.
        host.await(() -> false, 500);
        assertNull(host.service(MpAccVpnService.class));
    }

    @Test
    public void accelerationSwitchIsDisabledWithoutOrganization() {
        // No org_name is stored here, so the switch stays disabled and drawn at half opacity.
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        View sw = fx.findViewById(R.id.switch_tvu);
        assertFalse(sw.isEnabled());
        assertEquals(0.5f, sw.getAlpha(), 0);
    }

    @Test
    public void scannedCodeRules() throws Exception {
        PlayerActivityFX fx = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        // 9 characters, lower case, 21 characters: invalid, nothing stored
        for (String text : new String[]{"Org|ABCDEFGHI", "Org|abcdefghij", "Org|ABCDEFGHIJ0123456789K"}) {
            ShadowToast.reset();
            scan(fx, text);
            // The scanned text is the assertion message, so a failure names the input that slipped
            // through.
            assertEquals(text, fx.getString(R.string.institution_code_is_invalid), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", SPStaticUtils.getString("org_code"));
        // the name runs to the last '|'; 20 characters is the longest code
        scan(fx, "A|B|ABCDEFGHIJ0123456789");
        assertEquals("A|B", SPStaticUtils.getString("org_name"));
        assertEquals("ABCDEFGHIJ0123456789", SPStaticUtils.getString("org_code"));
    }
}
