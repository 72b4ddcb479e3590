/*
 * Plays one saved stream record through the SldpPlayer library and lets the viewer pick among the
 * video and audio renditions the stream offers. onCreate selects a record with setRecordId, and
 * createConfig copies that record into fresh player, SLDP and SRT configs. onStart adds a
 * SurfaceView; its surfaceCreated callback stores the Surface and calls createPlayer, which
 * chooses an SRT, SLDP or plain-URI stream by the URI scheme. Connection and playback events from
 * the player drive the indicator, the aspect ratio, a stored steady flag and delayed retries
 * posted on the main-looper Handler. mPlayer and mConnectionId are shared across all of this:
 * createPlayer refuses while mPlayer is set, so releasePlayer, which resets the id to -1, must run
 * before any rebuild.
 */
package com.dorsara.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

import com.blankj.utilcode.util.BarUtils;
import com.dorsara.libsldp.PlayerConfig;
import com.dorsara.libsldp.SldpConfig;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives connection, playback and metadata events as the player's PlayerListener, and hands the
 * player the same main-looper Handler through both getHandler methods.
 */
public class PlayerActivity extends AppCompatActivity implements SldpPlayer.PlayerListener {

    final String TAG = "PlayerActivity";
    String mUri;
    long mRecordId; // id of the selected Stream record
    /**
     * createConfig replaces these three configs on every call, and createPlayer does nothing
     * unless all three and mUri are non-null.
     */
    PlayerConfig mPlayerConfig;
    SrtConfig mSrtConfig;
    SldpConfig mSldpConfig;
    boolean bShowDisplayEx = false;

    LinearLayout mControlsBar;
    Button mVideoQuality;
    Button mAudioQuality;
    Button mLiveBtn;
    ConstraintLayout mLiveList;
    AppCompatImageButton btn_change_display;
    TextView display_status;
    ProgressBar mIndicator;

    SurfaceView mPlaybackView;
    /**
     * Set by whichever surface callback fires and cleared when that surface is destroyed;
     * createPlayer returns early while it is null.
     */
    Surface mPlaybackSurface;
    SurfaceTexture mTexture;
    AspectFrameLayout mLayout;
    TextureView mTextureView;

    Toast mToast;
    /**
     * Last surface size reported by the SurfaceView or TextureView callbacks.
     */
    int mWidth, mHeight;

    SldpPlayer mPlayer;
    /**
     * Id returned by createStream; releasePlayer sets it to -1, and callbacks that carry another
     * id, or that arrive while it is -1, are ignored.
     */
    int mConnectionId;

    Handler mHandler;

    GestureDetectorCompat mDetector;
    /**
     * Filled from an ICY StreamTitle by onIcyMeta and shown by showControls.
     */
    String mTitle;

    private void hideControls() {
        mControlsBar.setVisibility(View.GONE);
        mVideoQuality.setVisibility(View.GONE);
        mAudioQuality.setVisibility(View.GONE);
    }

