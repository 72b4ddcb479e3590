/*
 * Plays the URI carried in the launching intent with ExoPlayer, building an HLS, DASH or
 * progressive source according to the "source_type" extra. The player is built in onStart and
 * released in onStop on API levels above 23, and built in onResume and released in onPause on 23
 * and below. releasePlayer saves the position, window index and play-when-ready flag, and
 * initializePlayer restores them on the next player. If the intent has no URI or the type matches
 * no case, a player is created but never prepared.
 */
package com.dorsara.player;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

@SuppressLint("Registered")
public class ExoPlayerActivity extends AppCompatActivity {
    private static final String TAG = "ExoPlayerActivity";

    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition;


    // Activity lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);
        playerView = findViewById(R.id.video_view);
        // With the BuildConfig shown, this gives "SldpPlayer/2.1.1".
        String userAgent = String.format("%s/%s", "SldpPlayer", BuildConfig.VERSION_NAME);
        dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

        Toast.makeText(this, "ExoPlayerActivity Show", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 an activity can stay visible while paused in multi-window mode, so the
        // player lives from onStart to onStop there.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // On API 23 and below this is the only place the player is built; on newer levels it only
        // runs when no player exists.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the creation in onResume for API 23 and below.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    // private methods

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // lay out behind nav bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
        );
    }


    private void initializePlayer() {
        // Reuses a player that already exists; a new one seeks to the saved window and position,
        // which are 0 and 0 on the first run.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);

            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
        }

        // The source is set again on every call, even when the player was kept from an earlier
        // call.
        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }

        // A missing extra gives 0; any type that buildMediaSource does not match gives null, and
        // playback never starts.
        int type = getIntent().getIntExtra("source_type", 0);

        Log.d(TAG, String.format("%s [%d]", uri.toString(), type));

        MediaSource mediaSource = buildMediaSource(uri, type);
        if (mediaSource == null) {
            return;
        }
        // Keeps the position restored above, so a player re-created on return resumes there.
        player.setMediaSource(mediaSource, false);
        player.prepare();
    }

    private void releasePlayer() {
        if (player != null) {
            // Reads the state before release, so the next player can resume from it.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // Cleared so that the next initializePlayer builds a fresh player and the null check
            // in onResume sees it is gone.
            player = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri, int type) {
        MediaSource result = null;
        // Only the three SettingsUtils types build a source; any other value returns null.
        switch (type) {
            case SettingsUtils.TYPE_HLS:
                result = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            case SettingsUtils.TYPE_DASH:
                result = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
            case SettingsUtils.TYPE_PROGRESSIVE_MEDIA:
                result = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                break;
        }
        return result;
    }
}
