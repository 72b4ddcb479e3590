/*
 * Plays decoded video through OpenGL ES and can move the picture onto a second display. When the
 * playback SurfaceView's surface exists, openEgl wraps it in an EGL window surface and makes an
 * external texture whose SurfaceTexture feeds mPlaybackSurface, and only then is createPlayer
 * called. Each new frame arrives in onFrameAvailable and is blitted to the window, with an
 * optional PNG snapshot on the way. When the surface is destroyed, the player is released before
 * EGL is torn down. A button, and a poll every 100 ms, rebuild the view on the main layout or on a
 * DisplayEx shown on the second display. The screen also wires live-source buttons, mute, QR
 * scanning of an organization name and code, device registration and an update check.
 */
package com.dorsara.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.tencent_vpn.OkHttpUtils;

import com.blankj.utilcode.util.SPStaticUtils;
import com.obritra.gles.EglCore;
import com.obritra.gles.FullFrameRect;
import com.obritra.gles.Texture2dProgram;
import com.obritra.gles.WindowSurface;
import com.gardario.android.anywhere.routerlite.TVURouterManager;
import com.dorsara.player.fragment.TvuFragment;
import com.dorsara.player.upgrade.custom.CustomUpdatePrompter;
import com.dorsara.player.viewmodels.OrganizationViewModel;
import com.dorsara.player.viewmodels.ToastViewModel;
import com.dorsara.player.viewmodels.UrlViewModel;
import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xupdate.XUpdate;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The playback SurfaceTexture reports each decoded frame to this activity through
 * onFrameAvailable.
 */
public class PlayerActivityFX extends PlayerActivity implements SurfaceTexture.OnFrameAvailableListener {
    final String TAG = "PlayerActivityFX";

    /**
     * EGL constructs
     */
    private EglCore mEglCore;                 // EGL state (SurfaceView)
    /**
     * Wraps mSurface; drawFrame makes it current, reads from it for snapshots and swaps it.
     */
    private WindowSurface mDisplaySurface;    // EGL surface (SurfaceView)
    /**
     * The external texture made by mFullFrameBlit; mPlaybackTexture is bound to it.
     */
    private int mTextureId;                   // Texture name
    private FullFrameRect mFullFrameBlit;     // Draws full frame image
    /**
     * Holds the 16-value transform that getTransformMatrix fills for every frame before the blit.
     */
    private final float[] mTmpMatrix = new float[16];
    private SurfaceTexture mPlaybackTexture;  // Playback texture

    /**
     * The window surface EGL renders into, set by the surface callbacks and cleared when the
     * surface is destroyed.
     */
    private Surface mSurface;

    /**
     * Created only once two or more displays exist, and set back to null by the poll when one
     * display remains, so a later second display gets a new one.
     */
    DisplayEx displayEx;

    private Handler handler = null;
    private Runnable runnable = null;

    private AppCompatImageButton mBtBg = null;

    private AppCompatImageButton mMuteBtn;
    private boolean mIsMute = false;

    private TvuFragment tvuFragment;

    private Button mLive_1, mLive_2, mLive_3, mLive_4, mLive_5, mLive_6, mPgm;
    private AppCompatImageButton mBtnScan;
    /**
     * Request code given to XQRCode.startScan and matched again in onActivityResult and
     * handleScanResult.
     */
    private static final int SCAN_OID_QRCODE = 3;
    private TextView mOrgName, mVersion;
    private ToastViewModel toastViewModel;
    private UrlViewModel urlViewModel;
    private OrganizationViewModel organizationViewModel;

    /**
     * When true, the next drawFrame saves the shown frame to a PNG and clears the flag, so each
     * request gives one snapshot.
     */
    private boolean mTakeSnapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mBtBg = findViewById(R.id.btn_change_display_bg);
        mBtBg.setVisibility(View.INVISIBLE);
        btn_change_display.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                System.out.println("btn_change_display 1");
                DisplayManager displayManager;
                displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                //只有一个显示器且未投屏时不处理
                if (displayManager.getDisplays().length == 1) {
                    if (!bShowDisplayEx) {
                        return;
                    }
                }

