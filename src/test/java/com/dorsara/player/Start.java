package com.dorsara.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.linkboost.multi.AccHost;
import com.blankj.utilcode.util.SPStaticUtils;
import com.dorsara.player.servers.RegistrationServer;
import com.dorsara.player.servers.UpdateServer;
import com.dorsara.player.viewmodels.OrganizationViewModel;
import com.dorsara.player.viewmodels.UrlViewModel;
import com.xuexiang.xqrcode.ui.CaptureActivity;

import gocore.ShadowBrileRa;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import urlserver.UrlListServer;

/**
 * The program's start (README): Robolectric is the host. The servers the code calls run as
 * replacements on 127.0.0.1 and the settings point the code at them; the stream hosts the URL list
 * names listen on this machine. It opens the launcher screen, prints what it shows and saves a PNG
 * of it (target/screen.png). With -Dscan="name|CODE" the scanner returns that text, and the app is
 * then started again, as its dialog asks. Run with {@code mvn -q test -Dtest=Start [-Dscan=...]};
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RegistrationServer registration = new RegistrationServer();
        // start(0) binds a free port and returns it; the code reads the registration address from
        // this system property.
        System.setProperty("device.info.url", "http://127.0.0.1:" + registration.start(0) + RegistrationServer.PATH);
        UrlListServer urls = new UrlListServer();
        urls.start(0);
        UrlViewModel.URL_LIST_ADDRESS = urls.url();
        UpdateServer updates = new UpdateServer();
        PlayerActivityFX.UPDATE_URL = "http://127.0.0.1:" + updates.start(0) + UpdateServer.PATH;
        // Stream hosts for the entries of the URL list; each one only accepts connections.
        for (int port = 9000; port <= 9006; port++) listen(port);

        // the host's part: the device's id, the SDKs' services and networks, a VPN the user has allowed
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "4f1c2a9e7b3d5e60");
        AccHost host = AccHost.install(app);
        // A null prepare result means the VPN needs no further consent.
        ShadowVpnService.setPrepareResult(null);

        PlayerActivityFX fx = open(host);
        String scan = System.getProperty("scan");
        if (scan != null) {
            // The scanner returns this text instead of reading the camera.
            CaptureActivity.scannedText = scan;
            fx.findViewById(R.id.btn_scan).performClick();
            // The scan button starts the scanner for a result. Its intent builds the capture
            // screen, whose result code and data are fed back to the launcher.
            android.content.Intent intent = shadowOf(fx).getNextStartedActivityForResult().intent;
            Activity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
            shadowOf(fx).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
            // The condition never holds, so this waits the full 1500 ms while the host runs.
            host.await(() -> false, 1500);
            print(fx);
            // A dialog after the scan asks for a restart. It is dismissed and a fresh launcher is
            // opened in its place.
            if (ShadowDialog.getLatestDialog() != null) {
                System.out.println("== the app is started again, as the dialog asks");
                ShadowDialog.getLatestDialog().dismiss();
                fx = open(host);
            }
        }
        // the acceleration switch starts 3 s after the start, for a registered device
        OrganizationViewModel org = new ViewModelProvider(fx).get(OrganizationViewModel.class);
        // deviceInfo is filled once registration answers; if it is still null after 3 s, the
        // acceleration steps are skipped.
        host.await(() -> org.deviceInfo.getValue() != null, 3000);
        if (org.deviceInfo.getValue() != null) {
            ShadowBrileRa.addKey(new JSONObject(org.deviceInfo.getValue()).getString("dataKey"));
            // Moves the main looper clock 3 s ahead, the delay before the switch starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            host.await(AccHost::tunnelEstablished, 5000);
            // Sends 4096 bytes through the tunnel, then waits up to 4 s for net1Tv to show text.
            if (AccHost.tunnelEstablished()) AccHost.tunnel().write(new byte[4096]);
            TextView rate = fx.findViewById(R.id.net1Tv);
            host.await(() -> rate.getText().length() > 0, 4000);
        }
        print(fx);
        save(fx.getWindow().getDecorView(), "target/screen.png");
        registration.stop();
        urls.stop();
        updates.stop();
    }

    /**
     * Builds the launcher through setup, creates its playback surface as the host would, and lets
     * it run for 1.5 s.
     */
    private static PlayerActivityFX open(AccHost host) throws InterruptedException {
        ActivityController<PlayerActivityFX> controller = Robolectric.buildActivity(PlayerActivityFX.class).setup();
        PlayerActivityFX fx = controller.get();
        // the host creates the playback surface
        fx.mPreviewHolderCallback.surfaceCreated(fx.mPlaybackView.getHolder());
        host.await(() -> false, 1500);
        return fx;
    }

    /** A stream host: takes the player's connections. */
    private static void listen(int port) throws IOException {
        // Backlog of 10, bound to loopback only.
        ServerSocket socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        // The loop ends only when accept throws.
        Thread thread = new Thread(() -> {
            try {
                while (true) socket.accept();
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
        // The latest dialog is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), activity);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Resets the toast so the next print shows only new ones.
        ShadowToast.reset();
    }

    /** Prints each visible view that shows text or is a control, with its id name and state. */
    static void print(View view, Activity activity) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids from the app's own resource package, 0x7f and up, have an entry name to look
        // up; others print with an empty id.
        String id = view.getId() == View.NO_ID || view.getId() < 0x7f000000 ? "" : view.getResources().getResourceEntryName(view.getId());
        StringBuilder state = new StringBuilder();
        if (!view.isEnabled()) state.append(" disabled");
        if (view.getAlpha() < 1f) state.append(" alpha=").append(view.getAlpha());
        // "highlighted" marks a view whose background is exactly the btn_activated color.
        if (view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == activity.getResources().getColor(R.color.btn_activated)) {
            state.append(" highlighted");
        }
        // Text wins over a spinner selection. A bare control is printed only if it has an id and
        // is clickable or has state.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(id + ": \"" + ((TextView) view).getText() + "\"" + state);
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(id + ": [" + ((Spinner) view).getSelectedItem() + "]" + state);
        } else if (!id.isEmpty() && (view.isClickable() || state.length() > 0)) {
            System.out.println(id + ": (control)" + state);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), activity);
        }
    }

    private static void save(View view, String path) throws IOException {
        // The view must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + path);
    }
}
