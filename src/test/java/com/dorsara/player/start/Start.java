package com.dorsara.player.start;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsara.player.PlayerActivityFX;
import com.dorsara.player.servers.RegistrationServer;
import com.dorsara.player.servers.UpdateServer;
import com.dorsara.player.viewmodels.UrlViewModel;

import urlserver.UrlListServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): Robolectric is the host. It opens the launcher screen and prints
 * what the screen shows. Run with {@code mvn -q test -Dtest=Start}; the normal test run leaves it out.
 * The servers the code calls run as replacements on 127.0.0.1, and the settings point the code at
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RegistrationServer registration = new RegistrationServer();
        System.setProperty("device.info.url", "http://127.0.0.1:" + registration.start(0) + RegistrationServer.PATH);
        UrlListServer urls = new UrlListServer();
        urls.start(0);
        UrlViewModel.URL_LIST_ADDRESS = urls.url();
        UpdateServer updates = new UpdateServer();
        System.setProperty("player.update.url", "http://127.0.0.1:" + updates.start(0) + UpdateServer.PATH);

        Activity activity = Robolectric.buildActivity(PlayerActivityFX.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        registration.stop();
        urls.stop();
        updates.stop();
    }

    /** Prints each visible view that shows text, with its id name. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(indent + id + ": \"" + ((TextView) view).getText() + "\"" + (((TextView) view).getHint() != null ? " (hint " + ((TextView) view).getHint() + ")" : ""));
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + id + ": [" + ((Spinner) view).getSelectedItem() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
