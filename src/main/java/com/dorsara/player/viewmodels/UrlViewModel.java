/*
 * Fetches the organization's stream list from a server and replaces the locally saved Stream
 * records with it. initUrls reads the stored org code, posts a form request on a new thread,
 * parses the JSON into ResponseModel, then deletes all Stream rows and saves one row per camera or
 * monitor entry in request mode. Server refusals and caught failures go as text to
 * ToastViewModel.message, and urls is posted null when the worker ends, so observers can treat it
 * as a completion signal.
 */
package com.dorsara.player.viewmodels;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorsara.player.R;
import com.dorsara.player.Stream;
import com.dorsara.player.models.ResponseModel;
import com.dorsara.player.models.UrlModel;
import com.dorsara.player.utils.HttpUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.FormBody;

public class UrlViewModel extends ViewModel {
    // Address of the URL-list server; the property points it at another machine.
    public static String URL_LIST_ADDRESS = System.getProperty("player.urllist.url", "https://media.streamhub.example/api/url/urls");
    /**
     * Raw-typed; only null is ever set or posted here, so it signals completion rather than
     * carrying data.
     */
    public MutableLiveData urls = new MutableLiveData<>();

    public void initUrls(Context context) {
        System.out.println("initUrls");
        // context must be a ViewModelStoreOwner such as an activity, or the cast throws
        // ClassCastException.
        ToastViewModel toastViewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(ToastViewModel.class);
        String org_code = SPStaticUtils.getString("org_code", "");
        System.out.println("org_code:" + org_code);
        // With no stored code, null is set synchronously, so this path must run on the main
        // thread, and existing streams are left untouched.
        if (org_code.isEmpty()) {
            urls.setValue(null);
            return;
        }
        // Network work runs off the main thread, which is why results reach LiveData through
        // postValue.
        new Thread(() -> {
            HttpUtil httpUtil = new HttpUtil();
            try {
                // Repeated type[] and mode[] keys send array-style parameters asking for camera
                // and monitor entries in request mode.
                FormBody formBody = new FormBody.Builder()
                        .add("code", org_code)
                        .add("type[]", "camera")
                        .add("type[]", "monitor")
                        .add("mode[]", "request")
                        .build();
                String response = httpUtil.post(URL_LIST_ADDRESS, formBody);
                System.out.println("response:");
                System.out.println(response);
                ResponseModel responseModel = new Gson().fromJson(response, ResponseModel.class);
                // An empty body parses to null; it fails like a malformed one.
                if (responseModel == null)
                    throw new JsonSyntaxException("empty answer");
                if (responseModel.isSuccess()) {
                    ArrayList<UrlModel> results = responseModel.getData();
                    System.out.println(results);
                    // Old streams are removed only after a successful parse with the success flag
                    // set, so a failed request keeps the previous list.
                    Stream.deleteAll(Stream.class);
                    // Ids start at 2 and grow only for saved entries; camera, monitor, camera
                    // yields ids 2, 3, 4.
                    Long id = 2L;
                    // A url without a streamid gets an empty name, not the previous entry's.
                    String streamName = "";
                    for (UrlModel model : results) {
                        String publishUrl;
                        // A url of the form "<base>?streamid=<name>" is split into its base and stream name
                        if (model.getUrl().contains("?streamid=")) {
                            String[] urlParts = model.getUrl().split("\\?streamid=");
                            publishUrl = urlParts[0];
                            streamName = urlParts[1];
                        } else {
                            publishUrl = model.getUrl();
                            streamName = "";
                        }
                        // Other types, or modes other than request, are skipped without consuming
                        // an id.
                        switch (model.getType()) {
                            case "monitor": {
                                if (model.getMode().equals("request")) {
                                    // Every monitor gets the same fixed label, so several monitors
                                    // differ only by id.
                                    Stream stream = new Stream(id++, "大屏输出", publishUrl, streamName);
                                    stream.save();
                                }
                                break;
                            }
                            case "camera": {
                                if (model.getMode().equals("request")) {
                                    // The entry's number is prefixed to a fixed suffix, e.g.
                                    // number 3 gives "3号机".
                                    Stream stream = new Stream(id++, model.getNumber() + "号机", publishUrl, streamName);
                                    stream.save();
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // A server refusal shows its message and leaves stored streams unchanged.
                    toastViewModel.message.postValue(responseModel.getMessage());
                }
            } catch (UnknownHostException e) {
                System.out.println("exception.0:" + e.getMessage());
                // UnknownHostException is caught before its superclass IOException, so it shows
                // the localized not-connected text instead of the raw message.
                toastViewModel.message.postValue(context.getString(R.string.not_connected));
            } catch (IOException | JsonSyntaxException e) {
                System.out.println("exception.1:" + e.getMessage());
                // Other I/O and parse failures, including an empty body, show the exception's own
                // message.
                toastViewModel.message.postValue(e.getMessage());
            }
            // Posted after success and after each caught failure, so observers learn the refresh
            // has ended.
            urls.postValue(null);
        }).start();
    }
}