                System.out.println("btn_change_display 2");
                // The flag is flipped before createPlaybackSurface because that method reads it to
                // choose the new view's parent: true means displayEx's root, false means mLayout.
                bShowDisplayEx = !bShowDisplayEx;
                createPlaybackSurface();
                if (bShowDisplayEx) {
                    System.out.println("btn_change_display 3");
                    btn_change_display.setBackgroundResource(R.drawable.touping_2);
                    mBtBg.setVisibility(View.VISIBLE);
                    display_status.setText(R.string.stop_display);
                } else {
                    System.out.println("btn_change_display 4");
                    btn_change_display.setBackgroundResource(R.drawable.touping);
                    mBtBg.setVisibility(View.INVISIBLE);
                    display_status.setText(R.string.start_display);
                }

            }
        });

        initUI();
        // On recreation the fragment manager restores the fragment tagged tvu_fragment, so it is
        // added only on a first start to avoid two copies.
        if (savedInstanceState == null) {
            tvuFragment = new TvuFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.tvu_fragment, tvuFragment, "tvu_fragment")
                    .commit();
        }

        toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);
        toastViewModel.message.observe(this, message -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });

        urlViewModel = new ViewModelProvider(this).get(UrlViewModel.class);
        urlViewModel.initUrls(this);
        urlViewModel.urls.observe(this, strings -> {
            // Every change of the URL list selects index 6, the same index as the PGM button.
            setRecordId(6);
        });

        organizationViewModel = new ViewModelProvider(this).get(OrganizationViewModel.class);
        organizationViewModel.org_name.observe(this, s -> mOrgName.setText(s));

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself first, so polling every 100 ms continues even if
                // the rest of the check throws, until onDestroy removes it.
                handler.postDelayed(runnable, 100);//100ms检查一次显示器状态

                DisplayManager displayManager;
                displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                //一直监测显示器数量，如果变化了就会做出相应的反应
                Display[] displays = displayManager.getDisplays();
                Log.d(TAG, "Display num = " + displays.length);
                if (displays.length == 1) {
                    if (bShowDisplayEx) {
                        bShowDisplayEx = !bShowDisplayEx;
                        createPlaybackSurface();
                        btn_change_display.setBackgroundResource(R.drawable.touping);
                        mBtBg.setVisibility(View.INVISIBLE);
                        display_status.setText(R.string.start_display);
                    }
                    if (displayEx != null) {
                        displayEx = null;
                    }
                }
            }
        };

        handler.postDelayed(runnable, 100);//100ms检查一次显示器状态

        checkUpgrade();

        // Second observer of org_name besides the label one: a non-empty name starts device
        // registration, and the result is sent to onRegisterResultListener.
        organizationViewModel.org_name.observe(this, s -> {
            if (!TextUtils.isEmpty(s)) {
                OkHttpUtils.Companion.request(this, s, onRegisterResultListener);
            }
        });

        // Registers once at start with the stored name; the observer above covers names set later,
        // such as after a scan.
        if (!TextUtils.isEmpty(SPStaticUtils.getString("org_name"))) {
            OkHttpUtils.Companion.request(this, SPStaticUtils.getString("org_name"), onRegisterResultListener);
        }
    }

    /**
     * Both results are moved to the UI thread because LiveData.setValue and Toast have to run on
     * the main thread.
     */
    private final OkHttpUtils.OnRegisterResultListener onRegisterResultListener = new OkHttpUtils.OnRegisterResultListener() {
        @Override
        public void onSuccess(String deviceInfo) {
            runOnUiThread(() -> {
                organizationViewModel.deviceInfo.setValue(deviceInfo);
            });
        }

        @Override
        public void onFailed(String message) {
            runOnUiThread(() -> Toast.makeText(PlayerActivityFX.this, message, Toast.LENGTH_SHORT).show());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the router manager first, before the scan request code is
        // checked.
        TVURouterManager.getTVURouterManager().onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_OID_QRCODE) {
            handleScanResult(requestCode, data);
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-rescheduling display poll; without this it keeps firing after the
        // activity is gone.
        handler.removeCallbacks(runnable);
    }

    @Override
    void createPlaybackSurface() {


        DisplayManager displayManager;

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = displayManager.getDisplays();

        if (displays.length > 1) {
            // displays[1] is the first display after the default one; the presentation is created
            // and shown only once, while displayEx is null.
            if (displayEx == null) {
                displayEx = new DisplayEx(this, displays[1]);
                displayEx.show();
            }
        }

        // bShowDisplayEx has already been flipped, so true means the old view sat in mLayout and
        // false means it sat on displayEx's root.
        if (bShowDisplayEx) {
            if (displayEx != null) {
                mLayout.removeView(mPlaybackView);
            }
        } else {
            if (displayEx != null) {
                displayEx.getRoot().removeView(mPlaybackView);
            }
        }

        mDetector = new GestureDetectorCompat(this, new MyGestureListener2());

        // The listener is set only on the new view, so surfaceCreated on this surface is what
        // starts EGL and the player.
        mPlaybackView = new SurfaceView(this);
        mPlaybackView.getHolder().addCallback(mPreviewHolderCallback);


        if (bShowDisplayEx) {
            if (displayEx != null) {
                displayEx.getRoot().addView(mPlaybackView);
            }
        } else {
            mLayout.addView(mPlaybackView);
        }

        mPlaybackView.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Creates the OpenGL ES environment.
     */
    void openEgl() {
        Log.d(TAG, "openEgl enter");
        mEglCore = new EglCore(null, 1);
        mDisplaySurface = new WindowSurface(mEglCore, mSurface, false);

        mDisplaySurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();
        mPlaybackTexture = new SurfaceTexture(mTextureId);
        mPlaybackTexture.setOnFrameAvailableListener(this);
        mPlaybackSurface = new Surface(mPlaybackTexture);
    }

    /**
     * Frees the producer Surface and SurfaceTexture first, then the window surface and blitter,
     * and the EglCore last because the others depend on it. Every field is set to null, so a
     * repeated call does nothing.
     */
    void releaseEgl() {
        Log.d(TAG, "releaseEgl enter");

        if (mPlaybackSurface != null) {
            mPlaybackSurface.release();
            mPlaybackSurface = null;
        }
        if (mPlaybackTexture != null) {
            mPlaybackTexture.release();
            mPlaybackTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // A failure while drawing one frame is logged, not thrown out of the SurfaceTexture
        // callback, so playback goes on with the next frame.
        try {
            drawFrame();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    private void drawFrame() {
        // Frames can still arrive after releaseEgl; a null EglCore marks that shutdown and the
        // frame is dropped.
        if (mEglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        mDisplaySurface.makeCurrent();
        // updateTexImage latches the newest frame into the texture of the current context, so
        // makeCurrent has to come first. The transform matrix is valid only after that update.
        mPlaybackTexture.updateTexImage();
        mPlaybackTexture.getTransformMatrix(mTmpMatrix);

        if (mTakeSnapshot) {

            ByteBuffer snapshotBuf = mDisplaySurface.readPixels();

            int snapshotWidth = mDisplaySurface.getWidth();
            int snapshotHeight = mDisplaySurface.getHeight();

            final StringBuilder fileUrl = new StringBuilder();
            // fileUrl is passed to newImageFile and then read for the writer and for the toast
            // text.
            OutputStream fileOutput = SettingsUtils.newImageFile(this, Bitmap.CompressFormat.PNG, fileUrl);
            SnapshotWriter snapshotWriter = new SnapshotWriter(snapshotBuf,
                    null,
                    fileOutput,
                    snapshotWidth,
                    snapshotHeight,
                    false,
                    fileUrl.toString(),
                    this);
            (new Thread(snapshotWriter)).start();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlayerActivityFX.this,
                            String.format(getString(R.string.snapshot_saved), fileUrl.toString()),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });

            mTakeSnapshot = false;
        }

        // mWidth and mHeight come from the size callbacks, so the blit fills the whole surface at
        // its current size.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mDisplaySurface.swapBuffers();
    }

    /**
     * {@link SurfaceHolder.Callback}
     */
    SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The EGL window needs this holder's surface, and openEgl has to finish before
            // createPlayer because the player writes into mPlaybackSurface.
            mSurface = mPlaybackView.getHolder().getSurface();
            openEgl();
            createPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder,
                                   int format,
                                   int width,
                                   int height) {
            Log.v(TAG, "surfaceChanged " + width + "x" + height);
            // Only the size is stored here; drawFrame applies it to the viewport on the next
            // frame.
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surfaceDestroyed");
            // The player is stopped first, so it no longer writes into mPlaybackSurface when
            // releaseEgl frees it.
            releasePlayer();
            releaseEgl();
            mSurface = null;
        }
    };

    /**
     * The TextureView version of the same setup, where the view's own SurfaceTexture becomes
     * mSurface.
     */
    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");

            // Only one SurfaceTexture is accepted; a second call returns without touching the EGL
            // state already open.
            if (mTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }

            mTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;

            mSurface = new Surface(mTexture);

            openEgl();
            createPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.v(TAG, "onSurfaceTextureDestroyed");

            releasePlayer();

            releasePlayer();

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            mTexture = null;
            // Returning true tells the TextureView to release its SurfaceTexture itself after this
            // callback.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    void createConfig() {
        super.createConfig();

        // Base config is built first, then this screen turns off the player's MediaSync path.
        mPlayerConfig.disableMediaSyncApi = true;
    }

    private void initUI() {
        mMuteBtn = findViewById(R.id.mute);
        mMuteBtn.setOnClickListener(view -> {
            if (mPlayer != null) {
                // Uses the flag before flipping it: not muted gives volume 0 and the mute icon,
                // then the flag becomes true; a second tap restores 1.0. Taps before a player
                // exists change nothing.
                mPlayer.setVolume(mIsMute ? 1.0F : 0.0F);
                mMuteBtn.setBackgroundResource(mIsMute ? R.drawable.btn_voice : R.drawable.btn_mute);
                mIsMute = !mIsMute;
            }
        });

        mOrgName = findViewById(R.id.org_name);
        mOrgName.setText(SPStaticUtils.getString("org_name"));

        mVersion = findViewById(R.id.version);
        mVersion.setText("v_2.1.1");

        mBtnScan = findViewById(R.id.btn_scan);
        mBtnScan.setOnClickListener(view -> {
            XQRCode.startScan(this, SCAN_OID_QRCODE);
        });

        mLive_1 = findViewById(R.id.live_1);
        mLive_1.setOnClickListener(view -> {
            // Live buttons 1 to 6 map to record indexes 0 to 5 and PGM to 6; the source switches
            // only when setRecordId returns true.
            if (setRecordId(0)) {
                //切换直播源
                switchLive();
            }
        });
        mLive_2 = findViewById(R.id.live_2);
        mLive_2.setOnClickListener(view -> {
            if (setRecordId(1)) {
                //切换直播源
                switchLive();
            }
        });
        mLive_3 = findViewById(R.id.live_3);
        mLive_3.setOnClickListener(view -> {
            if (setRecordId(2)) {
                //切换直播源
                switchLive();
            }
        });
        mLive_4 = findViewById(R.id.live_4);
        mLive_4.setOnClickListener(view -> {
            if (setRecordId(3)) {
                //切换直播源
                switchLive();
            }
        });
        mLive_5 = findViewById(R.id.live_5);
        mLive_5.setOnClickListener(view -> {
            if (setRecordId(4)) {
                //切换直播源
                switchLive();
            }
        });
        mLive_6 = findViewById(R.id.live_6);
        mLive_6.setOnClickListener(view -> {
            if (setRecordId(5)) {
                //切换直播源
                switchLive();
            }
        });
        mPgm = findViewById(R.id.pgm);
        mPgm.setOnClickListener(view -> {
            if (setRecordId(6)) {
                //切换PGM直播源
                switchLive();
            }
        });
    }

    /**
     * Reads the XQRCode extras from a scan. A valid name|code payload is stored and reloads URLs,
     * registration and the PGM source, then a restart dialog is shown. A bad payload or a failed
     * decode shows a toast, and other result types do nothing.
     */
    public void handleScanResult(int requestCode, Intent data) {
        System.out.println("handleScanResult");
        //处理扫描结果
        if (null != data) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt(XQRCode.RESULT_TYPE) == XQRCode.RESULT_SUCCESS) {
                if (SCAN_OID_QRCODE == requestCode) {
                    String result = bundle.getString(XQRCode.RESULT_DATA);
                    System.out.println("org_info");
                    System.out.println(result);

                    // Splits at the last pipe, and the code must be 10 to 20 uppercase letters or
                    // digits at the end. Example: "North Hall|AB12CD34EF" gives name "North Hall"
                    // and code "AB12CD34EF". A lowercase code, or one of 9 characters, does not
                    // match.
                    Pattern pattern = Pattern.compile("^(.*)\\|([A-Z0-9]{10,20})$");
                    Matcher matcher = pattern.matcher(result);
                    if (matcher.find()) {

                        String orgName = matcher.group(1);
                        String orgCode = matcher.group(2);

                        // These keys are read again at startup by initUI and onCreate.
                        SPStaticUtils.put("org_name", orgName);
                        SPStaticUtils.put("org_code", orgCode);

                        //更新直播源
                        urlViewModel.initUrls(this);

                        //更新设备注册信息
                        organizationViewModel.org_name.setValue(orgName);

                        //切换直播源
                        setRecordId(6);

                        // Posting with no delay shows the dialog after the current result handling
                        // returns; its only button ends the process.
                        new Handler().postDelayed(() -> new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.dialog_title))
                                .setMessage(getString(R.string.please_restart_app))
                                .setPositiveButton(getString(R.string.dialog_button), (dialog, which) -> {
                                    System.exit(0);
                                })
                                .show(), 0);

                    } else {
                        Toast.makeText(this, getString(R.string.institution_code_is_invalid), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (bundle.getInt(XQRCode.RESULT_TYPE) == XQRCode.RESULT_FAILED) {
                Toast.makeText(this, getString(R.string.failed_to_parse_the_qr_code), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Double taps are consumed by returning true and doing nothing more; every other gesture keeps
     * the parent listener's handling.
     */
    class MyGestureListener2 extends MyGestureListener {
        private static final String DEBUG_TAG = "Gestures2";

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }
    }

    /** The update server's address; the property points it at a replacement server. */
    static String UPDATE_URL = System.getProperty("player.update.url", "https://media.app-vendor.example/app/update.monitor/android");

    // 检查新版本的 APP
    public void checkUpgrade() {
        // Called once from onCreate. XUpdate checks UPDATE_URL, and CustomUpdatePrompter decides
        // how a found update is shown.
        XUpdate.newBuild(this).updateUrl(UPDATE_URL)
                .updatePrompter(new CustomUpdatePrompter())
                .update();
    }
}
