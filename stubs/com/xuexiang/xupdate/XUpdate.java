/*
 * Stands for the XUpdate client (com.xuexiang:xupdate-lib), which is not served: fetches the update
 * address with the app's version code, parses the answer with the registered parser and hands an
 * update newer than the app (and not ignored) to the prompter on the main thread.
 */
package com.xuexiang.xupdate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each update() call queues one check on a single background thread: it fetches the update address
 * with versionCode and appKey (the package name) added, parses the answer with the parser set on
 * the shared instance, then, on the main thread, hands the entity to the prompter if it is newer
 * than the app and is not the ignored version code.
 */
public final class XUpdate {
    private static final String TAG = "XUpdate";
    private static final XUpdate INSTANCE = new XUpdate();
    /** Checks run one after another, in the order they were asked for. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private IUpdateParser mParser;
    private Application mApplication;

    private XUpdate() {
    }

    public static XUpdate get() {
        return INSTANCE;
    }

    public XUpdate setIUpdateParser(IUpdateParser parser) {
        mParser = parser;
        return this;
    }

    public void init(Application application) {
        mApplication = application;
    }

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static final class Builder implements IUpdateProxy {
        private final Context mContext;
        private String mUpdateUrl;
        private IUpdatePrompter mPrompter;

        Builder(Context context) {
            mContext = context;
        }

        public Builder updateUrl(String updateUrl) {
            mUpdateUrl = updateUrl;
            return this;
        }

        public Builder updatePrompter(IUpdatePrompter prompter) {
            mPrompter = prompter;
            return this;
        }

        public void update() {
            final IUpdateParser parser = INSTANCE.mParser;
            final int versionCode = versionCode(mContext);
            final Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(() -> {
                UpdateEntity entity = null;
                try {
                    String url = mUpdateUrl + (mUpdateUrl.contains("?") ? "&" : "?")
                            + "versionCode=" + versionCode
                            + "&appKey=" + URLEncoder.encode(mContext.getPackageName(), "UTF-8");
                    String json = fetch(url);
                    // The result is read as soon as parseJson returns. An async parser that calls
                    // back later therefore gives null here and no prompt, whereas XUpdate waits
                    // for the callback.
                    if (parser.isAsyncParser()) {
                        final UpdateEntity[] parsed = new UpdateEntity[1];
                        parser.parseJson(json, result -> parsed[0] = result);
                        entity = parsed[0];
                    } else {
                        entity = parser.parseJson(json);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "update check failed: " + e);
                }
                final UpdateEntity found = entity;
                main.post(() -> {
                    if (found != null && found.isHasUpdate() && found.getVersionCode() > versionCode
                            && prefs(mContext).getInt("ignored_version", -1) != found.getVersionCode()
                            && mPrompter != null) {
                        mPrompter.showPrompt(found, this);
                    }
                });
            });
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public void startDownload(UpdateEntity updateEntity) {
            // the system's handler of the address (browser or download manager) fetches the package
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateEntity.getDownloadUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        @Override
        public void ignoreVersion(UpdateEntity updateEntity) {
            prefs(mContext).edit().putInt("ignored_version", updateEntity.getVersionCode()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("xupdate", Context.MODE_PRIVATE);
    }

    private static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