    /**
     * Needs a live mPlayer, because it reads the stream lists of the current connection to decide
     * which quality pickers to show.
     */
    private void showControls() {
        mControlsBar.setVisibility(View.VISIBLE);
        // set video quality visibility
        mVideoQuality.setVisibility(View.GONE);
        mAudioQuality.setVisibility(View.GONE);

        // For example, three video renditions and one audio rendition take the second branch
        // below, so only the video picker appears and it takes focus for D-pad navigation.
        List<SldpPlayer.StreamInfo> video = mPlayer.getStreams(mConnectionId, SldpPlayer.STREAM_TYPE.VIDEO);
        List<SldpPlayer.StreamInfo> audio = mPlayer.getStreams(mConnectionId, SldpPlayer.STREAM_TYPE.AUDIO);

        // With several video and several audio streams, both pickers are shown. With several
        // video streams alone, only the video picker is shown. With several audio streams alone,
        // only the audio picker is shown. With no choice, the bar is hidden.
        if (video.size() > 1 && audio.size() > 1) {
            mAudioQuality.setText(R.string.quality_audio);
            mVideoQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.VISIBLE);
            mAudioQuality.setVisibility(View.VISIBLE);
            mVideoQuality.requestFocus();
        } else if (video.size() > 1) {
            mVideoQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.VISIBLE);
            mAudioQuality.setVisibility(View.GONE);
            mVideoQuality.requestFocus();
        } else if (audio.size() > 1) {
            mAudioQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.GONE);
            mAudioQuality.setVisibility(View.VISIBLE);
            mAudioQuality.requestFocus();
        } else {
            mControlsBar.setVisibility(View.GONE);
        }

        // show current size
        SldpPlayer.Size size = mPlayer.getSize();
        // getSize is null until the player knows the video size; in that case the size message is
        // skipped.
        if (size != null) {
            showToast(String.format(getString(R.string.video_quality), mPlayer.getSize()));
        }
        if (mTitle != null) {
            showToast(mTitle);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        View currentFocus = getCurrentFocus();
        if (currentFocus instanceof Button && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)) {
            currentFocus.callOnClick();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
        // Keeps the screen awake for as long as this window is shown during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Bound to the main looper, so retries posted here run on the UI thread that owns the
        // views and the player.
        mHandler = new Handler(getMainLooper());

        // Draws behind the system bars and hides the navigation bar; with immersive sticky, a
        // swipe shows the bar only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_player);

        // Must run before setRecordId, which walks the children of mLiveList.
        bindControls();

        btn_change_display=findViewById(R.id.btn_change_display);
        display_status=findViewById(R.id.display_status);

        // Builds the configs only when a record exists at the given position. Otherwise the
        // configs stay null and createPlayer later logs and returns.
        if (setRecordId(6))
            createConfig();
    }

    /**
     * Both picker buttons open popup menus through videoClick and audioClick.
     */
    private void bindControls() {
        mIndicator = findViewById(R.id.indicator);
        mLayout = findViewById(R.id.player_afl);
        mVideoQuality = findViewById(R.id.quality_video);
        mAudioQuality = findViewById(R.id.quality_audio);
        mControlsBar = findViewById(R.id.player_controls);
        mLiveList = findViewById(R.id.live_list);
        findViewById(R.id.quality_video).setOnClickListener(this::videoClick);
        findViewById(R.id.quality_audio).setOnClickListener(this::audioClick);
    }

    /**
     * Runs on every onStart, because onStop removes the view. The player is created later in
     * surfaceCreated, once the surface exists.
     */
    void createPlaybackSurface() {
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        mPlaybackView = new SurfaceView(this);
        mPlaybackView.getHolder().addCallback(mPreviewHolderCallback);
        mLayout.addView(mPlaybackView);
        // The touch listener passes every event to mDetector, so the detector has to be created
        // first, as above.
        mPlaybackView.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Makes new config objects on each call but fills them only when mRecordId is positive and the
     * record is found; otherwise mUri keeps its earlier value.
     */
    void createConfig() {

        System.out.println("mRecordId:" + mRecordId);

        boolean tv;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // A television UI mode turns on TV handling: media sync is disabled, a default bitrate
        // applies and playback starts at the display resolution.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            tv = true;
        } else {
            tv = false;
        }

        mPlayerConfig = new PlayerConfig();
        mSldpConfig = new SldpConfig();
        mSrtConfig = new SrtConfig();

        if (mRecordId > 0) {

            Stream stream = Stream.findById(Stream.class, mRecordId);
            if (stream != null) {
                mPlayerConfig.bufferingMs = stream.buffering;
                mUri = stream.uri;

                mPlayerConfig.disableMediaSyncApi = tv;
                // The stored mode is used as an ordinal into MODE.values(); a value outside that
                // range throws ArrayIndexOutOfBoundsException.
                mPlayerConfig.mode = SldpPlayer.MODE.values()[stream.mode];

                mSldpConfig.uri = stream.uri;
                mSldpConfig.offsetMs = stream.offset;
                mSldpConfig.steady = stream.steady_enabled;

                mSldpConfig.preferredBitrate = stream.bitrate;
                // A stored 500000 becomes 501000. A stored 0 becomes the TV default on TV and
                // stays 0 elsewhere.
                if (mSldpConfig.preferredBitrate > 0)
                    mSldpConfig.preferredBitrate += 1000;
                else if (tv)
                    mSldpConfig.preferredBitrate = 1412000; // default bitrate on TV

                Point size = SettingsUtils.getDisplaySize(this);
                // Caps the selected resolution at the display size, for example 1920x1080.
                mSldpConfig.resolutionLimit = new SldpPlayer.Size(size.x, size.y);
                if (tv) {
                    // on TV start directly at the display resolution
                    mSldpConfig.initialResolution = mSldpConfig.resolutionLimit;
                }

                mSldpConfig.abrMode = SldpPlayer.ABR_MODE.MANUAL;
                // Parses mUri, so it has to follow the mUri assignment above.
                setSrtHost(mUri);
                mSrtConfig.pbkeylen = stream.pbkeylen;
                mSrtConfig.passphrase = stream.passphrase;
                mSrtConfig.latency = stream.latency;
                mSrtConfig.maxbw = stream.maxbw;
                mSrtConfig.streamid = stream.streamid;
                mSrtConfig.connectMode = stream.srt_mode;
            }
        } else {
            Log.d(TAG, "Play: " + mUri);
        }
    }

    /**
     * Copies the host and port of the stream URI into mSrtConfig. An IPv6 literal host is written
     * in full form by the ipaddr library, and any other host is copied unchanged. java.net.URI
     * reports port -1 when the URI has none. On a syntax error, host and port keep the values of
     * the fresh SrtConfig.
     */
    void setSrtHost(final String uri) {
        try {
            URI streamUri = new URI(uri);
            IPAddress ip = new HostName(streamUri.getHost()).asAddress();
            if (ip != null && ip.isIPv6()) {
                mSrtConfig.host = ip.toFullString();
            } else {
                mSrtConfig.host = streamUri.getHost();
            }
            mSrtConfig.port = streamUri.getPort();
        } catch (URISyntaxException e) {
            // ignore
        }
    }

    /**
     * Called from both surface callbacks, switchLive, RetryRunnable and the NO_DATA failure. Each
     * guard below returns without side effects, so calling it early or twice is harmless.
     */
    void createPlayer() {
        if (mPlayer != null) {
            Log.e(TAG, "Already have player instance");
            return;
        }
        if (mUri == null || mPlayerConfig == null || mSldpConfig == null || mSrtConfig == null) {
            Log.e(TAG, "No stream config");
            return;
        }

        String scheme = Uri.parse(mUri).getScheme();

        if (scheme == null) {
            Log.e(TAG, "No scheme found");
            return;
        }

        if (mPlaybackSurface == null) {
            Log.e(TAG, "No playback surface");
            return;
        }
        setIndicator(true);

        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);
        mPlayer.setCallback(mCallback);
        // Listener, callback and surface are attached before createStream, so events from the new
        // connection reach this activity.
        mPlayer.setSurface(mPlaybackSurface);

        if (isConnected()) {
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mSrtConfig);
            } else if (SettingsUtils.UriResult.isSldp(scheme)) {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mSldpConfig);
            } else {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mUri);
            }
        } else {
            // When offline, the new player object is kept without a stream; RetryRunnable releases
            // it before trying again.
            showToast(R.string.not_connected);
            mHandler.postDelayed(new RetryRunnable(), 5000);
        }
    }

    /**
     * The limit string "id,1" is the SQL LIMIT offset,count form, so this loads the single record
     * at zero-based position id. It then highlights the button at the same index in mLiveList and
     * returns false when there are not enough records.
     */
    protected boolean setRecordId(int id) {
        List<Stream> streams = Stream.find(Stream.class, "", null, "", "", id + "," +1);
        if (streams.size() > 0) {
            int count = mLiveList.getChildCount();
            for (int i = 0; i < count; i++) {
                mLiveBtn = (Button)mLiveList.getChildAt(i);
                // For example, with id 2 the third button gets the activated color and white text,
                // and every other button gets the default color and black text.
                mLiveBtn.setBackgroundColor(getResources().getColor(i==id?R.color.btn_activated:R.color.btn_default));
                mLiveBtn.setTextColor(getResources().getColor(i==id?R.color.white:R.color.black));
                System.out.println(id + " " + i + " " + (i==id?true:false) + " " + mLiveList.getChildAt(i).isSelected());
            }
            System.out.println(streams.get(0).getId());
            // Stores the record's database id, which can differ from its list position.
            mRecordId = streams.get(0).getId();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the configs from mRecordId, then releases the player before creating a new one,
     * because createPlayer refuses while a player exists. The current playback surface is reused.
     */
    protected void switchLive() {
        setIndicator(true);

        createConfig();
        releasePlayer();
        createPlayer();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Only the view is created here; the player follows once surfaceCreated fires.
        createPlaybackSurface();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Releases before removing the views. The later surfaceDestroyed call to releasePlayer
        // then finds mPlayer null and does nothing.
        releasePlayer();
        if (mPlaybackView != null) {
            mLayout.removeView(mPlaybackView);
            mPlaybackView = null;
        }
        if (mTextureView != null) {
            mLayout.removeView(mTextureView);
            mTextureView = null;
        }
    }

    /**
     * Safe to call repeatedly: it closes the connection before releasing the player, and the -1 id
     * makes late callbacks for that connection be ignored.
     */
    void releasePlayer() {
        Log.d(TAG, "releasePlayer enter");
        if (mPlayer != null) {
            if (mConnectionId != -1) {
                Log.d(TAG, "releaseConnection " + mConnectionId);
                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surfaceCreated");
            // Takes the Surface from the view's holder and starts playback as soon as the surface
            // exists.
            mPlaybackSurface = mPlaybackView.getHolder().getSurface();
            createPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.v(TAG, "surfaceChanged " + width + "x" + height);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surfaceDestroyed");
            // The surface is cleared before release, so a RetryRunnable that is still pending
            // finds no surface and createPlayer returns early.
            mPlaybackSurface = null;
            releasePlayer();
        }
    };

    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");
            // Ignores a second available-texture callback while one SurfaceTexture is held, so the
            // Surface wrapped around it is not replaced.
            if (mTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }
            mTexture = surface;
            mWidth = width;
            mHeight = height;
            mPlaybackSurface = new Surface(mTexture);
            createPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.v(TAG, "onSurfaceTextureDestroyed");
            // The player is released while the texture still exists, before the Surface wrapping
            // it is dropped.
            releasePlayer();
            mTexture = null;
            mPlaybackSurface = null;
            return true; // let SurfaceTexture.release() deallocate the native surface
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // this can be frequent
        }
    };

    @Override
    public void onConnectionStateChanged(@NonNull int id, SldpPlayer.CONNECTION_STATE state, @NonNull SldpPlayer.STATUS status, @NonNull JSONObject data) {
        System.out.println("1.state:" + state);
        if (mConnectionId != id)
            return;

        if (state == SldpPlayer.CONNECTION_STATE.STEADY_SUPPORT_CHECK) {
            // The steady-support result is saved into the stream record, so it persists after this
            // activity closes.
            boolean supported = status != SldpPlayer.STATUS.STEADY_UNSUPPORTED;
            if (!supported && mSldpConfig.steady) {
                showToast(R.string.steady_unsupported);
            }
            // let stream know
            if (mRecordId > 0) {
                Stream stream = Stream.findById(Stream.class, mRecordId);
                stream.steady_unsupported = !supported;
                stream.save();
            }
        }

        if (state == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
            System.out.println("2.state:" + state);
            // Handshake and auth failures are not retried, because a reconnect would fail the same
            // way. Connection and other failures reconnect after 5000 ms.
            boolean retry; // retry stream on most errors
            switch (status) {
                case HANDSHAKE_FAIL:
                    retry = false;
                    // An empty data object gives the plain failure message; otherwise the JSON
                    // text is formatted into the message.
                    if (data.length() == 0) {
                        showToast(R.string.connection_status_handshake_fail);
                    } else {
                        showToast(String.format(getString(R.string.connection_status_fail), data.toString()));
                    }
                    break;
                case AUTH_FAIL:
                    retry = false;
                    if (data.length() == 0) {
                        showToast(R.string.connection_status_auth_fail);
                    } else {
                        showToast(String.format(getString(R.string.connection_status_auth_fail_info), data.toString()));
                    }
                    break;
                case CONN_FAIL:
                    showToast(R.string.connection_status_conn_fail);
                    retry = true;
                    break;
                default:
                    if (data.length() == 0) {
                        showToast(R.string.connection_status_unknown_fail);
                    } else {
                        showToast(String.format(getString(R.string.connection_status_fail), data.toString()));
                    }
                    retry = true;
                    break;
            }

            // The release must come before createPlayer, which refuses to run while mPlayer is
            // set. The retry waits as the offline one does, so a host that stays down is not
            // called in a tight loop.
            releasePlayer();
            if (retry) {
                mHandler.postDelayed(new RetryRunnable(), 5000);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(@NonNull SldpPlayer.PLAYBACK_STATE state, @NonNull SldpPlayer.STATUS status, @NonNull String info) {
        System.out.println("3.state:" + state);
        if (mConnectionId == -1)
            return;

        switch (state) {
            case UPDATING_VIDEO:
                // A new video format can change the size, so the layout's aspect ratio is updated.
                updatePlayerRatio();
                break;
            case PLAYING:
                setIndicator(false);
                break;
            case BUFFERING:
                // A steady-unsupported status while buffering shows a message instead of the
                // buffering indicator.
                if (status == SldpPlayer.STATUS.STEADY_UNSUPPORTED) {
                    showToast(R.string.steady_buffering_issue);
                } else {
                    setIndicator(true);
                }
                break;
            case FAILED:
                // The player is released first in every FAILED case. Only NO_DATA rebuilds it, and
                // it does so at once rather than through the 5000 ms retry. A codec error with
                // empty info shows nothing.
                releasePlayer();
                if (status == SldpPlayer.STATUS.CODEC_ERROR) {
                    if (info != null && !info.isEmpty()) {
                        Log.e(TAG, info);
                        showToast(String.format(getString(R.string.playback_status_codec_error), info));
                    }
                } else if (status == SldpPlayer.STATUS.NO_DATA) {
                    showToast(R.string.playback_status_no_data);
                    createPlayer();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Its getHandler returns the main-looper Handler. The format and frame callbacks only log, and
     * the frame logs are verbose ones that fire for each frame.
     */
    private final SldpPlayer.StreamCallback mCallback = new SldpPlayer.StreamCallback() {
        @Nullable
        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onVideoFormat(int id, @NonNull String mime, int profile, @Nullable byte[] data0, @Nullable byte[] data1, @Nullable byte[] data2, @Nullable byte[] data3) {
            Log.d(TAG, "onVideoFormat: " + mime + " " + profile);
        }

        @Override
        public void onAudioFormat(int id, @NonNull String mime, int profile, @NonNull byte[] data) {
            Log.d(TAG, "onAudioFormat: " + mime + " " + profile + " " + data.length);
        }

        @Override
        public void onAudioFrame(int id, long timestamp, @NonNull byte[] data) {
            Log.v(TAG, "onAudioFrame: " + timestamp);
        }

        @Override
        public void onVideoFrame(int id, long timestamp, int duration, @NonNull byte[] data, boolean keyframe) {
            Log.v(TAG, "onVideoFrame: " + timestamp + " " + duration);
        }
    };

    @Override
    public void onIcyMeta(int id, @NonNull byte[] data) {
        try {
            String meta = (new String(data, "UTF-8")).trim();
            Log.v(TAG, meta);
            if (meta.startsWith("StreamTitle=")) {
                try {
                    mTitle = meta.substring(meta.indexOf('\'') + 1, meta.lastIndexOf('\''));
                } catch (IndexOutOfBoundsException e) {
                    // ignore
                }
            }
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    @Override
    public void onRtmpMeta(int id, @NonNull JSONObject info) {
        Log.v(TAG, info.toString());
    }

    void setIndicator(boolean on) {
        mControlsBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing until the player reports a size, so the layout keeps its current ratio.
     */
    void updatePlayerRatio() {
        SldpPlayer.Size size = mPlayer.getSize();
        if (size == null) {
            return;
        }
        mLayout.setAspectRatio(size.getRatio());
        Log.d(TAG, "video: " + size.toString());
    }

    /**
     * Lists video renditions tallest first, labelled by height such as "1080p"; each menu item id
     * is the stream id passed back to playStream. Entries whose mime type differs from the current
     * video codec are disabled. With a single entry no click listener is set, so choosing it
     * starts no switch.
     */
    void videoClick(View v) {
        if (mConnectionId == -1) {
            return;
        }

        String mime = mPlayer.getVideoCodecMime();
        List<SldpPlayer.StreamInfo> info = mPlayer.getStreams(mConnectionId, SldpPlayer.STREAM_TYPE.VIDEO);
        if (info.size() == 0) {
            return;
        }
        // For example, heights 480, 1080 and 720 are sorted to 1080, 720, 480.
        Collections.sort(info, new ResolutionComparator());

        PopupMenu popup = new PopupMenu(PlayerActivity.this, mVideoQuality);

        // add quality items
        for (SldpPlayer.StreamInfo item : info) {
            MenuItem menuItem = popup.getMenu().add(Menu.NONE, item.id, Menu.NONE, item.size.height + "p");
            menuItem.setEnabled(item.mimeType != null && item.mimeType.equals(mime));
        }

        // The items from popup_menu are added after the rendition entries.
        popup.inflate(R.menu.popup_menu);

        if (info.size() > 1) {
            popup.setOnMenuItemClickListener(item -> {
                Log.d("PlayerActivity", Integer.toString(item.getItemId()));
                mPlayer.playStream(mConnectionId, item.getItemId());
                mControlsBar.setVisibility(View.GONE);
                return true;
            });
        }
        popup.show();
    }

    /**
     * Works like videoClick for audio renditions, sorted by bandwidth from highest to lowest and
     * compared with the current audio codec mime type.
     */
    void audioClick(View v) {
        if (mConnectionId == -1) {
            return;
        }

        String mime = mPlayer.getAudioCodecMime();
        List<SldpPlayer.StreamInfo> info = mPlayer.getStreams(mConnectionId, SldpPlayer.STREAM_TYPE.AUDIO);
        if (info.size() == 0) {
            return;
        }
        Collections.sort(info, new BitrateComparator());

        PopupMenu popup = new PopupMenu(PlayerActivity.this, mAudioQuality);

        // populate quality items
        for (SldpPlayer.StreamInfo item : info) {
            // Integer division gives the label, so 128000 becomes "128 kbps".
            popup.getMenu().add(Menu.NONE, item.id, Menu.NONE, (item.bandwidth / 1000) + " kbps").setEnabled(item.mimeType.equals(mime));
        }

        popup.inflate(R.menu.popup_menu);

        if (info.size() > 1) {
            popup.setOnMenuItemClickListener(item -> {
                Log.d("PlayerActivity", Integer.toString(item.getItemId()));
                mPlayer.playStream(mConnectionId, item.getItemId());
                mControlsBar.setVisibility(View.GONE);
                return true;
            });
        }
        popup.show();
    }

    boolean isConnected() {
        // With no active network getActiveNetworkInfo returns null, which counts as not connected.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Prints the resource id to standard output, with an extra marker line for the no-data and
     * not-connected messages.
     */
    void showToast(int resourceId) {
        if (resourceId == R.string.playback_status_no_data) {
            System.out.println("playback_status_no_data");
        } else if (resourceId == R.string.not_connected) {
            System.out.println("not_connected");
        }
        System.out.println("1.showToast " + resourceId);
    }

    void showToast(String msg) {
        System.out.println("2.showToast " + msg);
    }

    /**
     * Sorts in descending order by bandwidth. Integer.compareTo is used instead of subtraction, so
     * large values cannot overflow the result.
     */
    static class BitrateComparator implements Comparator<SldpPlayer.StreamInfo> {
        @Override
        public int compare(SldpPlayer.StreamInfo o1, SldpPlayer.StreamInfo o2) {
            // reverse order
            return Integer.valueOf(o2.bandwidth).compareTo(o1.bandwidth);
        }
    }

    /**
     * Sorts in descending order by height, so the highest resolution heads the video menu.
     */
    static class ResolutionComparator implements Comparator<SldpPlayer.StreamInfo> {
        @Override
        public int compare(SldpPlayer.StreamInfo o1, SldpPlayer.StreamInfo o2) {
            // reverse order
            return Integer.valueOf(o2.size.height).compareTo(o1.size.height);
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Rebuilds the player from the current config. It is posted when the device is offline or a
     * connection failed.
     */
    protected class RetryRunnable implements Runnable {
        @Override
        public void run() {
            System.out.println("RetryRunnable");
            releasePlayer();
            createPlayer();
        }
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mDetector.onTouchEvent(event);
            return true;
        }
    }


}
