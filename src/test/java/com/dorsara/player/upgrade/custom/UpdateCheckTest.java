package com.dorsara.player.upgrade.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.player.servers.UpdateServer;
import com.xuexiang.xupdate.XUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final UpdateServer server = new UpdateServer();
    private String url;

    @Before
    public void startServer() throws Exception {
        url = "http://127.0.0.1:" + server.start(0) + UpdateServer.PATH;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void check(AppCompatActivity activity, int versionCode) {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionCode = versionCode;
        XUpdate.newBuild(activity).updateUrl(url).updatePrompter(new CustomUpdatePrompter()).update();
    }

    @Test
    public void newerVersionIsOfferedSameVersionIsNot() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // checks run in order: once the second one's prompt shows, the first has answered too
        check(activity, 125);
        check(activity, 124);
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getShownDialogs().get(0);
        assertEquals("New version 2.1.2", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("1. Faster source switching.\n2. Acceleration rates per path.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // 2.1.2 may be skipped: Ignore is offered beside Download
        assertEquals("Ignore", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Download", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
